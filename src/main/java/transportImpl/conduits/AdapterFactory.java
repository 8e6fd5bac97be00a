/*
 * Installs a network adapter under the receive mux when a message reaches this factory. The
 * protocol of the message's address picks the UDP adapter for "IP" or the IPX adapter for "IPX",
 * and any other protocol is ignored. Both adapters are shared singletons, joined to the mux in
 * both directions.
 */
package transportImpl.conduits;

import conduits.ConduitFactory;
import conduits.Message;
import conduits.Mux;
import conduits.Side;
import conduits.Visitor;

import logging.Severity;
import logging.log;

public class AdapterFactory extends ConduitFactory
{
    ///////////////////////////////////////////////////////////////////////////
    // Protected Instance Data

    /**
     * The receive multiplexor for this graph.
     */
    Mux _topMux;

    ///////////////////////////////////////////////////////////////////////////
    // Visitor Interface Methods

    public void accept(Visitor visitor) throws Exception
    {
        // Reports the side the visitor came from: Side.A when its previous conduit is the one
        // attached on side A, otherwise Side.B.
        visitor.atFactory(this,
                (visitor.getPrevious() == this.getSide(Side.A)) ?
                Side.A : Side.B);
    }

    public void factor(Message msg)
    {
        // The message is cast to SendMessage, so a message of another type throws
        // ClassCastException here.
        if("IP".equals(((SendMessage)msg).getAddress().getProtocol()))
        {
            try
            {
                // The mux routes "IP" traffic to the adapter, and the next line points the
                // adapter's side A back at the mux.
                _topMux.attach("IP", UDPAdapter.getInstance());
                UDPAdapter.getInstance().attach(Side.A, _topMux);
                log.write("transport", Severity.INFORMATION,
                    "Installed UDP adapter.");
            }
            catch (Exception err)
            {
                // A failed install is only logged.
                log.write("transport", Severity.CRITICAL,
                    "Error installing UDP adapter: " + err);
            }
        }
        else if("IPX".equals(((SendMessage)msg).getAddress().getProtocol()))
        {
            try
            {
                _topMux.attach(
                    "IPX", IpxAdapter.getInstance());
                IpxAdapter.getInstance().attach(Side.A, _topMux);
                log.write("transport", Severity.INFORMATION,
                          "Installed IPX adapter.");
            }
            catch(Exception e)
            {
                log.write("transport", Severity.CRITICAL,
                          "Error installing IPX adapter: " + e);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructor

    public AdapterFactory(Mux topMux)
    {
        _topMux = topMux;
    }
}
