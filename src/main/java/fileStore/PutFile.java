package fileStore;

import org.apache.oro.text.regex.MalformedPatternException;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;

import java.io.File;
import java.io.FileOutputStream;

import util.FileNameOps;
import util.Parameter;

/**
 * Write a file from client to server.  Illegal writes include
 * writing files outside the configured base.  Presently, this operation
 * includes a top-level '..' filter.
 */
public class PutFile extends OperationElem {
	//value used to determine max file size that will be uploaded.
	public static final int MAX_FILE_SIZE = Parameter.get("file.maxFileSize", 8388608); // 8 MB

	public Element eval(Element root, ListElem files) throws ObjectStoreException {
		// At least one name/data pair is required, so a count of zero or one is rejected.
		if (files == null || files.getNumChildren() <= 1) {
			throw new NoSuchElementException("Insufficient settings or no settings specified.");
		}

		String directory = Parameter.get("directories.fileDir", ".");

		// Parameters come in pairs: file name followed by file data.
		for(int fileIndex = 0; fileIndex < files.getNumChildren(); fileIndex+=2) {
			String filename = directory + "/" + files.getChild(fileIndex).stringValue();
			//Substitute the '/' pattern with java relevant path separator
			try {
				filename = FileNameOps.substitutePathSep(filename);
			} catch (MalformedPatternException X) {
				throw new ObjectStoreException("Unable to create pattern for substitution", X);
			}

			// Simple relative directory prevention
			if (filename.indexOf("..") != -1) {
				throw new ObjectStoreException("Unsupported use of .. in filename " + filename);
			}

			// The data parameter must hold a byte[]. The size cap applies to each file, not to the
			// total.
			byte[] fileData = (byte[])(files.getChild(fileIndex + 1).objectValue());
			if (fileData.length > MAX_FILE_SIZE) {
				throw new ObjectStoreException("File exceeds maximum file size (in bytes) of " + MAX_FILE_SIZE);
			}
			
	        try {
	          // The parent is everything before the last separator. For "files/a/b.txt" it is
	          // "files/a", created along with any missing parents.
	          int index = filename.lastIndexOf(File.separator);
	          File containerDirectory = new File(filename.substring(0, index));
	          if (!containerDirectory.isDirectory()) {
	            if (!containerDirectory.mkdirs()) {
	              throw new ObjectStoreException("Unable to create directory " + containerDirectory.toString());
	            }
	          }
	        } catch (Exception x) {
	          // This also wraps the exception thrown just above, so a failed mkdirs is reported
	          // under this message.
	          throw new ObjectStoreException("Security manager prevented directory creation", x);
	        }

			FileOutputStream out = null;
			try {
				// Writes straight to the final name, replacing any existing file. No "_$" work
				// file is used here.
				out = new FileOutputStream(filename);

				try {
					out.write(fileData);
				} finally {
					out.close();
				}
			} catch (Exception X) {
				throw new ObjectStoreException("Cannot create file", X);
			}	
		}
		return NullElem.getInstance();
	}
}
