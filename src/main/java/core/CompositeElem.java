package core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A class or an object of the object model.
 * The enclosure of a class is its superclass; the enclosure of an object
 * is its class.  A member that is not in the element itself is looked up
 * along the enclosures, and evaluated with the element as self.
 */
public class CompositeElem extends MapElem
{
    // saved as the name of the class under sys.class
    private transient Element _enclosure;
    /**
     * Set only when read from a stream, and cleared once getEnclosure resolves it.
     */
    private transient String _enclosureName;


    public CompositeElem( Element enclosure )
    {
        setEnclosure( enclosure );
    }

    /**
     * @param enclosurePath  the full path of the enclosure ("sys.class.Folder")
     */
    public CompositeElem( String enclosurePath )
    {
        this( ObjectStore.getElement( enclosurePath ) );
    }

    public Element getEnclosure()
    {
        // A failed lookup leaves _enclosureName set, so the lookup is tried again on each call.
        if( _enclosure == null && _enclosureName != null )
        {
            try {
                setEnclosure( ObjectStore.getClassElement( _enclosureName ) );
            } catch( NoSuchElementException e ) {
                // read where its class is not (a session client's store has no classes): its own members
            }
        }
        return _enclosure;
    }

    /**
     * A wrapped class (persistent, transient) gives the class itself.
     */
    public void setEnclosure( Element enclosure )
    {
        // Wrappers are peeled off, possibly several layers, so the enclosure is always the bare
        // element.
        while( enclosure instanceof WrapperElem )
            enclosure = ((WrapperElem)enclosure).getElement();
        _enclosure = enclosure;
        _enclosureName = null;
    }

    Element getChildRaw( String name ) throws NoSuchElementException, NotSupportedException
    {
        // Own members are checked first, so an object's own value shadows its class's.
        Element child = getOwnChild( name );
        if( child != null )
            return child;

        Element enclosure = getEnclosure();
        // Without an enclosure the lookup ends here instead of continuing up the chain.
        if( enclosure == null )
            throw new NoSuchElementException( name );
        return enclosure.getChildRaw( name );
    }

    public boolean hasChild( String name )
    {
        Element enclosure = getEnclosure();
        // True for a member either held here or reachable through the enclosure chain.
        return super.hasChild( name ) || ( enclosure != null && enclosure.hasChild( name ) );
    }

    public Object clone()
    {
        CompositeElem copy = (CompositeElem)super.clone();
        // setEnclosure clears the name, so the name is copied after it to keep one that has not
        // been resolved yet.
        copy.setEnclosure( getEnclosure() );
        copy._enclosureName = _enclosureName;
        return copy;
    }

    NonterminalElem newContainer()
    {
        CompositeElem copy = new CompositeElem( getEnclosure() );
        // The name is set after construction for the same reason: the constructor's setEnclosure
        // clears it.
        copy._enclosureName = _enclosureName;
        return copy;
    }

    public String getRepresentation()
    {
        Element enclosure = getEnclosure();
        // An object shows its class's name ahead of its members; with no enclosure nothing is put
        // in front.
        return ( enclosure == null ? "" : enclosure.getName() + " " ) + super.getRepresentation();
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        out.defaultWriteObject();
        Element enclosure = getEnclosure();
        // Writes getName() of the enclosure, not its full path. On reading, that name is looked up
        // again through getClassElement.
        out.writeObject( enclosure == null ? _enclosureName : enclosure.getName() );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Only the name is kept. The enclosure itself is looked up later by getEnclosure.
        _enclosureName = (String)in.readObject();
    }
}
