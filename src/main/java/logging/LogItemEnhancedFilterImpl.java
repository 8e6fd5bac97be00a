package logging;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * An enhanced filter that performs every task that a typical filter performs
 * with the addition of category controls.
 * <p>
 * 
 */
class LogItemEnhancedFilterImpl implements LogItemFilter {
   // private constants
   private static final String _CATEGORY_BEGIN = "log.cat.system";

   /**
    * Items with a severity value at or below this base pass without any category check.
    */
   private static final Severity _DEFAULT_BASE_SEVERITY = Severity.CRITICAL; // An
                                                                             // inRange
                                                                             // base
                                                                             // severity.

   private static final Severity _DEFAULT_SEVERITY = Severity.CRITICAL; // The
                                                                        // minimum
                                                                        // level
                                                                        // of
                                                                        // filtering
                                                                        // that
                                                                        // this
                                                                        // filter
                                                                        // must
                                                                        // implement.

   // *************
   // private variables
   // *************
   private Properties _catFilter = null; // Holds the category information.
   private Severity _baseSevFilter = null; // A base filter that informs if
                                           // inRange.
   private Severity _sevFilter = null; // A severity filter that provides more
                                       // precise filtering.
   private LogItemHandler _next = null; // Communication liason.


   // "add(LogItemHandler)" method
   // Adds a LogItem reference to the end of the filter chain.
   public void add(LogItemHandler ref) {
      try {
         _next.add(ref);
      } catch (NullPointerException nex) {
         // If we encountered a null reference, just assign it to this filter.
         _next = ref;
      }
   }

   // "write(LogItem)" method
   // Checks the filter object to see if the data should be passed along the
   // chain. This methods determines is the data is enabled.
   public void write(LogItem item)
         throws LogFilteredException, LogFlowCommException, LogArchiveException {

      // Rejected items raise LogFilteredException rather than returning quietly.
      if (isLoggingEnabled(item.getSeverity(), item.getCategory())) {

         try {
            _next.write(item);
         } catch (NullPointerException npe) {
            // Any NullPointerException from further down the chain is reported this same way.
            throw new LogFlowCommException("LogItemFilerImpl object.");
         }

      } else {
         throw new LogFilteredException("Logging data was not logged");
      }
   }

   // user methods

   // "getSevFilter()" method
   // Returns the severity level at which this filter is configured to operate.
   public Severity getSevFilter() {
      return _sevFilter;
   }

   // "setSevFilter(Severity)" method
   // Modifies the severity level at which this filter is configured to operate.
   // If the Severity is lower in value than the default, the default is used.
   public void setSevFilter(Severity sev) {
      // If we have a small level, default to the minimum filtering level.
      if (sev.getValue() < _DEFAULT_SEVERITY.getValue()) {
         // The filter value never drops below CRITICAL's, so severities up to CRITICAL's value
         // always pass checkSeverity.
         _sevFilter = _DEFAULT_SEVERITY;
      }
      // Else use the user's value.
      else {
         _sevFilter = sev;
      }
   }

   // "setCategoryState(String, LogCatState)" method
   // Allows a dynamic system filtering by allowing the user to modify State for
   // a level.
   public void setCategoryState(String category, LogCatState state) {

      // Insert "log.cat.system." in front of the category name.
      String newName = null;

      if (null == category) {
         // A null category addresses the root key "log.cat.system" itself.
         newName = _CATEGORY_BEGIN;

         // If we are trying to capture the default user category, make sure the
         // log categories can remain deferred.
         if (LogCatState.DEFERRED.equals(state)) {
            // The root key is never set to DEFERRED. Such a request is ignored.
            return;
         }
      } else {
         // Example: category "db.pool" becomes "log.cat.system.db.pool".
         newName = (new StringBuffer(_CATEGORY_BEGIN)).append('.')
               .append(category).toString();
      }

      // Set the internal properties object with the new user category
      _catFilter.put(newName, state.getValue());
   }

   // "checkSeverity(Severity)" method
   // Helper method used to find out if the Severity of an object is less than
   // the specified filter level.
   private boolean checkSeverity(Severity sev) {
      // Passes when the item's value is at or below the configured filter value.
      return sev.getValue() <= _sevFilter.getValue();
   }

