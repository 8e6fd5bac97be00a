package device.lexNpaPrinter;

import core.Element;
import core.ExceptionElem;
import core.ListElem;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;

/**
 * Use the printer's NPA extension level from the configuration summary to
 * determine if the printer supports smart cartridge functionality.
 */
public class DetermineSmartCartridgeSupport extends OperationElem
    {
    /**
     * Level 11 or above stores a new SmartCartridges. A lower level, or any failure reading
     * configuration.summary.npaExtLevel, stores the NoSuchElementException marker instead.
     */
    public Element eval(Element rootElem, ListElem rangeList)
        {
        Element device = ObjectModel.getDevice(rootElem);
        String name = getName();
        try
            {
            Element summary = device.getChild("configuration").getChild("summary");
            int printerLevel = summary.getChild("npaExtLevel").intValue();
            if (11 <= printerLevel)
                {
                rootElem.addChild(name, new SmartCartridges());
                }
            else
                {   // Printer does not support Smart Cartridge
                rootElem.addChild(name, ExceptionElem.getNoSuchElementException());
                }
            }
        catch (Exception ignore)
            {   // Did not find one of the discriminants.
            ObjectModel.logWithDevice(device, "device.refine", Severity.INFORMATION,
                "Unable to determine Smart Cartridge support.", ignore);
            rootElem.addChild(name, ExceptionElem.getNoSuchElementException());
            }
        // The range is applied to the entry just stored.
        return rootElem.getChild(name, rangeList);
        }
    }
