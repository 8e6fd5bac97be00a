/*
 * Moves management packets between the conduits and the network over one UDP socket that both
 * sends and receives. Outbound messages reach adapt, which queues them as byte arrays tagged with
 * their address. A daemon sender thread drains that queue in order and writes each datagram. A
 * daemon receive thread blocks on the same socket, wraps each incoming datagram in a receive
 * message and schedules it into the conduits from side A. The queue and its lock are the state
 * shared between callers and the sender thread.
 */
package transportImpl.conduits;

import conduits.Adapter;
import conduits.Conduit;
import conduits.Message;
import conduits.MessageTransporter;
import conduits.Side;
import conduits.VisitorScheduler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;

import logging.Severity;
import logging.log;

import transport.DeviceData;
import transport.DeviceDataFactory;
import transport.RcvDeviceData;

import transportImpl.TcpipAddress;

import util.Format;
import util.Parameter;

/**
 * This is the UDP transport adapter. Outgoing packets are queued and sent
 * by a sender thread; incoming packets are read by a receive thread and
 * passed into the conduits.
 */
public class UDPAdapter extends Adapter {
	
  // Largest packet this protocol expects to receive (Actually, we'll get IP
  // fragmentation).
  private final int _MAX_RCV_PACKET_SIZE = 2048;
  
  /**
   * Built eagerly when the class loads; with the constructor private, every caller shares this one
   * socket and its two threads.
   */
  private final static UDPAdapter _instance = new UDPAdapter();

  private final LinkedList _packetsToSendQueue;
  private final SchedulerThread _schedulerThread;
  private final ReceiveThread _receiveThread;
  /**
   * Monitor guarding the send queue; schedule notifies on it, and the sender thread waits on it
   * while the queue is empty.
   */
  private final Object _sync;
  /**
   * The no-argument constructor binds it to any free local port; replies come back to that port
   * because this socket also sends.
   */
  private DatagramSocket udpSocket;
  
  /**
   * A packet queued for sending.
   */
  static private class PacketData {
    public byte[] data;
    public TcpipAddress addr;
    PacketData(byte[] data, TcpipAddress addr) { 
      this.data = data;
      this.addr = addr; 
    }
  }
  
	protected void finalize() {
		udpSocket.close();
	}
    
  /**
   * Appends to the tail and wakes the sender thread, then returns without waiting for the datagram
   * to go out, so packets leave in the order they were scheduled.
   */
  public void schedule(PacketData p) {
    synchronized (_sync) {
      _packetsToSendQueue.addLast(p);
      _sync.notifyAll();
    }
  }
  
  public static UDPAdapter getInstance() {
    return _instance;
  }
    
    
  /**
   * Adapt send and receive messages.
   * @param m the message
   */
  public void adapt(Message m) {
     // Expects only send messages whose address is a TcpipAddress; the payload and destination are
     // captured here and the message itself is not kept.
     SendMessage sm = (SendMessage)m;
     schedule(new PacketData(sm.getSendData(), (TcpipAddress)sm.getAddress()));
  }
    
    /**
     * Runs on the sender thread; a failed send is logged and the packet is dropped, with no retry
     * and nothing reported back to the conduits.
     */
    void sendData(PacketData p) {
        try {
            DatagramPacket packet 
            = new DatagramPacket(p.data, p.data.length, p.addr.getInetAddress(), 
                                 p.addr.getIPPortNumber());
            udpSocket.send(packet);
    
        } catch (Exception e) {
            log.write("transport", Severity.ERROR, "UDP socket send() error: ", e);
        }
    }
    
    public DatagramSocket getAsyncSocket() {
      return udpSocket;
    }
        
    protected Conduit getSide(Side side)
    throws Exception
    {
      return super.getSide(side);
    }
        
    /**
     * Sets up the queue, threads and socket, and starts both threads only after the socket exists,
     * since each uses it from its first loop.
     */
    private UDPAdapter() {
      _packetsToSendQueue = new LinkedList();
      
      _schedulerThread = new SchedulerThread(this);
      _receiveThread = new ReceiveThread(this);
      _sync = new Object();
  
      _schedulerThread.setName("UdpSenderThread");
      _receiveThread.setName("UdpReceiveThread");
      // Daemon threads, so these endless loops never keep the JVM from exiting.
      _schedulerThread.setDaemon(true);
      _receiveThread.setDaemon(true);
      
      try {
        // The priority comes from a parameter defaulting to normal; setPriority throws
        // IllegalArgumentException outside MIN_PRIORITY..MAX_PRIORITY, which is logged and the
        // default is kept.
        _schedulerThread.setPriority(Parameter.get("transport.udpSenderThreadPriority",
                                               Thread.NORM_PRIORITY));
      } catch (IllegalArgumentException e) {
        log.write("tranpsort", Severity.WARNING,
                   "Bad priority in Parameters for transport.udpSenderThreadPriority");
      }
      
      try {
        _receiveThread.setPriority(Parameter.get("transport.udpReceiveThreadPriority",
                                               Thread.NORM_PRIORITY));
      } catch (IllegalArgumentException e) {
        log.write("transport", Severity.WARNING,
                  "Bad priority in Parameters for transport.udpReceiveThreadPriority");
      }
      
      //Create the datagram socket used for sending and receiving
      try {
        udpSocket = new DatagramSocket();
      } catch (Exception e) {
        log.write("transport", Severity.CRITICAL, "Unable to create datagram socket in UDPAdapter");
      }

      // the threads use the socket, so start them once it exists
      _schedulerThread.start();
      _receiveThread.start();

      try {
      	// Reports the host address and the local port in hexadecimal, e.g. port 5000 prints as
      	// socket=0x1388.
      	log.write("transport",
                     Severity.INFORMATION,
                     "Resources: addr=" +
                     InetAddress.getLocalHost().getHostAddress() + " socket=0x" +
                     Integer.toHexString(udpSocket.getLocalPort()));
      } catch (Exception e) {
        // ignore
      }
    }
    
