package core;

/**
 * An operation that computes a value when it is first read.
 * It may cache the value in the object it was read from, in its own place.
 */
public abstract class LazyEvalElem extends OperationElem
{
    public LazyEvalElem()
    {
        super();
    }

    /**
     * Stores the value in place of this Element in parent, if shouldCache(parent).
     */
    protected void cacheOptionally( Element parent, Element value )
    {
        // An unobserved parent gets no cached value, since nothing would tell it when the value
        // changes; the value is computed again on every read.
        if( shouldCache( parent ) )
            parent.addChild( getName(), value );
    }

    /**
     * A value is cached in an object while it is observed: the observers
     * are told when it changes, so the cached value stays current.
     */
    protected boolean shouldCache( Element parent )
    {
        return Observers.isObserved( parent );
    }
}
