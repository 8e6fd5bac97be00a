package core;

/***
* A StringElem is used by the parser to hold String data. Do not instantiate this unless you know what you are doing!
*
*/
public class StringElem extends DataElem
{
    /**
     * serialVersionUID for serialization
     */
    static final long serialVersionUID = 1342802280353763594L;

    private final String _value;

     /***
     * Return the numeric conversion of this StringElem
     * @return numeric Number, if possible
     */
    public Number numberValue() throws ValueConversionException
    {
        try{
            //hex
            if( _value.startsWith("0x") )
                return Long.valueOf(_value.substring(2),16);
            if( _value.startsWith("#") )
                return Long.valueOf(_value.substring(1),16);

            // A leading zero with no dot is read as octal: "017" gives 15. "08" is not valid octal
            // and ends in ValueConversionException, not 8.
            if( _value.startsWith("0") && _value.length()>1 && _value.indexOf('.') < 0)//octal
                return Long.valueOf(_value.substring(1),8);

            // Everything else is parsed as a double, for example "1.5" or "1e3".
            return Double.valueOf( _value );
        } catch( NumberFormatException e ){
            // Boolean words are case-insensitive: true, y and yes give 1.0; false, n and no give
            // 0.0.
            String val = _value.toLowerCase();
            if( val.equals( "true" )
                || val.equals( "y" )
                || val.equals( "yes" ))
                return new Double( 1. );
            else if( val.equals( "false" )
                     || val.equals( "n" )
                     || val.equals( "no" ))
                return new Double( 0. );

            throw new ValueConversionException("Cannot convert to an Number: "+_value);
        }
    }


    /***
     * Return the String value of this StringElem
     * @return String representation of this StringElem
     */
    public String stringValue()
    {
        return _value;
    }


    /***
     * Return the int value of this StringElem
     * @return int representation, if possible
     * @exception ValueConversionException
     */
    public int intValue() throws ValueConversionException
    {
        // Truncates: "2.9" gives 2.
        return numberValue().intValue();
    }


    /***
     * Return the object value of this StringElem
     * @return Object representation of this StringElem
     */
    public Object objectValue()
    {
        return _value;
    }


    /***
     * Return the boolean translation of this StringElem
     * @return boolean representation of this StringElem
     */
    public boolean booleanValue()
    {
        try{
            // Goes through intValue, so "0.5" is false. Unconvertible text is also false.
            return intValue() != 0;
        } catch( Exception e ){
            return false;
        }
    }


    /***
    * StringElems are equal if their values are equal.
    * @return true, if successful
    */
    public boolean equals( Object e )
    {
        if( e instanceof StringElem )
            return _value.equals(((StringElem)e)._value );

        return super.equals( e );
    }


    /***
     * Return the hash code for this StringElem
     * @return int HashCode for this StringElem
     */
    public int hashCode()
    {
        // Hashes the value, consistent with equality between StringElems.
        return _value.hashCode();
    }


    public String toString()
    {
        return super.toString() + ": " + _value;
    }

    public String getRepresentation()
    {
        return "\""+stringValue()+"\"";
    }


    public StringElem( String s )
    {
        _value = s;
    }
}
