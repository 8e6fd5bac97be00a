package logging;

/**
 * Fixed set of four levels. The private constructor allows no others, so instances can be compared
 * by reference. A lower value is more severe, from CRITICAL 0 to INFORMATION 3.
 */
public class Severity
{
    // data members
    
    // - public
    public static final Severity CRITICAL    = new Severity("CRITICAL",    0);
    public static final Severity ERROR       = new Severity("ERROR",       1);
    public static final Severity WARNING     = new Severity("WARNING",     2);
    public static final Severity INFORMATION = new Severity("INFORMATION", 3);
    
    // - private
    private String _level;
    private int _value;
    
    // member methods
    
    // - protected
    
    //! Returns the filter's level static member.
    /*!
    \return The filter's level static member.
    */
    protected String getLevelString()
    {
        return (_level);
    }//end getLevelString()
    
    //! Returns the filter's level value.
    /*!
    \return The filter's level value.
    */
    protected int getValue()
    {
        return (_value);
    }//end getValue()
    
    //! Determines whether the level string of this object and the given string
    //! are the same.
    /*!
    \param newLevel A log Severity LevelString to compare to this object.
    
    \return True, if the level string of this object and the compared string
            are the same.  Otherwise (i.e. false), they are not the same.
    */
    protected boolean equals(String newLevel)
    {
        // Overloads rather than overrides Object.equals. A String argument reaches this name
        // comparison, while anything typed as Object gets identity equality. The comparison is
        // case-sensitive, so callers uppercase first.
        return (_level.equals(newLevel));
    }//end equals()
    
    //! Returns a meaningful representation of the class when embedded in a string.
    /*!
    Used typically in the writing to the application's log to mark the
    severity of a logged message.
    <br><br>
    \return A meaningful representation of the class when embedded in a string.
    */
        public String toString()
        {
        // Yields, for example, "Severity.WARNING". Logging.eval strips this prefix before matching
        // a level name.
        return (new StringBuffer("Severity.").append(_level).toString());
    }//end toString()
    
    // constructors
    
    //! Reconfigurable constructor.
    //! Taken care of privately.
    /*!
    \param level How the Severity level of the framework is to be represented.
    \param value The value represented in this fixed level.
    */
    private Severity(String level, int value)
    {
        _level = level;
        _value = value;
    }//End reconfigurable constructor
}//end class Severity
