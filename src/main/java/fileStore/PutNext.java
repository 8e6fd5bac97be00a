package fileStore;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import java.io.File;
import java.io.OutputStream;

import logging.Severity;
import logging.log;

/**
 * Handle an IO request for a PUT type operation.
 */
public class PutNext extends OperationElem {
	/**
	 * Write a byte array to the supplied filestream.
	 */
	public Element eval(Element root, ListElem params) throws ObjectStoreException {
		if (params == null || params.getNumChildren() < 1) {
			throw new NoSuchElementException("No parameters provided.");
		}
		Element transaction = params.getChild(0);
		String uid = transaction.getChild("transactionId").stringValue();
		String sessionName = ObjectStore.callRule("GetCurrentSession", null).stringValue();

		try {
			// Get necessary data from ObjectStore.
			Element transactionData = root.getChild("_transactionData").getChild(sessionName).getChild(uid);
			int bufferSize = transactionData.getChild("transferSize").intValue();
			OutputStream outputStream = (OutputStream)transactionData.getChild("ioStream").objectValue();
			// Get my data.
			byte[] buffer = (byte[])transaction.getChild("data").objectValue();
			// A chunk shorter than transferSize is the last one. With transferSize 4096, a
			// 100-byte chunk ends the transfer, while a chunk of exactly 4096 leaves the stream
			// open for more.
			boolean terminate = buffer.length < bufferSize;
			boolean written = false;
			// The close runs in finally, so the stream is closed on the last chunk even when the
			// write fails. The rename below happens only after a successful write.
			try {
				outputStream.write(buffer);
				written = true;
			} finally {
				if (terminate) {
					// Close the stream if this was the last transaction chunk.					
					try {
						outputStream.close();
					} catch (Exception ignore) {
						// Clearing written prevents the rename in the finally below when the close
						// fails.
						written = false;
						log.write("fileStore", Severity.ERROR, "Unable to close output stream", ignore);
						throw new ObjectStoreException("Unable to close output stream", ignore);
					} finally {
						if (written) {
							// Rename the temporary file, overwriting the one that currently exists.
							String fileName = transactionData.getChild("fileName").stringValue();
							// Data goes to fileName + "_$" and replaces fileName only after the
							// last chunk, so the target keeps its old contents until then.
							File originalFile = new File(fileName);
							File newFile = new File(fileName + "_$");
							// The old file is deleted first because File.renameTo may not replace
							// an existing target.
							if (originalFile.exists()) {
								if (!originalFile.delete()) {
									// The file is likely in use or we don't have privileges.
									log.write("fileStore", Severity.ERROR, "File " + fileName + " is currently in use.");
									throw new ObjectStoreException("File " + fileName + " is currently in use.");
								}
							}
							// If the rename fails, the transaction entry is kept.
							if (newFile.renameTo(originalFile)) {
								// Finally, clean up transaction data
								root.getChild("_transactionData").getChild(sessionName).removeChild(uid);
							} else {
								log.write("fileStore", Severity.ERROR, "Cannot rename temporary file: " + fileName);
								throw new ObjectStoreException("Cannot rename temporary file: " + fileName);
							}
						}
					}
				}
			}
		} catch (Exception x) {
			// All failures above are logged again here and rewrapped.
			log.write("fileStore", Severity.ERROR, "Cannot transfer file", x);
			throw new ObjectStoreException("Cannot transfer file", x);
		}

		return NullElem.getInstance();
	}
}
