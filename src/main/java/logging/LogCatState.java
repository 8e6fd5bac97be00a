package logging;

/**
 * Indicates the current state of a registered category.
 * <p>
 * 
 */
public class LogCatState {
   // Define each of the possible states for user's category.
   public static final LogCatState ON = new LogCatState("on"); // Log on this
                                                               // category's
                                                               // data?
   public static final LogCatState OFF = new LogCatState("off"); // Don't log on
                                                                 // this
                                                                 // category's
                                                                 // data.
   public static final LogCatState DEFERRED = new LogCatState("deferred"); // Encountered
                                                                           // a
                                                                           // unknown
                                                                           // category
                                                                           // (a
                                                                           // dynamic
                                                                           // level
                                                                           // must
                                                                           // be
                                                                           // determined).
   private String _value;

   // Get the value of the current state.
   protected String getValue() {
      // Returns the raw text, the same text that is stored as a value in the category properties.
      return _value;
   }

   // Determine if the current state is equivalent to the passed state.
   protected boolean equals(String value) {
      // This overloads Object.equals rather than overriding it. It compares the stored text, so a
      // value read back from the properties (such as "on") matches its constant. Comparing two
      // LogCatState objects still uses identity.
      return _value.equals(value);
   }

   // "toString()" method
   // Returns the values of a caregory's state object.
   public String toString() {
      return (new StringBuffer("Category State ")).append(_value).toString();
   }

   // "LogCatState(String)" method
   // constructor
   // Initialize the one of the possible states available to the user's
   // category.
   private LogCatState(String value) {
      // The constructor is private, so only the three constants exist. Their text is what goes
      // into the category properties.
      _value = value;
   }
}
