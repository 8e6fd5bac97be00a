package transportImpl.conduits.broadcast;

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
import transportImpl.conduits.CommandMessage;
import transportImpl.conduits.IpxWinSocket;
import transportImpl.conduits.ReceiveMessage;
import transportImpl.conduits.ReceiveMessenger;
import transportImpl.conduits.SendMessage;
import transportImpl.conduits.SocketClosedException;

import util.Parameter;

/**
 * The conduits transport conduit adapter for the IPX layer of broadcasts.
 *
 */
public class IpxAdapter extends Adapter
{

	// STATIC Singleton objects and functions
	
	/** The single instance of the IPX broadcast adapter. */
	private static final IpxAdapter _instance = new IpxAdapter();
	
	/** Retrieve the single instance of the IPX broadcast adapter. */
	public static IpxAdapter getInstance() { return _instance; }
	
	// ********************************************************************************************
	
	// Members
	
	private final LinkedList _packetsToSendQueue = new LinkedList(); /* Outgoing packets */
	private final SchedulerThread _schedulerThread;                  /* For sending packets */
	/**
	 * Receive threads are keyed by graph ID as a Short. sendData keeps at most one thread per
	 * graph.
	 */
	private final Hashtable _receiveThreads;                         /* Threads for incoming packets */
    private final Object _sync;                                      /* To sync send & receive. */
	
	/**
	 * Takes packets off the outgoing queue one at a time, in FIFO order, and sends each one
	 * outside the lock.
	 */
	private static class SchedulerThread extends Thread
	{
		private final IpxAdapter owner;
		
		SchedulerThread(final IpxAdapter adapter)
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
					// wakeup or an interrupt.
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
			// Each send creates a new receive thread for its graph. Its socket also does the send,
			// so replies to this request arrive at that thread.
			final ReceiveThread receiveThread = new ReceiveThread(this, data.graphID);
			final ReceiveThread previous = (ReceiveThread)_receiveThreads.put(new Short(data.graphID), receiveThread);
			// Closing the replaced thread's socket makes its pending receive fail. Any receive
			// failure ends that thread's loop, so only the new listener remains for the graph.
			if (previous != null && previous.getSocket() != null)
				previous.getSocket().close();
			final IpxWinSocket socket = receiveThread.getSocket();

            receiveThread.setDaemon(true);
			receiveThread.setName("BrdcstReceiveThread" + data.graphID);
			try
			{ receiveThread.setPriority(Parameter.get("transport.ipxBrdcstReceiveThreadPriority",
													  Thread.NORM_PRIORITY)); }
			catch(IllegalArgumentException e)
			{ log.write("transport", Severity.WARNING,
						"Bad priority in Parameters for transport.ipxBrdcstReceiveThreadPriority"); }
			
			// The thread is started before the send, so the listener is already running when
			// replies arrive.
			receiveThread.start();
			
