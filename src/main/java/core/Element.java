package core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Enumeration;

/**
 * The node of the object store tree.
 * An Element knows its name and its parent; children are reached raw
 * (getChildRaw, getChildForGUI) or evaluated in the context of their
 * container (getChild).
 *
 * @see NonterminalElem
 * @see TerminalElem
 * @see WrapperElem
 */
public abstract class Element implements Serializable, Cloneable
{
    // name under which this Element appears in its parent
    private String _name = "";

    // the containing Element; serialized by hand, see writeObject
    private transient Element _parent = null;


    /**
     * Evaluates this Element.
     * @param fromHere  the Element this one was reached from (may be null)
     * @param params    the arguments (may be null)
     */
    public abstract Element eval( Element fromHere, ListElem params ) throws ObjectStoreException;

    abstract Element getChildRaw( String name ) throws NoSuchElementException, NotSupportedException;

    abstract Element getChildRaw( int index ) throws NoSuchElementException, NotSupportedException;

    /**
     * The child is evaluated with this Element as fromHere, so members found through an enclosure
     * see this Element as self.
     */
    public Element getChild( String name ) throws NoSuchElementException, NotSupportedException
    {
        return getChildRaw( name ).eval( this, null );
    }

    public Element getChild( int index ) throws NoSuchElementException, NotSupportedException
    {
        return getChildRaw( index ).eval( this, null );
    }

    public Element getChild( String name, ListElem params ) throws ObjectStoreException
    {
        return getChildRaw( name ).eval( this, params );
    }

    public Element getChild( String name, Element params ) throws ObjectStoreException
    {
        // Casts params, so a non-list Element throws ClassCastException; null passes through.
        return getChild( name, (ListElem)params );
    }

    /**
     * Gets a child without evaluating it.
     */
    public Element getChildForGUI( String name )
    {
        // The child comes back raw, so no eval side effects run.
        return getChildRaw( name );
    }

    public abstract boolean hasChild( String name );

    public abstract boolean hasChild( int index );

    public abstract Enumeration getChildren() throws NotSupportedException;

    public abstract Enumeration getChildNames() throws NotSupportedException;

    public abstract int getNumChildren() throws NotSupportedException;

    public ElementIterator iterator() throws NotSupportedException
    {
        return iterator( false );
    }

    /**
     * @param readOnly  true for a snapshot in the order of the names
     */
    public abstract ElementIterator iterator( boolean readOnly ) throws NotSupportedException;

    /**
     * Adds a child, replacing one of the same name.
     */
    public abstract Element addChild( String name, Element child ) throws NotSupportedException;

    public abstract Element addChild( int index, Element child ) throws NotSupportedException;

    public abstract Element setChild( String name, Element child ) throws NotSupportedException, NoSuchElementException;

    public abstract Element setChild( int index, Element child ) throws NotSupportedException, NoSuchElementException;

    /**
     * Removes a child.
     * @return the removed child
     */
    public abstract Element removeChild( String name ) throws NotSupportedException, NoSuchElementException;

    public abstract Element removeChild( int index ) throws NotSupportedException, NoSuchElementException;

    public abstract void addChildren( NonterminalElem newChildren ) throws NotSupportedException;

    abstract void addChildrenTo( NonterminalElem receiver ) throws NotSupportedException;

    public abstract void removeChildren( NonterminalElem removeThese ) throws NotSupportedException;

    public abstract void removeChildren() throws NotSupportedException;

    public Element addChild( Element child, String name ) throws NotSupportedException
    {
        return addChild( name, child );
    }

    public Element addChild( Element child, int index ) throws NotSupportedException
    {
        return addChild( index, child );
    }

    public Element setChild( Element child, String name ) throws NotSupportedException, NoSuchElementException
    {
        return setChild( name, child );
    }

    public Element setChild( Element child, int index ) throws NotSupportedException, NoSuchElementException
    {
        return setChild( index, child );
    }


    public Number numberValue() throws NotSupportedException, ValueConversionException
    {
        // Each value accessor throws by default. Only subclasses that hold such a value answer.
        throw new NotSupportedException( "numberValue() not supported on " + getFullName() );
    }

    public String stringValue() throws NotSupportedException, ValueConversionException
    {
        throw new NotSupportedException( "stringValue() not supported on " + getFullName() );
    }

