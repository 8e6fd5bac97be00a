/*
 * Lazily works out a device's scanner name from configuration.scsiSettings.scanUnitName. Names
 * beginning with "lexmark optraimage", in any case, are rewritten using the device's
 * _scannerNameModification text. Any failure, such as a missing setting, leaves an exception
 * element under this attribute's name on the device and throws NoSuchElementException.
 */
package device.lexPrintServer;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import util.ObjectModel;

public class ScannerName extends LazyEvalElem
{
    public ScannerName()
    {
    }

    public Element eval(Element self, ListElem args)
        throws ObjectStoreException
    {
        Element device =
            ObjectModel.getDevice(self);

        try
        {
            Element scannerName = device
                .getChild("configuration")
                .getChild("scsiSettings")
                .getChild("scanUnitName");

        // The prefix check is made on a lower-cased copy, but the rewrite below is given the name
        // as stored, so its case is kept.
        if (scannerName.stringValue().toLowerCase().startsWith("lexmark optraimage"))
        {
            scannerName = modifyLexmarkOptraImageName(device, scannerName.stringValue());
        }
            return scannerName;
        }
        catch(Exception e)
        {
            //Store the exception under this attribute's name on the device
            //so that it is reported on later lookups as well.
            ExceptionElem ee = ExceptionElem.getNoSuchElementException();

            // getName() is this lazy attribute's own name, so the stored exception element takes
            // the place of a computed value on the device.
            device.addChild(getName(), ee);
            throw new NoSuchElementException("Scanning is not supported");
        }
    }

    //Replaces the last "x" between two digits with the device's
    //_scannerNameModification text.
    private Element modifyLexmarkOptraImageName(Element device, String s)
    {
        Element rv;
        rv = new StringElem(s);
        try {
            // If the device has no _scannerNameModification, the lookup throws, and the name is
            // returned unchanged.
            String version =  device.getChild("_scannerNameModification").stringValue();
            String lower = s.toLowerCase();
            // "lexmark" itself contains an x, so a name whose only x is that one fails the digit
            // test and stays unchanged; "Lexmark OptraImage 1200x600" with text "Y" becomes
            // "Lexmark OptraImage 1200Y600".
            int pos = lower.lastIndexOf("x");
            if((0 <= pos)&&
               (Character.isDigit(s.charAt(pos-1)))&&
               (Character.isDigit(s.charAt(pos+1))))
            {
                String a = s.substring(0,pos);
                // Only the single x character at pos is dropped; everything before and after it is
                // kept around the inserted text.
                String b = a + version + s.substring(pos+1);
                a = b;
                rv = new StringElem(a);
            }
        }catch(NoSuchElementException nse){}
        return rv;
    }
}
