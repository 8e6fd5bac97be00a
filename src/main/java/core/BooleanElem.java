/*
 * A boolean value Element with shared TRUE and FALSE instances; it converts to 1 or 0 as a number
 * or int, to "true" or "false" as a string, and compares by value rather than identity.
 */
package core;

/**
 * A boolean value.
 */
public class BooleanElem extends DataElem
{
    public static final BooleanElem TRUE = new BooleanElem( true );
    public static final BooleanElem FALSE = new BooleanElem( false );

    private final boolean _value;

    public BooleanElem( boolean b )
    {
        _value = b;
    }

    /**
     * @param s  "true" (in any case) for true
     */
    public BooleanElem( String s )
    {
        // Any other text, such as "yes" or "1", gives false; a null s throws NullPointerException
        // from trim.
        this( "true".equalsIgnoreCase( s.trim() ) );
    }

    public Number numberValue()
    {
        return Integer.valueOf( _value ? 1 : 0 );
    }

    public String stringValue()
    {
        return String.valueOf( _value );
    }

    public int intValue()
    {
        return _value ? 1 : 0;
    }

    public Object objectValue()
    {
        return Boolean.valueOf( _value );
    }

    public boolean booleanValue()
    {
        return _value;
    }

    public boolean equals( Object o )
    {
        return o instanceof BooleanElem && ((BooleanElem)o)._value == _value;
    }

    public int hashCode()
    {
        return _value ? 1 : 0;
    }

    // TRUE and FALSE are shared: they have no parent of their own
    void added( String name, Element parent )
    {
        if( this != TRUE && this != FALSE )
            super.added( name, parent );
    }

    private Object readResolve()
    {
        // Deserializing maps every instance back to the shared TRUE or FALSE, so the identity test
        // in added also holds for values that were read back.
        return _value ? TRUE : FALSE;
    }
}
