package logging;

/**
 * Checked exception that carries only a message. No constructor accepts a cause.
 */
class LogWriterException extends Exception
{
    // constructors
    
    //! Default constructor.
    LogWriterException()
    {
        super();
    }//End default constructor
    
    //! Reconfigurable constructor.
    /*!
    \param message An error specific message.
    */
    LogWriterException(String message)
    {
        super(message);
    }//End reconfigurable constructor
    
}//End LogWriterException class