			// provide the packet with the data that was given
			IpxDatagramPacket packet = new IpxDatagramPacket(data.data, data.data.length, data.addr, data.addr.getPortNumber());
			// let the socket send the packet
			socket.send(packet);
		}
		catch(Exception e)
		{
			// Any failure here is logged and the packet is dropped. This includes a socket that
			// could not be created.
			log.write("transport", Severity.ERROR, "Broadcast IPX socket send() error", e);
		}
	}
	
	public void schedule(final PacketData data)
	{
        synchronized (_sync)
        {
            _packetsToSendQueue.addLast(data);
            _sync.notifyAll();
        }
	}
	
	/**
	 * Adapt an outgoing message for IPX broadcast, or close the receive
	 * socket of a graph on a command message.
	 *
	 * @param	message the message to adapt
	 */
	public void adapt(final Message message)
	{
		// A command message closes the graph's receive socket, which ends its thread. The entry is
		// also removed from the table, so the next send for that graph starts a new thread.
		if (message instanceof CommandMessage)
		{
			((ReceiveThread)_receiveThreads.remove(new Short(((CommandMessage)message).getGraphID()))).getSocket().close();
		}
		else
		{
			final SendMessage msg = (SendMessage)message;
			final IpxAddress addr = ((IpxAddress)msg.getAddress());

			// The graph ID travels with the packet so sendData can key the receive thread by it.
			schedule(new PacketData(msg.getSendData(), (IpxAddress)addr, msg.getGraphID()));
		}
	}
	
	/**
	 * The conduits transport conduit adapter for the IPX layer of broadcasts.
	 */
	private IpxAdapter()
	{
		// Only the sender thread starts here. Receive threads are created per send.
		_schedulerThread = new SchedulerThread(this);
		_receiveThreads = new Hashtable();
        _sync = new Object();
		
		_schedulerThread.setName("BrdcstIpxSenderThread");
		_schedulerThread.setDaemon(true);
		try
		{ _schedulerThread.setPriority(Parameter.get("transport.ipxBrdcstSenderThreadPriority",
													 Thread.NORM_PRIORITY)); }
		catch(IllegalArgumentException e)
		{ log.write("transport", Severity.WARNING,
					"Bad priority in Parameters for transport.ipxBrdcstSenderThreadPriority"); }
		_schedulerThread.start();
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
		public IpxAddress addr;
		short graphID;
		PacketData(final byte[] data, final IpxAddress addr, final short graphID)
		{
			this.data = data;
			this.addr = addr;
			this.graphID = graphID;
		}
	}
	
	private static class ReceiveThread extends Thread
	{
		/**
		 * Stays null if the socket could not be created; getSocket() then returns null.
		 */
		IpxWinSocket _thisSocket;
		short _graphID;
		private final IpxAdapter owner;
		
		ReceiveThread(final IpxAdapter adapter, final short graphID)
		{
			owner = adapter;
			_graphID = graphID;
			// Create the datagram socket used to send and receive
			try { _thisSocket = new IpxWinSocket(); }
			catch (Exception e)
			{
				log.write("transport", Severity.CRITICAL,
					"Unable to create datagram socket in broadcast.IpxAdapter");
			}
		}
		
		protected void finalize()
		{
			_thisSocket.close();
			try { super.finalize(); }
			catch(Throwable t) { }
		}

		public short getGraphID()
		{
			return _graphID;
		}

		public IpxWinSocket getSocket()
		{
			return _thisSocket;
		}
		
		public void run()
		{
			// The buffer and packet are reused for every receive. Length and data are reset at the
			// end of each pass.
			byte[] packetBuf = new byte[1024];
			IpxDatagramPacket packet = new IpxDatagramPacket(packetBuf, packetBuf.length,
															 new IpxAddress(new byte[12]), 0);

			// A closed socket ends the loop quietly; this is the normal stop after a replacement
			// or a command message. Other errors are logged and also end the loop.
			while (true)
			{
				// allow the socket to receive a packet
				try { _thisSocket.receive(packet); }
				catch (SocketClosedException e2) { break; }
				catch(SocketException e)
				{
					log.write("transport", Severity.ERROR,
						"Unexpected socket exception: Shutting down broadcast receive thread for graph ID #" + _graphID);
					break;
				}
				catch(Exception e)
				{
					log.write("transport", Severity.ERROR,
						"Unexpected exception: Shutting down broadcast receive thread for graph ID #" + _graphID,
						e);
					break;
				}

				// extract the data from the packet
				final byte[] data = new byte[packet.getLength()];
				// Only the received bytes are copied, because the buffer is reused.
				System.arraycopy(packet.getData(), 0, data, 0, packet.getLength());
				// The address is cloned because the packet's address object is reused by the next
				// receive.
				final IpxAddress ipxAddress = (IpxAddress)packet.getAddress().clone();
				
				// Create DeviceData with the IPX address
				DeviceData rcvDevData = DeviceDataFactory.getInstance().newDeviceData(
					data,              /* management data     */
					ipxAddress         /* sender address      */
				);

				// Tags the data with the graph this thread listens for.
				rcvDevData.setChannelID(_graphID);

				// Create ReceiveMessage and Visitor to distribute the message
				// Enqueue the received message
				try
				{
					final Message message = new ReceiveMessage((RcvDeviceData)rcvDevData);
					message.setMessenger(ReceiveMessenger.getInstance());
					int priority;
					// Alerts are scheduled ahead of ordinary responses.
					if (rcvDevData.isAlert())
						priority = VisitorScheduler.HIGHER_PRIORITY;
					else
						priority = VisitorScheduler.HIGH_PRIORITY;
					VisitorScheduler.getInstance()
						.schedule(new MessageTransporter(owner, owner.getSide(Side.A), message), priority);
				}
				catch (Exception e)
				{
					// Unable to get adjacent conduit so bail on this message
					log.write("transport", Severity.ERROR,
						"Unable to create visitor for response/alert",
						e);
				}

				// receive() shrinks the packet length, so it is restored here for the next pass.
				packet.setLength(packetBuf.length);
				packet.setData(packetBuf);
			}
		}
	}
}
