package transportImpl.conduits;

import conduits.Adapter;
import conduits.Message;
import conduits.MessageTransporter;
import conduits.Side;
import conduits.VisitorScheduler;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import logging.Severity;
import logging.log;

import transport.AlertServiceListener;
import transport.AsyncListener;
import transport.DeviceData;
import transport.ManagementData;
import transport.ManagementDataFactory;
import transport.TransportAddress;
import transport.TransportException;

import transportImpl.TcpipAddress;

import util.Convert;
import util.Parameter;

/**
 * The transport adapter. 
 * This class is responsible for adapting between the 
 * transport objects (messages) and the conduits.
 */
public class TransportAdapter extends Adapter {  


  //local IP address nets and subnet mask
  private static int[] _localIpNetworks = null;

  /**
   * Packets held back because the local-address limit was reached, keyed by graph ID and shared by
   * all instances. sendQueue() drains it when a local slot frees. HashMap iteration order is
   * unspecified, so drained packets go out in no fixed order.
   */
  private static final HashMap<Short, ManagementData> _sendQueue = new HashMap<>();
  private static int _curLocalCount = 0;
  private static final Object _localCountSync = new Object();
  /**
   * Most local-subnet addresses that may have a request outstanding at once. 0 turns the limit off
   * (see _isLocalCountOff).
   */
  private static final int _maxLocalCount = Parameter.get("transport.IP.subnetCount", 32);
  /**
   * The same mask is applied to this host's addresses in the static block and to remote addresses
   * in isInetAddressLocal, so both sides of the comparison agree.
   */
  private static final int _localSubnetMask =  
      Convert.stringAddressToInt(Parameter.get("transport.IP.subnetMask", "255.255.255.0"));

  /**
   * Used as a set of display strings; the stored values are always null.
   */
  private static final HashMap<String, Object> _openLocalAddresses = new HashMap<>(_maxLocalCount + 1);
  
  /**
   * Without this switch a limit of 0 would make exceededLocalCount() true at 0 >= 0, and every
   * sync local send would block for good.
   */
  private static final boolean _isLocalCountOff = (_maxLocalCount == 0);


  
  
  /**
   * Per-request state shared between the sending thread and adapt(). Its monitor is what a sync
   * sender waits on and what adapt() notifies.
   */
  private static class MySyncTimerObject {
    public AsyncListener listener = null;
    public ManagementData returnData = null;
    public TransportAddress address = null;
    public boolean isLocalAddress = false;
    
    public MySyncTimerObject(AsyncListener listener) {
      this.listener = listener;
    }
  }
  
  /**
   * One entry per in-flight graph ID. Hashtable methods are synchronized, since send() and adapt()
   * both change it.
   */
  private Hashtable<Short, MySyncTimerObject> _syncs =
      new Hashtable<>();
  
  private AlertServiceListener _alertListener;

  /**
   * Freed IDs are handed out again before new ones are minted.
   */
  private LinkedList<Short> _graphsAvailable =
      new LinkedList<>();
  private short _lastNewGraphID = 0;

  /**
   * Lets only one LPAV0/NPAV0 request that expects async data wait at a time.
   */
  private Object _secondaryIpxSync = new Object();

  
  /**
   * Send a management data packet.  This method will block until the data is 
   * sent and the reply is received, or until the wait times out.
   * @param md the data to send
   * @param tunnelGraphIDToUse the graph ID that this data should flow on through conduits
   * @return the reply packet
   *
   * @exception transport.TransportException thrown if the data could
   * not be sent, and/or the reply packet could not be retrieved.
   * 
   */
  public ManagementData send(ManagementData md, short tunnelGraphIDToUse) 
	  throws TransportException {
	return send(md, tunnelGraphIDToUse, null);
  }

