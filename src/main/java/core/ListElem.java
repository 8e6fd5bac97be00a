/*
 * Keeps its children in a Vector whose positions are their names, so a string name must parse as
 * an int index. Reads and changes of the Vector happen under the list's monitor. The added and
 * removed notices to children are sent after that block ends. The add methods build argument lists
 * without making the list the child's parent, while addChild, setChild and the remove methods do
 * send those notices.
 */
package core;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * An ordered list of children, named by their index.
 * It is the argument list of every rule and method.
 */
public class ListElem extends NonterminalElem
{
    private Vector _children = new Vector();


    /**
     * Appends an argument. Unlike addChild, the list does not become
     * the parent of the Element.
     * @return this list, for chaining
     */
    public synchronized ListElem add( Element e )
    {
        // A null argument is stored as the shared NullElem, so a list never holds a Java null.
        _children.addElement( e == null ? NullElem.getInstance() : e );
        return this;
    }

    /**
     * Appends a value: an Element as it is, a String as a StringElem,
     * a number or a Boolean as the matching Element, anything else as an ObjectElem.
     */
    public ListElem add( Object o )
    {
        // The checks run in this order so that an Integer becomes an IntegerElem before the
        // general Number case; a Long or Double becomes a plain NumberElem.
        if( o == null || o instanceof Element )
            return add( (Element)o );
        if( o instanceof String )
            return add( new StringElem( (String)o ) );
        if( o instanceof Integer )
            return add( ((Integer)o).intValue() );
        if( o instanceof Number )
            return add( new NumberElem( (Number)o ) );
        if( o instanceof Boolean )
            return add( ((Boolean)o).booleanValue() );
        return add( new ObjectElem( o ) );
    }

    public ListElem add( int i )
    {
        return add( new IntegerElem( i ) );
    }

    public ListElem add( boolean b )
    {
        return add( b ? BooleanElem.TRUE : BooleanElem.FALSE );
    }

    public String childrenToString()
    {
        StringBuffer text = new StringBuffer();
        // Joins the children with ", " from an array copy. A child whose stringValue throws is
        // shown by its representation instead.
        Object[] children = _children.toArray();
        for( int i = 0; i < children.length; i++ )
        {
            if( i > 0 )
                text.append( ", " );
            try {
                text.append( ((Element)children[i]).stringValue() );
            } catch( ObjectStoreException e ) {
                text.append( ((Element)children[i]).getRepresentation() );
            }
        }
        return text.toString();
    }

    // The index of a child (by identity), or -1.
    synchronized int indexOfChild( Element child )
    {
        for( int i = 0; i < _children.size(); i++ )
            if( _children.elementAt( i ) == child )
                return i;
        return -1;
    }

    private static int index( String name ) throws NoSuchElementException
    {
        try {
            // Any name that is not a plain int, such as "x" or "", is reported as a missing child.
            return Integer.parseInt( name );
        } catch( NumberFormatException e ) {
            throw new NoSuchElementException( name );
        }
    }

    synchronized Element getChildRaw( int index ) throws NoSuchElementException, NotSupportedException
    {
        // Valid indexes run from 0 to size - 1.
        if( index < 0 || index >= _children.size() )
            throw new NoSuchElementException( index );
        return (Element)_children.elementAt( index );
    }

    Element getChildRaw( String name ) throws NoSuchElementException, NotSupportedException
    {
        return getChildRaw( index( name ) );
    }

    public synchronized boolean hasChild( int index )
    {
        return index >= 0 && index < _children.size();
    }

    public boolean hasChild( String name )
    {
        // A non-numeric name simply counts as absent here instead of throwing.
        try {
            return hasChild( index( name ) );
        } catch( NoSuchElementException e ) {
            return false;
        }
    }

    public synchronized int getNumChildren() throws NotSupportedException
    {
        return _children.size();
    }

    synchronized void snapshot( Vector names, Vector values )
    {
        for( int i = 0; i < _children.size(); i++ )
        {
            names.addElement( String.valueOf( i ) );
            values.addElement( _children.elementAt( i ) );
        }
    }

    /**
     * Inserts a child at an index; the following children move up.
     */
    public Element addChild( int index, Element child ) throws NotSupportedException
    {
        synchronized( this )
        {
            // Unlike setChild, index == size is allowed and appends; anything larger throws.
            if( index < 0 || index > _children.size() )
                throw new NoSuchElementException( index );
            _children.insertElementAt( child, index );
        }
        // Runs outside the lock, and only the inserted child is told its index; the children it
        // pushed up get no notice.
        child.added( String.valueOf( index ), this );
        return child;
    }

    /**
     * Replaces the child at the index name, or appends.
     */
    public Element addChild( String name, Element child ) throws NotSupportedException
    {
        int index = index( name );
        // On a two-child list, "1" replaces the second child, "2" appends a third, and "5" throws
        // NoSuchElementException.
        return hasChild( index ) ? setChild( index, child ) : addChild( index, child );
    }

    /**
     * Replaces the child at an index.
     */
    public Element setChild( int index, Element child ) throws NotSupportedException, NoSuchElementException
    {
        // Fetching first makes an out-of-range index throw before anything changes.
        Element old = getChildRaw( index );
        synchronized( this )
        {
            _children.setElementAt( child, index );
        }
        // Re-setting the same Element skips removed but still sends added.
        if( old != child )
            old.removed( this );
        child.added( String.valueOf( index ), this );
        return child;
    }

    public Element setChild( String name, Element child ) throws NotSupportedException, NoSuchElementException
    {
        return setChild( index( name ), child );
    }

    /**
     * Removes the child at an index; the following children move down.
     */
    public Element removeChild( int index ) throws NotSupportedException, NoSuchElementException
    {
        Element old;
        synchronized( this )
        {
            // The fetch and the removal share one lock, so no other thread can shift the children
            // in between.
            old = getChildRaw( index );
            _children.removeElementAt( index );
        }
        old.removed( this );
        return old;
    }

    public Element removeChild( String name ) throws NotSupportedException, NoSuchElementException
    {
        return removeChild( index( name ) );
    }

    public void removeChildren() throws NotSupportedException
    {
        Object[] old;
        synchronized( this )
        {
            // Copying and clearing under the lock, then notifying outside it, keeps the removed
            // callbacks from running while the list is locked.
            old = _children.toArray();
            _children.removeAllElements();
        }
        for( int i = 0; i < old.length; i++ )
            ((Element)old[i]).removed( this );
    }

    NonterminalElem newContainer()
    {
        return new ListElem();
    }

    void resetChildren()
    {
        _children = new Vector();
    }

    private synchronized void writeObject( ObjectOutputStream out ) throws IOException
    {
        // Set for the whole default serialization and cleared in finally, so a failed write still
        // resets it.
        _writing = true;
        try {
            out.defaultWriteObject();
        } finally {
            _writing = false;
        }
    }
}
