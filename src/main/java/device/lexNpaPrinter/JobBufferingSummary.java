/*
 * Sends one job-buffering summary request and turns the reply into a map holding a disk-percentage
 * figure and a portList keyed by port name. Each portList entry gives the port name plus its
 * current and power-on buffering states. The device's "_portIDs" list translates each numeric
 * printer port into its name.
 */
package device.lexNpaPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

public class JobBufferingSummary extends LazyEvalElem
{
    public Element eval( Element printer, ListElem arglist )
    {
        Element result = new MapElem();
        Element portList = new MapElem();
        Element rsp;

        Element device = ObjectModel.getDevice( printer );

        try
        {
            Element cmd = ObjectStore.callMethod("commands", "newCommand",
                    new ListElem()
                            .add("Npa.Request.LexmarkExtension.JobBufferingSummary"));

            rsp = ObjectStore.callMethod("commands", "sendCommand",
                    new ListElem()
                            .add(device).add(cmd));


            // Without the _extendedDsaSupport capability, the disk figure is published as
            // partitionDiskPercent plus an optional partitionFreePercent; with it, the same
            // response value appears as percentOfDiskUsed instead.
            if(!device.getChild("capabilities").hasChild("_extendedDsaSupport"))
            {
                result.addChild("partitionDiskPercent",
                        rsp.getChild("partitionDiskPercent"));

                try
                {
                    result.addChild( "partitionFreePercent",
                            rsp.getChild( "partitionFreePercent" ) );
                }
                catch ( NoSuchElementException nsee )
                {
                    /* Leave it out */
                }
            }
            else
            {
                result.addChild("percentOfDiskUsed",
                        rsp.getChild("partitionDiskPercent"));
            }

            // Each port's fields are read with its index as prefix, such as "0.printerPort" and
            // "0.bufferingState_POR".
            int count = rsp.getChild("count").intValue();

            for ( int i=0; i<count; i++ )
            {
                try
                {
                    Element pport = new MapElem();
                    Element portNumber = rsp.getChild(""+i+".printerPort");
                    // The port number indexes the device's _portIDs list; for printerPort 2, the
                    // third entry becomes the port name.
                    Element portName = device.getChild( "_portIDs" ).getChild(portNumber.intValue());
                    pport.addChild(portName, "printerPort");
                    pport.addChild(rsp.getChild(String.valueOf(i)+".bufferingState"), "isBuffered");
                    pport.addChild(rsp.getChild(String.valueOf(i)+".bufferingState_POR"), "isBufferedOnPor");
                    portList.addChild(pport, portName.stringValue());
                }
                catch( NoSuchElementException e )
                {
                    // A missing field for one port is logged and that port is skipped, so the
                    // remaining ports are still collected.
                    ObjectModel.logWithDevice( device, "objectModel", Severity.ERROR, "Problem in JobBufferingSummary()", e );
                }
            }

            // portList is added only if the loop finishes without a failure outside the per-port
            // handler; otherwise the result holds just the disk figures.
            result.addChild( portList, "portList");

        }
        catch ( CommunicationException cex )
        {
            throw cex;
        }
        catch( Exception e )
        {
            ObjectModel.logWithDevice( device, "objectModel", Severity.ERROR, "JobBufferingSummary.eval()", e );
        }

        return result;
    }
}
