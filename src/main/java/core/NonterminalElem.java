/*
 * Builds all shared container behaviour on one primitive, snapshot, which copies the children's
 * names and raw values under the subclass's lock. Iteration, copying, merging, comparison and
 * printing then work on those copies without holding the lock. Lists and maps differ in how copies
 * are added back: a list receiver appends at its end, a map receiver uses the source names. Clones
 * are deep copies made through clone, while externalize builds a fresh container from each child's
 * externalized form.
 */
package core;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A base class for the Elements that hold children:
 * <a href="MapElem.html">MapElem</a> and <a href="ListElem.html">ListElem</a>.
 */
public abstract class NonterminalElem extends Element
{
    // true while the children are being serialized (see Element.writeObject)
    transient boolean _writing = false;

    /**
     * A container evaluates to itself.
     */
    public Element eval( Element fromHere, ListElem params ) throws ObjectStoreException
    {
        // Containers are values in themselves, so evaluating one does nothing further.
        return this;
    }

    // A snapshot of the names and raw values of the children, in order.
    abstract void snapshot( Vector names, Vector values );

    public Enumeration getChildren() throws NotSupportedException
    {
        Vector values = new Vector();
        // The names vector is filled and thrown away; only the values are returned.
        snapshot( new Vector(), values );
        return values.elements();
    }

    public Enumeration getChildNames() throws NotSupportedException
    {
        Vector names = new Vector();
        snapshot( names, new Vector() );
        return names.elements();
    }

    public ElementIterator iterator( boolean readOnly ) throws NotSupportedException
    {
        Vector names = new Vector();
        Vector values = new Vector();
        snapshot( names, values );
        // Only maps are sorted by name when readOnly is requested; lists always keep index order.
        return new ChildIterator( this, names, values, readOnly && !( this instanceof ListElem ) );
    }

    public void addChildren( NonterminalElem newChildren ) throws NotSupportedException
    {
        // Dispatches to the source so it can snapshot its own children under its own lock.
        newChildren.addChildrenTo( this );
    }

    void addChildrenTo( NonterminalElem receiver ) throws NotSupportedException
    {
        Vector names = new Vector();
        Vector values = new Vector();
        snapshot( names, values );
        for( int i = 0; i < names.size(); i++ )
        {
            if( receiver instanceof ListElem )
                receiver.addChild( receiver.getNumChildren(), (Element)values.elementAt( i ) );
            else
                receiver.addChild( (String)names.elementAt( i ), (Element)values.elementAt( i ) );
        }
    }

    public void removeChildren( NonterminalElem removeThese ) throws NotSupportedException
    {
        for( Enumeration e = removeThese.getChildNames(); e.hasMoreElements(); )
        {
            try {
                // Each name is removed in turn, so for a list receiver the indexes shift as it
                // goes: removing names "0" and "1" from {a, b, c} removes a and then c. Names the
                // receiver lacks are skipped.
                removeChild( (String)e.nextElement() );
            } catch( NoSuchElementException ignored ) {}
        }
    }

    // A new, empty container of the same kind, for copies.
    abstract NonterminalElem newContainer();

    /**
     * A detached deep copy.
     */
    public Object clone()
    {
        NonterminalElem copy = (NonterminalElem)super.clone();
        copy.copyFrom( this, false );
        return copy;
    }

    // Forgets the children (of a fresh clone) without telling them.
    abstract void resetChildren();

    // Replaces the children of this (a fresh clone) by copies of those of source.
    void copyFrom( NonterminalElem source, boolean externalize )
    {
        Vector names = new Vector(), values = new Vector();
        // The source is copied before this copy's collection is replaced, so the loop works from a
        // stable list of children.
        source.snapshot( names, values );
        // Gives this copy a fresh, empty collection before any add, so the children added below go
        // into a collection of its own and not into the one it was cloned with.
        resetChildren();
        for( int i = 0; i < names.size(); i++ )
        {
            Element value = (Element)values.elementAt( i );
            // Each child is either externalized relative to source or deep-copied by clone.
            value = externalize ? value.externalize( source ) : (Element)value.clone();
            if( this instanceof ListElem )
                addChild( getNumChildren(), value );
            else
                addChild( (String)names.elementAt( i ), value );
        }
    }

    public Element externalize( Element old )
    {
        // Builds a new, empty container instead of cloning, then fills it with the externalized
        // children.
        NonterminalElem copy = newContainer();
        copy.copyFrom( this, true );
        return copy;
    }

