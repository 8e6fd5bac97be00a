/*
 * Holds one shared messenger for the asynchronous graph's removal path. getInstance returns it,
 * the private constructor blocks further instances, and apply changes nothing.
 */
package transportImpl.conduits;

import conduits.Message;
import conduits.Messenger;
import conduits.Session;
import conduits.State;

/**
 * Used by the Asynchronous Transport Subgraph to remove the graph.
 */
class RemoveAsyncGraphMessenger implements Messenger {

    private static final RemoveAsyncGraphMessenger _instance = 
        new RemoveAsyncGraphMessenger();
    public static RemoveAsyncGraphMessenger getInstance() {
        return _instance;
    }
    
    public void apply(Session s, State state, Message msg) {
    }

    private RemoveAsyncGraphMessenger() {}
    
}
