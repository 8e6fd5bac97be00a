package transportImpl.conduits;

import conduits.ConduitFactory;
import conduits.ConduitImpl;
import conduits.Message;
import conduits.Mux;
import conduits.Side;
import conduits.Visitor;

import logging.Severity;
import logging.log;

import transport.DeviceData;

/** AsyncGraphFactory **********************************************************
 * Factors incoming messages into async transport graphs.  Attachments are
 * titled TransportAddress.getDisplayString() + ":" + getPortNumber().
 *
 * A CreateAsyncGraphMessage attaches a graph for one DeviceData (passed in
 * the message): an AlertSession on the top mux joined to a DevProtoSession
 * on the bottom mux.  A RemoveAsyncGraphMessage detaches both halves again.
 *****************************************************************************/
public class AsyncGraphFactory extends ConduitFactory
{
    ///////////////////////////////////////////////////////////////////////////
    // Protected Instance Data

    /**
     * The receive multiplexor for top of graph.
     */
    Mux _topMux;
    
    /**
     * Bottom mux that connects to device protocol.
     */
    Mux _bottomMux;

    ///////////////////////////////////////////////////////////////////////////
    // Visitor Interface Methods

    public void accept(Visitor visitor) throws Exception
    {
        visitor.atFactory(this,
            (visitor.getPrevious() == this.getSide(Side.A)) ?
            Side.A : Side.B);
    }

    public void factor(Message msg)
    {
        if (msg instanceof RemoveAsyncGraphMessage)
        {
            //DeviceData specific to comms hardware.
            DeviceData devData =
                ((RemoveAsyncGraphMessage)msg).getDeviceData();
            // This name must match the one built on create and the key from DeviceAccessor,
            // display string + ":" + port, or the detach finds nothing.
            String graphName =
                new String(devData.getAddress().getDisplayString() + ":" +
                devData.getPortNumber());
                             
            try
            {
                // An exception from either detach ends both steps with only a log entry.
                _topMux.detach(graphName);
                _bottomMux.detach(graphName);
            }
            catch (Exception ex)
            {
                if (log.isLoggingEnabled(Severity.ERROR, "transport"))
                    log.write("transport", Severity.ERROR,
                        "Could not uninstall async graph for device: " +
                        devData, ex);
            }
        }
        else if (msg instanceof CreateAsyncGraphMessage)
        {
            //DeviceData specific to comms hardware.
            DeviceData devData =
                ((CreateAsyncGraphMessage)msg).getDeviceData();
            //DeviceData agnostic session that receives alerts from network.
            ConduitImpl alertSession = new AlertSession(devData.getDeviceID());
            //DeviceData agnostic session that sends/revs status to/from device.
            ConduitImpl devProtoSession = new DevProtoSession();

            //Unique title for attachement to graph.
            String graphName =
                new String(devData.getAddress().getDisplayString() + ":" +
                    devData.getPortNumber());
            // The two sessions are joined to each other before either is attached to a mux. If a
            // step throws, the attachments made so far stay in place and only a log entry is
            // written.
            try
            {
                //Join the two halfs.
                alertSession.attach(Side.B, devProtoSession);
                devProtoSession.attach(Side.A, alertSession);
                //Connect alert session to the graph.
                _topMux.attach(graphName, alertSession);
                // Each session points back at its mux on its outer side: A for the top, B for the
                // bottom.
                alertSession.attach(Side.A, _topMux);
                //Connect dev protocol session to the graph.
                _bottomMux.attach(graphName, devProtoSession);
                devProtoSession.attach(Side.B, _bottomMux);
            }
            catch(Exception ex)
            {
                if (log.isLoggingEnabled(Severity.ERROR, "transport"))
                {
                    log.write("transport", Severity.ERROR,
                            "Unable to install async graph for device: " +
                            devData, ex);
                }
            }
        }
        // Every message stops here, handled or not, so none travels past this factory.
        msg.stop();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructor

    /**
     * Graphs are attached between the top mux and the bottom mux.
     */
    public AsyncGraphFactory(Mux topMux, Mux bottomMux)
    {
        _topMux = topMux;
        _bottomMux = bottomMux;
    }
}