    public boolean isDataEqual( Element other )
    {
        if( !( other instanceof NonterminalElem ) )
            return false;

        Vector names = new Vector(), values = new Vector();
        Vector otherNames = new Vector(), otherValues = new Vector();
        snapshot( names, values );
        ((NonterminalElem)other).snapshot( otherNames, otherValues );
        // Differing child counts settle the result before any child is compared.
        if( names.size() != otherNames.size() )
            return false;

        for( int i = 0; i < names.size(); i++ )
        {
            // Children are matched by name, not position, so two maps with the same entries in
            // different orders are equal. For lists the names are indexes, which makes the match
            // positional.
            int j = otherNames.indexOf( names.elementAt( i ) );
            if( j < 0 || !((Element)values.elementAt( i )).isDataEqual( (Element)otherValues.elementAt( j ) ) )
                return false;
        }
        return true;
    }

    public String getRepresentation()
    {
        Vector names = new Vector(), values = new Vector();
        snapshot( names, values );
        // Lists use braces and maps use brackets, as in {x, y} and [a = x, b = y].
        StringBuffer text = new StringBuffer( this instanceof ListElem ? "{" : "[" );
        for( int i = 0; i < names.size(); i++ )
        {
            if( i > 0 )
                text.append( ", " );
            if( !( this instanceof ListElem ) )
                text.append( names.elementAt( i ) ).append( " = " );
            text.append( ((Element)values.elementAt( i )).getRepresentation() );
        }
        return text.append( this instanceof ListElem ? "}" : "]" ).toString();
    }

    void print( PrintWriter out, String name, String indent )
    {
        Vector names = new Vector(), values = new Vector();
        snapshot( names, values );
        out.println( indent + name + ( this instanceof ListElem ? " {" : " [" ) );
        for( int i = 0; i < names.size(); i++ )
        {
            Element child = (Element)values.elementAt( i );
            // An AliasElem child is printed as one line holding its representation instead of
            // being descended into.
            if( child instanceof AliasElem )
                out.println( indent + "  " + names.elementAt( i ) + " = " + child.getRepresentation() );
            else
                child.print( out, (String)names.elementAt( i ), indent + "  " );
        }
        out.println( indent + ( this instanceof ListElem ? "}" : "]" ) );
    }


    /**
     * Iterates over a snapshot of the children.
     */
    static class ChildIterator implements ElementIterator
    {
        private Element _owner;
        private Object[] _names;
        private Object[] _values;
        private int _next = 0;

        ChildIterator( Element owner, Vector names, Vector values, boolean sorted )
        {
            _owner = owner;
            _names = names.toArray();
            _values = values.toArray();
            if( sorted )
            {
                // Sorts an array of positions by the names they point to, then uses it to reorder
                // names and values together so each pair stays matched. String order is lexical,
                // so "10" comes before "9".
                Integer[] order = new Integer[ _names.length ];
                for( int i = 0; i < order.length; i++ )
                    order[i] = Integer.valueOf( i );
                final Object[] keys = _names;
                Arrays.sort( order, new java.util.Comparator() {
                    public int compare( Object a, Object b ) {
                        return ((String)keys[((Integer)a).intValue()]).compareTo( (String)keys[((Integer)b).intValue()] );
                    }
                } );
                Object[] names2 = new Object[ order.length ], values2 = new Object[ order.length ];
                for( int i = 0; i < order.length; i++ )
                {
                    names2[i] = _names[order[i].intValue()];
                    values2[i] = _values[order[i].intValue()];
                }
                _names = names2;
                _values = values2;
            }
        }

        public boolean hasNext()
        {
            return _next < _names.length;
        }

        public Element next()
        {
            return next( null );
        }

        public Element next( ListElem params )
        {
            if( !hasNext() )
                throw new NoSuchElementException();
            // Evaluates the raw child with the owner as its context before returning it, and moves
            // the position forward.
            return ((Element)_values[_next++]).eval( _owner, params );
        }

        public String nextName()
        {
            if( !hasNext() )
                throw new NoSuchElementException();
            // Looks ahead without moving the position.
            return (String)_names[_next];
        }

        public int nextIndex()
        {
            // Counts the children already returned, in iteration order; after sorting it is not a
            // list index.
            return _next;
        }
    }
}
