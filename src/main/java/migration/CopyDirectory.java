/*
 * Copies or moves files from a source directory tree to a destination tree, keeping each file's
 * path relative to the root. The constructor normalizes both paths and scans the source tree once
 * into an inner ScanDirectory, so later calls see the tree as it was at construction. Either
 * copyDir or addFiles fills a table that maps absolute source paths to absolute destination paths.
 * copyFiles then copies each pair and records the sources whose copy threw, and the move methods
 * delete only sources not recorded there. addFiles only fills the table, so copyFiles or moveFiles
 * must follow it.
 */
package migration;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CopyDirectory
   {
      private static final Perl5Compiler _regexCompiler = new Perl5Compiler();
      private static final Perl5Matcher _regexMatcher = new Perl5Matcher();

      private final File _srcDir;
      private final File _destDir;
      private final boolean _forceOverwrite;
      private final ScanDirectory _scanDirectory;
      /**
       * Keyed by absolute source path, so adding one file twice keeps a single entry. Entries are
       * visited in Hashtable order, not insertion order.
       */
      private final Hashtable _filecopyList = new Hashtable();
      /**
       * Holds absolute source paths whose copy threw during the last copyFiles; every delete path
       * checks it, so a source whose copy failed is kept.
       */
      private final Vector _failedCopies = new Vector();

      public void copyDir()
         {
            // Queues every regular file from the scan by its path relative to the source root, so
            // subdirectories are recreated under the destination.
            buildFileCopyList(_srcDir, _destDir, _scanDirectory.getFiles());
            copyFiles();
         }

      public void moveDir()
         {
            // Deletion starts only after the whole copy pass, first files, then directories, then
            // the root itself.
            copyDir();

            // Delete source directory.
            delFiles(_srcDir, _scanDirectory.getFiles());
            // Directories were recorded parent before child, and delFiles walks backwards, so
            // children are removed first. A directory that still holds a kept file is not empty,
            // File.delete returns false, and it stays, as does the root.
            delFiles(_srcDir, _scanDirectory.getDirectories());
            delFile(_srcDir.getAbsolutePath());
         }

      public void addFiles(String fileSpec)
         {
            // Matches only names directly inside the source directory, not the recursive scan.
            buildFileCopyList(_srcDir, _destDir, getFiles(fileSpec));
         }

      public void copyFiles()
         {
            // Cleared so that a following delete judges failures from this pass alone.
            _failedCopies.removeAllElements();
            if (_filecopyList.size() > 0)
               {
                  for (Enumeration filesToCopy = _filecopyList.keys(); filesToCopy.hasMoreElements();)
                     {
                        String fileToCopy = (String) filesToCopy.nextElement();
                        String copyFileTo = (String) _filecopyList.get(fileToCopy);

                        try
                           {
                              copyFile(new File(fileToCopy), new File(copyFileTo));
                           }
                        catch (IOException e)
                           {
                              // keep the source file when its copy failed
                              _failedCopies.addElement(fileToCopy);
                           }
                     } // for (Enumeration ...
               } // if (_filecopyList.size() > 0)
         }

      public void moveFiles()
         {
            copyFiles();
            // Deletes each queued source path, and delFile skips those in the failure list.
            delFiles(getFileCopyListFiles());
         }

      private void buildFileCopyList(File srcDir, File destDir, String[] fileNames)
         {
            try
               {
                  // If getFiles returned null, reading fileNames.length throws, and the catch
                  // below leaves the table unchanged.
                  for (int i = 0; i < fileNames.length; i++)
                     {
                        String fileName = fileNames[i];
                        File srcFile = new File(srcDir, fileName);
                        File destFile = new File(destDir, fileName);

                        // A missing destination reports lastModified 0, so any existing source
                        // with a positive time is queued. A source older than or as old as its
                        // copy is skipped unless overwriting is forced.
                        if (_forceOverwrite || srcFile.lastModified() > destFile.lastModified())
                           {
                              _filecopyList.put(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
                           }
                     } // for (int i=0 ...
               } //try
            catch (Exception e)
               {
                  // just ignore for now.
               }
         }

      /**
       * Returns the table's keys, the absolute source paths, for deletion after a copy.
       */
      private String[] getFileCopyListFiles()
         {
            String[] filesToCopy = new String[_filecopyList.size()];

            int i = 0;
            for (Enumeration e = _filecopyList.keys(); e.hasMoreElements();)
               {
                  filesToCopy[i] = (String) e.nextElement();
                  i++;
               }
            return filesToCopy;
         }

      private void copyFile(File sourceFile, File destFile) throws IOException
         {
            File parentFile = destFile.getParentFile();
            // FileOutputStream does not create missing parents, so the directory chain is made
            // first.
            if (!parentFile.exists())
               {
                  parentFile.mkdirs();
               }

            // Databuffer is the count of bytes to be read or written per call
            int count = 0, dataBuffer;
            byte[] buf = new byte[8192];
            FileInputStream fis = new FileInputStream(sourceFile);
            FileOutputStream fos = new FileOutputStream(destFile);

            // The write at the top sends what the previous read got; the first pass writes 0
            // bytes. For a 10000-byte file: write 0, read 8192, write 8192, read 1808, write 1808,
            // read -1, stop.
            while (true)
               {
                  fos.write(buf, 0, count);
                  dataBuffer = buf.length;
                  dataBuffer = fis.read(buf, 0, dataBuffer);
                  count = dataBuffer;
                  if (count == -1)
                     {
                        break;
                     }
               }// while (true)
            fis.close();
            fos.close();
         }

      private void delFiles(File dir, String[] fileNames)
         {
            // Walks from the end so entries recorded after their parent are deleted before it.
            for (int i = fileNames.length - 1; i >= 0; i--)
               {
                  File file = new File(dir, fileNames[i]);
                  // The absolute path matches the form stored in the failure list.
                  if (!_failedCopies.contains(file.getAbsolutePath()))
                     {
                        file.delete();
                     }
               }
         }

      private void delFiles(String[] fileNames)
         {
            for (int i = fileNames.length - 1; i >= 0; i--)
               {
                  delFile(fileNames[i]);
               }
         }

      private void delFile(String fileName)
         {
            if (!_failedCopies.contains(fileName))
               {
                  new File(fileName).delete();
               }
         }

      /**
       * Turns a wildcard spec into a regular expression: "*.elm" becomes ".*\.elm" and
       * "mvserver.properties" becomes "mvserver\.properties".
       */
      private String convertToRegExp(String fileSpec)
         {
            // replace . with \\.
            String regExp = replaceCharWithString(fileSpec, '.', "\\.");
            //replace * with .*
            regExp = replaceCharWithString(regExp, '*', ".*");

            return regExp;
         }

      /**
       * Builds the result from the text between matches with the replacement after each one. For
       * "a.b", '.' and "\.", this gives "a\." and then the tail "b", so "a\.b". Text without the
       * character is returned as it is.
       */
      private String replaceCharWithString(String stringToBeLookedAt, char charToBeReplaced, String stringToReplace)
         {
            String resultantString = "";
            int start = 0;
            int i = stringToBeLookedAt.indexOf(charToBeReplaced, start);
            if (i >= 0)
               {
                  while (i >= 0)
                     {
                        resultantString = resultantString + stringToBeLookedAt.substring(start, i) + stringToReplace;
                        // Resumes after the replaced character, so a replacement that contains it
                        // is never scanned again.
                        start = i + 1;
                        i = stringToBeLookedAt.indexOf(charToBeReplaced, start);
                     }
                  resultantString = resultantString + stringToBeLookedAt.substring(start);
               } //if (i>=0)
            else
               {
                  resultantString = stringToBeLookedAt;
               } // else if (i >= 0)
            return resultantString;
         } // replaceCharWithString(String stringToBeLookedAt, char charToBeReplaced, String stringToReplace)


      // asume fileSpec is in the format of p.* or p.q
      private String[] getFiles(String fileSpec)
         {
            try
               {
                  String regExp = convertToRegExp(fileSpec);
                  // Perl5Matcher.matches needs the whole name to match, and the mask makes "*.elm"
                  // also accept "LOG.ELM".
                  final Pattern pattern = _regexCompiler.compile(regExp, Perl5Compiler.CASE_INSENSITIVE_MASK);

                  return _srcDir.list(new FilenameFilter()
                  {
                     public boolean accept(File dir, String name)
                        {
                           return _regexMatcher.matches(name, pattern);
                        } // boolean accept(File dir, String name)
                  });
               }
            catch (MalformedPatternException e)
               {
                  // just abort
               }
            // Reached only when the pattern did not compile.
            return null;
         } // getFiles


      public CopyDirectory(String srcDir, String destDir, boolean forceOverwrite)
         {
            // Both slash kinds become the platform separator, so specs such as
            // "dir/PersistentQueues" work on any platform.
            _srcDir = new File(srcDir.replace('/', File.separatorChar).replace('\\', File.separatorChar));
            _destDir = new File(destDir.replace('/', File.separatorChar).replace('\\', File.separatorChar));
            _forceOverwrite = forceOverwrite;
            // The scan runs once here, so moveDir deletes what existed at construction.
            _scanDirectory = new ScanDirectory(_srcDir);
         }


      /**
       * Collects file and directory paths relative to the scanned root, each directory before its
       * contents.
       */
      private class ScanDirectory
      {
            private Vector _files = new Vector();
            private Vector _directories = new Vector();

            public String[] getFiles()
               {
                  int count = _files.size();
                  String[] array = new String[count];
                  for (int j = 0; j < count; j++)
                     {
                        array[j] = (String) _files.elementAt(j);
                     }
                  return array;
               }

            public String[] getDirectories()
               {
                  int count = _directories.size();
                  String[] array = new String[count];
                  for (int j = 0; j < count; j++)
                     {
                        array[j] = (String) _directories.elementAt(j);
                     }
                  return array;
               }

            private void scan(File dir, String dirName)
               {
                  // File.list returns null for a path that is not a readable directory; the loop
                  // then throws, and the constructor's catch ends the scan with whatever was
                  // gathered.
                  String[] dirContent = dir.list();
                  for (int i = 0; i < dirContent.length; i++)
                     {
                        // For example, a file "q1" in subdirectory "PQ" is stored as "PQ" followed
                        // by the separator and "q1".
                        String entry = dirName + dirContent[i];
                        File entryFile = new File(dir, dirContent[i]);
                        if (entryFile.isDirectory())
                           {
                              _directories.addElement(entry);
                              scan(entryFile, entry + File.separator);
                           } //if (entryFile.isDirectory())
                        else if (entryFile.isFile())
                           {
                              _files.addElement(entry);
                           } // else if (entryFile.isFile())
                     } //for (i ...
               } // scan


            public ScanDirectory(File dir)
               {
                  try
                     {
                        scan(dir, "");
                     }
                  catch (Exception e)
                     {
                        // just ignore for now.
                     } // catch
               }
      } // class ScanDirectory
   } // class CopyDirectory
