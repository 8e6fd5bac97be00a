package fileStore;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import logging.Severity;
import logging.log;

/**
 * Handles cleanup of records from the ObjectStore when a session expires.
 */
public class SessionObserver extends OperationElem {
	/**
	 * The first parameter is the session and the second is the event name. Only "released"
	 * triggers cleanup.
	 */
	public Element eval(Element root, ListElem params) throws ObjectStoreException {
		// Only certain events are relevant.
		if (params.getChild(1).stringValue().equals("released")) {
			log.write("fileStore", Severity.INFORMATION, "Cleaning FileStore");
			cleanFileStore(ObjectStore.getName(params.getChild(0)));
		}

    return NullElem.getInstance();
	}

	private void cleanFileStore(String sessionName) {
		Element transactionData = ObjectStore.getObject("fileStore._transactionData");
		// A session with no recorded transfers has no node, so the lookup fails and nothing is
		// done.
		try {
      Element currentSession = transactionData.getChild(sessionName);
	    ElementIterator transfers = currentSession.iterator();
	    while (transfers.hasNext()) {
	      // Each transfer has its own try so one bad entry does not stop cleanup of the others.
	      try {
	        Element currentTransfer = transfers.next();
	        String fileName = currentTransfer.getChild("fileName").stringValue();
	        // Any type other than "Get" is treated as a write.
	        if (currentTransfer.getChild("type").stringValue().equals("Get")) {
	          // This is a read.  Close the stream for tidiness.
	          closeStream(fileName, (InputStream)currentTransfer.getChild("ioStream").objectValue());
	        } else {
	          // This is a write.  We have to delete the associated wip file.
	          closeStream(fileName, (OutputStream)currentTransfer.getChild("ioStream").objectValue());
	          // Only the "_$" work file is deleted, so the target keeps its last completed
	          // contents.
	          removePartialFile(fileName);
	        }
	      } catch (Exception ignore) {
	        // eat any exceptions.
	      }
	    }
	    // Now clean up.
      currentSession.removeChildren();
      // This runs after the loop even when individual transfers failed.
      transactionData.removeChild(sessionName);
		} catch (NoSuchElementException ignore) {
			// No transfer data recorded for this session.
		}
	}
	
	/**
	 * Close failures are logged, not thrown, so cleanup continues.
	 */
	private void closeStream(String filename, InputStream stream) {
		try {
			stream.close();
		} catch (Exception ignore) {
			log.write("fileStore", Severity.ERROR, "Unable to close file: " + filename, ignore);		
		}
	}

	private void closeStream(String filename, OutputStream stream) {
		try {
			stream.close();
		} catch (Exception ignore) {
			log.write("fileStore", Severity.ERROR, "Unable to close file: " + filename, ignore);		
		}
	}

	private void removePartialFile(String filename) {
		File partialFile = new File(filename + "_$");
		partialFile.delete();
	}

}
