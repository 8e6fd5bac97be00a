package device;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import util.io.ByteToCharConverter;

/**
 * Converts a byte array argument to a string, choosing the encoding in the same order as
 * EncodeByteArray.
 */
public class EncodeString extends OperationElem {

  public Element eval(Element deviceElem, ListElem args)
      throws ObjectStoreException {
    try {
      byte[] data;
      // The first argument must hold a byte[]. Anything else raises ClassCastException, which is
      // reported as NotSupportedException.
      data = (byte [])args.getChild(0).objectValue();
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
        // Try to get the string from the bytes using the encoding
        return (new StringElem(new String(ByteToCharConverter.byteToChar(encoding,data))));
      } catch (UnsupportedEncodingException e2) {
        try {
          // If the converter fails, let String decode with the encoding
          return (new StringElem(new String(data, encoding)));
        } catch (UnsupportedEncodingException e3) {
          // If that fails too, just use the default encoding
          return (new StringElem(new String(data)));
        }
      }
    } catch (ClassCastException | IOException e3) {
      // IOException from the converter is reported the same way as a wrong argument type.
      throw new NotSupportedException("Couldn't encode string");
    }
  }

  private String getDeviceEncoding(Element deviceElem, String device,
      String encoding) {
        String result = encoding;
        try {
            result = deviceElem.getChild("_encoding").getChild(device).stringValue();
        } catch (NoSuchElementException e) {}
        return result;
  }

}
