/*
 * Wraps a native Windows IPX datagram socket through JNI. The static init loads the native library
 * once from the configured directory and caches whether IPX is available. Each instance holds a
 * native socket handle that close releases once. An optional receive timeout, in milliseconds, is
 * enforced with a native select before reading.
 */
package transportImpl.conduits;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import transportImpl.IpxAddress;
import transportImpl.IpxDatagramPacket;

import util.Parameter;

/**
 * Java abstraction of an Ipx socket on Win*.
 */
public class IpxWinSocket implements IpxDatagramSocket
{
   /**
    * Protocol selectors for jni_open; both constructors use only IPXTALK_IPX.
    */
   public static final long IPXTALK_IPX   = 0x00000000L;
   public static final long IPXTALK_SPX   = 0x00000001L;
   public static final long IPXTALK_SPXII = 0x00000002L;

   /**
    * Sentinel handle; close sets _socket to it, so later close calls do nothing.
    */
   private static long INVALID_SOCKET = -1L;

   private static boolean     _hasBeenInitialized = false;
   private static boolean     _isAvailable        = false;

   private        long _socket;
   private        int  _timeout;

   /**
    * Synchronized and guarded by the flag, so the library is loaded and initialized at most once.
    * Later calls return the cached availability. A load failure throws before the flag is set, so
    * a later call tries again.
    */
   public static synchronized boolean init()
      throws Exception
   {
      if( !_hasBeenInitialized )
      {
         System.load(new File(Parameter.get("directories.ipxSupport", "."), System.mapLibraryName("graniteIpxW32")).getAbsolutePath());
         initJNI();
         _isAvailable = isAvailable();
         _hasBeenInitialized = true;
      }

      return _isAvailable;
   }

   public static void cleanup()
   {
      cleanupJNI();
   }

   public void close()
   {
      if ( INVALID_SOCKET != _socket) {
         jni_close(_socket);
         _socket = INVALID_SOCKET;
      }
   }

   public void receive(IpxDatagramPacket p)
         throws IOException
   {
      // A timeout of 0 blocks without select. Otherwise the milliseconds are split into seconds
      // and microseconds: 2500 gives 2 s and 500000 µs. If select reports no data,
      // SocketTimeoutException is thrown.
      if( _timeout == 0 || jni_select(_socket, _timeout / 1000, (_timeout % 1000) * 1000L) )
         p.setLength(jni_recvfrom(_socket, p.getData(), p.getAddress().getRawAddress()));
      else
         throw new SocketTimeoutException("Receive timed out");
   }

   public void send(IpxDatagramPacket p)
         throws IOException
   {
      jni_sendto(_socket, p.getData(), p.getAddress().getRawAddress());
   }

   public int getLocalPort() {
      return 0;
   }

   public IpxAddress getLocalAddress() {
      return new IpxAddress("I", "don't", "know");
   }

   public int getSoTimeout() 
         throws SocketException 
   {
      return _timeout;
   }

   public void setSoTimeout(int timeout)
         throws SocketException
   {
      // Only stored; it takes effect on the next receive call.
      _timeout = timeout;
   }

   private static native boolean isAvailable();
   private static native void    initJNI();
   private static native void    cleanupJNI();
   private        native int     jni_open(long protocol, int socket);
   private        native int     jni_close(long socket);
   private        native int     jni_recvfrom(long socket, byte[] data, byte[] address);
   private        native int     jni_sendto(long socket, byte[] data, byte[] address);
   private        native boolean jni_select(long socket, long seconds, long microseconds);

   /**
    * Loads the library, prints whether IPX is available, then releases the native state.
    */
   public static void main(String[] args) {
      try{
         init();
      } catch (Exception e) {
         e.toString();
         e.printStackTrace();
      }
      System.out.println(isAvailable());
      cleanup();
   }

   public IpxWinSocket()
          throws SocketException
   {
      _socket = jni_open(IPXTALK_IPX, 0);
   }

   public IpxWinSocket(int port)
   {
      _socket = jni_open(IPXTALK_IPX, port);
   }
}