  /**
   * Send a management data packet.
   * Without a listener this method blocks until the reply is received
   * or the wait times out. With a listener it returns at once and the
   * listener is handed the reply when it arrives.
   * A listener is not supported for LPAV0 and NPAV0 when async data
   * is expected.
   * @param md the packet to send
   * @param tunnelGraphIDToUse the graph ID that this data should flow on through conduits
   * @param listener the listener to be notified on reciept, or null
   * @return null if a listener was given, otherwise the reply packet
   * @exception transport.TransportException thrown if the listener is not
   * supported or no reply was received
   */
  public ManagementData send(ManagementData md, short tunnelGraphIDToUse, 
  							 AsyncListener listener) 
    throws TransportException
  {	
    // The graph ID is what matches a reply to its request, so it must not be shared by two
    // concurrent sends.
    Short key = new Short(tunnelGraphIDToUse);
    
    MySyncTimerObject timer = new MySyncTimerObject(listener);
    // Registered before anything is sent, so a fast reply already finds its timer in adapt().
    _syncs.put(key, timer);

    if ( md.getDeviceData().getProtocol().equals("LPAV0") || 
		 md.getDeviceData().getProtocol().equals("NPAV0") ){
		if (md.asyncDataExpected()){
		  if (listener != null){
			// Undo the registration and return the ID before throwing, so neither is held by a
			// request that never ran.
			_syncs.remove(key);
			freeGraphID(tunnelGraphIDToUse);
  		    throw new TransportException("AsynListener not supported for LPAV0 and NPAV0 when async data expected.");  		  
		  } else{
			synchronized (_secondaryIpxSync){
				// Holding the timer's monitor while scheduling makes adapt() block on it until
				// wait() releases it, so its notifyAll cannot come before the wait.
				synchronized (timer){
		
				  try {
					Message m = new SendMessage(md, tunnelGraphIDToUse);
					m.setMessenger(SendMessenger.getInstance());
					VisitorScheduler.getInstance().schedule(
										new MessageTransporter(this, getSide(Side.A), m),
										VisitorScheduler.NORMAL_PRIORITY);
					// Waits at most 60 s. On timeout or a swallowed scheduling error, returnData
					// stays null and the method throws below. This path is not counted against the
					// local-address limit.
					timer.wait(60000L); 
				  } catch (Exception e) {
					// ignore
				  }					
				}
			}
		  }
		}else{
		  timer.address = md.getDeviceData().getAddress();
		  // Local addresses count against _maxLocalCount until the reply arrives.
		  timer.isLocalAddress = isAddressLocal(timer.address);
		  
		  synchronized (timer){
			// sendAddress() refuses only async requests when the limit is reached. Those are
			// queued and sent by sendQueue() once a slot frees.
			if ( sendAddress(timer) )
			  sendData(md, tunnelGraphIDToUse);
			else
			  queueData(md, tunnelGraphIDToUse); 
			  
			// asychn: return both sends, receive later
			if (timer.listener != null) return null;
			
			// sync: wait for receive
			
			try {
			  // Waits at most 60 s; an interrupt also ends the wait. Success is judged only by
			  // returnData below.
			  timer.wait(60000L); 
			} catch (InterruptedException e){ 
			  // ignore
			}					
		  }
		  
		  // A sync request releases its local slot here; an async one releases it in adapt().
		  if (timer.isLocalAddress){
			clearLocalAddress(timer.address);
		  }		
		}
    }else{
  		timer.address = md.getDeviceData().getAddress();
		timer.isLocalAddress = isAddressLocal(timer.address);
	
		synchronized (timer){
		  if ( sendAddress(timer) )
			sendData(md, tunnelGraphIDToUse);
		  else
			queueData(md, tunnelGraphIDToUse); 
			
		  // asychn: return both sends, receive later
		  if (timer.listener != null) return null;
		 	
		  // sync: wait for receive
		
		  try {
			timer.wait(60000L); 
		  } catch (InterruptedException e){ 
			// ignore
		  }					
		}

		if (timer.isLocalAddress){
		  clearLocalAddress(timer.address);
		}	
	}
    
    ManagementData toReturn = null;
    // Null means a timeout, an interrupt or a send that was never scheduled.
    if (timer.returnData != null) {
      toReturn = timer.returnData;
    }
    
    if (toReturn == null) {
      log.write("transport", Severity.ERROR, "Internal Error: no response," +
                " and no timeout <" + md.getDeviceID() + "/" +
                md.getDeviceData() + ">");
      throw new TransportException("Internal Error: no response, and no timeout! <" +
                                   md.getDeviceID() + "/" + md.getDeviceData() +
                                   ">");
    }
    
    // The ID goes back to the pool only after the reply has been taken.
    _syncs.remove(key);
    // free the tunnel ID to use
    freeGraphID(tunnelGraphIDToUse);
    
    return toReturn;
  }
  
