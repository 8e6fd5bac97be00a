package sydavel.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

import sydavel.parser.SydaVel;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;

import logging.Severity;
import logging.log;

/**
 * ParseFileStreamRule parses the files named as children.
 * A built-in rule that parses the Streams (Files) whose names are contained as children.
 * Each name is looked up as a system resource first, then as a file.
 *
 * @see SydaVel
 */
public class ParseFileStreamRule extends OperationElem {

    /**
     * The eval method reads the streams named by the context's children and parses them.
     *
     * @param event   the event (ignored but compulsory)
     * @param context the context of the rules invocation. The children of this context has the names of Streams.
     * @return the NullElem
     */
    public Element eval(Element event, ListElem context) {

        // Create a script parser.
        SydaVel script = new SydaVel();
        Enumeration streamNames = context.getChildren();
        String ruleName = null;

        // Process the parameters one by one
        while (streamNames.hasMoreElements()) {
            try {
                ruleName = ((Element) streamNames.nextElement()).stringValue();
                // A name found on the system classpath takes precedence over a file of the same
                // name.
                InputStream inputStream = ClassLoader.getSystemResourceAsStream(ruleName);
                if (inputStream == null) {
                    inputStream = new FileInputStream(ruleName);
                }
                byte []buffer = new byte[4096];
                StringBuffer fileBuffer = new StringBuffer(buffer.length);
                int actual = 0;
                int nread = 0;
                // Reads 4096-byte chunks until end of stream. Each chunk is decoded with the
                // platform default charset.
                while((nread = inputStream.read(buffer, 0, buffer.length)) != -1){
                    actual += nread;
                    if(actual > fileBuffer.capacity()){
                        fileBuffer.ensureCapacity(2 * fileBuffer.capacity());
                    }
                    fileBuffer.append(new String(buffer, 0, nread));
                }
                inputStream.close();
                // The collected text is encoded again with the default charset before it is
                // parsed.
                script.parseStream(ruleName,
                                   new ByteArrayInputStream(fileBuffer.toString().getBytes()));
                log.write("sydavel", Severity.INFORMATION, "Parsed " + ruleName);
            } catch (Exception ex) {
                log.write("sydavel", Severity.WARNING, "Error in parsing " +
                          ruleName, ex);
            }
        }
        // This is always NullElem, even when every parse failed.
        return NullElem.getInstance();
    }

}
