/*
 * Adds readers to DataInputStream for length-prefixed strings, unsigned ints and brace-delimited
 * headers. Every string reader ends in readString, which picks a charset from the device element's
 * _encoding child ("display" or "default", chosen by the constructor flag). If that lookup fails
 * it uses Cp850, and if the charset is unsupported it uses the platform default.
 */
package util.io;

import core.Element;
import core.NoSuchElementException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class NpaDataInputStream extends DataInputStream
{
	private Element _device;
	private boolean _isDisplayLanguage;
	
	public String readLPString() throws IOException
	{
		return readString(readUnsignedByte());
	}
	
	public String readUShortLPString() throws IOException
	{
		return readString(readUnsignedShort());
	}
	
	public String readString(int length) throws IOException
	{
		byte[] byteStr = new byte[length];
		this.readFully(byteStr);
		
		// If a \0 is present in the string, terminate there.
		for (int i=0; i<length; i++)
		{
		    // The full length is still consumed from the stream and only the decoded part is cut,
		    // so "ab\0c" with length 4 reads four bytes and returns "ab".
		    if ( byteStr[i] == 0 )
		    {
		    	length = i;
		    	break;
		    }
		}
			
		String charset = "Cp850";
		try
		{
			charset = _device.getChild("_encoding").getChild((_isDisplayLanguage ? "display" : "default")).stringValue();
		}
		catch (NoSuchElementException e){}
		try
		{
			return new String(byteStr, 0, length, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(byteStr, 0, length);
		}
	}
	
	public long readUnsignedInt() throws IOException
	{
		// Masking the sign-extended value keeps the low 32 bits, so a readInt of -1 becomes
		// 4294967295.
		return ((long)readInt()) & 0xFFFFFFFFL;
	}
	
	public String readContainerHeader(int containerType) throws IOException
	{
		switch (containerType)
		{
		case 1: /* curly-style */
			if ( ! markSupported() ) throw new IllegalArgumentException();
		    int pos = 0;
		    mark(256);
		    int depth = 0;
		    int x;
		    // Counts bytes up to and including the third '}', or up to end of stream, so that
		    // reset and readString can read those same bytes again as the header.
		    while ( depth < 3 )
		    {
		        x = read();
		        if ( x == -1 ) break; // end of stream
		        if ( x == '}' ) depth++;
		        pos++;
		    }
		    reset();
		    return readString(pos);
		}
		throw new IllegalArgumentException();
	}
	
	public byte[] readUShortLPData() throws IOException
	{
	    byte[] b = new byte[readUnsignedShort()];
	    readFully(b);
	    return b;
	}

	
	public NpaDataInputStream(InputStream out, Element device, boolean usethis) {
		super(out);
		_device = device;
		_isDisplayLanguage = usethis;
	}
	
	public NpaDataInputStream(InputStream out, Element device) {
		super(out);
		_device = device;
		_isDisplayLanguage = false;
	}
}
