package fileStore;

import org.apache.oro.text.regex.MalformedPatternException;

import core.Element;
import core.ListElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.OperationElem;

import java.io.File;
import java.io.FileInputStream;

import util.FileNameOps;
import util.Parameter;

/**
 * Transfer a file from server to client.  Illegal transfers include
 * reading files outside the configured base.  Presently, this operation
 * includes a top-level '..' filter.
 */
public class GetFile extends OperationElem {
	//value used to determine max file size that will be downloaded.
	public static final int MAX_FILE_SIZE = Parameter.get("file.maxFileSize", 8388608); // 8 MB

	public Element eval(Element root, ListElem filenames) throws ObjectStoreException {
		// The name is resolved against the directories.fileDir base, as in GetDirList.
		String filename = Parameter.get("directories.fileDir", ".") + "/" + filenames.getChild(0).stringValue();
		//Substitute the '/' pattern with java relevant path separator
		try {
			filename = FileNameOps.substitutePathSep(filename);
		} catch (MalformedPatternException X) {
			throw new ObjectStoreException("Unable to create pattern for substitution", X);
		}

		// Simple relative path prevention
		if (filename.indexOf("..") != -1) {
			throw new ObjectStoreException("Unsupported use of .. in filename " + filename);
		}

		try {
			File file = new File(filename);
			//make sure we can read the file
			if (!file.canRead()) {
				throw new ObjectStoreException("Cannot read file: " + filename);
			}
			long fileSize = file.length();
			// The cap is an int, so it also keeps the (int) cast below in range. The default of
			// 8388608 bytes is 8 MB.
			if (fileSize > MAX_FILE_SIZE) {
				throw new ObjectStoreException("File exceeds maximum file size (in bytes) of " + MAX_FILE_SIZE);
			}
			// The buffer is sized from the length seen before the file is opened.
			byte[] fileData = new byte[(int)fileSize];
			FileInputStream in = new FileInputStream(filename);
			try {
				long read = in.read(fileData);
			} finally {
				in.close();
			}

			return new ObjectElem(fileData);
		} catch (ObjectStoreException ex) {
			throw ex;
		} catch (Exception X) {
			throw new ObjectStoreException("Cannot read file", X);
		}
	}
}
