/*
 * Reads an input stream into an array of exactly the bytes obtained, choosing one of two read
 * loops from the stream's first available() count; in the one-byte case the buffer is grown by
 * copying until read returns -1.
 */
package util;

import java.io.IOException;
import java.io.InputStream;

public class Input
{
    // Reads the stream to its end when it reports exactly one byte available,
    // otherwise reads at most the number of bytes it reports available
    public static byte[] readFully( InputStream stream ) throws IOException
    {
        byte[] result;
        
        int initialAvailable = stream.available();
        if( initialAvailable == 1 ) 
        {
            // Starts at 51200 bytes and doubles when full; 60000 bytes of input fill 51200, grow
            // it to 102400, and the result is then trimmed to 60000.
            byte[] temporaryResultBuffer = new byte[1024*50];
            int bytesRead;
            int offset = 0;
            int bufferWriteable = temporaryResultBuffer.length;
            
            while (true)
            {
                // The loop leaves only on -1, so this blocks until the stream reports its end.
                bytesRead = stream.read( temporaryResultBuffer, offset, bufferWriteable );
                
                if( bytesRead == -1 )
                {
                    break;
                }
                
                offset += bytesRead;
                bufferWriteable -= bytesRead;
                
                // Growing here before the next read matters: a read asking for zero bytes returns
                // 0, and the loop would spin forever without reaching -1.
                if( bufferWriteable == 0 )
                {
                    final int oldBufferSize = temporaryResultBuffer.length;
                    final int newBufferSize = oldBufferSize * 2;
                    byte[] newBuffer = new byte[newBufferSize];
                    System.arraycopy( temporaryResultBuffer, 0, newBuffer, 0, offset );

                    temporaryResultBuffer = newBuffer;
                    bufferWriteable = temporaryResultBuffer.length - offset;
                }
            }
            
            result = new byte[offset];
            System.arraycopy( temporaryResultBuffer, 0, result, 0, offset );

            temporaryResultBuffer = null;
        }
        else
        {
            // If available() is 0 this returns an empty array with no read; if the stream ends
            // early, the tail of the array stays zero.
            result = new byte[initialAvailable];

            int offset = 0;
            int bytesRead;
            int bufferWriteable = initialAvailable;
            
            while (bufferWriteable > 0)
            {
                bytesRead = stream.read( result, offset, bufferWriteable );

                if( bytesRead == -1 )
                {
                    break;
                }

                offset += bytesRead;
                bufferWriteable -= bytesRead;
            }
        }
            
        return result;
    }
}