    public int intValue() throws NotSupportedException, ValueConversionException
    {
        throw new NotSupportedException( "intValue() not supported on " + getFullName() );
    }

    public Object objectValue() throws NotSupportedException, ValueConversionException
    {
        throw new NotSupportedException( "objectValue() not supported on " + getFullName() );
    }

    public boolean booleanValue() throws NotSupportedException, ValueConversionException
    {
        throw new NotSupportedException( "booleanValue() not supported on " + getFullName() );
    }


    /**
     * The name under which this Element appears in its parent;
     * the index, in a list.
     */
    public String getName()
    {
        // In a list the name is the current index, so it changes when earlier elements are
        // removed.
        if( _parent instanceof ListElem )
        {
            int index = ((ListElem)_parent).indexOfChild( this );
            // If the list does not hold it (-1), the stored name is used instead.
            if( index >= 0 )
                return String.valueOf( index );
        }
        return _name;
    }

    /**
     * @return the parent, or null for a detached Element
     */
    public Element getParent()
    {
        return _parent;
    }

    /**
     * The path of this Element from the root of the store
     * ("globals.deviceFactory.devices").
     */
    public String getFullName()
    {
        Element parent = getParent();
        // A detached Element or the root has "" as its full name.
        if( parent == null )
            return "";

        String parentName = parent.getFullName();
        // A child of the root gets no leading dot. With a root, then globals, then deviceFactory,
        // the result is "globals.deviceFactory".
        return parentName.length() == 0 ? getName() : parentName + "." + getName();
    }

    // Tells this Element its name and parent; an Element keeps its first parent.
    void added( String name, Element parent )
    {
        // An Element keeps its first parent and name. Adding it under a second parent does not
        // move it or change its name.
        if( _parent == null )
        {
            _name = name;
            _parent = parent;
        }
    }

    // Tells this Element it was removed from a parent.
    void removed( Element parent )
    {
        // Only removal from its own parent detaches it; removal from any other parent changes
        // nothing.
        if( _parent == parent )
        {
            _name = "";
            _parent = null;
        }
    }


    /**
     * Returns a copy of this Element fit to leave the store.
     */
    public Element externalize( Element old )
    {
        return this;
    }

    public String getRepresentation()
    {
        return getClass().getName();
    }

    /**
     * A detached copy of this Element.
     */
    public Object clone()
    {
        try
        {
            Element copy = (Element)super.clone();
            // The copy is detached so that added() gives it the name and parent of wherever it
            // goes next.
            copy._name = "";
            copy._parent = null;
            return copy;
        }
        catch( CloneNotSupportedException e )
        {
            // Thrown only when a subclass does not support clone; the message names this element's
            // path.
            throw new NotSupportedException( "clone() not supported on " + getFullName() );
        }
    }

    public boolean isDataEqual( Element other )
    {
        // By default, data equality is plain equals.
        return equals( other );
    }

    public String print( String name )
    {
        StringWriter out = new StringWriter();
        print( new PrintWriter( out ), name );
        return out.toString();
    }

    public void print( PrintStream out, String name )
    {
        // Builds the text through the PrintWriter overload, so both outputs match.
        out.print( print( name ) );
        out.flush();
    }

    public void print( PrintWriter out, String name )
    {
        // The top level starts with no indent.
        print( out, name, "" );
        out.flush();
    }

    void print( PrintWriter out, String name, String indent )
    {
        // One line, "name = representation", at the given indent.
        out.println( indent + name + " = " + getRepresentation() );
    }


    // The parent is written only when it is written with this Element, or
    // as the name of the parent of a persistent Element.
    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        out.defaultWriteObject();

        Element parent = _parent;
        // The parent is written only if it is a PersistentElem.ParentWrapper or is in the middle
        // of writing itself (_writing). Otherwise null is written, so writing a subtree never
        // pulls in its ancestors.
        if( !( parent instanceof PersistentElem.ParentWrapper ) &&
            !( parent instanceof NonterminalElem && ((NonterminalElem)parent)._writing ) )
        {
            parent = null;
        }
        out.writeObject( parent );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // A parent written as null comes back null, so the element reads in detached and its first
        // add sets its name.
        _parent = (Element)in.readObject();
    }
}
