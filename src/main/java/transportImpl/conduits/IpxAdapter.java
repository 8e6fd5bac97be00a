/*
 * Singleton adapter that sends outbound messages over IPX sockets and turns incoming datagrams
 * into ReceiveMessages on the visitor scheduler. adapt wraps each SendMessage in a PacketData and
 * queues it under _sync. A daemon scheduler thread drains the queue in FIFO order, and sendData
 * picks a socket for each packet: the primary socket, one shared secondary async socket, or a
 * fresh socket per graph ID with its own receive thread. Each receive thread copies a datagram,
 * builds DeviceData, tags secondary traffic with a graph ID, and schedules it toward side A. A
 * CommandMessage retires the per-graph socket for its graph ID.
 */
package transportImpl.conduits;

import conduits.Adapter;
import conduits.Conduit;
import conduits.Message;
import conduits.MessageTransporter;
import conduits.Side;
import conduits.VisitorScheduler;

import java.net.SocketException;
import java.util.Hashtable;
import java.util.LinkedList;

import logging.Severity;
import logging.log;

import transport.DeviceData;
import transport.DeviceDataFactory;
import transport.RcvDeviceData;

import transportImpl.IpxAddress;
import transportImpl.IpxDatagramPacket;

import util.Parameter;

public class IpxAdapter extends Adapter
{
   /**
    * Created eagerly when the class loads, and the constructor starts three threads, so the first
    * use of the class begins IPX traffic.
    */
   private static final IpxAdapter _instance = new IpxAdapter();

   /**
    * FIFO of PacketData shared by callers of schedule and the scheduler thread; it is only touched
    * while holding _sync.
    */
   private final LinkedList _packetsToSendQueue = new LinkedList();
   private final SchedulerThread _schedulerThread = new SchedulerThread();
   private final PrimaryReceiveThread _primaryReceiveThread = new PrimaryReceiveThread();
   private IpxWinSocket _primaryIpxSocket;
   /**
    * Maps a Short graph ID to its SecondaryReceiveThread. put and remove return the previous
    * entry, which lets the caller close the socket that was replaced.
    */
   private final Hashtable _secondaryReceiveThreads;
   private final SecondaryAsyncReceiveThread _secondaryAsyncReceiveThread = new SecondaryAsyncReceiveThread();
   private IpxWinSocket _secondaryAsyncIpxSocket;
   /**
    * Monitor guarding _packetsToSendQueue; notifyAll on it wakes the scheduler thread when work
    * arrives.
    */
   private final Object _sync;

   /**
    * Returns at once; the actual send runs later on the scheduler thread, so send failures never
    * reach the caller and are only logged there.
    */
   public void schedule(PacketData packets) {
      synchronized (_sync) {
         _packetsToSendQueue.addLast(packets);
         _sync.notifyAll();
      }
   }   

   /**
    * Snapshot of one outbound datagram. isPrimary and asyncIsExpected together choose which of the
    * three send paths sendData takes.
    */
   private class PacketData {
      public byte[] data;
      public IpxAddress addr;
      public boolean isPrimary;   
      public short graphID;
      public boolean asyncIsExpected;
      PacketData(byte[] data, IpxAddress addr, short graphID, boolean isPrimary, boolean asyncIsExpected) {
         this.data = data;
         this.addr = addr;
         this.isPrimary = isPrimary;
         this.graphID = graphID;
         this.asyncIsExpected = asyncIsExpected;
      }
   }   
   
   protected void finalize() {
      _primaryIpxSocket.close();
      _secondaryAsyncIpxSocket.close();
      try { super.finalize(); } catch (Throwable e) {}
   }

   public static IpxAdapter getInstance()
   {
      return _instance;
   }

   public void adapt(Message msg) {
      if( msg instanceof CommandMessage ) {
         // The key must be a Short holding the same value that sendData used with put. Short
         // compares by value, so a new instance still finds the entry. Closing the socket ends
         // that thread, because its loop exits on any receive exception.
         SecondaryReceiveThread rcvThread = (SecondaryReceiveThread) _secondaryReceiveThreads.remove(new Short(((CommandMessage)msg).getGraphID()));
         if( rcvThread != null ) {
            rcvThread.getSocket().close();
         }
      } else {
         SendMessage  sendMsg = (SendMessage) msg;
         boolean      asyncIsExpected = false;
         boolean      primary = true;
            
         try {
            // Only the protocols "LPAV0" and "NPAV0" go over secondary sockets. Any exception from
            // this lookup is swallowed, which leaves the defaults in place: primary, with no async
            // data expected.
            if( sendMsg.getDeviceData().getProtocol().equals("LPAV0") || sendMsg.getDeviceData().getProtocol().equals("NPAV0") ) {
                  primary = false;
            }
         } catch( Exception e ) {}
   
         try {
            asyncIsExpected = sendMsg.getManagementData().asyncDataExpected();
         } catch( Exception e ) {}
   
         // Anything that is not a CommandMessage is assumed to be a SendMessage; the cast fails
         // for any other type.
         schedule(new PacketData(sendMsg.getSendData(),(IpxAddress)sendMsg.getAddress(),sendMsg.getGraphID(),primary,asyncIsExpected));
      }
   }

