/*
 * Decodes bytes to chars by loading a converter class named "util.io.ByteToChar" plus the encoding
 * name. One instance per encoding is kept in a static cache, so later calls skip reflection.
 */
package util.io;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class ByteToCharConverter {
	
	private static Hashtable cache = new Hashtable();
	
	public static char[] byteToChar(String encoding, byte[] in) throws IOException, UnsupportedEncodingException {
		return byteToChar(encoding, in, 0, in.length);
	}
	public static char[] byteToChar(String encoding, byte[] in, int offset, int length) throws IOException, UnsupportedEncodingException{
				
			if (length > in.length) {
				throw new IOException();
			}
			
			if (cache.containsKey(encoding)) {
				return ((ByteToCharInterface)cache.get(encoding)).convert(in, offset, length);
			}
				
			String className = "util.io.ByteToChar"+encoding;
			
			Object theClass;
			try {
				theClass = Class.forName(className).newInstance();
				// A class that loads but does not implement the interface is not cached and ends
				// in the IOException below. Any failure while loading or converting on first use
				// becomes UnsupportedEncodingException.
				if ( theClass instanceof ByteToCharInterface) {
					cache.put(encoding, theClass);
					return ((ByteToCharInterface)theClass).convert(in, offset, length);
				} 
			} catch (Exception e) { 
				// problems instantiating or using class, throw UnsupportedEncodingException
				throw new UnsupportedEncodingException();
			}
				
			throw new IOException();
	}
	private ByteToCharConverter() {
	}
}
