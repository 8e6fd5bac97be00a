/*
 * Decides whether a log item passes the chain by testing its severity against a threshold and its
 * category against a table of dotted category names, then forwards passing items to the next
 * handler. A category is looked up from its most specific name to the least specific one under a
 * fixed prefix. A name with no entry is stored as deferred and reported once, as a critical item
 * sent through the next handler. The category table starts out null, so setCatFilter must be
 * called before any write or category check.
 */
package logging;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

class LogItemFilterImpl implements LogItemFilter {
   /**
    * Every stored category key starts with this prefix, and lookups stop once a trimmed name
    * becomes shorter than it.
    */
   private final static String _CATEGORY_BEGIN = "log.cat.system";
   private final static Severity _DEFAULT_SEVERITY = Severity.CRITICAL;

   /**
    * Maps full category keys to state values; null until setCatFilter supplies a table.
    */
   private Properties _catFilter;
   private Severity _sevFilter;
   private LogItemHandler _next;

   /**
    * Appends the handler at the end of the chain: each link passes it on until one whose _next is
    * still null takes it.
    */
   public void add(LogItemHandler logItemHandler) {
      try {
         _next.add(logItemHandler);
      }
      catch (NullPointerException npe) {
         _next = logItemHandler;
      }
   }

   public void write(LogItem logItem)
      throws LogFilteredException, LogFlowCommException, LogArchiveException {

      if (isLoggingEnabled(logItem.getSeverity(), logItem.getCategory())) {
         try {
            _next.write(logItem);
         }
         catch (NullPointerException npe) {
            // No downstream handler is attached, so a passing item has nowhere to go.
            throw new LogFlowCommException("LogItemFilerImpl object.");
         }
      }
      else {
         // An item rejected by either check is reported to the caller as filtered rather than
         // dropped without notice.
         throw new LogFilteredException(
            "Logging data was not logged"
         );
      }
   }

   public Severity getSevFilter() {
      return _sevFilter;
   }

   /**
    * Clamps the threshold so its value is never below CRITICAL's value; with the <= test in
    * checkSeverity, CRITICAL items therefore always pass the severity check.
    */
   public void setSevFilter(Severity sevFilter) {
      if (sevFilter.getValue() < _DEFAULT_SEVERITY.getValue()) {
         _sevFilter = _DEFAULT_SEVERITY;
      }
      else {
         _sevFilter = sevFilter;
      }
   }

   public void setCategoryState(String categorySuffix, LogCatState state) {
      String category;

      // A null suffix addresses the root category itself, and a deferred state for the root is
      // ignored because it has no parent to defer to.
      if (categorySuffix == null) {
         category = _CATEGORY_BEGIN;

         if (LogCatState.DEFERRED.equals(state)) {
            return;
         }
      }
      else {
         // Example: suffix "db" is stored under "log.cat.system.db".
         category = new StringBuffer().append(_CATEGORY_BEGIN).append('.')
                                      .append(categorySuffix).toString();
      }

      _catFilter.put(category, state.getValue());
   }

   private boolean checkSeverity(Severity severity) {
      // An item passes when its severity value is at or below the threshold's value.
      return (severity.getValue() <= _sevFilter.getValue());
   }

   public void setCatFilter(Properties catFilter) {
      // Builds a fresh table holding only the prefixed keys, taken from the supplied properties
      // and their defaults, so later puts never touch the caller's object.
      Properties silverToCopper = new Properties();

      Enumeration keys = catFilter.propertyNames();

      while (keys.hasMoreElements()) {
         String key = ((String) keys.nextElement());

         if (key.startsWith(_CATEGORY_BEGIN)) {
            silverToCopper.put(key, catFilter.getProperty(key));
         }
      }

      _catFilter = silverToCopper;
   }