   /**
    * Runs only on the scheduler thread. Primary traffic goes out on the shared primary socket.
    * Secondary traffic that expects async data uses the shared async socket. All other secondary
    * traffic gets a new socket and receive thread for its graph ID.
    */
   void sendData(PacketData packetDatum) {
      try {
         if( packetDatum.isPrimary ) {
            IpxDatagramPacket packet = new IpxDatagramPacket(packetDatum.data, packetDatum.data.length, packetDatum.addr, packetDatum.addr.getPortNumber());
            _primaryIpxSocket.send(packet);
         } else if (packetDatum.asyncIsExpected) {
            IpxDatagramPacket packet = new IpxDatagramPacket(packetDatum.data, packetDatum.data.length, packetDatum.addr, packetDatum.addr.getPortNumber());
            // Set before sending, so the replies that arrive on the shared async socket are tagged
            // with this graph ID. That socket tracks only the most recently sent graph ID.
            _secondaryAsyncReceiveThread.setGraphID(packetDatum.graphID);
            _secondaryAsyncIpxSocket.send(packet);
         } else {
            SecondaryReceiveThread rcvThread = new SecondaryReceiveThread(packetDatum.graphID);
            // A second send for the same graph ID replaces the earlier thread, and the old socket
            // is closed so that the old thread stops.
            SecondaryReceiveThread oldThread = (SecondaryReceiveThread) _secondaryReceiveThreads.put(new Short(packetDatum.graphID), rcvThread);
            if( oldThread != null ) {
               oldThread.getSocket().close();
            }
            IpxWinSocket secondaryIpxSocket = rcvThread.getSocket();
            rcvThread.setDaemon(true);
            rcvThread.setName("IpxReceiveThreadSecondary"+packetDatum.graphID);
            try {
               // setPriority throws IllegalArgumentException if the configured value is outside
               // the range Thread allows; in that case the thread keeps its inherited priority.
               rcvThread.setPriority(Parameter.get("transport.ipxReceiveThreadPriority",Thread.NORM_PRIORITY));
            } catch( IllegalArgumentException iae ) {
               log.write("transport", Severity.WARNING, "Bad priority in Parameters for transport.ipxReceiveThreadPriority");
            }
            // The receive thread is started before the request goes out on its socket.
            rcvThread.start();
            IpxDatagramPacket packet = new IpxDatagramPacket(packetDatum.data, packetDatum.data.length, packetDatum.addr, packetDatum.addr.getPortNumber());
            secondaryIpxSocket.send(packet);
         }
      } catch( Exception e ) {
         // Every send failure ends here; the packet is dropped and nothing is retried.
         log.write("transport", Severity.ERROR, "IPX socket send() error"+e);
      }
   }

   public IpxWinSocket getAsyncSocket() {
      return _primaryIpxSocket;
   }

   /**
    * override in order to give this package access to this method
    */
   protected Conduit getSide( Side which ) throws Exception {
      return super.getSide(which);
   }

