package logging;

import java.util.Calendar;

/**
 * A container for identifying data (and associated data) within the Granite
 * logging mechanism.
 * <p>
 * 
 */
class LogItem {
   // CONSTANTS
   private static final int _DEFAULT_BUFFER_SIZE =
      256;

   // PRIVATE FIELDS
   private Object _message = null; // User's message.
   private Object _serializableObject = null; // User's "parameter object."
   private Severity _severity = null; // Severity of the message.
   private StringBuffer _category = null; // User's category.
   private StringBuffer _label = null; // Used to identify the second
                                       // message label.
   private StringBuffer _threadName = null; // Thread that logged the data.
   private Calendar _date = null; // Date the message was passed to Granite.


   // "getMessage()" method
   // Returns the primary log message.
   public Object getMessage() {
      return _message;
   }

   // "setMessage(Object)" method
   // Modifies the primary log message.
   public void setMessage(Object message) {
      _message = message;
   }

   // "resetMessage()" method
   // Resets the primary log message.
   public void resetMessage() {
      _message = null;
   }

   // "getSerializableObject()" method
   // Returns an Object.
   public Object getSerializableObject() {
      return _serializableObject;
   }

   // "setSerializableObject(Object)" method
   // Adds an object (i.e. parameter) to the message.
   public void setSerializableObject(Object obj) {
      _serializableObject = obj;
   }

   // "resetSerializableObject()" method
   // Resets the object.
   public void resetSerializableObject() {
      _serializableObject = null;
   }

   // "getLabel()" method
   // Returns the label for the message being logged.
   public String getLabel() {
      // _label is set in the constructor and only ever rewritten, so this never returns null.
      return _label.toString();
   }

   // "setLabel(String)" method
   // Modifies the label of the message being logged.
   public void setLabel(String name) {
      // If null, reset the StringBuffer to the default label.
      if (null == name) {
         // A null name restores the padded default label instead of storing "null".
         _label.setLength(0);
         _label.append("Message:      ");
      }
      // Overwrite the whole label buffer with the new name.
      else {
         _label.setLength(0);
         _label.append(name);
      }
   }

   // "resetLabel()" method
   // Resets the label to the default name.
   public void resetLabel() {
      _label.setLength(0);
      _label.append("Message:      ");
   }

   // "getCategory()" method
   // Returns the category name for the data.
   public String getCategory() {
      return _category.toString();
   }

   // "setCategory(String)" method
   // Modifies the log message's category name.
   public void setCategory(String category) {
      // This appends rather than replaces. A reused item must have resetCategory called first, or
      // names run together.
      _category.append(category);
   }

   // "resetCategory()" method
   // Resets the category name to empty.
   public void resetCategory() {
      _category.setLength(0);
   }

   // "getSeverity()" method
   // Returns the severity level to which the item is assigned.
   public Severity getSeverity() {
      return _severity;
   }

   // "setSeverity(Severity)" method
   // Modifies the current severity of the LogItem (i.e. logging data).
   public void setSeverity(Severity sev) {
      _severity = sev;
   }

   // "getThreadName()" method
   // Returns the value associated with the thread's identifier.
   public String getThreadName() {
      return _threadName.toString();
   }

   // "setThreadName(String)" method
   // Modifies the thread identifier name of the LogItem.
   public void setThreadName(String id) {
      // This appends like setCategory, so resetThreadName must precede reuse.
      _threadName.append(id);
   }

   // "resetThreadName()" method
   // Resets the thread's name to empty.
   public void resetThreadName() {
      _threadName.setLength(0);
   }

   // "getDate()" method
   // Returns the Calendar's date String.
   public String getDate() {
      // setDate must have been called first, otherwise this throws NullPointerException.
      return _date.getTime().toString();
   }

   // "setDate(Calendar)" method
   // Sets the date that the log data was passed and received by Granite.
   public void setDate(Calendar date) {
      _date = date;
   }

   // "toString()" method
   // Returns the values of a LogItem object.
   public String toString() {
      // Needs message and date set, or it throws NullPointerException. A null severity prints as
      // "null".
      return (new StringBuffer()).append("Message ").append(
            getMessage().toString()).append(", Category ").append(getCategory())
            .append(", ThreadName ").append(getThreadName()).append(", ")
            .append(getSeverity()).append(", Date ").append(getDate())
            .toString();
   }

   // "LogItem()" method
   // constructor
   // Initializes all necessary information.
   public LogItem() {
      // Create the StringBuffer objects.
      _category = new StringBuffer(_DEFAULT_BUFFER_SIZE);
      _threadName = new StringBuffer(_DEFAULT_BUFFER_SIZE);
      _label = new StringBuffer(_DEFAULT_BUFFER_SIZE);
      _label.setLength(0);
      // The padding lines the message up with the 14-character field labels LogFile writes, such
      // as "Time:         ".
      _label.append("Message:      ");

   }
}