    private static class SchedulerThread extends Thread {
      private final UDPAdapter udpAdapter;
      
      SchedulerThread(UDPAdapter adapter) {
        udpAdapter = adapter;
      }
      
      /**
       * Takes one packet at a time under the lock, but sends it after leaving the lock, so
       * schedule callers are not held up by the socket write.
       */
      public void run() {
        while (true) {
          PacketData p;
          synchronized (udpAdapter._sync) {
            while (udpAdapter._packetsToSendQueue.size() == 0) {
              try {
                udpAdapter._sync.wait();
              } catch (InterruptedException e) {
                System.out.println(e);
              }
            }
            p = (PacketData) udpAdapter._packetsToSendQueue.removeFirst();
          }
          udpAdapter.sendData(p);
        }
      }
    }
    
    private static class ReceiveThread extends Thread {
      private final UDPAdapter udpAdapter;
      
      ReceiveThread(UDPAdapter udpa) {
        udpAdapter = udpa;
      }
      
      public void run() {
        // One buffer is reused for every datagram; a datagram longer than 2048 bytes is cut to the
        // buffer length by DatagramSocket.receive.
        byte[] receiveBuffer = new byte[udpAdapter._MAX_RCV_PACKET_SIZE];
        DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        ReceiveMessage rMsg;
        
        for (;;) {
            
          // receive shrinks the packet length to the size of the last datagram, so it is reset on
          // each pass or later datagrams would be truncated to that size.
          packet.setLength(receiveBuffer.length);
          packet.setData(receiveBuffer);
          try {
            udpAdapter.udpSocket.receive(packet);
          } catch (Exception e) {
            // some receive errors are transient: log them and keep receiving
            int reset
                    = e.toString()
                    .toLowerCase()
                    .indexOf("connection reset by peer");
            // Each of the three known messages is matched in the lowercased exception text,
            // logged, and the loop goes back to receiving.
            if (-1 != reset) {
              log.write("transport",
                            Severity.WARNING,
                            "Received 'connection reset by peer' message"
                            + " on UdpReceiveThread socket.");
              continue;
            }
            
            reset = e.toString()
                    .toLowerCase()
                    .indexOf("connection refused");
            if (-1 != reset) {
              log.write("transport",
                            Severity.WARNING,
                            "Received 'connection refused' message"
                            + " on UdpReceiveThread socket.");
              continue;
            }
            
            reset = e.toString()
                    .toLowerCase()
                    .indexOf("socket closed");
            if (-1 != reset) {
              log.write("transport",
                            Severity.WARNING,
                            "Received 'socket closed' message"
                            + " on UdpReceiveThread socket.");
              continue;
            }
            
            // else
            log.write("transport",
                          Severity.CRITICAL,
                          "Unexpected exception: "
                          + "Shutting down UdpReceiveThread: ",
                          e);
            // Any other receive failure ends this thread for good, so nothing more is read from
            // the socket after this.
            return;
          }
          
          // Datagrams shorter than 3 bytes are logged with their bytes and skipped before any
          // device data is built from them.
          if (3 /* minimum packet length */ > packet.getLength()) {
            log.write("transport",
                          Severity.ERROR,
                          "Bad packet received, ignoring: addr="
                          + packet.getAddress().getHostAddress()
                          + " len=" + packet.getLength()
                          + " data=\n"
                          + Format.byteArrayToString(packet.getData(),
                                                     packet.getLength()));
            
            continue;
          }

          // Copies just the received bytes because the next receive overwrites the buffer; e.g. a
          // 40-byte datagram gives a 40-byte array, not 2048.
          byte[] dataExact = new byte[packet.getLength()];
          System.arraycopy(packet.getData(), 0, dataExact, 0, packet.getLength());
            
          // The sender's IP and port become the address, so the device data records where the
          // datagram came from.
          TcpipAddress addr = 
          new TcpipAddress(packet.getAddress().getHostAddress());
          addr.setIPPortNumber(packet.getPort());
            
          /** create a device data object for this packet */
          DeviceData dd =  
          DeviceDataFactory.getInstance().newDeviceData(dataExact, addr);
            
          /** now create a visitor out of this and place it in the pipes */
          try {
	        rMsg = new ReceiveMessage((RcvDeviceData)dd);
    	    rMsg.setMessenger(ReceiveMessenger.getInstance());

            // if it's an alert, raise the priority!
            int priority = VisitorScheduler.HIGH_PRIORITY;
            
            // Alerts are scheduled at HIGHER_PRIORITY, other received data at HIGH_PRIORITY.
            if (dd.isAlert())
              priority = VisitorScheduler.HIGHER_PRIORITY;
      
            // If building or scheduling the visitor fails, the failure is logged and this datagram
            // is lost, but the loop keeps receiving.
            VisitorScheduler.getInstance().schedule(
                    new MessageTransporter(
                                    udpAdapter,
                                    udpAdapter.getSide(Side.A),
                                    rMsg),
                                    priority);

          } catch (Exception e) {
            log.write("transport",
                          Severity.ERROR,
                          "Unable to create visitor for response/alert: ",
                          e);
          }
        }
      }
    }
}