   /**
    * Field initializers have already built the three threads, but the threads are started only at
    * the end. That way _sync and both sockets are assigned before any thread reads them.
    */
   private IpxAdapter() {
      _secondaryReceiveThreads = new Hashtable();
      _sync = new Object();

      _schedulerThread.setName("IpxSenderThread");
      _schedulerThread.setDaemon(true);
      try {
         _schedulerThread.setPriority(Parameter.get("transport.ipxSenderThreadPriority",Thread.NORM_PRIORITY));
      } catch( IllegalArgumentException iae ) {
         log.write("transport", Severity.WARNING, "Bad priority in Parameters for transport.ipxSenderThreadPriority");
      }
      
      _primaryReceiveThread.setName("IpxReceiveThreadPrimary");
      _primaryReceiveThread.setDaemon(true);
      _secondaryAsyncReceiveThread.setName("IpxAsyncReceiveThreadSecondary");
      _secondaryAsyncReceiveThread.setDaemon(true);
      // If the first setPriority throws, the second is skipped and the async thread keeps its
      // default priority.
      try {
         _primaryReceiveThread.setPriority(Parameter.get("transport.ipxReceiveThreadPriority",Thread.NORM_PRIORITY));
         _secondaryAsyncReceiveThread.setPriority(Parameter.get("transport.ipxReceiveThreadPriority",Thread.NORM_PRIORITY));
      } catch( IllegalArgumentException iae ) {
         log.write("transport", Severity.WARNING, "Bad priority in Parameters for transport.ipxReceiveThreadPriority");
      }

      try {
         _primaryIpxSocket = new IpxWinSocket();
      } catch (Exception e) {
         log.write("transport", Severity.CRITICAL, "Unable to create IPX socket in IpxAdapter");
      }

      try {
         _secondaryAsyncIpxSocket = new IpxWinSocket();
      } catch (Exception e) {
         log.write("transport", Severity.CRITICAL, "Unable to create IPX socket in IpxAdapter");
      }

      // The threads start only here, after every shared field has been set.
      _schedulerThread.start();
      _primaryReceiveThread.start();
      _secondaryAsyncReceiveThread.start();
   }

   private class SchedulerThread extends Thread
   {
      public void run() {
         while (true) {
            PacketData packetDatum = null;
            synchronized (_sync) {
               // Looping on the empty check guards against spurious wakeups. An interrupt is
               // printed and the thread simply waits again.
               while (_packetsToSendQueue.size() == 0) {
                  try { 
                     _sync.wait(); 
                  } catch (InterruptedException e) {
                     System.out.println(e);
                  }
               }
               packetDatum = (PacketData) _packetsToSendQueue.removeFirst();
            }
            // The send runs outside the lock, so callers of schedule are not blocked while a
            // datagram is being sent.
            sendData(packetDatum);
         }
      }
   }

   /**
    * Listens on the primary socket for replies and alerts for the life of the process. It sets no
    * channel ID on the DeviceData it builds.
    */
   private class PrimaryReceiveThread extends Thread
   {
      public void run()
      {
         byte bytes[] = new byte[1024];
         // The 12-byte zero address is a placeholder: receive passes its raw bytes to the native
         // call, which fills in the sender.
         IpxDatagramPacket packet = new IpxDatagramPacket(bytes, bytes.length, new IpxAddress(new byte[12]), 0);

         while( true )
         {
            try{
               _primaryIpxSocket.receive(packet);
            } catch( Exception e ) {
               log.write("transport", Severity.ERROR, "Unexpected exception: Shutting down PrimaryReceiveThread", e);
               // Any receive failure ends this thread for good, and it is not restarted.
               return;
            }
            byte[] data = new byte[packet.getLength()];
            // Only the received length is copied, so the 1024-byte buffer can be reused for the
            // next datagram.
            System.arraycopy(packet.getData(), 0x00, data, 0x00, packet.getLength());
            // Cloned because the packet and its address object are reused on the next receive.
            IpxAddress addr = (IpxAddress) packet.getAddress().clone();
            DeviceData deviceData = DeviceDataFactory.getInstance().newDeviceData(data, addr);

            try {
               ReceiveMessage message = new ReceiveMessage((RcvDeviceData)deviceData);
               message.setMessenger(ReceiveMessenger.getInstance());
               // Alerts get HIGHER_PRIORITY and ordinary responses get HIGH_PRIORITY.
               int priority = deviceData.isAlert() ? VisitorScheduler.HIGHER_PRIORITY : VisitorScheduler.HIGH_PRIORITY;

               VisitorScheduler.getInstance().schedule(new MessageTransporter(IpxAdapter.this, getSide(Side.A), message), priority);
            } 
            catch( Exception e ) {
               log.write("transport", Severity.ERROR, "Unable to create visitor for response/alert", e);
            }

            // The previous receive set the length to that datagram's size, so it is restored to
            // the full buffer before the next read.
            packet.setLength(bytes.length);
            packet.setData(bytes);
         }
      }
   }

   /**
    * One thread and one socket per graph ID, created by sendData for secondary sends with no async
    * data expected. Every datagram it receives is tagged with its graph ID.
    */
   private class SecondaryReceiveThread extends Thread
   {
      IpxWinSocket   _thisSocket;
      short          _graphID;

