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
import java.util.Vector;

import logging.Severity;
import logging.log;

import transport.DeviceData;
import transport.DeviceDataFactory;
import transport.RcvDeviceData;

import transportImpl.TcpipAddress;

import util.Parameter;

/**
 * The conduits transport conduit adapter for the UDP layer of the SNMP protocol.
 *
 */
public class UdpSnmpAdapter extends Adapter
{

	// STATIC Singleton objects and functions
	
	/** The single instance of the SNMP adapter. */
	private static final UdpSnmpAdapter _instance = new UdpSnmpAdapter();
	
	/** Retrieve the single instance of the SNMP adapter. */
	public static UdpSnmpAdapter getInstance() { return _instance; }
	
	// ********************************************************************************************
	
	// Members
	
	private final LinkedList _packetsToSendQueue = new LinkedList(); /* Outgoing packets */
	/**
	 * The sender thread and schedule() both use _sync, and the queue is only touched while holding
	 * it.
	 */
	private final SchedulerThread _schedulerThread;                  /* For sending packets */
	private final ReceiveThread _receiveThread;                      /* Thread for incoming packets */
    private final Object _sync;                                      /* To sync send & receive. */
	
	/**
	 * Takes packets off the outgoing queue one at a time, in FIFO order. Each send runs outside
	 * the lock, so schedule() never waits on the network.
	 */
	private static class SchedulerThread extends Thread
	{
		private final UdpSnmpAdapter owner;
		
		SchedulerThread(final UdpSnmpAdapter adapter)
		{
			owner = adapter;
		}
		
		public void run()
		{
			while (true)
			{
				PacketData data;
				synchronized (owner._sync)
				{
					// The wait sits in a loop so the queue is checked again after a spurious
					// wakeup or an interrupt. An interrupt is printed and waiting resumes.
					while (owner._packetsToSendQueue.size() == 0)
					{
						try
						{
							owner._sync.wait();
						}
						catch(InterruptedException e)
						{
							System.out.println(e);
						}
					}

					data = (PacketData)owner._packetsToSendQueue.removeFirst();
				}
    			
				owner.sendData(data);
			}
		}
	}
	
