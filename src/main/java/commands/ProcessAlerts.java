package commands;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;
import core.OperationElem;

import transport.ManagementData;

/**
 * This class process a response; it runs the
 * data through a translator.  If the response cannot be properly
 * translated, this throws an ObjectStoreException.
 */
public class ProcessAlerts extends OperationElem {
  /**
   * params: 0 is the device; 1 is an element whose objectValue is a ManagementData. Its protocol
   * selects the translator.
   */
  public Element eval(Element obj, ListElem params) {
    Element device = params.getChild(0);
    Element data = params.getChild(1);

    params.getChild(2).stringValue();
        CommandFactory.getInstance().newResponse();
        Command cr;

        try {
            Command rv = CommandFactory.getInstance().newResponse();
            ManagementData mdresp = (ManagementData) data.objectValue();
            TranslatorFactory globalTranslatorFactory = TranslatorFactory.getInstance();
            Translator translator = globalTranslatorFactory.newTranslator(mdresp.getProtocol());
            cr = translator.translateData(rv, mdresp, device);
        } catch (Exception e) {
            // Any failure, including a cast failure on data, becomes this ObjectStoreException,
            // and the original exception is not attached.
            throw new ObjectStoreException("Receive Command Data Failed");
        }
       return (Element) cr;
      }
}
