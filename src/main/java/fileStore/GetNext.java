package fileStore;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import java.io.InputStream;

import logging.Severity;
import logging.log;

/**
 * Handle an IO request for a GET type operation.
 */
public class GetNext extends OperationElem {
  /**
   * Read a byte array from the supplied filestream.
   */
  public Element eval(Element root, ListElem params) throws ObjectStoreException {
    if (params == null || params.getNumChildren() < 1) {
      throw new NoSuchElementException("No parameters provided.");
    }
    Element transaction = params.getChild(0);
    String uid = transaction.getChild("transactionId").stringValue();
    String sessionName = ObjectStore.callRule("GetCurrentSession", null).stringValue();

    byte[] retVal = null;
    try {
      // Get necessary data from ObjectStore.
      Element transactionData = root.getChild("_transactionData").getChild(sessionName).getChild(uid);
      int bufferSize = transactionData.getChild("transferSize").intValue();
      InputStream inputStream = (InputStream)transactionData.getChild("ioStream").objectValue();
      // Read my data.
      byte[] buffer = new byte[bufferSize];
      int bytesRead = inputStream.read(buffer);
      // Any read shorter than transferSize ends the transfer. With transferSize 4096, a 1000-byte
      // read returns 1000 bytes and closes the stream.
      boolean terminate = false;
      if (bytesRead == -1) {
        // Presumably, the end of stream has already been reached; do nothing.
        terminate = true;
        retVal = new byte[0];
      } else if (bytesRead != bufferSize) {
        // A short read is treated as the last chunk; copy only the bytes read.
        terminate = true;
        retVal = new byte[bytesRead];
        System.arraycopy(buffer, 0, retVal, 0, bytesRead);
      } else {
        retVal = buffer;
      }
      if (terminate) {
        // Always close the stream and clean up the transaction.
        try {
          inputStream.close();
        } catch (Exception ignore) {
          log.write("fileStore", Severity.ERROR, "Unable to close input stream", ignore);
        }
        // Once removed, a later GetNext with this uid fails in the lookup above.
        root.getChild("_transactionData").getChild(sessionName).removeChild(uid);
      }
    } catch (Exception x) {
      log.write("fileStore", Severity.ERROR, "Cannot transfer file", x);
      throw new ObjectStoreException("Cannot transfer file", x);
    }

    // At end of stream the reply is an empty byte array, not null.
    return new ObjectElem(retVal);
  }

}