  /**
   * Adapt send and receive messages.
   * @param m the message
   */
  @Override
  public void adapt(Message m) {    
  
    // Received messages get extra handling first. Every message then falls through to matching by
    // graph ID.
    if (m instanceof ReceiveMessage) {
  	  ReceiveMessage rm = (ReceiveMessage)m;
  	  	
      // Alerts go only to the alert listener and never reach a pending request. registerListener()
      // must have been called before the first alert.
      if (rm.getRcvDevData().isAlert()) {
		_alertListener.handleAlert(rm.getManagementData());
		// done: wait for next one
		return;
      } else if ((rm.getRcvDevData().getProtocol().equals("LPAV0")) || 
      			 (rm.getRcvDevData().getProtocol().equals("NPAV0")) ) {
	    // For LPAV0/NPAV0 replies, a SHUTDOWN_RECEIVER command is scheduled on the same graph ID
	    // before the reply is handed on; scheduling errors are ignored.
	    try{
		  Message message = new CommandMessage(rm.getManagementData(), 		  
												rm.getGraphID(), (String)"SHUTDOWN_RECEIVER");
		  message.setMessenger(CommandMessenger.getInstance());
		  ((CommandMessage)message).setIsSendCommand(true);

		  VisitorScheduler.getInstance().schedule(
							new MessageTransporter(this, getSide(Side.A), message),
							VisitorScheduler.NORMAL_PRIORITY);				
		} catch(Exception e) {
		  // ignore
		}				
      }
    }

    // Every message reaching this point must be a ConduitsMessage.
    ConduitsMessage cm = (ConduitsMessage)m;
    Short key = new Short(cm.getGraphID());  
    
    // Replies are expected only on graph IDs that have a registered timer in _syncs.
    MySyncTimerObject timer = (MySyncTimerObject)_syncs.get(key);
    if (timer.listener != null) {
      // An async local request frees its slot here, then queued sends may use it.
      if (timer.isLocalAddress) {
        clearLocalAddress(timer.address);
       	sendQueue();
      }
      
      timer.listener.handleResponse(cm.getManagementData());
      _syncs.remove(key);
      freeGraphID(cm.getGraphID());
    } else {
      // Set before the notify; the sender reads it once wait() returns.
      timer.returnData = cm.getManagementData();
      // synchronized reply, notify sender
      synchronized (timer) {
        timer.notifyAll();
      }
    } 
  }
    
  /**
   * Create an asynchronous tunnel for a device.
   * @param d the device data to create the channel for
   */
  public void createAsyncChannel(DeviceData d) {
    // A scheduling failure is only logged; the registration below is still tried.
    try {
      Message m = new CreateAsyncGraphMessage(d);
      m.setMessenger(CreateAsyncGraphMessenger.getInstance());
      VisitorScheduler.getInstance().schedule(
                                  new MessageTransporter(this, getSide(Side.A), m),
                                  VisitorScheduler.NORMAL_PRIORITY);
    } catch (Exception e) {
      log.write("transport", Severity.ERROR, "Unable to create async channel in TransportAdapter for device: " + d);
    }
    
    // NPA-specific. Register for large packets
	try {
	  final byte[]        largePacketRegistration = 
        { (byte)0xA5, 0x00, 0x05, 0x50, 0x03, 0x05, 0x02, 0x00 };

      ManagementData largePacketRegisterManagementData = 
      		ManagementDataFactory.getInstance().newManagementData(
								largePacketRegistration, "NPA", d);
			
	  // Sent without a listener, so this call blocks up to 60 s for the reply.
	  largePacketRegisterManagementData.setAsyncDataExpected(true);
	  // send() returns this ID to the pool on success or when it rejects a listener.
	  send(largePacketRegisterManagementData, getNextGraph());
	} catch (Exception e) {
	  log.write("transport", Severity.WARNING, "Couldn't register for big packets", e);
	}
  }

