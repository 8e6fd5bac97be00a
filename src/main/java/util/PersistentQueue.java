/*
 * Keeps named first-in first-out queues of Elements on disk, with one directory per queue and one
 * zip file per element, named by a sequence number. Each queue tracks two counters: _nextFile, the
 * number of the head file, and _putFile, the number the next put will use. The files numbered from
 * _nextFile up to _putFile minus one therefore hold the queued elements. getInstance shares one
 * instance per name. The counters of every loaded queue are written to a properties file in the
 * root directory only when saveProperties runs, and the constructor rereads them on the next
 * start.
 */
package util;

import core.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import logging.Severity;
import logging.log;

public class PersistentQueue implements Queue
{
        /**
         * Root directory holding every queue's subdirectory and the shared properties file; read
         * once from the configuration parameter, defaulting to the current directory.
         */
        private final static String _persistentQueueDirName =
            Parameter.get("directories.persistentQueue", ".");

        /**
         * Holds the name.putFile and name.nextFile entries for every queue; loaded in the static
         * block and rewritten by saveProperties.
         */
        private final static Properties _properties = new Properties();
        private final static Hashtable _persistentQueues;

        private String _queueName;

        /**
         * Queue directory path ending in a separator, so a file number can be appended to it
         * directly.
         */
        private String _cacheDirName;
        /**
         * Number the next put writes; equals _nextFile when the queue is empty.
         */
        private int _putFile;
        private int _nextFile;
        /**
         * Head element read by peek(0); cleared by next, clear and remove so it never outlives the
         * head file.
         */
        private Element _peek0Cache = null;

        private static Class persistentQueueClass;

        static
        {
            // Registers this class with SingletonRegistry, loading it through loadClass the first
            // time the field is empty.
            SingletonRegistry.register(null != persistentQueueClass ? persistentQueueClass : (persistentQueueClass = PersistentQueue.loadClass("util.PersistentQueue")));
            File persistentQueueDir = new File(_persistentQueueDirName);
            if (!persistentQueueDir.exists())
                persistentQueueDir.mkdirs();

            try
            {
                FileInputStream fileInputStream = new FileInputStream(
                    _persistentQueueDirName + File.separatorChar + "PersistentQueues.properties");

                // A missing or unreadable properties file is ignored and the properties stay
                // empty, so each queue then starts from zero and clears its directory in the
                // constructor.
                _properties.load(fileInputStream);
                fileInputStream.close();
            }
            catch (IOException e) {}

            _persistentQueues = new Hashtable();
        }

        /*---------------------------------------------------------------*/
        /* getInstance()                                                 */
        /*---------------------------------------------------------------*/

        public static synchronized PersistentQueue getInstance(
            String queueName)
        {
            PersistentQueue persistentQueue =
                (PersistentQueue)_persistentQueues.get(queueName);

            // The synchronized lookup and insert ensure that two callers asking for the same name
            // get the same instance.
            if (null == persistentQueue)
            {
                persistentQueue = new PersistentQueue(queueName);
                _persistentQueues.put(queueName, persistentQueue);
            }

            return(persistentQueue);
        }

        /*---------------------------------------------------------------*/
        /* saveProperties()                                              */
        /*---------------------------------------------------------------*/

        public static synchronized void saveProperties()
        {
            Enumeration elements = _persistentQueues.elements();

            while (elements.hasMoreElements())
            {
                PersistentQueue persistentQueue =
                    (PersistentQueue)elements.nextElement();

                // Counters of live queues overwrite their stored entries; entries for queues not
                // loaded in this run are kept as they were read.
                _properties.put(
                    persistentQueue._queueName + ".putFile",
                    String.valueOf(persistentQueue._putFile));
                _properties.put(
                    persistentQueue._queueName + ".nextFile",
                    String.valueOf(persistentQueue._nextFile));
            }

            try
            {
                FileOutputStream fileOutputStream = new FileOutputStream(
                    _persistentQueueDirName + File.separatorChar + "PersistentQueues.properties");

                _properties.save(
                    fileOutputStream, "MarkVision Server Persistent Queue Data");
                fileOutputStream.close();
            }
            catch (IOException ioException)
            {
                // A write failure is only logged, so callers are not told that the counters were
                // not saved.
                log.write("objectModel", Severity.ERROR,
                    "PersistentQueue.saveProperties()",
                    ioException);
            }
        }

        /*---------------------------------------------------------------*/
        /* count()                                                       */
        /*---------------------------------------------------------------*/

        public synchronized int count()
        {
            // Example: _nextFile 3 and _putFile 7 give 4 queued elements.
            return(_putFile - _nextFile);
        }