      protected void finalize() {
         _thisSocket.close();
         try { super.finalize(); } catch (Throwable e) {}
      }

      public short getGraphID() {
         return _graphID;
      }

      public IpxWinSocket getSocket() {
         return _thisSocket;
      }

      public void run()
      {
         byte bytes[] = new byte[1024];
         IpxDatagramPacket packet = new IpxDatagramPacket(bytes, bytes.length, new IpxAddress(new byte[12]), 0);

         while( true )
         {
            try{
               _thisSocket.receive(packet);
            } catch( SocketClosedException e ) {
               break;
            } catch( SocketException se ) {
               log.write("transport", Severity.ERROR, "Unexpected socket exception: Shutting down secondary receive thread for graph ID #"+_graphID);
               break;
            } catch( Exception e ) {
               log.write("transport", Severity.ERROR, "Unexpected exception: Shutting down secondary receive thread for graph ID #"+_graphID, e);
               break;
            }
            byte[] data = new byte[packet.getLength()];
            System.arraycopy(packet.getData(), 0x00, data, 0x00, packet.getLength());
            IpxAddress addr = (IpxAddress) packet.getAddress().clone();
            DeviceData deviceData = DeviceDataFactory.getInstance().newDeviceData(data, addr);
            // The channel ID records which graph's socket the reply arrived on.
            deviceData.setChannelID(_graphID);

            try {
               ReceiveMessage message = new ReceiveMessage((RcvDeviceData)deviceData);
               message.setMessenger(ReceiveMessenger.getInstance());
               int priority = deviceData.isAlert() ? VisitorScheduler.HIGHER_PRIORITY : VisitorScheduler.HIGH_PRIORITY;

               VisitorScheduler.getInstance().schedule(new MessageTransporter(IpxAdapter.this, getSide(Side.A), message), priority);
            } catch( Exception e ) {
               log.write("transport", Severity.ERROR, "Unable to create visitor for response/alert", e);
            }

            packet.setLength(bytes.length);
            packet.setData(bytes);
         }
      }

      /**
       * If the socket cannot be created, the failure is only logged.
       */
      SecondaryReceiveThread(short graphID) {
         _graphID = graphID;
         try {
            _thisSocket = new IpxWinSocket();
         } catch (Exception e) {
            log.write("transport", Severity.CRITICAL, "Unable to create secondary IPX socket in IpxAdapter");
         }
      }
   }

   /**
    * Receives on the single shared async socket. The graph ID used for tagging is whatever
    * sendData set most recently.
    */
   private class SecondaryAsyncReceiveThread extends Thread
   {
      short _graphID;

      public short getGraphID() {
         return _graphID;
      }
      public void setGraphID(short id) {
         _graphID = id;
      }

      public void run()
      {
         byte bytes[] = new byte[1024];
         IpxDatagramPacket packet = new IpxDatagramPacket(bytes, bytes.length, new IpxAddress(new byte[12]), 0);

         while( true )
         {
            try{
               _secondaryAsyncIpxSocket.receive(packet);
            } catch( Exception e ) {
               log.write("transport", Severity.ERROR, "Unexpected exception: Shutting down SecondaryAsyncReceiveThread", e);
               return;
            }
            byte[] data = new byte[packet.getLength()];
            System.arraycopy(packet.getData(), 0x00, data, 0x00, packet.getLength());
            IpxAddress addr = (IpxAddress) packet.getAddress().clone();
            DeviceData deviceData = DeviceDataFactory.getInstance().newDeviceData(data, addr);
            // _graphID is written by the scheduler thread and read here, so a reply is tagged with
            // the graph ID last set at the time it is read.
            deviceData.setChannelID(_graphID);

            try {
               ReceiveMessage message = new ReceiveMessage((RcvDeviceData)deviceData);
               message.setMessenger(ReceiveMessenger.getInstance());
               int priority = deviceData.isAlert() ? VisitorScheduler.HIGHER_PRIORITY : VisitorScheduler.HIGH_PRIORITY;

               VisitorScheduler.getInstance().schedule(new MessageTransporter(IpxAdapter.this, getSide(Side.A), message), priority);
            } 
            catch( Exception e ) {
               log.write("transport", Severity.ERROR, "Unable to create visitor for response/alert", e);
            }

            packet.setLength(bytes.length);
            packet.setData(bytes);
         }
      }

      SecondaryAsyncReceiveThread() {
      }
   }

}
