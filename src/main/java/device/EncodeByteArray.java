package device;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectElem;
import core.ObjectStoreException;
import core.OperationElem;

import java.io.UnsupportedEncodingException;

/**
 * Converts a string argument to bytes. The encoding is the third argument if given, otherwise the
 * device's entry under _encoding, otherwise _encoding.default.
 */
public class EncodeByteArray extends OperationElem {

  public Element eval(Element deviceElem, ListElem args)
      throws ObjectStoreException {
    try {
      String data;
      data = args.getChild(0).stringValue();
      String device;
      device = args.getChild(1).stringValue();

      // Get the default encoding
      String encoding =
          deviceElem.getChild("_encoding").getChild("default").stringValue();

      try {
        // If an encoding is supplied, use it
        encoding = args.getChild(2).stringValue();
      } catch (NoSuchElementException e) {
        // If not, check the device
        encoding = getDeviceEncoding(deviceElem, device, encoding);
      }
      try {
        // Try to get the bytes from the string using the encoding
        return (new ObjectElem(data.getBytes(encoding)));
      } catch (UnsupportedEncodingException e2) {
        // If we fail, just use the default encoding
        return (new ObjectElem(data.getBytes()));
      }
    } catch (ClassCastException e3) {
      // A wrong argument type is reported as NotSupportedException.
      throw new NotSupportedException("Couldn't encode byte array");
    }
  }

  /**
   * Returns the given encoding unchanged when the device has no entry of its own.
   */
  private String getDeviceEncoding(Element deviceElem, String device,
      String encoding) {
        String result = encoding;
        try {
            result = deviceElem.getChild("_encoding").getChild(device).stringValue();
        } catch (NoSuchElementException e) {}
        return result;
  }

}