	void sendData(final PacketData data)
	{
		try
		{
			// Every packet goes to UDP port 161, the standard SNMP agent port. The socket is bound
			// to any free local port, so replies come back to the same socket the receive thread
			// reads.
			DatagramPacket packet = new DatagramPacket(data.data, data.data.length, data.addr, 161);
			// let the socket send the packet
			udpSocket.send(packet);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Appends the packet and wakes the sender thread. Packets are sent in the order they were
	 * scheduled.
	 */
	public void schedule(final PacketData data)
	{
        synchronized (_sync)
        {
            _packetsToSendQueue.addLast(data);
            _sync.notifyAll();
        }
	}
	
	/**
	 * Remove a packet from the outgoing queue.
	 *
	 * @param	data the packet to remove
	 * @return	<CODE>true</CODE> if the packet was queued and has been removed
	 */
	public boolean unschedule(final PacketData data)
	{
        synchronized (_sync)
        {
            // PacketData does not override equals, so this lookup is by identity. Only the exact
            // instance that was queued is removed.
            if (!_packetsToSendQueue.contains(data))
            {
                return false;
            }
            return _packetsToSendQueue.remove(data);
        }
	}
	
	/**
	 * Adapt an outgoing message for SNMP.
	 *
	 * @param	message the message to adapt
	 */
	public void adapt(final Message message)
	{
		final SendMessage msg = (SendMessage)message;
		final InetAddress addr = ((TcpipAddress)msg.getAddress()).getInetAddress();
		
		schedule(new PacketData(msg.getSendData(), addr));
	}
	
	/**
	 * The conduits transport conduit adapter for the UDP layer of the SNMP protocol.
	 */
	private UdpSnmpAdapter()
	{
		// The threads only read _sync and udpSocket once they are running. Both fields must
		// therefore be assigned before the start() calls below.
		_schedulerThread = new SchedulerThread(this);
		_receiveThread = new ReceiveThread(this);
        _sync = new Object();
		
		_schedulerThread.setName("UdpSnmpSenderThread");
		_receiveThread.setName("UdpSnmpReceiveThread");
		
		// Daemon threads do not keep the JVM alive.
		_schedulerThread.setDaemon(true);
		_receiveThread.setDaemon(true);
		
		// setPriority() throws IllegalArgumentException for a priority outside the legal range.
		// The error is logged and the thread keeps its default priority.
		try
		{ _schedulerThread.setPriority(Parameter.get("transport.udpSnmpSenderThreadPriority",
													 Thread.NORM_PRIORITY)); }
		catch(IllegalArgumentException e)
		{ log.write("transport", Severity.WARNING,
					"Bad priority in Parameters for transport.udpSnmpSenderThreadPriority"); }
		
		try
		{ _receiveThread.setPriority(Parameter.get("transport.udpSnmpReceiveThreadPriority",
													 Thread.NORM_PRIORITY)); }
		catch(IllegalArgumentException e)
		{ log.write("transport", Severity.WARNING,
					"Bad priority in Parameters for transport.udpSnmpReceiveThreadPriority"); }
		
		// Create the datagram socket used to send and receive
		try { udpSocket = new DatagramSocket(); }
		catch (Exception e)
		{
			log.write("transport", Severity.CRITICAL,
				"Unable to create datagram socket in UdpSnmpAdapter");
		}
		
		_schedulerThread.start();
		_receiveThread.start();
		_addrsRegistered = new Vector();
	}
	
	/**
	 * Get the conduit on the given side.
     *
     * @see		Conduit#getSide
     *
     * @param	s the side to look up
	 * @return	the conduit attached on that side
	 */
	protected Conduit getSide(final Side s) throws Exception
	{
		return super.getSide(s);
	}

	private class PacketData
	{
		public byte[] data;
		public InetAddress addr;
		PacketData(final byte[] data, final InetAddress addr)
		{
			this.data = data;
			this.addr = addr;
		}
	}
	
	private static class ReceiveThread extends Thread
	{
		private final UdpSnmpAdapter owner;
		
		ReceiveThread(final UdpSnmpAdapter adapter)
		{
			owner = adapter;
		}
		
		public void run()
		{
			// 65535 bytes can hold any UDP datagram.
			byte[] packetBuf = new byte[65535];
			DatagramPacket packet = new DatagramPacket(packetBuf, packetBuf.length);
			
			while (true)
			{
				// allow the socket to receive a packet
				packet.setLength(packetBuf.length);
				// receive() shrinks the packet length to the size of the last datagram. Length and
				// buffer are reset before every receive so the full buffer is available again.
				packet.setData(packetBuf);
				try { owner.udpSocket.receive(packet); }
				catch(Exception e)
				{
					// The error is classified by its message text. Reset, refused and
					// closed-socket errors are logged and receiving continues; any other error
					// ends this thread.
					if (e.toString().toLowerCase().indexOf("connection reset by peer") != -1)
					{
						log.write("transport", Severity.WARNING,
							"Received 'connection reset by peer' message on UdpSnmpReceiveThread socket.");
						continue;
					}
					else if (e.toString().toLowerCase().indexOf("connection refused") != -1)
					{
						log.write("transport", Severity.WARNING,
							"Received 'connection refused' message on UdpSnmpReceiveThread socket.");
						continue;
					}
					else if (e.toString().toLowerCase().indexOf("socket closed") != -1)
					{
						log.write("transport", Severity.WARNING,
							"Received 'socket closed' message on UdpSnmpReceiveThread socket.");
						continue;
					}
					else
					{
						log.write("transport", Severity.CRITICAL,
							"Unexpected exception: Shutting down UdpSnmpReceiveThread", e);
						break;
					}
				}
				
				// extract the data from the packet
				final byte[] data = new byte[packet.getLength()];
				// Only the received bytes are copied out, because packetBuf is reused by the next
				// receive.
				System.arraycopy(packetBuf, 0, data, 0, packet.getLength());
				final TcpipAddress address = new TcpipAddress(packet.getAddress().getHostAddress());
				
				// Create DeviceData with ip address
				DeviceData rcvDevData = DeviceDataFactory.getInstance().newDeviceData
				(
					"SNMP",         /* protocol            */
					data,           /* management data     */
					address         /* sender address      */
				);
				
				// Create ReceiveMessage and Visitor to distribute the message
				// Enqueue the received message
				try
				{
					final Message message = new ReceiveMessage((RcvDeviceData)rcvDevData);
					message.setMessenger(ReceiveMessenger.getInstance());
					// The message is sent toward side A at high priority. If that conduit cannot
					// be obtained, the message is dropped.
					VisitorScheduler.getInstance().schedule(new MessageTransporter(owner, owner.getSide(Side.A), message), VisitorScheduler.HIGH_PRIORITY);
				}
				catch (Exception e)
				{
					// Unable to get adjacent conduit so bail on this message
				}
			}
		}
	}

	// Socket and socket address vectors
	private DatagramSocket udpSocket;
	private Vector _addrsRegistered;
}
