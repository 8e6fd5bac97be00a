package core;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import logging.Severity;
import logging.log;

import util.Parameter;
import util.Persist;

/**
 * Wraps an Element whose content is kept in its own file, named from its ObjectStore name. The
 * wrapped element is loaded on first use and can be dropped from memory with purge.
 */
public class PersistentElem extends WrapperElem
{
    /**
     * serialVersionUID for serialization
     */
    static final long serialVersionUID = -1756873355006930857L;


    /**
     * Shared by all instances: holds the ObjectStore name of each PersistentElem that has resolved
     * one and not yet been removed.
     */
    private static Vector _registry = new Vector();

    // The actual name of the object in the ObjectStore.
    private String _objectName;

    // Whether the wrapped Element has been loaded from its file.
    private boolean _restored = false;

    // name of the wrapped object in the ObjectStore : ""
    private String _name = "";

    // parent of the wrapped object in the ObjectStore
    private Element _parent = null;


    public Element eval(Element parent, ListElem params) throws ObjectStoreException
    {
        // Operations : persist/purge/persistPurge/restore. Affect the persistent storage of this component, but not of the wrapped element.

        boolean eval = true;

        // The name is looked up on first eval rather than at construction, because the element has
        // no parent in the ObjectStore until it is added. A failed lookup leaves it null, so it is
        // tried again on the next eval.
        if (_objectName == null) {
            try {
                _objectName = ObjectStore.getName(this);
                addToRegistry(_objectName);
            } catch (Exception e) {}
        }

        // Only a first param of persist, purge, persistPurge or restore is taken as a storage
        // command. The same params are still passed on to the wrapped element afterwards, which
        // after a purge is NullElem.
        if (params != null && params.getNumChildren() > 0)
        {
            String action = params.getChild(0).stringValue();

            if (action.equals("persist")) {
                eval = false;
                persist();
            } else if (action.equals("purge")) {
                eval = false;
                purge();
            } else if (action.equals("persistPurge")) {
                eval = false;
                // Persist must come before purge: purge swaps in NullElem and clears _restored,
                // and persist does nothing once _restored is false.
                persist();
                purge();
            } else if (action.equals("restore")) {
                eval = false;
                restore();
            }
        }

        // Any call that is not a storage command loads the wrapped element from its file the first
        // time.
        if (eval && ! _restored) {
            restore();
        }

        return _wrapperOf.eval(parent, params);
    }


    public String toString()
    {
        return super.toString() + " restored=" + _restored + " <" + _wrapperOf + ">";
    }


    public Element externalize(Element parent)
    {
        // Evaluating with null params triggers the lazy restore before externalizing.
        return eval(parent, null).externalize(parent);
    }


    public Object clone()
    {
        return new PersistentElem((Element)_wrapperOf.clone());
    }

    public String getRepresentation()
    {
        return "persistent ( " + _wrapperOf.getRepresentation() + " )";
    }


    public String getName()
    {
        return  _name;
    }


    public Element getParent()
    {
        return _parent;
    }


    public boolean equals(Object obj)
    {
        boolean eq;

        if (obj instanceof PersistentElem) {
            eq = _wrapperOf.equals(((PersistentElem)obj)._wrapperOf);
        } else {
            eq =_wrapperOf.equals(obj);
        }

        return eq;
    }


    // Notifies the wrapped element of its incorporation into an ObjectStore.
    void added( String name, Element parent )
    {
        // Only the first add records the name and parent. The wrapped element is given the parent
        // through a ParentWrapper, so serializing it writes only the parent's full name.
        if (_parent==null){
            _name=name;
            _parent=parent;
            parent=new ParentWrapper(parent);
        }
        _wrapperOf.added( name, parent );
    }


    // Notifies the wrapped element of its separation from an ObjectStore.
    void removed( Element parent )
    {
        // Only removal from the recorded parent unregisters the name. The wrapped element is then
        // given its own recorded parent, so it sees the same object it was given in added().
        if (_parent==parent) {
            removeFromRegistry(_objectName);
            _objectName = null;
            parent=_wrapperOf.getParent();
        }

        _wrapperOf.removed( parent );
    }


    private void purge()
    {
        // Drops the in-memory copy without writing it. The next plain eval reloads it from the
        // file.
        _restored = false;
        _wrapperOf = NullElem.getInstance();
    }


    private void persist()
    {
        // A purged or never-loaded element is never written, so its file is not overwritten with
        // NullElem.
        if (! _restored) {
            return;
        }

        if( _objectName != null )
        {
            if( _wrapperOf == NullElem.getInstance() )
            {
                log.write("core.persist", Severity.ERROR, "PersistentElem.persist: Trying to persist a NullElem for "+ _objectName );
                return;
            }

            try
            {
                String file_name = getFileName( _objectName );

                Persist.writeElement( _wrapperOf, file_name );
            }
            catch( FileNotFoundException e )
            {
                log.dump("core.persist", Severity.ERROR, "Exception persisting " +_objectName, e);
            }
            catch( Exception e )
            {
                log.dump("core.persist", Severity.ERROR, "Exception persisting " +_objectName, e);
            }
        }
        else
        {
            log.write("core.persist", Severity.ERROR, "Could not persist because _objectName == null");
        }
    }


