package core;

/**
 * A base class for the Elements that hold a value.
 * A value evaluates to itself.
 */
public abstract class DataElem extends TerminalElem
{
    public DataElem()
    {
        super();
    }

    public Element eval( Element fromHere, ListElem params ) throws ObjectStoreException
    {
        // A value evaluates to itself and ignores fromHere and params.
        return this;
    }

    public String getRepresentation()
    {
        // Falls back to the class name when the value cannot be given as a string.
        try {
            return stringValue();
        } catch( ObjectStoreException e ) {
            return super.getRepresentation();
        }
    }
}