   // "setCatFilter(Properties)" method
   // Modifies the filter that contains the logging and system information.
   public void setCatFilter(Properties catFilter) {
      // Extract only the system's categories from the catFilter.
      Properties newCatFilter = new Properties();

      Enumeration propList = catFilter.propertyNames();

      while (propList.hasMoreElements()) {
         String name = (String)propList.nextElement();

         // If we found a category under "system", add it to newCatFilter.
         if (name.startsWith(_CATEGORY_BEGIN)) {
            // Only keys starting with "log.cat.system" are kept.
            newCatFilter.put(name, catFilter.getProperty(name));
         }
      }

      // The table is replaced, not merged. Before the first call _catFilter is null, so
      // setCategoryState and getAllKnownCategories throw NullPointerException and checkCategory
      // returns false.
      _catFilter = newCatFilter;
   }

   // "checkCategory(String)" method
   // Finds out of the associated category name is enabled.
   private boolean checkCategory(String category) {
      // Walks from the specific name up to the root. Example: "log.cat.system.db.pool", then
      // "log.cat.system.db", then "log.cat.system". It stops once the name is shorter than the
      // root. If no level says ON or OFF, the item is dropped.
      String state = null; // Current category's state.
      // Only the first missing name in a walk is registered and reported. Missing parent names are
      // left alone.
      boolean first = true; // An unknown category has not been logged.

      // Append the category name to "log.cat.system." to create a property's
      // key.
      String catName =
         (new StringBuffer(_CATEGORY_BEGIN)).append('.').append(category)
               .toString();

      // Loop in order to work our way up the category properties.
      try {
   
         // Continue until we are as low as we can go.
         while (catName.length() >= _CATEGORY_BEGIN.length()) {
   
            // Try to identify the current catNames classification state.
            if (null != (state = _catFilter.getProperty(catName))) {
   
               // DEFERRED means undecided, so the walk moves on to the parent name.
               if (!LogCatState.DEFERRED.equals(state)) {
                  // We found our state, so return match.
                  if (LogCatState.ON.equals(state)) {
                     // Any non-deferred value other than "on", including unknown text, counts as
                     // off.
                     return true;
                  }

                  // We found out state, but it is off, so return no match.
                  return false;
               }
            }
            // If this is the first time we encountered an unknown category,
            // make a note.
            else if (first) {
               // logUnknownCategory stores DEFERRED under this name, so later lookups find it and
               // do not report it again.
               first = false;
   
               // Add the category to the category filter, set it's state to
               // "DEFERRED", and log the first unknown category that was
               // registered.
               logUnknownCategory(catName);
            }
   
            // Trim the catName's furthest right "." and its right side part.
            catName = catName.substring(0, catName.lastIndexOf('.'));
         }
      } catch (Exception ex) {
         // Any failure here, including a failed report write, ends the check with false.
         System.err
               .println("Exception in LogItemEnhancedFilterImpl's checkCategory().");
      }
   
      // Received exceptions, or did not find the category.
      return false;
   }
   
   // "getAllKnownCategories()" method
   // Return all the known categories and their current logging state.
   public Enumeration getAllKnownCategories() {
      // Create a new vector that represents all the current categories.
      Vector knownCategories = new Vector();

      // Fill the new vector with all the categories.
      Enumeration enumeration = _catFilter.propertyNames();
      String key = null;

      while (enumeration.hasMoreElements()) {
         // The result alternates name and state. The first 8 characters ("log.cat.") are cut, so
         // "log.cat.system.db" is returned as "system.db".
         key = (String)enumeration.nextElement();

         // Add the registered category and the category's current state. Remove
         // "log.cat." from the returned category.
         knownCategories.addElement(key
               .substring(8));
         knownCategories.addElement((String)_catFilter.getProperty(key));
      }

      // Set the enumeration to the properties object.
      return (Enumeration)(knownCategories.elements());
   }

   // "identifyAllCategories()" method
   // Return all categories and their current logging state.
   public String identifyAllCategories() {
      return _catFilter.toString();
   }

