/*
 * Serializes one Element to or from a file or stream with Java object serialization. The
 * file-based writeElement and readElement open the file, hand the stream to their stream-based
 * overloads, and close the file afterwards even when that fails. The stream overloads leave the
 * caller's stream open, so the data can sit inside another format such as a zip entry. main reads
 * one such file and prints it.
 */
package util;

import core.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class Persist
{
        /*---------------------------------------------------------------*/
        /* writeElement()                                                */
        /*---------------------------------------------------------------*/

        public static void writeElement(Element dataElement, String fileName)
            throws IOException
        {
            FileOutputStream fileoutstream;

            try
            {
                fileoutstream = new FileOutputStream(fileName);
            }
            catch (IOException ioException)
            {
                // Opening fails when parent directories are missing, so they are created and the
                // open is retried once; a second failure propagates to the caller.
                new File (new File(fileName).getParent()).mkdirs();
                fileoutstream = new FileOutputStream(fileName);
            }

            try
            {
                writeElement(dataElement, fileoutstream);
            }
            finally
            {
                // Closed in finally so the file handle is released even when serialization throws.
                fileoutstream.close();
            }
        }

        /*---------------------------------------------------------------*/
        /* writeElement()                                                */
        /*---------------------------------------------------------------*/

        public static void writeElement(Element dataElement, OutputStream outputStream)
            throws IOException
        {
            ObjectOutputStream objectoutstream;
            // The ObjectOutputStream is flushed but not closed, since closing it would also close
            // outputStream, which the caller still owns.
            objectoutstream = new ObjectOutputStream(outputStream);
            objectoutstream.writeObject(dataElement);
            objectoutstream.flush();
        }

        /*---------------------------------------------------------------*/
        /* readElement()                                                 */
        /*---------------------------------------------------------------*/

        public static Element readElement(String fileName)
            throws IOException
        {
            FileInputStream fileinstream;
            fileinstream = new FileInputStream(fileName);

            try
            {
                return(readElement(fileinstream));
            }
            finally
            {
                fileinstream.close();
            }
        }

        /*---------------------------------------------------------------*/
        /* readElement()                                                 */
        /*---------------------------------------------------------------*/

        public static Element readElement(InputStream inputStream)
            throws IOException
        {
            ObjectInputStream objectinstream =
                new ObjectInputStream(inputStream);

            try
            {
                // The cast throws ClassCastException if the stored object is not an Element.
                return((Element)objectinstream.readObject());
            }
            catch (ClassNotFoundException e)
            {
                // A missing class is reported as an IOException carrying only its message, so
                // callers handle a single checked exception type.
                throw new IOException(e.getMessage());
            }
        }

        /*---------------------------------------------------------------*/
        /* main()                                                        */
        /*---------------------------------------------------------------*/

        /**
         * Command line program to dump a persist formated element
         */
        public static void main(String[] argv) {
            String fileArg = null;
            try
            {
                fileArg = argv[0];
            }
            catch (Exception ex)
            {
                // Printed when no argument is given.
                System.out.println("util.persist <.elm file>");
            }
            try  {
                Element e = Persist.readElement(fileArg);
                // Prints the element with the file name and a colon as its prefix.
                e.print(System.out, fileArg + ":");
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
}