        /*---------------------------------------------------------------*/
        /* put()                                                         */
        /*---------------------------------------------------------------*/

        public synchronized void put(Element element)
            throws IOException
        {
            // The file is named after _putFile and holds a single deflated entry called data with
            // the serialized element.
            ZipOutputStream zipOutputStream =
                new ZipOutputStream(
                    new FileOutputStream(
                        _cacheDirName + intToFilename(_putFile)));

            try
            {
                ZipEntry zipEntry = new ZipEntry("data");
                zipEntry.setMethod(ZipOutputStream.DEFLATED);
                zipOutputStream.putNextEntry(zipEntry);
                Persist.writeElement(element, zipOutputStream);
                zipOutputStream.closeEntry();
            }
            finally
            {
                zipOutputStream.close();
            }
            // Incremented only after the file is written and closed, so a failed write throws
            // without advancing the counter and the next put reuses the same number.
            ++_putFile;
        }

        /*---------------------------------------------------------------*/
        /* peek()                                                        */
        /*---------------------------------------------------------------*/

        public synchronized Element peek(int i)
            throws IOException
        {
            ZipInputStream zipInputStream;

            // Only the head is cached; later positions are read from disk on every call.
            if (0 == i)
            {
                if (null != _peek0Cache)
                    return(_peek0Cache);

                zipInputStream =
                    new ZipInputStream(
                        new FileInputStream(
                            _cacheDirName + intToFilename(_nextFile)));

                try
                {
                    zipInputStream.getNextEntry();
                    _peek0Cache = Persist.readElement(zipInputStream);
                }
                finally
                {
                    zipInputStream.closeEntry();
                    zipInputStream.close();
                }

                return(_peek0Cache);
            }
            else
            {
                // Position i counts from the head: with _nextFile 5, peek(2) reads file 7. There
                // is no bounds check, so this reads whatever file carries that number, or throws
                // FileNotFoundException if none exists.
                zipInputStream =
                    new ZipInputStream(
                        new FileInputStream(
                            _cacheDirName + intToFilename(_nextFile + i)));
                try
                {
                    zipInputStream.getNextEntry();
                    return(Persist.readElement(zipInputStream));
                }
                finally
                {
                    zipInputStream.closeEntry();
                    zipInputStream.close();
                }
            }
        }

        /*---------------------------------------------------------------*/
        /* peek()                                                        */
        /*---------------------------------------------------------------*/

        public synchronized Element peek()
            throws IOException
        {
            return(peek(0));
        }

        /*---------------------------------------------------------------*/
        /* next()                                                        */
        /*---------------------------------------------------------------*/

        public synchronized Element next()
            throws IOException
        {
            Element retVal = peek();

            // Reading the head first means an empty queue throws from peek before any file or
            // counter changes.
            new File(_cacheDirName + intToFilename(_nextFile)).delete();

            // When the head reaches _putFile the queue is empty and both counters reset to 0, so
            // numbering restarts; for example, _nextFile 2 and _putFile 3 become 0 and 0.
            if (_putFile == ++_nextFile)
                _putFile = _nextFile = 0;

            // Cleared so the next peek reads the new head file instead of returning the removed
            // element.
            _peek0Cache = null;

            return(retVal);
        }

        /*---------------------------------------------------------------*/
        /* clear()                                                       */
        /*---------------------------------------------------------------*/

        public synchronized void clear()
        {
            // Deletes every file in the queue directory, not only the numbered ones, then restarts
            // numbering at 0; the stored properties are not touched here.
            String[] files = (new File(_cacheDirName)).list();

            for (int i = 0; i < files.length; ++i)
                new File(_cacheDirName + files[i]).delete();

            _putFile = _nextFile = 0;

            _peek0Cache = null;
        }

        /*---------------------------------------------------------------*/
        /* delete()                                                      */
        /*---------------------------------------------------------------*/

        public static void delete(String queueName)
        {
            // Removes the queue's directory, its instance and its counters, then rewrites the
            // properties file so the queue stays gone after a restart.
            FileSystem.deltree(new File(_persistentQueueDirName, queueName));
            _persistentQueues.remove(queueName);
            _properties.remove(queueName + ".putFile");
            _properties.remove(queueName + ".nextFile");
            saveProperties();
        }

        /*---------------------------------------------------------------*/
        /* delete()                                                      */
        /*---------------------------------------------------------------*/

        public static void delete()
        {
            // Passes the whole root directory to FileSystem.deltree and forgets every instance and
            // counter without calling saveProperties.
            FileSystem.deltree(new File(_persistentQueueDirName));
            _persistentQueues.clear();
            _properties.clear();
        }

