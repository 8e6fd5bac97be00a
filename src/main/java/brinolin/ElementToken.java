/*
 * Wraps a dotted path string as a data element whose only usable value is the object form; every
 * other typed accessor throws NotSupportedException. A token for a child attribute is made by
 * appending a dot and the attribute name to the parent token's path.
 */
package brinolin;

import core.DataElem;
import core.NotSupportedException;

public class ElementToken extends DataElem
{
    /**
     * Shared token for the "globals" path.
     */
    public static final ElementToken rootElementToken = new ElementToken("globals");
    static final long serialVersionUID = 8594254045165834927L;
    private final Object token;

    public Object objectValue()
    {
        return token;
    }

    public String stringValue()
    {
        throw new NotSupportedException("stringValue() not supported!");
    }

    public Number numberValue()
    {
        throw new NotSupportedException("numberValue() not supported!");
    }

    public int intValue()
    {
        throw new NotSupportedException("intValue() not supported!");
    }

    public boolean booleanValue()
    {
        throw new NotSupportedException("booleanValue() not supported!");
    }

    public static ElementToken getTokenFromTokenAttribute(ElementToken elementToken, String attributeName)
    {
        return new ElementToken((String)elementToken.objectValue() + "." + attributeName);
    }

    public ElementToken(String referenceString)
    {
        super();
        // The path is interned, so tokens with equal paths share one String instance.
        token = referenceString.intern();
    }
}