   private boolean checkCategory(String category) {
      // Set to 0 after the first missing key, so only the most specific unknown name is reported
      // per call.
      int unknownCount = 1;
      String checkCategory = new StringBuffer().append(_CATEGORY_BEGIN)
                                               .append('.').append(category)
                                               .toString();
      try {
         // Walks up the hierarchy by trimming the last dotted segment; the loop ends after the
         // bare prefix itself has been checked.
         while (checkCategory.length() >= _CATEGORY_BEGIN.length()) {
            String catFilterSetting;

            if ((catFilterSetting =
               _catFilter.getProperty(checkCategory)
            ) != null) {
               // A deferred entry hands the decision to the parent level; any other stored state
               // decides the result directly, and the category is enabled only when that state is
               // ON.
               if (!LogCatState.DEFERRED.equals(catFilterSetting)) {
                  return LogCatState.ON.equals(catFilterSetting);
               }
            }
            else if (1 == unknownCount) {
               unknownCount = 0;

               // Stores the name as deferred and emits a critical notice; the next lookup finds
               // the deferred entry and sends no further notice.
               logUnknownCategory(checkCategory);
            }

            // Example: category "db.conn", with only "log.cat.system.db" set to ON, checks
            // "log.cat.system.db.conn" (missing, so it is reported), then "log.cat.system.db", and
            // returns true.
            checkCategory =
               checkCategory
                  .substring(
                     0, checkCategory.lastIndexOf('.')
                  );
         }
      }
      catch (Exception e) {
         // Any exception, including a failure while forwarding the unknown-category notice, ends
         // the search, and the category then counts as disabled.
         System.err.println(
            "Exception in LogItemFilterImpl's checkCategory()."
         );
      }

      // Reached when no level up to and including the root holds a decisive state.
      return false;
   }

   public Enumeration getAllKnownCategories() {
      // Returns one flat enumeration that alternates a category name and its state value for each
      // entry.
      Vector retCatFilter = new Vector();

      Enumeration keys = _catFilter.propertyNames();

      while (keys.hasMoreElements()) {
         String key = (String) keys.nextElement();

         // Drops the first eight characters, "log.cat.", so "log.cat.system.db" is listed as
         // "system.db".
         retCatFilter.addElement(key.substring(8));
         retCatFilter.addElement(_catFilter.getProperty(key));
      }

      return retCatFilter.elements();
   }

   public String identifyAllCategories() {
      return _catFilter.toString();
   }

   public boolean isLoggingEnabled(
      Severity severity, String category
   ) {
      // Severity is checked first, so a rejected severity skips the category lookup and its
      // unknown-category side effect.
      if (checkSeverity(severity) && checkCategory(category)) {
         return true;
      }
      else {
         return false;
      }
   }

   private void logUnknownCategory(String category)
      throws LogFilteredException, LogFlowCommException, LogArchiveException {

      LogItem logItem = null;

      // Stored before the notice is sent, so the name counts as known even if sending fails.
      _catFilter.put(category, LogCatState.DEFERRED.getValue());

      try {
         // The notice item comes from the pool and goes straight to _next, so it skips this
         // filter's own checks.
         logItem = LogItemPool.getLogItem();

         logItem.setCategory(category);
         logItem.setSeverity(Severity.CRITICAL);
         logItem.setMessage("An unknown category was encountered.");
         logItem.setThreadName(Thread.currentThread().getName());
         logItem.setDate(Calendar.getInstance());

         _next.write(logItem);
      }
      catch (NullPointerException npe) {
         throw new LogFlowCommException(
            "LogItemFilterImpl object."
         );
      }
   }

   public void cleanup()
      throws LogFlowCommException, LogArchiveException {

      try {
         // Passes cleanup down the chain; with no next handler this becomes a communication
         // failure.
         _next.cleanup();
      }
      catch (NullPointerException npe) {
         throw new LogFlowCommException(
            "LogItemFilterImpl object."
         );
      }
   }

   public LogItemFilterImpl() {
      _catFilter = null;
      _sevFilter = _DEFAULT_SEVERITY;
      _next = null;
   }

   /**
    * The flag is not read, and the resulting state matches the no-argument constructor.
    */
   public LogItemFilterImpl(boolean leafy) {
      _catFilter = null;
      _sevFilter = _DEFAULT_SEVERITY;
      _next = null;
   }
}
