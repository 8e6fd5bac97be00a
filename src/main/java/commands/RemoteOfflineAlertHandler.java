package commands;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.OperationElem;

import util.Debug;

/**
 * The <i>Remote Offline Alert Handler</i> operation marks whether the device reported
 * an <em>Offline</em> state.
 */
public class RemoteOfflineAlertHandler extends OperationElem {
    
    /**
     * If the <tt>state</tt> of the response is <em>Offline</em>, this method opens the
     * device's _offlineLatch and sets the <tt>remoteOffline</tt> attribute to <em>true</em>.
     * Otherwise <tt>remoteOffline</tt> is set to <em>false</em>.
     * 
     * @param rt  Return subsystem
     * @param el  An ordered list conforming to the List interface
     * 
     * @return <tt>response</tt> A data structure containing values to be sent to an
     *    application. The value of <tt>remoteOffline</tt> attribute is <em>true</em> if the
     *    device is offline and false if the device is not offline.
     * 
     * @see util.Debug
     */
    public Element eval(Element rt, ListElem el){
        Element device = el.getChild(0);
        Element response = el.getChild(1);
        
        try {
            // The match is exact and case-sensitive. A response without state throws, and
            // remoteOffline is then not set at all.
            if (response.getChild("state").stringValue().equals("Offline")){
                // "open" is passed to the device's _offlineLatch before the response is marked
                // offline.
                device.getChild("_offlineLatch", new ListElem().add("open"));
                response.addChild("remoteOffline", BooleanElem.TRUE);
            } else {
                response.addChild("remoteOffline", BooleanElem.FALSE);
            }
        } catch(Exception e) {
            // Failures are only dumped, and the response is still returned.
            Debug.DUMP("log", e);
        }
        
        return response;
    }
    
}
