/*
 * For each new send graph ID, builds a GenericSession above a DevProtoSession and hooks the pair
 * between the top and bottom muxes, keyed by that ID. Later messages for the same ID then reach
 * the same sessions.
 */
package transportImpl.conduits;

import conduits.ConduitFactory;
import conduits.ConduitImpl;
import conduits.Message;
import conduits.Mux;
import conduits.Side;
import conduits.Visitor;

import logging.Severity;
import logging.log;

/**
 * Dynamic Graph factory used by the Synchronous Transport Subgraph to 
 * dynamically attach each Graph to the top Mux, and the bottom Mux.
 */
public class SyncSendFactory extends ConduitFactory {
    public SyncSendFactory(Mux top, Mux bottom) {
        _topMux    = top;
        _bottomMux = bottom;
    }

    public void accept(Visitor v) throws Exception {

        // The side is A only when the visitor came from the conduit attached on side A; anything
        // else counts as side B.
        Side s = (v.getPrevious() == this.getSide(Side.A)) ? Side.A : Side.B; 
        v.atFactory(this, s);
    }
      
    public void factor(Message msg ) {
        SendMessage synsmsg = (SendMessage) msg;                
        short graphID = synsmsg.getGraphID();

        ConduitImpl cond = new GenericSession(graphID);
        ConduitImpl devProtoSession = new DevProtoSession(); 
        
        
        // Each link is made from both ends, and the Short key in each mux is what routes later
        // messages. Any failure is logged, and factor returns without rethrowing.
        try {
            cond.attach(Side.B, devProtoSession);
            devProtoSession.attach(Side.A, cond);
            
            _topMux.attach(new Short(graphID),cond);
            cond.attach(Side.A,_topMux);
            
            _bottomMux.attach(new Short(graphID),devProtoSession);
            devProtoSession.attach(Side.B,_bottomMux);
                     
        } catch (Exception e) {
           log.write("transport", Severity.ERROR, 
		"Error creating sync send graph", e);
           
        }       
    }   
   
    Mux _topMux;
    Mux _bottomMux;
}