  /**
   * Remove an asynchronous tunnel that has been created with a previous 
   * call to createAsyncChannel().
   * @param d the device data to remove the channel for
   */
  public void removeAsyncChannel(DeviceData d) {
    try {
      Message m = new RemoveAsyncGraphMessage(d);
      m.setMessenger(RemoveAsyncGraphMessenger.getInstance());
      VisitorScheduler.getInstance().schedule(
                                  new MessageTransporter(this, getSide(Side.A), m),
                                  VisitorScheduler.NORMAL_PRIORITY);
    } catch (Exception e) {
      log.write("transport", Severity.ERROR, "Unable to remove async channel in TransportAdapter for device: " + d);
    }
  }

  /**
   * Register an object that is going to receive alerts that may be
   * sent by this transporter.
   */
  public void registerListener(AlertServiceListener l) {
    _alertListener = l;
  }
  
  /**
   * Obtain the next graph ID. Return a value which
   * is not currently in use by another user of this
   * service. If this method ever returns the same
   * ID to two concurrent / simultaneous calls, data
   * will not be delivered correctly!
   */
  public synchronized short getNextGraph() throws TransportException {
    // Reuse freed IDs first, so the counter grows only while every handed-out ID is in use.
    if (_graphsAvailable.isEmpty()) {
      // The check runs before the post-increment, so IDs go from 0 to 32766 and Short.MAX_VALUE
      // itself is never returned.
      if (_lastNewGraphID == Short.MAX_VALUE) {
        // no available graph IDs
        log.write("transport", Severity.CRITICAL, 
                        "Unable to allocate a new conduit graph! They're all in use");
        throw new TransportException("All transport channels in use");
      } else {
        return _lastNewGraphID++;
      }
    } else {
      return ((Short)_graphsAvailable.removeFirst()).shortValue();
    }
  }
  
  /**
   * Return the graph ID to the pool for later re-use.
   */
  public synchronized void freeGraphID(short id) {
    // Each ID must be freed exactly once. A second free would list it twice and let getNextGraph()
    // hand it to two callers.
    _graphsAvailable.add(new Short(id));
  }

  /**
   * Scheduling errors are swallowed; a sync caller then ends in send()'s timeout.
   */
  private void sendData(ManagementData md, short tunnelGraphIDToUse) {
    try {
      Message message = new SendMessage(md, tunnelGraphIDToUse);
      message.setMessenger(SendMessenger.getInstance());
      VisitorScheduler.getInstance().schedule(
					    new MessageTransporter(this, getSide(Side.A), message),
					    VisitorScheduler.NORMAL_PRIORITY);
    } catch (Exception e) {
      // ignore
    }
  }
  
  private void queueData(ManagementData md, short tunnelGraphIDToUse) {
    synchronized (_sendQueue) {
      // One entry per graph ID; put() replaces an earlier packet queued for the same ID.
      _sendQueue.put(new Short(tunnelGraphIDToUse), md);
    }
  }
  
  /**
   * Sends queued packets until the limit is reached again, leaving the rest for the next freed
   * slot.
   */
  private void sendQueue() {
    synchronized (_sendQueue){
      Iterator<Short> itr = _sendQueue.keySet().iterator();
      while (itr.hasNext()) {
        Short id = (Short)itr.next();  
        ManagementData md = (ManagementData)_sendQueue.get(id);
        
        // Lock order here: _sendQueue, then timer, then _localCountSync inside sendAddress().
        MySyncTimerObject timer = (MySyncTimerObject)_syncs.get(id);
        synchronized (timer) {
          // Only async requests are queued, and sendAddress() never blocks for them.
          if (sendAddress(timer)) {
            sendData(md, id.shortValue());
            itr.remove();
          } else {
            // Stop at the first refusal, since no slot is left for the later entries either.
            break;
          }
        }
      }
    }        
  }

