package device;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.OperationElem;

// format of data expected in the _encoding element should look like ...
//
// _encoding
//   <encodingName>
//   default

public class GetEncoding extends OperationElem {

  public Element eval(Element device, ListElem args) 
		throws ObjectStoreException {

     // The default is fetched before the named lookup, so a device without _encoding.default fails
     // even if the named encoding exists.
     Element encoding = getDeviceEncoding(
          device, 
          args.getChild(0).stringValue(),
          device.getChild("_encoding").getChild("default")
     );
		return encoding;
  }

  private Element getDeviceEncoding(
               Element device, 
               String encodingName, 
               Element defaultEncodingElem) {

    // Only a missing child falls back to the default; other exceptions propagate.
    try {
     	Element testEncoding = 
          device.getChild("_encoding").getChild(encodingName);
      return testEncoding; // if this encoding exists return it
		} catch (NoSuchElementException nsee) {
      // just quietly return the original default
    }

    return defaultEncodingElem;
  }
}
