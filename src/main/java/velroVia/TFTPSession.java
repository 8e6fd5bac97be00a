/*
 * Sends a file to a TFTP server over one UDP socket from commons-net. sendFile opens the exchange
 * with a write request, takes the server's reply port as the transfer id, then sends 512-byte data
 * blocks until a block comes out short. Each send goes through exchange, which repeats the packet
 * until the matching acknowledgement arrives. All sends and receives fall between beginBufferedOps
 * and endBufferedOps, which set up and release the buffers that bufferedSend and bufferedReceive
 * use.
 */
package velroVia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

/**
 * A TFTP client session that sends a file (RFC 1350).  Each packet is sent
 * again after maxRcvTimeouts receive timeouts without its acknowledgement,
 * and the transfer gives up after maxSndRetries sends of one packet.
 **/
public class TFTPSession extends TFTP
{
    /**
     * Both limits are read on every exchange, so setting them mid-transfer affects the next packet
     * sent.
     */
    private int _maxSndRetries  = 5;
    private int _maxRcvTimeouts = 2;

    public void setMaxSndRetries( int retries )
    {
        _maxSndRetries = retries;
    }

    public void setMaxRcvTimeouts( int timeouts )
    {
        _maxRcvTimeouts = timeouts;
    }

    public void sendFile( String fileName, int mode, InputStream in, String hostname, int port )
        throws IOException
    {
        InetAddress host = InetAddress.getByName( hostname );
        byte[]      data = new byte[ 512 ];

        beginBufferedOps();
        try
        {
            // the server answers the request from its own port (its TID)
            TFTPPacket ack = exchange( new TFTPWriteRequestPacket( host, port, fileName, mode ), 0, host, -1 );
            // Every data packet goes to this port. During the request exchange the tid is -1, so a
            // reply from any port of the host is accepted.
            int tid   = ack.getPort();
            int block = 0;
            int count;

            do
            {
                count = 0;
                int n;
                // Fills the block until it holds 512 bytes or the stream ends, because one read
                // may return fewer bytes than asked.
                while ( count < data.length && (n = in.read( data, count, data.length - count )) > 0 )
                {
                    count += n;
                }
                // Block numbers are 16 bits and wrap: after 65535 comes (65535 + 1) & 0xffff = 0.
                // The write request is acknowledged as block 0, so data starts at 1.
                block = (block + 1) & 0xffff;
                // The loop stops after a block shorter than 512. A 700-byte file goes as 512 and
                // 188 bytes, and a 1024-byte file goes as 512, 512 and then an empty block, which
                // marks the end.
                exchange( new TFTPDataPacket( host, tid, block, data, 0, count ), block, host, tid );
            }
            while ( count == data.length );
        }
        finally
        {
            endBufferedOps();
        }
    }

    /**
     * Sends a packet until its acknowledgement arrives, and returns that.
     * tid is -1 while the server's port is not yet known.
     **/
    private TFTPPacket exchange( TFTPPacket packet, int block, InetAddress host, int tid )
        throws IOException
    {
        // With a retry limit of 0 or less nothing is sent and the timeout exception is thrown at
        // once.
        for ( int sends = 0; sends < _maxSndRetries; sends++ )
        {
            bufferedSend( packet );

            int timeouts = 0;
            while ( timeouts < _maxRcvTimeouts )
            {
                TFTPPacket received;
                try
                {
                    received = bufferedReceive();
                }
                catch ( InterruptedIOException e )
                {
                    timeouts++;
                    continue;
                }
                catch ( TFTPPacketException e )
                {
                    throw new IOException( "Bad packet: " + e.getMessage() );
                }

                // A packet from another host, or from another port once the tid is known, gets an
                // UNKNOWN_TID error and is skipped without counting as a timeout.
                if ( ! host.equals( received.getAddress() ) ||
                     ( tid != -1 && received.getPort() != tid ) )
                {
                    bufferedSend( new TFTPErrorPacket( received.getAddress(), received.getPort(),
                        TFTPErrorPacket.UNKNOWN_TID, "Unexpected host or port." ) );
                    continue;
                }

                if ( received instanceof TFTPErrorPacket )
                {
                    throw new IOException( ((TFTPErrorPacket) received).getMessage() );
                }

                // Only an acknowledgement of this block ends the wait. Other acknowledgements go
                // round again without counting as a timeout.
                if ( received instanceof TFTPAckPacket &&
                     ((TFTPAckPacket) received).getBlockNumber() == block )
                {
                    return received;
                }
                // a duplicate acknowledgement: keep waiting
            }
        }
        throw new IOException( "Connection timed out" );
    }
}
