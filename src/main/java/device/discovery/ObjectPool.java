package device.discovery;

import java.util.HashSet;

public class ObjectPool
{
    private int _minObjectCount;

    private int _maxObjectCount;

    private int _objectCount = 0;

    private ObjectPoolCreate _objectCreator;

    private HashSet _usedObjects = new HashSet();

    private HashSet _freeObjects = new HashSet();

    public synchronized Object checkout()
    {
        // Loop rather than if: notifyAll wakes every waiter, and another thread may take the freed
        // object first, so each one rechecks before taking.
        while (_freeObjects.isEmpty())
        {
            // A maximum of 0 means no limit. Otherwise callers block once the maximum is reached,
            // and creation happens one object per pass.
            if ((_maxObjectCount == _objectCount) && (_maxObjectCount != 0))
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            }
            else
            {
                // create a new object
                _freeObjects.add(_objectCreator.createObject());
                _objectCount++;
            }
        }

        // move an object from free to used
        Object obj = _freeObjects.iterator().next();
        _freeObjects.remove(obj);
        _usedObjects.add(obj);
        return obj;
    }

    /**
     * Returns null instead of blocking. It never creates an object, even while the pool is below
     * its maximum.
     */
    public synchronized Object testAndCheckout()
    {
        if (_freeObjects.isEmpty()) {
        	return null;
        } else {
        	return checkout();
        }
    }

    /**
     * notifyAll wakes every thread blocked in checkout.
     */
    public synchronized void checkin(Object obj)
    {
        _usedObjects.remove(obj);
        _freeObjects.add(obj);

        // signal any waiting threads
        notifyAll();
    }

    public synchronized String toString()
    {
        return new String(new StringBuffer().append(_usedObjects.size())
                .append("/").append(_objectCount).append(" (used/total)")
                .toString());
    }

    /**
     * ObjectPool CTor
     * 
     * @param minObjectCount
     *            minimum object count of the pool
     * @param maxObjectCount
     *            maximum objects the pool can create; 0 means no limit
     * @param objectCreator
     *            creates new objects for the pool
     */
    public ObjectPool(int minObjectCount, int maxObjectCount,
            ObjectPoolCreate objectCreator)
    {
        _minObjectCount = minObjectCount;
        _maxObjectCount = maxObjectCount;
        _objectCreator = objectCreator;
    }
}
