/*
 * Contract for encoding-specific converters, each found by ByteToCharConverter through its class
 * name.
 */
package util.io;

import java.io.IOException;

interface ByteToCharInterface
{
	public char[] convert(byte[] in, int offset, int length) throws IOException;
}
