package util;

import java.util.Vector;

/** Event Multicaster
 */
/*
	Write listeners as objects associated with a particular object being listened to,
	i.e., a widget or object.  Good examples are looking at Components like 
	AbstractButton, or JTree and its corresponding xxxListener objects and the 
	event multicasters in their respective containers.
*/
public class EventMulticaster {
    /* Public API */

	/**
	 * @param The listener object implementing a defined interface.
	 * @return Nothing.
	 */
    public synchronized void addListener(Object l)
	{
		if (_listeners == null)
			_listeners = new Vector();
		// A listener already present is ignored, so one removeListener call always drops it
		// entirely.
		if (!_listeners.contains(l))
			_listeners.addElement(l);
    }

	/**
	 * @param The listener object implementing a defined interface.
	 * @return Nothing.
	 */	
    public synchronized void removeListener(Object l)
	{
		// Removing before any listener was added is a no-op.
		if (_listeners == null)
			return;
		_listeners.removeElement(l);
    }

	/**
		Fires an event based on a Listener defined that implements a known
		interface to and event specific type.
	 *
	 * @param The ListenerHandler implementor that knows how to distribute 
	 *
	 * The listener object implementing a defined interface.
	 * @return Nothing.
	 */	
    public void fireEvent(ListenerHandler h, Object evt)
	{
		Vector listeners;
		synchronized(this)
		{
		    if (_listeners == null)
				return;
		    // Handlers run on a copy outside the lock, so they may add or remove listeners without
		    // changing this round.
		    listeners = (Vector)_listeners.clone();
		}
		for (int i = 0; i < listeners.size(); i++)
		    h.fireEvent(listeners.elementAt(i), evt);
    }

    /* Public inner interface */
   
	/**
		Interface used to describe call back handler for the listener notifications.
		It should be used by the container of the multicaster to provide for the implementation
		of an interface specific event and its handling.
	 */
    public static interface ListenerHandler {
    	
    	/**
				Fires an event to the specified listener.
			 *
			 * @param The listener object implementing a defined interface.
			 * @return Nothing.
		 */
		void fireEvent(Object o, Object evt);
	}

	/* private data */
	private transient Vector _listeners;
}
