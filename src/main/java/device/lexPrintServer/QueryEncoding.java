/*
 * Finds the device's display encoding from its adapter.webPageLanguage variable and returns the
 * entry named like this element from the device's _encoding element. The language value is passed
 * to ObjectModel.setDeviceEncodings together with _encoding and "display".
 */
package device.lexPrintServer;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.ObjectModel;

public class QueryEncoding extends LazyEvalElem
{
    public Element eval(Element self, ListElem args) throws ObjectStoreException
    {
        Element tmpDevice = util.ObjectModel.getDevice(self);
        String variableName = getName();
        Element encodingList = tmpDevice.getChild("_encoding");

        try
        {
            String eval;
            String tmpVar = "adapter.webPageLanguage";
            Element lazyElement =
                tmpDevice.getChild(
                    "getVariable",
                    new ListElem().add(tmpVar));
            Element valElem = lazyElement.getChild(tmpVar);

            if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read"))
            {
                log.write( "objectModel.read"
                         , Severity.INFORMATION
                         , "QueryEncoding.eval() response=" + valElem.stringValue());
            }

            eval = valElem.stringValue();
            ObjectModel.setDeviceEncodings(tmpDevice,encodingList,"display",eval);
        }
        catch (CommunicationException commE)
        {
            // Communication failures are rethrown as they are, so they reach the caller instead of
            // being logged and recorded like other failures.
            throw commE;
        }
        catch (ObjectStoreException e)
        {
            // Other object store failures are logged as warnings. A NoSuchElementException
            // placeholder is then stored under this element's name, so the final lookup returns
            // that placeholder.
            ObjectModel.logWithDevice(
		   tmpDevice, 
		   "objectModel", 
		   Severity.WARNING, 
		   "QueryEncoding.eval()", 
		   e);

            encodingList.addChild(
                variableName,
                ExceptionElem.getNoSuchElementException());
        }

        return encodingList.getChild(variableName);
    }
}
