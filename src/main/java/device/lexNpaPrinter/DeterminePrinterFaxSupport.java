package device.lexNpaPrinter;

import core.Element;
import core.ExceptionElem;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;

/**
 * Use the printer's NPA extension level and an NVRAM fax port query to
 * determine if the printer supports fax receive functionality.
 */
public class DeterminePrinterFaxSupport extends OperationElem
    {
    /**
     * Stores either a LexNpaPrinterFaxCapabilities instance or the NoSuchElementException marker
     * under this element's name, then returns it. A level below 14, a missing level or a failing
     * fax port query all store the marker.
     */
    public Element eval(Element printer, ListElem args)
        {
        Element device = ObjectModel.getDevice(printer);
        String capabilityName = getName();
        try
            {
            int printerLevel = device.getChild("configuration").
                getChild("summary").getChild("npaExtLevel").intValue();
            if (14 <= printerLevel)
                {
                final String currentPort = "nvram.fax.currentPort";
                try
                    {   // Verify NVRAM query is working for fax port
                    // The value is discarded. Only whether the query and the lookup succeed
                    // matters.
                    ObjectStore.callMethod(device, "getNvramVariable",
                        new ListElem().add("English").add(currentPort)).
                        getChild(currentPort);
                    }
                catch (Exception ex)
                    { // This specific determination failing will suppress support of LexNpaPrinterFaxCapabilities
                    ObjectModel.logWithDevice(device, "device.refine", Severity.INFORMATION,
                        "Unable to query the current fax port in DeterminePrinterFaxSupport().", ex);
                    // Rethrown so the outer handler stores the marker. The failure is logged by
                    // both handlers.
                    throw ex;
                    }
                printer.addChild(capabilityName,
                    ObjectStore.instantiate("LexNpaPrinterFaxCapabilities", null));
                }
            else
                {   // Printer does not support Receive-Only Class
                printer.addChild(capabilityName, ExceptionElem.getNoSuchElementException());
                }
            }
        catch (Exception ignore)
            {   // Did not find one of the discriminants.
            ObjectModel.logWithDevice(device, "device.refine", Severity.INFORMATION,
                "Unable to determine printer receive-only fax support.", ignore);
            // The marker is stored instead of being thrown, so the lookup below still finds an
            // entry.
            printer.addChild(capabilityName, ExceptionElem.getNoSuchElementException());
            }
        return printer.getChild(capabilityName);
        }
    }
