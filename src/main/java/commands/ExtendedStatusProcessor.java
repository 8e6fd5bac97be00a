/*
 * Turns a status message into an alert payload. The message is cloned, and each child name that
 * appears in the ExtendedCommandData table ORs that entry's bits into a byte array, which becomes
 * the clone's "data" child. Names not in the table are skipped.
 */
package commands;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

public class ExtendedStatusProcessor extends OperationElem
{
    public Element eval(final Element context,final ListElem arguments)
    {
        final Element device = arguments.getChild(0);
        final Element message = arguments.getChild(1);
        arguments.getChild(2).stringValue();
        final Element extendedStatus = (Element)message.clone();
        try 
        {
            final int bytesPerSample = device.getChild("_numberOfExtendedAlertBytes").intValue();
            final byte[] byteArray = new byte[bytesPerSample + 1];
            // Byte 0 holds the bit field length and the flags start at index 1. With 4 bytes the
            // array has 5, and an entry with zeroBasedByte 2 and flipTheseBits 1 ORs 1 into
            // byteArray[3].
            byteArray[0] = (byte)bytesPerSample;
            ElementIterator i = message.iterator();
            while (i.hasNext())
            {
                final String key = i.nextName();
                try
                {
                    final Element samplingData = ObjectStore.getAttribute("ExtendedCommandData").getChild(key);
                    final int byteOffset = samplingData.getChild("zeroBasedByte").intValue();
                    final int bitValue = samplingData.getChild("flipTheseBits").intValue();
                    byteArray[byteOffset + 1] |= (byte) bitValue;
                }
                catch (NoSuchElementException e){ /* proceed to the next entry */ }
                i.next();
            }
            extendedStatus.addChild("data", new ObjectElem(byteArray));
            return extendedStatus;
        }
        catch (ObjectStoreException e) 
        { 
            // If the device lacks its byte count, the clone is returned without a data child.
            log.write("commands", Severity.INFORMATION, "Exception query current extended status", e); 
        }
        return extendedStatus;
    }   
}