  /**
   * Is this address on one of the local machine's subnets?
   */
  public static synchronized boolean isInetAddressLocal(String addr) {
    // With an empty network array (startup lookup failed), no address is local.
    int addressInt = Convert.stringAddressToInt(addr);
 
    for (int i = 0; i < _localIpNetworks.length; i++) {
      if ((addressInt & _localSubnetMask) == _localIpNetworks[i]) return true;
    }
    
    return false;
  }
  
  private boolean isAddressLocal(TransportAddress addr) {
    try {
      // With the limit off, nothing is treated as local, so nothing is counted.
      if (_isLocalCountOff) return false;
     
      // Any exception, including a non-Tcpip address failing the cast, counts as not local.
      if (isInetAddressLocal(((TcpipAddress)addr).getInetAddress().getHostAddress()))
        return true;
    } catch (Exception e) {
      // ignore, not local
    } 
    return false;
  }
  
  private boolean isLocalAddressOpen(TransportAddress addr) {
    return _openLocalAddresses.containsKey(addr.getDisplayString());
  }

  private boolean exceededLocalCount() {
    return (_curLocalCount >= _maxLocalCount);
  }
  
  private void checkLocalAddress(TransportAddress addr) {
    synchronized (_localCountSync) {
      // notifyAll wakes every waiter and another may take the freed slot first, so re-check after
      // each wake. An address that is already open may proceed at once.
      while (exceededLocalCount() && !isLocalAddressOpen(addr)) {
        if (exceededLocalCount()) {
          try {
            _localCountSync.wait();
          } catch (InterruptedException e) {
            // ignore, try again
          }
        }
      } 
    }
  }
  
  private void countLocalAddress(TransportAddress addr) {
    synchronized (_localCountSync) {
      _openLocalAddresses.put(addr.getDisplayString(), null);
      _curLocalCount++;
    }
  }
  
  private void clearLocalAddress(TransportAddress addr) {
    synchronized (_localCountSync) {
      _openLocalAddresses.remove(addr.getDisplayString());
      _curLocalCount--;
      
      // Wakes every sync sender blocked in checkLocalAddress().
      _localCountSync.notifyAll();
    }
  }
  
  private boolean sendAddress(MySyncTimerObject timer) {

    boolean success = true;
    if (timer.isLocalAddress) {
      // Check and count under one lock so two senders cannot both take the last slot.
      // checkLocalAddress() re-enters this monitor, and its wait() releases it.
      synchronized (_localCountSync) {       
        if (exceededLocalCount()) {
          // An async caller must not block, so its packet is refused here and queued by the
          // caller.
          if (timer.listener != null) {
            /* if its async, can't block, so fizzle */
            success = false;
          } else {
            // block for sync
            checkLocalAddress(timer.address);
            countLocalAddress(timer.address);
          }          
        } else {
          countLocalAddress(timer.address);
        }    
      }       
    }

    return success;
  }

  
  static {
    // Static initialisers run in textual order, so _localSubnetMask is already set here. Any
    // failure leaves an empty network array.
    try {
      // Given a literal IP, getAllByName returns just that address, so the array holds one
      // network.
      InetAddress[] addrs = 
      InetAddress.getAllByName(InetAddress.getLocalHost().getHostAddress());
      
      _localIpNetworks = new int[addrs.length];
      for (int i = 0; i < addrs.length; i++) {
        _localIpNetworks[i] = 
        Convert.stringAddressToInt(addrs[i].getHostAddress()) & _localSubnetMask;
      }
    } catch (Exception e) {
      _localIpNetworks = new int[0];
    }
  }
}
