/*
 * Keeps a single shared instance that reads as zero, "", false or a null object. It ignores parent
 * notices and returns itself from clone and from deserialization, so it can sit in many containers
 * at once.
 */
package core;

/**
 * The value "nothing". There is one instance.
 */
public class NullElem extends DataElem
{
    private static final NullElem _instance = new NullElem();

    private NullElem()
    {
    }

    public static NullElem getInstance()
    {
        return _instance;
    }

    public Number numberValue()
    {
        return Integer.valueOf( 0 );
    }

    public String stringValue()
    {
        return "";
    }

    public int intValue()
    {
        return 0;
    }

    public Object objectValue()
    {
        return null;
    }

    public boolean booleanValue()
    {
        return false;
    }

    public String getRepresentation()
    {
        return "null";
    }

    // shared: it has no parent of its own
    void added( String name, Element parent )
    {
    }

    /**
     * Being shared, it keeps no parent, so removal has nothing to undo.
     */
    void removed( Element parent )
    {
    }

    public Object clone()
    {
        // Copies are the same instance, so identity checks against getInstance keep working.
        return this;
    }

    private Object readResolve()
    {
        // Swaps each deserialized copy for the shared instance.
        return _instance;
    }
}
