/*
 * Copies every byte written to two output streams. The first is held as FilterOutputStream's out
 * and the second as out2; flush and close act on the first stream, then on the second.
 */
package util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends FilterOutputStream 
{
    protected OutputStream out2;	/* Second output stream */

    public TeeOutputStream(OutputStream out1, OutputStream out2) 
    {
        super(out1);
        this.out2 = out2;
    }

    /* ---  Methods  --- */
    public void write(int b) throws IOException 
    {
        out.write(b);
        out2.write(b);
    }

    /**
     * Overridden because FilterOutputStream's own array write calls write(int) once per byte; here
     * the whole range goes to each stream in one call.
     */
    public void write(byte[] b, int off, int len) throws IOException 
    {
        out.write(b, off, len);
        out2.write(b, off, len);
    }

    public void flush() throws IOException 
    {
        super.flush();
        out2.flush();
    }

    public void close() throws IOException 
    {
        super.close();
        out2.close();
    }
}
