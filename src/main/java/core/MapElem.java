/*
 * Stores children in a LinkedHashMap keyed by their exact names, so iteration follows insertion
 * order. An int index is only turned into its decimal string. The map is read and changed under
 * this object's monitor. The removed and added notices are sent after that block ends.
 * Serialization writes a filtered copy instead of the live map.
 */
package core;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A container of named children, kept in the order they were added.
 * Names are literal: a name may hold a dot.
 */
public class MapElem extends NonterminalElem
{
    private LinkedHashMap _children = new LinkedHashMap();


    /**
     * Stores TRUE or FALSE under the name and returns this map for chaining.
     */
    public MapElem add( String name, boolean b )
    {
        addChild( name, b ? BooleanElem.TRUE : BooleanElem.FALSE );
        return this;
    }

    // The child of this map itself, or null.
    synchronized Element getOwnChild( String name )
    {
        return (Element)_children.get( name );
    }

    Element getChildRaw( String name ) throws NoSuchElementException, NotSupportedException
    {
        Element child = getOwnChild( name );
        if( child == null )
            throw new NoSuchElementException( name );
        return child;
    }

    Element getChildRaw( int index ) throws NoSuchElementException, NotSupportedException
    {
        // Index 3 looks up the child literally named "3"; there is no positional access.
        return getChildRaw( String.valueOf( index ) );
    }

    public boolean hasChild( String name )
    {
        return getOwnChild( name ) != null;
    }

    public boolean hasChild( int index )
    {
        return hasChild( String.valueOf( index ) );
    }

    public synchronized int getNumChildren() throws NotSupportedException
    {
        return _children.size();
    }

    synchronized void snapshot( Vector names, Vector values )
    {
        for( Iterator i = _children.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();
            names.addElement( entry.getKey() );
            values.addElement( entry.getValue() );
        }
    }

    public Element addChild( String name, Element child ) throws NotSupportedException
    {
        Element old;
        synchronized( this )
        {
            // Replacing an existing name keeps that name's original place in the order.
            old = (Element)_children.put( name, child );
        }
        // The replaced child is told only when a different Element took its place.
        if( old != null && old != child )
            old.removed( this );
        child.added( name, this );
        return child;
    }

    public Element addChild( int index, Element child ) throws NotSupportedException
    {
        return addChild( String.valueOf( index ), child );
    }

    public Element setChild( String name, Element child ) throws NotSupportedException, NoSuchElementException
    {
        // Never throws for a missing name: setting and adding are the same operation here.
        return addChild( name, child );
    }

    public Element setChild( int index, Element child ) throws NotSupportedException, NoSuchElementException
    {
        return addChild( String.valueOf( index ), child );
    }

    public Element removeChild( String name ) throws NotSupportedException, NoSuchElementException
    {
        Element old;
        synchronized( this )
        {
            old = (Element)_children.remove( name );
        }
        // The lookup and removal happen in one step, so a missing name is reported after nothing
        // has changed.
        if( old == null )
            throw new NoSuchElementException( name );
        old.removed( this );
        return old;
    }

    public Element removeChild( int index ) throws NotSupportedException, NoSuchElementException
    {
        return removeChild( String.valueOf( index ) );
    }

    public void removeChildren() throws NotSupportedException
    {
        Vector names = new Vector(), values = new Vector();
        synchronized( this )
        {
            // Taking the values and clearing under one lock, then notifying outside it, means
            // every former child gets exactly one removed call.
            snapshot( names, values );
            _children.clear();
        }
        for( int i = 0; i < values.size(); i++ )
            ((Element)values.elementAt( i )).removed( this );
    }

    NonterminalElem newContainer()
    {
        return new MapElem();
    }

    void resetChildren()
    {
        _children = new LinkedHashMap();
    }

    private synchronized void writeObject( ObjectOutputStream out ) throws IOException
    {
        _writing = true;
        try {
            // an ObjectElem whose object cannot be saved is left out: it is missing
            // after a restart, and its reader makes it anew as it does when it is missing
            LinkedHashMap saved = new LinkedHashMap( _children );
            for( Iterator i = saved.values().iterator(); i.hasNext(); )
            {
                Object child = i.next();
                if( child instanceof ObjectElem && !( ((ObjectElem)child).objectValue() instanceof Serializable ) )
                    i.remove();
            }
            // The filtered copy is written under the field name "_children", so the stored form
            // keeps the field's shape while the live map is left untouched.
            out.putFields().put( "_children", saved );
            out.writeFields();
        } finally {
            // Cleared even if the write fails.
            _writing = false;
        }
    }
}
