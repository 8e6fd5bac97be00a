/*
 * Sends the device-characteristics summary query and writes the decoded fields directly onto the
 * root element as children, then returns the child whose name matches this evaluation's name. Text
 * fields are trimmed, filtered or decoded, LexNpa7 devices get a fixed monochrome color
 * capability, installed memory is assembled from a byte array, and the duplex flags are grouped
 * into one map. Communication failures propagate; any other failure is logged and turned into a
 * NoSuchElementException for this element's name.
 */
package device.lexNpaPrinter;

import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import logging.Severity;

import transport.rules.CommunicationException;

import util.Format;
import util.ObjectModel;

// Description: This evaluation element reads the Summary command from the printer
public class ConfigSummary
extends LazyEvalElem
    {
    private static StringElem _MONOCHROME = new StringElem("Monochrome");

    @Override public Element eval(Element rootElem, ListElem rangeList)
    throws ObjectStoreException
        {
        // Alias, not a new map: every addChild below modifies rootElem itself, so all summary
        // fields are in place as siblings once any one of them is evaluated.
        Element summary = rootElem;
        try
            {
            Element device = ObjectModel.getDevice(rootElem);
            Element cmdSummary = ObjectStore.callMethod("commands", "newCommand",
                new ListElem().add("Npa.Request.DeviceCharacteristics.Summary"));
            Element resSummary = ObjectStore.callMethod("commands", "sendCommand",
                new ListElem().add(device).add(cmdSummary));
            // populate summary
            summary.addChild("modelName", new StringElem(
                resSummary.getChild("productName").stringValue().trim()));
            String strSerNum = resSummary.getChild("serialNumber").stringValue();
            if (strSerNum.startsWith("00000000"))
                {
                strSerNum = "";
                }
            summary.addChild("serialNumber", new StringElem(Format.filterNonAscii(strSerNum)));
            summary.addChild("npaExtLevel", resSummary.getChild("printerRevisionLevel"));
            summary.addChild("productRevision", resSummary.getChild("productRevision"));
            summary.addChild("speed", resSummary.getChild("speedOfPrinter"));
            String strSpeedUnits = Format.decodeString(
                resSummary.getChild("speedUnitsDefinition").stringValue());
            summary.addChild("speedUnits", new StringElem(strSpeedUnits));
            String strTechnology = Format.decodeString(
                resSummary.getChild("markingTechnology").stringValue());
            summary.addChild("markingTechnology", new StringElem(strTechnology));
            // Decoded before the LexNpa7 check, so if decoding throws, the evaluation aborts even
            // on devices whose reported value is replaced.
            String strCapabilities = Format.decodeString(
                resSummary.getChild("colorCapabilities").stringValue());
            if (ObjectStore.instanceOf(device, "LexNpa7"))
                { // LexNpa7 devices are always reported as monochrome
                summary.addChild("colorCapabilities", _MONOCHROME);
                }
            else
                {
                summary.addChild("colorCapabilities", new StringElem(strCapabilities));
                }
            byte[] parTotalInstalledMemory =
                (byte[]) resSummary.getChild("totalInstalledMemory").objectValue();
            int nTotalInstalledMemory = 0;
            // Big-endian assembly that skips byte 0: for bytes {0x00, 0x01, 0x00, 0x00} only index
            // 1 is non-zero, shifted by (4-1-1)*8 = 16 bits, giving 65536.
            for (int i = 1; i < parTotalInstalledMemory.length; i++)
                {
                nTotalInstalledMemory |= (parTotalInstalledMemory[i] & 0xff) <<
                    (parTotalInstalledMemory.length - i - 1) * 8;
                }
            summary.addChild("ram", new IntegerElem(nTotalInstalledMemory));
            Element duplexCapabilities = new MapElem();
            duplexCapabilities.addChild("shortEdge",
                resSummary.getChild("duplexCapabilities.ShortEdgeBinding"));
            duplexCapabilities.addChild("longEdge",
                resSummary.getChild("duplexCapabilities.LongEdgeBinding"));
            summary.addChild("duplexCapabilities", duplexCapabilities);
            }
        catch (CommunicationException cex)
            {
            throw cex;
            }
        catch (Exception ex)
            {
            ObjectModel.logWithDevice(rootElem, "objectModel", Severity.ERROR,
                "ConfigSummary.eval()", ex);
            // Callers see a missing element instead of the cause; the cause is only in the log.
            throw new NoSuchElementException(getName());
            }
        // Looks up this element's own name among the fields just added to rootElem.
        return summary.getChild(getName());
        }
    }
