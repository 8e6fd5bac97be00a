/*
 * Wraps one immutable Number and derives every conversion from it; two elements compare equal when
 * their double values match.
 */
package core;

/**
 * A number: an integer or a floating point value.
 */
public class NumberElem extends DataElem
{
    private final Number _value;

    public NumberElem( Number n )
    {
        _value = n;
    }

    public Number numberValue()
    {
        return _value;
    }

    public String stringValue()
    {
        return _value.toString();
    }

    public int intValue()
    {
        return _value.intValue();
    }

    public Object objectValue()
    {
        return _value;
    }

    public boolean booleanValue()
    {
        // Any value other than zero counts as true: 0.5 gives true and 0 gives false.
        return _value.doubleValue() != 0;
    }

    public boolean equals( Object o )
    {
        // Comparison uses doubleValue, so an Integer 2 and a Double 2.0 are equal.
        return o instanceof NumberElem && ((NumberElem)o)._value.doubleValue() == _value.doubleValue();
    }

    public int hashCode()
    {
        return _value.intValue();
    }
}
