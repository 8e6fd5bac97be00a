/*
 * Copies every character written, and each flush and close, to two writers: first to the writer
 * FilterWriter wraps, then to out2.
 */
package util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class TeeWriter extends FilterWriter 
{
    protected Writer out2;	/* Second output stream */

    public TeeWriter(Writer out1, Writer out2) 
    {
        super(out1);
        this.out2 = out2;
    }

    /**
     * OutputStream targets are wrapped in an OutputStreamWriter that uses the platform default
     * charset.
     */
    public TeeWriter(Writer out1, OutputStream out2) 
    {
        super(out1);
        this.out2 = new OutputStreamWriter(out2);
    }

    public TeeWriter(OutputStream out1, OutputStream out2) 
    {
        super(new OutputStreamWriter(out1));
        this.out2 = new OutputStreamWriter(out2);
    }

    /* ---  Methods  --- */
    public void write(int c) throws IOException 
    {
        super.write(c);
        out2.write(c);
    }

    public void write(char[] cbuf, int off, int len) throws IOException 
    {
        super.write(cbuf, off, len);
        out2.write(cbuf, off, len);
    }

    public void write(String str, int off, int len) throws IOException 
    {
        super.write(str, off, len);
        out2.write(str, off, len);
    }

    /**
     * Both writers are flushed, since an OutputStreamWriter can hold characters until it is
     * flushed.
     */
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
