package core;

/**
 * Marks a value that is known to be absent.  A member that caches it
 * throws a NoSuchElementException when it is read.
 */
public class ExceptionElem extends DataElem
{
    private static final ExceptionElem _noSuchElement = new ExceptionElem();

    private ExceptionElem()
    {
    }

    public static ExceptionElem getNoSuchElementException()
    {
        return _noSuchElement;
    }

    /**
     * Reading it always fails, so a cached absence acts like a missing member.
     */
    public Element eval( Element fromHere, ListElem params ) throws ObjectStoreException
    {
        throw new NoSuchElementException( getName() );
    }

    public String getRepresentation()
    {
        return "NoSuchElementException";
    }

    // shared: it has no parent of its own
    void added( String name, Element parent )
    {
    }

    /**
     * Shared, so a copy is the same instance.
     */
    public Object clone()
    {
        return this;
    }

    /**
     * Deserializing gives back the one shared instance, so identity checks still hold.
     */
    private Object readResolve()
    {
        return _noSuchElement;
    }
}