   // "isLoggingEnabled(Severity, String)" method
   // Informs the calling party if this filter allows severity levels of the
   // passed parameter.
   public boolean isLoggingEnabled(Severity sev, String category) {

      // If the inRange method returns true, we have a valid logging for the
      // current severity level.
      if (sev.getValue() <= _baseSevFilter.getValue()) {
         // The base level short-circuits both the severity filter and the category check.
         return true;
      }
      // Otherwise, check the user specific roles.
      else {

         // If we are dealing with a "INFORMATIONAL", "WARNING", etc. severity
         // level, check to make sure that it is enabled and the state allows
         // true.
         // If not, the data won't be logged.
         if (!checkSeverity(sev)) {
            return false;
         }
         // If the current severity level allows it, check the category name.
         else {

            // Items reach this point only after passing both the base check and the severity
            // filter.
            return checkCategory(category);
         }
      }
   }

   // *************
   // private methods
   // *************

   // "logUnknownCategory(String)" method
   // Adds a new registered category, sets the category's initial state to
   // DEFERRED, and logs the first DEFERRED category state encountered.
   private void logUnknownCategory(String category)
         throws LogFilteredException, LogFlowCommException, LogArchiveException {
      LogItem logItem = null;

      // Add the registered category and it's state to the properties object.
      _catFilter.put(category, LogCatState.DEFERRED.getValue());

      // Log the DEFERRED category.
      try {
         // The pooled item's category is appended to, so it must come from the pool already reset.
         logItem = LogItemPool.getLogItem();

         logItem.setCategory(category);
         logItem.setSeverity(Severity.CRITICAL);
         logItem.setMessage("An unknown category was encountered.");
         logItem.setThreadName(Thread.currentThread().getName());
         logItem.setDate(Calendar.getInstance());

         // The report goes straight to the next handler with CRITICAL severity, bypassing this
         // filter, so it cannot re-enter checkCategory.
         _next.write(logItem);
      } catch (NullPointerException npe) {
         throw new LogFlowCommException("LogItemEnhancedFilterImpl object.");
      }
   }

   // "cleanup()" method
   // Passes the cleanup request on to the next handler in the chain.
   public void cleanup()
         throws LogFlowCommException, LogArchiveException {
      try {
         // Cleanup is forwarded down the chain. A missing next link is reported as
         // LogFlowCommException.
         _next.cleanup();
      } catch (NullPointerException npe) {
         throw new LogFlowCommException("LogItemEnhancedFilterImpl object.");
      }
   }
   

   // "LogItemEnhancedFilterImpl()" method
   // default constructor
   // Creates the filter method and sets it to use the enhanced FilterImpl
   // methods.
   public LogItemEnhancedFilterImpl() {
      // Default the all the severity levels.
      _sevFilter = _DEFAULT_SEVERITY;
      _baseSevFilter = _DEFAULT_BASE_SEVERITY;
   }

   // "LogItemEnhancedFilterImpl(Severity)" method
   // constructor
   // Creates the filter method with the specified base filtering level.
   public LogItemEnhancedFilterImpl(Severity level) {
      // Default all the severity levels.
      _sevFilter = _DEFAULT_SEVERITY;
      // The caller's level decides which severities skip the category check. The severity filter
      // still starts at CRITICAL.
      _baseSevFilter = level;
   }

   // "LogItemEnhancedFilterImpl(boolean)" method
   // constructor
   // Creates the filter method and sets it to use the enhanced FilterImpl
   // methods.
   public LogItemEnhancedFilterImpl(boolean uniqueIdentifier) {
      // Default both the severity level filters.
      _sevFilter = _DEFAULT_SEVERITY;
      _baseSevFilter = _DEFAULT_BASE_SEVERITY;
   }

   // "LogItemEnhancedFilterImpl(Severity, boolean)" method
   // constructor
   // Creates the filter method with the specified base filtering level.
   public LogItemEnhancedFilterImpl(Severity level, boolean uniqueIdentifier) {
      // Default the severity level to the minimum filterable level.
      _sevFilter = _DEFAULT_SEVERITY;
      // Set the base severity with the user's severity argument.
      _baseSevFilter = level;
   }
}
