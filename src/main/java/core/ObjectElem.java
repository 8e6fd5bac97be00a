/*
 * Holds any Java object in a transient field that custom serialization writes by hand. A value
 * that is not Serializable is written as null and so comes back null. Conversions to number, int
 * and boolean succeed only for a matching boxed type; otherwise they throw
 * ValueConversionException.
 */
package core;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds any Java object. An object that cannot be serialized is
 * not saved with the ObjectElem.
 */
public class ObjectElem extends DataElem
{
    private transient Object _object;

    public ObjectElem( Object o )
    {
        _object = o;
    }

    public Object objectValue()
    {
        return _object;
    }

    public String stringValue()
    {
        // A held null becomes the text "null".
        return String.valueOf( _object );
    }

    public Number numberValue() throws ValueConversionException
    {
        if( _object instanceof Number )
            return (Number)_object;
        throw new ValueConversionException( "Cannot convert to a Number: " + _object );
    }

    public int intValue() throws ValueConversionException
    {
        // Fractions are cut off by Number.intValue: 2.9 gives 2.
        return numberValue().intValue();
    }

    public boolean booleanValue() throws ValueConversionException
    {
        if( _object instanceof Boolean )
            return ((Boolean)_object).booleanValue();
        throw new ValueConversionException( "Cannot convert to a boolean: " + _object );
    }

    public boolean equals( Object o )
    {
        // Equality is the identity of the held object, not its equals method.
        return o instanceof ObjectElem && ((ObjectElem)o)._object == _object;
    }

    public int hashCode()
    {
        // Uses the identity hash, which matches the identity-based equals.
        return System.identityHashCode( _object );
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        out.defaultWriteObject();
        // Writing null in place of a non-serializable object keeps the stream readable, so the
        // field reads back as null.
        out.writeObject( _object instanceof Serializable ? _object : null );
    }

    private void readObject( java.io.ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        _object = in.readObject();
    }
}
