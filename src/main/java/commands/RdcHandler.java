package commands;

import core.Element;
import core.ListElem;
import core.OperationElem;

import java.io.ByteArrayInputStream;

import logging.Severity;

import util.DataManipulation;
import util.Format;
import util.Npa;
import util.ObjectModel;
import util.io.NpaDataInputStream;

/**
 * The <i>RDC Handler</i> operation processes and builds response data for an
 * RDC <i>Extended Rdc</i> operation.
 */
public class RdcHandler extends OperationElem {
    /**
     * This method receives the response from the device, extracts the data container 
     * and processes it. The container is parsed, transformed using the device's
     * RDC container map, and added to the response, which is then returned as the
     * result of this method.
     * 
     * <p>
     * <tt>response</tt> is modified with data taken from the response. On return 
     *  <tt>response</tt> will contain values to be sent to an application.
     * </p>
     * 
     * @param rt  Response's subsystem
     * @param el  An ordered list conforming to the List interface
     * 
     * @return <tt>response</tt> A data structure containing values to be sent to an
     *    application; this corresponds to the updated response data
     * 
     * @see core.Element
     * @see core.ListElem
     * @see util.Npa
     * @see util.DataManipulation
     * @see util.ObjectModel
     * 
     */
    public Element eval(Element rt, ListElem el){
        Element device = el.getChild(0);
        Element response = el.getChild(1);

        byte[] data = (byte[])response.getChild("data").objectValue();
        // The stream reads from the raw bytes of the response's data child.
        NpaDataInputStream dis = new NpaDataInputStream(new ByteArrayInputStream(data),device);

        try {
            // data is replaced by the payload read from the stream, so the error log shows that
            // payload if this step succeeded and the raw bytes otherwise.
            data = dis.readUShortLPData();


            Element container = null;
            container = Npa.readContainer(device, data);
            Element rdcMap = device.getChild("_containerParseRdc");
            // The parsed container is reshaped with the device's _containerParseRdc map, passing
            // null as the third argument.
            container = DataManipulation.transformElementTree(container, rdcMap , null);
            response.addChild("rdcContainer", container);
        }
        catch (Exception e){
            // Any failure is only logged with the bytes, and the response is returned without
            // rdcContainer.
            ObjectModel.logWithDevice(device, "commands", Severity.ERROR, 
                    "\n" + Format.byteArrayToString(data),e);
        }

        return response;
    }
    
}