        /*---------------------------------------------------------------*/
        /* remove()                                                      */
        /*---------------------------------------------------------------*/

        public synchronized void remove(int[] positions)
        {
            // positions holds offsets from the head and must be ascending, distinct and below
            // count(), because the loop matches them in order and _putFile drops by their length.
            int       count = count();
            int nextRemoveIndex = 0;
            int nextFile  = _nextFile;
            File file;

            // Walks the queued files once, deleting the chosen ones and renaming each later file
            // down by the number deleted so far. Example: _nextFile 10, four files, positions {1,
            // 2}: file 10 stays, 11 and 12 are deleted, 13 becomes 11, and _putFile goes from 14
            // to 12.
            for (int i=0; i < count; ++i)
            {
                file = new File(_cacheDirName + intToFilename(nextFile));

                if (nextRemoveIndex < positions.length &&
                    i == positions[nextRemoveIndex])
                {
                    file.delete();
                    ++nextRemoveIndex;
                }
                else if (0 != nextRemoveIndex)
                {
                    // Files before the first deletion keep their names; the target name is free
                    // because that file was deleted or renamed earlier in this loop.
                    file.renameTo(
                        new File(
                            _cacheDirName +
                            intToFilename(nextFile - nextRemoveIndex)));
                }

                ++nextFile;
            }

            _putFile -= positions.length;
            // Cleared because position 0 may have been deleted or replaced by a renamed file.
            _peek0Cache = null;
        }

        /*---------------------------------------------------------------*/
        /* intToFilename()                                               */
        /*---------------------------------------------------------------*/

        private String intToFilename(int i)
        {
            // The file name is the decimal index padded by Format.pad with '0' to width 8.
            return(Format.pad(String.valueOf(i), '0', 8, true));
        }

        /*---------------------------------------------------------------*/
        /* main()                                                        */
        /*---------------------------------------------------------------*/

        /**
         * Command line program to dump a persist formated element
         */
        public static void main(String[] argv)
        {
            String fileArg = null;
            try
            {
                fileArg = argv[0];
            }
            catch (Exception ex)
            {
                System.out.println("util.persist <.elm file>");
            }

            try
            {
                // Reads the first entry of one queue file, in the layout put writes, and prints
                // its element.
                ZipInputStream zipInputStream =
                    new ZipInputStream(new FileInputStream(fileArg));

                try
                {
                    zipInputStream.getNextEntry();
                    Element e = Persist.readElement(zipInputStream);
                    e.print(System.out, fileArg + ":");
                }
                finally
                {
                    zipInputStream.closeEntry();
                    zipInputStream.close();
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        /*---------------------------------------------------------------*/
        /* loadClass()                                                   */
        /*---------------------------------------------------------------*/

        static Class loadClass(String className)
        {
            try
            {
                return Class.forName(className);
            }
            catch (ClassNotFoundException e)
            {
                // The checked ClassNotFoundException becomes a NoClassDefFoundError, so the static
                // initializer can call this without a try block.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        /*---------------------------------------------------------------*/
        /* constructor                                                   */
        /*---------------------------------------------------------------*/

        /**
         * private constructor prevents anyone outside this class from
         * creating an instance of this class.  Use getInstance()
         */
        private PersistentQueue(String queueName)
        {
            File persistentQueueDir;

            //Set fields
            _queueName = queueName;
            // Set before any file work, since clear in the catch below builds its paths from it.
            _cacheDirName =
                _persistentQueueDirName + File.separatorChar +
                _queueName + File.separatorChar;

            persistentQueueDir =
                new File(
                    _persistentQueueDirName + File.separatorChar +
                    _queueName);

            if (!persistentQueueDir.exists())
                persistentQueueDir.mkdirs();

            //Load Properties
            try
            {
                // Integer.parseInt throws NumberFormatException for a missing (null) or
                // non-numeric entry, which lands in the catch.
                _putFile = Integer.parseInt(
                    _properties.getProperty(_queueName + ".putFile"));
                _nextFile = Integer.parseInt(
                    _properties.getProperty(_queueName + ".nextFile"));
            }
            catch (Exception e)
            {
                // Without stored counters the files cannot be matched to numbers, so clear deletes
                // them and resets both counters to 0, which are then recorded in the properties.
                clear();

                _properties.put(
                    _queueName + ".putFile", String.valueOf(_putFile));
                _properties.put(
                    _queueName + ".nextFile", String.valueOf(_nextFile));
            }
        }

}