    // Restores a persistent element.
    private void restore()
    {
        Element e = null;

        if( _objectName != null )
        {
            String file_name = getFileName( _objectName );

            // Set before the read so a failed read is not retried on every eval.
            _restored=true;

            try
            {
                e = Persist.readElement( file_name );

                // The old element is notified only when the read succeeds. On failure the current
                // wrapped element stays in place.
                _wrapperOf.removed(_parent);
                _wrapperOf = e;
            }
            catch( FileNotFoundException ex )
            {
                log.dump("core.persist", Severity.INFORMATION, "Exception restoring " +_objectName, ex);
            }
            catch( Exception ex )
            {
                log.dump("core.persist", Severity.ERROR, "Exception restoring " +_objectName, ex);
            }
            finally // cleanup code
            {
                // If nothing usable is wrapped after the attempt (for example, purged and then the
                // file is missing), the element is removed from its parent and lookup by name
                // fails from then on.
                if( _wrapperOf == NullElem.getInstance() )
                {
                    log.write("core.persist", Severity.ERROR, "PersistentElem.restore: Can't restore, remove Element " + _objectName );

                    // Remove the object from the parent, if its restore is impossible.
                    getParent().removeChild(getName());

                    throw new NoSuchElementException(getName());
                }
            }
        }
    }


    // Called on de-serialization; the wrapped element is reloaded from its file on next use.
    private void readObject(ObjectInputStream i) throws IOException, ClassNotFoundException
    {
        // After deserialization the content is not in memory. It is read from the file on next
        // use.
        i.defaultReadObject();
        _restored = false;
        _wrapperOf = NullElem.getInstance();
    }


    // Called on serialization -- done within the serialization of another object.
    private void writeObject(ObjectOutputStream o) throws IOException
    {
        // Serializing this object also writes the wrapped element to its file, but only if it is
        // loaded.
        o.defaultWriteObject();
        persist();
    }

    private String getFileName( String str )
    {
        // Each character that is not a letter, digit, _, -, . or the file separator becomes _. For
        // example, "a b:c" maps to "<dataDir>/a_b_c.elm". If the configured pattern is malformed,
        // the name is used unchanged.
        String s=Parameter.get("regularExpression.fileName", "[^0-9a-z_A-Z\\-\\." + "\\" +File.separatorChar + "]");
        try {
            Pattern p= new Perl5Compiler().compile(s);
            str = Util.substitute(new Perl5Matcher(), p, new Perl5Substitution("_", 0), str, -1);

        } catch (MalformedPatternException e) {
            log.write("core.persist", Severity.WARNING, "getFileName:", e);
        }
        return Parameter.get( "directories.dataDir", "." ) + File.separator + str + ".elm";
    }


    private static void addToRegistry( String name )
    {
        _registry.addElement(name);
    }

    private static void removeFromRegistry( String name )
    {
        _registry.removeElement(name);
    }


    /*
    Internal wrapper for the parent of a persistent object.
    Only the full name of the parent is serialized; it is looked up again in the ObjectStore on de-serialization.
    */
    static class ParentWrapper extends WrapperElem
    {
        private void readObject(ObjectInputStream i) throws IOException, ClassNotFoundException
        {
            String name = (String)i.readObject();
            // An empty name means there was no parent. If the lookup fails, the error is logged
            // and the wrapper stays empty.
            if( name.length() > 0 ){
                try{
                    _wrapperOf = ObjectStore.getElement( name );
                }catch( NoSuchElementException e){
                    log.write("core.persist", Severity.ERROR, "PersistentElem.ParentWrapper.readObject(): parent not found in ObjectStore: " + name );
                }
            }

            i.defaultReadObject();
        }


        private void writeObject(ObjectOutputStream o) throws IOException
        {
            o.defaultWriteObject();

            String name;
            // A missing parent is written as "".
            if (_wrapperOf != null) {
                name = _wrapperOf.getFullName();
            } else {
                name = "";
            }

            o.writeObject(name);
        }


        ParentWrapper(Element e)
        {
            super(e);
        }
    }


    public static Enumeration getRegistry()
    {
        // Returns a snapshot, so callers may iterate while names are added or removed.
        Vector registry = (Vector)_registry.clone();
        return registry.elements();
    }

    /**
     * Construit un PersistentElem.
     * La construction est rejetée si l'Element a déjà un parent (i.e. s'il a déjà été inséré dans l'ObjectStore).
     * @throws NotSupportedException si l'Element a déjà un parent (il est déjà dans l'ObjectStore)
     */
    public PersistentElem(Element e) throws NotSupportedException
    {
        super( e );

        // An element that already has a parent is rejected.
        if (e.getParent() != null){
            throw new NotSupportedException("Cannot create a PersistentElem with an element already in the ObjectStore");
        }

    }

}
