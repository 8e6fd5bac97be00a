/*
 * Creates one SnmpSession per new SNMP graph ID and attaches it directly to both muxes under that
 * ID, with no device protocol session between them.
 */
package transportImpl.conduits;

import conduits.ConduitFactory;
import conduits.ConduitImpl;
import conduits.Message;
import conduits.Mux;
import conduits.Side;
import conduits.Visitor;

public class SyncSnmpSendFactory extends ConduitFactory {
    public SyncSnmpSendFactory(Mux top, Mux bottom) {
        _topMux    = top;
        _bottomMux = bottom;
    }

    public void accept(Visitor v) throws Exception {
        Side s = (v.getPrevious() == this.getSide(Side.A)) ? Side.A : Side.B; 
        v.atFactory(this, s);
    }
      
    public void factor(Message msg) {
        short graphID = ((SendMessage) msg).getGraphID();
        ConduitImpl cond = new SnmpSession(graphID);

        // The session's side A faces the top mux and its side B faces the bottom mux; any
        // exception during attachment is ignored.
        try {
            _topMux.attach(new Short(graphID),cond);
            cond.attach(Side.A,_topMux);
            
            _bottomMux.attach(new Short(graphID),cond);
            cond.attach(Side.B,_bottomMux);
        }
        catch (Exception e) {}                   
    }   
   
    Mux _topMux;
    Mux _bottomMux;
}
