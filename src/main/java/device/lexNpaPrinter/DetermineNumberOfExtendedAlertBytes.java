package device.lexNpaPrinter;

import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStore;

import logging.Severity;

import util.ObjectModel;

/**
 * Determines the number of extended alert bytes from the response to the
 * registered extended alerts query. A one byte response is treated as not
 * following the NPA spec and the default of 8 is used; otherwise the count
 * is the response length less the protocol version byte. On any error the
 * default of 8 is returned.
 */
public class DetermineNumberOfExtendedAlertBytes
extends LazyEvalElem
    {
    /**
     * On success the count is stored under this element's name. The error path returns a value
     * without storing it.
     */
    @Override public Element eval(Element rootElem, ListElem rangeList)
        {
        final int DEFAULT_SIZE_OF_EXTENDED_BYTES = 8;
        int bytes = DEFAULT_SIZE_OF_EXTENDED_BYTES;
        try
            {
            Element cmdExtendedAlertsQueryRegistered = ObjectStore.callMethod("commands",
                "newCommand", new ListElem().add(
                "Npa.Request.LexmarkExtension.ExtendedAlerts.QueryRegistered"));
            Element resExtendedAlertsQueryRegistered = ObjectStore.callMethod("commands",
                "sendCommand", new ListElem().add(rootElem).add(cmdExtendedAlertsQueryRegistered));
            byte[] result = (byte[]) resExtendedAlertsQueryRegistered.getChild("data").objectValue();
            // For example, a 9-byte response gives 8 extended bytes and a 3-byte response gives 2.
            if (result.length == 1)
                {
                bytes = DEFAULT_SIZE_OF_EXTENDED_BYTES;
                }
            else
                {
                // Any response length other than 1 is assumed to follow the
                // NPA spec, so one byte is removed to account for the
                // protocol version byte.
                bytes = result.length - 1;
                }
            rootElem.addChild(getName(), new IntegerElem(bytes));
            return rootElem.getChild(getName());
            }
        // log errors, but recover with the default value
        catch (Exception ex)
            {
            ObjectModel.logWithDevice(rootElem, "objectModel", Severity.ERROR,
                "DetermineNumberOfExtendedAlertBytes.eval()", ex);
            // Holds the default unless the failure came after the count was computed.
            return new IntegerElem(bytes);
            }
        }
    }
