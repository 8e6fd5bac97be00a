package fileStore;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;
import core.OperationElem;

import java.io.File;

import util.FileNameOps;
import util.Parameter;

/**
 * Run static initialization using a read-only configuration parameter.  This
 * configuration value will be checked each time the store is initialized.
 */
public class Instantiate extends OperationElem {

	/**
	 * Deletes leftover "_$" work files under the base directory, recursing into subdirectories.
	 * Failures are swallowed and root is returned.
	 */
	public Element eval(Element root, ListElem arg) {
		// Remove any partial files left from wip read/writes.
		try {
			String fileDir = FileNameOps.substitutePathSep(Parameter.get("directories.fileDir", "."));
			// Simple relative path prevention
			if (fileDir.indexOf("..") != -1) {
				throw new ObjectStoreException("Unsupported use of .. in directory " + fileDir);
			}

			File file = new File(fileDir);
			removePartialFiles(file);
		} catch (Exception ignored) {
		}
		
		return root;
	}

	private void removePartialFiles(File partialFileDir) {
		if (partialFileDir.isDirectory()) {
			String[] files = partialFileDir.list();
			File newFile = null;
			for (int i = 0; i < files.length; i++) {
				newFile = new File(partialFileDir, files[i]);
				if (newFile.isFile()) {
					// This is the same "_$" suffix that GetDirList hides and PutNext renames away.
					if (files[i].endsWith("_$")) {
						// Delete this file
						newFile.delete();
					}
				} else {
					// Remove any partial files in this subdir.
					removePartialFiles(newFile);
				}
			}
		}
	}
}
