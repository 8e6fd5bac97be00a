package fileStore;

import org.apache.oro.text.regex.MalformedPatternException;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.OperationElem;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import util.FileNameOps;
import util.Parameter;

/**
 * Return a list of files found in the specified directory.  Illegal searches include
 * looking in directories outside the configured base.  Presently, this operation
 * includes a top-level '..' filter.
 */
public class GetDirList extends OperationElem {

	/**
	 * Hides names ending in "_$", which mark files still being written, so listings do not show
	 * partial uploads.
	 */
	private static class FileStoreFilter implements FilenameFilter {
		//this is the file extension used to mark files that are being written by the FileStore
		static private final String FILE_WRITE_EXTENSION = "_$";  
		/* filter out files that use the current wip extension */
		public boolean accept(File dir, String name) {
			if (name.endsWith(FILE_WRITE_EXTENSION)) {
				return false;
			}
			return true;
		}
	}

	//too bad there isn't a way to get around this, but so long as it remains static, not a big deal
	private static FileStoreFilter _fileStoreFilter = new FileStoreFilter();

	/**
	 * @see core.OperationElem#eval(Element, ListElem)
	 */
	public Element eval(Element root, ListElem dirs) throws ObjectStoreException {
		String targetDir = null;
		try {
			// The argument is appended to the configured base. With base "files" and argument
			// "a/b", the path is "files/a/b".
			targetDir = Parameter.get("directories.fileDir", ".") + "/" + dirs.getChild(0).stringValue();
		} catch (NoSuchElementException xNoSuchElement) {
			throw new ObjectStoreException("No directory provided", xNoSuchElement);
		}

		//Substitute the '/' pattern with java relevant path separator
		try {
			targetDir = FileNameOps.substitutePathSep(targetDir);
		} catch (MalformedPatternException X) {
			throw new ObjectStoreException("Unable to create pattern for substitution", X);
		}
		
		// Simple relative path prevention
		if (targetDir.indexOf("..") != -1) {
			throw new ObjectStoreException("Unsupported use of .. in directory " + targetDir);
		}

		File file = null;
		MapElem retList = new MapElem();
		ListElem fileList = new ListElem();
		ListElem dirList = new ListElem();
		try {
			file = new File(targetDir);
			// Make sure file is a directory
			if (!file.isDirectory()) {
				throw new ObjectStoreException(targetDir + " is not a directory");
			}

			String[] files = file.list(_fileStoreFilter);
			if (files.length > 0) {
				//only need to sort if more than 1
				if (files.length > 1) {
					Arrays.sort(files);
				}

				File newFile;
				//split the sorted names into files and directories
				for (int i = 0; i < files.length; i++) {
					newFile = new File(file, files[i]);
					// Anything that is not a regular file is reported under dirs.
					if (newFile.isFile()) {
						fileList.add(files[i]);
					} else {
						dirList.add(files[i]);
					}
				}
			}
			//add the lists of directories and files
			retList.addChild("dirs", dirList);
			retList.addChild("files", fileList);

			return retList;
		} catch (ObjectStoreException ex) {
			throw ex;
		} catch (Exception X) {
			throw new ObjectStoreException("Directory is invalid or unaccessible", X);
		}
	}
}
