package core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A reference to another Element of the store.
 * It is saved as the full name of its target, which is looked up
 * again when the alias is next evaluated.
 */
public class AliasElem extends WrapperElem
{
    /**
     * Set only after reading from a stream. It holds the target's full name until the next eval
     * looks it up.
     */
    private transient String _targetName;


    public AliasElem( Element target )
    {
        super( target );
    }

    public Element eval( Element fromHere, ListElem params ) throws ObjectStoreException
    {
        if( _targetName != null )
        {
            // The name is resolved once and then cleared, so later evals use the element directly.
            _wrapperOf = ObjectStore.getElement( _targetName );
            _targetName = null;
        }
        return super.eval( fromHere, params );
    }

    // sent as itself (its target's name), not as a copy of its target, which may hold it again
    public Element externalize( Element old )
    {
        return this;
    }

    public String getRepresentation()
    {
        // While unresolved, the saved name is shown, because _wrapperOf is only a placeholder.
        return "aliases " + ( _targetName != null ? _targetName : _wrapperOf.getFullName() );
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        out.defaultWriteObject();
        // An unresolved alias writes its saved name as is, so writing it again does not depend on
        // the placeholder.
        out.writeObject( _targetName != null ? _targetName : _wrapperOf.getFullName() );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        _targetName = (String)in.readObject();
        // NullElem stands in until eval resolves the name, so _wrapperOf is never null after
        // reading.
        _wrapperOf = NullElem.getInstance();
    }
}
