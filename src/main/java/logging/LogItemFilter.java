/*
 * Adds to a log item handler a severity filter and per-category states, and answers whether a
 * given severity and category would be logged.
 */
package logging;

import java.util.Enumeration;
import java.util.Properties;

interface LogItemFilter extends LogItemHandler {
   public Severity getSevFilter();

   public void setSevFilter(Severity sevFilter);

   public void setCategoryState(String categorySuffix, LogCatState state);

   public void setCatFilter(Properties catFilter);

   public Enumeration getAllKnownCategories();

   public String identifyAllCategories();

   public boolean isLoggingEnabled(Severity severity, String category);
}
