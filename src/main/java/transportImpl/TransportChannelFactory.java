/*
 * Builds three conduit graphs once, then hands out channels that pair one graph's transport
 * adapter with a graph id taken from that adapter. The three graphs are a graph shared by NPA, XML
 * and LPA, an SNMP graph and a broadcast graph. The only instance is created eagerly and the
 * constructor is private, so every channel shares these adapters. The constructor first creates
 * the accessors, Muxes and send factories, then attaches neighbouring conduits to each other.
 * Channel creation picks the adapter from the management data's protocol string, and broadcast
 * creation first requires a broadcast destination address.
 */
package transportImpl;

import conduits.ConduitImpl;
import conduits.Mux;
import conduits.Side;

import logging.Severity;
import logging.log;

import transport.AlertServiceListener;
import transport.AsyncListener;
import transport.AsyncResourceInfo;
import transport.BrdcstListener;
import transport.DeviceData;
import transport.ManagementData;
import transport.TransportException;

import transportImpl.conduits.AdapterFactory;
import transportImpl.conduits.AsyncGraphFactory;
import transportImpl.conduits.DevProtoSession;
import transportImpl.conduits.DeviceAccessor;
import transportImpl.conduits.GraphIDAccessor;
import transportImpl.conduits.InstallAsyncAccessor;
import transportImpl.conduits.IsAsyncAccessor;
import transportImpl.conduits.IsSendCmdAccessor;
import transportImpl.conduits.LogInvalidResponses;
import transportImpl.conduits.LogUnwantedAlerts;
import transportImpl.conduits.RcvDeviceProtoSelectAccessor;
import transportImpl.conduits.SendDeviceProtoSelectAccessor;
import transportImpl.conduits.SyncSendFactory;
import transportImpl.conduits.SyncSnmpSendFactory;
import transportImpl.conduits.TransportAdapter;
import transportImpl.conduits.TransportProtoSelectAccessor;
import transportImpl.conduits.UDPAdapter;
import transportImpl.conduits.UdpSnmpAdapter;
import transportImpl.conduits.broadcast.IpxAdapter;
import transportImpl.conduits.broadcast.LpaSendFactory;
import transportImpl.conduits.broadcast.NpaSendFactory;

public class TransportChannelFactory
{
	/**
	 * Created when the class loads, so every getInstance caller gets the same wired graphs and the
	 * same adapters.
	 */
	private static TransportChannelFactory _instance = new TransportChannelFactory();
	/**
	 * Instance field initializers run before the constructor body, so this adapter already exists
	 * when the constructor attaches it. NPA, XML and LPA channels and the async channel calls all
	 * use it.
	 */
	private TransportAdapter _transportAdapter = new TransportAdapter();
	/* NPA */
	private Mux _isSendCmdDeMux;
	/**
	 * The sync graph-id Mux and DeMux are both built around the one _syncGraphIDAcc. The SNMP and
	 * broadcast graphs repeat this pairing with their own accessors.
	 */
	private Mux _syncGraphIDMux;
	private Mux _syncGraphIDDeMux;
	private Mux _isAsyncResponseMux;
	private TransportProtoSelectAccessor _protoSelectAcc;
	private Mux _protoSelectDeMux; 
	private UDPAdapter _udpAdapter;
	private DeviceAccessor _deviceAcc;
	private GraphIDAccessor _syncGraphIDAcc;
	private IsAsyncAccessor _isAsyncResponseAcc;

	private IsSendCmdAccessor _isSendCmdAcc = new IsSendCmdAccessor();
	private SyncSendFactory   _sendFactory;
	private AsyncGraphFactory _asyncFactory;
	private Mux _asyncResponseMux;
	private Mux _asyncResponseDeMux;
	private InstallAsyncAccessor _asyncInstallAcc;
	private LogUnwantedAlerts    _logUnwantedAlerts;
	private LogInvalidResponses  _logInvalidResponses;
	private AdapterFactory _adapterFactory;
	
	// SNMP
	private TransportAdapter _transportSnmpAdapter;
	private IsSendCmdAccessor _isSnmpSendCmdAcc;
	private Mux _isSnmpSendCmdDeMux;
	private GraphIDAccessor _syncSnmpGraphIDAcc;
	private Mux _syncSnmpGraphIDDeMux;
	private SyncSnmpSendFactory _snmpSendFactory;
	private Mux _syncSnmpGraphIDMux;
	private IsAsyncAccessor _isSnmpTrapResponseAcc;
	private Mux _isSnmpTrapResponseMux;
	private UdpSnmpAdapter _udpSnmpAdapter;
	private LogInvalidResponses _logInvalidSnmpResponses;
	
	// BROADCAST
	private transportImpl.conduits.broadcast.TransportAdapter _brdcstTransportAdapter;
	private SendDeviceProtoSelectAccessor _brdcstSendTypeAcc;
	private Mux _brdcstTypeDeMux;
	
	private GraphIDAccessor _brdcstLpaGraphIDAcc;
	private Mux _brdcstLpaGraphIDDeMux;
	private Mux _brdcstLpaGraphIDMux;
	private GraphIDAccessor _brdcstNpaGraphIDAcc;
	private Mux _brdcstNpaGraphIDDeMux;
	private Mux _brdcstNpaGraphIDMux;
	private NpaSendFactory _brdcstNpaSendFactory;
	private LpaSendFactory _brdcstLpaSendFactory;
	
	private RcvDeviceProtoSelectAccessor _brdcstRcvTypeAcc;
	private Mux _brdcstTypeMux;
	
	// protocol specific, hard coded adapters
	private IpxAdapter _brdcstIpxAdapter;
	
	public static TransportChannelFactory getInstance()
	{
		return _instance;
	}
	
	/**
	 * Registers only with the NPA adapter; the SNMP and broadcast adapters never see this
	 * listener.
	 */
	public void registerListener(AlertServiceListener listener)
	{
		_transportAdapter.registerListener(listener);
	}
	
	/**
	 * Create a new transport channel between the calling thread and the 
	 * specified device.
	 * @param mdata		Management data contains the address for the remote device.
	 * @return			Transport channel that can be used to send requests.
	 * 
	 */
	public TransportChannel newTransportChannel(ManagementData mdata)
			throws TransportException
	{
		// Passes a null listener, so the resulting channel carries no asynchronous listener.
		return newTransportChannel(mdata, null);
	}
	/**
	 * Picks the adapter by exact, case-sensitive protocol string and takes the adapter's next
	 * graph id, which the channel keeps for all of its sends. For example, "SNMP" draws an id from
	 * _transportSnmpAdapter, and "NPA", "XML" and "LPA" all draw from _transportAdapter. Any other
	 * string, such as "npa", is logged and rejected with TransportException, and a null protocol
	 * fails at the first equals call with NullPointerException.
	 */
	public TransportChannel newTransportChannel(ManagementData mdata, AsyncListener listener)
		throws TransportException
	{
		TransportAdapter transportAdapter = null;
		short graphID = 0;
		if (mdata.getProtocol().equals("NPA"))
		{
			transportAdapter = _transportAdapter;
			graphID = _transportAdapter.getNextGraph();
		}// if
		else
		if (mdata.getProtocol().equals("SNMP"))
		{
			transportAdapter = _transportSnmpAdapter;
			graphID = _transportSnmpAdapter.getNextGraph();
		} // if
		else
		if (mdata.getProtocol().equals("XML"))
		{
			transportAdapter = _transportAdapter;
			graphID = _transportAdapter.getNextGraph();
			
		} // if
		else 
		if (mdata.getProtocol().equals("LPA"))
		{
			transportAdapter = _transportAdapter;
			graphID = _transportAdapter.getNextGraph();
		} // if
		else
		{
			log.write("transport",
					Severity.ERROR,
					"Unable to create transport channel, proto <"+
					mdata.getProtocol());
			throw new TransportException(
					"No transport adapter available to transport the data.");
		}
		return new TransportChannelImpl(transportAdapter, graphID, listener);
	}
	/**
	 * The broadcast check runs before the protocol check, so a non-broadcast address is rejected
	 * even for NPA or LPA. TcpipAddress always answers false, so no broadcast channel can be made
	 * for it. NPA and LPA both draw graph ids from the one broadcast adapter.
	 */
	public TransportChannel newBrdcstTransportChannel(ManagementData mdata, BrdcstListener listener)
		throws TransportException
	{
		transportImpl.conduits.broadcast.TransportAdapter transportAdapter = null;
		short graphID = 0;
		
		if (!mdata.getDeviceData().getAddress().isBroadcastAddress())
		{
			log.write("transport",
					Severity.ERROR,
					"Cannot create broadcast channel for non-broadcast request.");
			throw new TransportException(
					"Cannot create broadcast channel for non-broadcast request.");
		}
		if (mdata.getProtocol().equals("NPA"))
		{
			transportAdapter = _brdcstTransportAdapter;
			graphID = _brdcstTransportAdapter.getNextGraph();
		}// if
		else 
		if (mdata.getProtocol().equals("LPA"))
		{
			transportAdapter = _brdcstTransportAdapter;
			graphID = _brdcstTransportAdapter.getNextGraph();
		} // if
		else
		{
			log.write("transport",
					Severity.ERROR,
					"Unable to create broadcast transport channel, proto <"+
					mdata.getProtocol());
			throw new TransportException(
					"No transport adapter available to transport the data.");
		}
		return new TransportChannelBrdcstImpl(transportAdapter, graphID, listener);
	}
	/**
	 * Create asynchronous transport resources. Basically creates any listener
	 * threads needed for receiving the response.
	 * 
	 * @param devData	Remote device.
	 */
	public void createAsyncChannel(DeviceData devData)
	{
		_transportAdapter.createAsyncChannel(devData);
	}
	public void removeAsyncChannel(DeviceData devData)
	{
		_transportAdapter.removeAsyncChannel(devData);
	}
	/**
	 * Get resource information for the listener thread handling asynchronous
	 * requests to specified device.
	 */
	public AsyncResourceInfo getAsyncResourceInfo(DeviceData devData)
	{
		// Each call builds a new wrapper around the single UDP adapter's async socket; the device
		// passed in does not pick a different socket.
		return new UdpAsyncResourceInfo(_udpAdapter.getAsyncSocket());
	}
	/**
	 * Construction order matters where a conduit takes an earlier object as its argument. For
	 * example, _sendFactory needs both sync graph-id Muxes, and _adapterFactory needs
	 * _protoSelectDeMux.
	 */
	private TransportChannelFactory()
	{
		/* NPA */
		_isSendCmdDeMux = new Mux(_isSendCmdAcc);
		_syncGraphIDAcc = new GraphIDAccessor();
		_syncGraphIDDeMux = new Mux(_syncGraphIDAcc);
		_syncGraphIDMux = new Mux(_syncGraphIDAcc);
		_sendFactory = new SyncSendFactory(_syncGraphIDDeMux, _syncGraphIDMux);
		_asyncInstallAcc = new InstallAsyncAccessor();
		_asyncResponseDeMux = new Mux(_asyncInstallAcc);
		_deviceAcc = new DeviceAccessor();
		_asyncResponseMux = new Mux(_deviceAcc);
		_asyncFactory = new AsyncGraphFactory(_asyncResponseDeMux, _asyncResponseMux);
		_logUnwantedAlerts = new LogUnwantedAlerts();
		_logInvalidResponses = new LogInvalidResponses();
		_isAsyncResponseAcc = new IsAsyncAccessor();
		_isAsyncResponseMux = new Mux(_isAsyncResponseAcc);
		_protoSelectAcc = new TransportProtoSelectAccessor();
		_protoSelectDeMux = new Mux(_protoSelectAcc);
		// The UDP, UDP SNMP and IPX adapters come from their own getInstance methods rather than
		// being constructed here.
		_udpAdapter = UDPAdapter.getInstance();
		_adapterFactory = new AdapterFactory(_protoSelectDeMux);
		
		// SNMP
		_transportSnmpAdapter = new TransportAdapter();
		_isSnmpSendCmdAcc = new IsSendCmdAccessor();
		_isSnmpSendCmdDeMux = new Mux(_isSnmpSendCmdAcc);
		_syncSnmpGraphIDAcc = new GraphIDAccessor();
		_syncSnmpGraphIDDeMux = new Mux(_syncSnmpGraphIDAcc);
		_syncSnmpGraphIDMux = new Mux(_syncSnmpGraphIDAcc);
		_snmpSendFactory = new SyncSnmpSendFactory(_syncSnmpGraphIDDeMux, _syncSnmpGraphIDMux);
		_isSnmpTrapResponseAcc = new IsAsyncAccessor();
		_isSnmpTrapResponseMux = new Mux(_isSnmpTrapResponseAcc);
		_udpSnmpAdapter = UdpSnmpAdapter.getInstance();
		_logInvalidSnmpResponses = new LogInvalidResponses();
		
		// BROADCAST
		_brdcstTransportAdapter = new transportImpl.conduits.broadcast.TransportAdapter();
		_brdcstSendTypeAcc = new SendDeviceProtoSelectAccessor();
		_brdcstTypeDeMux = new Mux(_brdcstSendTypeAcc);
		_brdcstLpaGraphIDAcc = new GraphIDAccessor();
		_brdcstLpaGraphIDDeMux = new Mux(_brdcstLpaGraphIDAcc);
		_brdcstLpaGraphIDMux = new Mux(_brdcstLpaGraphIDAcc);
		_brdcstNpaGraphIDAcc = new GraphIDAccessor();
		_brdcstNpaGraphIDDeMux = new Mux(_brdcstNpaGraphIDAcc);
		_brdcstNpaGraphIDMux = new Mux(_brdcstNpaGraphIDAcc);
		_brdcstNpaSendFactory = new NpaSendFactory(
				_brdcstNpaGraphIDDeMux, _brdcstNpaGraphIDMux);
		_brdcstLpaSendFactory = new LpaSendFactory(
				_brdcstLpaGraphIDDeMux, _brdcstLpaGraphIDMux);
		_brdcstRcvTypeAcc = new RcvDeviceProtoSelectAccessor();
		_brdcstTypeMux = new Mux(_brdcstRcvTypeAcc);
		
		_brdcstIpxAdapter = IpxAdapter.getInstance();
		
		// The attaches run as one unit: an exception from any attach leaves every later link
		// unmade, yet the factory is still constructed.
		try
		{
		/*
		 * Connect each conduit in both directions: the transport adapter feeds
		 * the send-command demux, which splits sync sends from async setup.
		 */
		_transportAdapter.attach(Side.A, _isSendCmdDeMux);
		_isSendCmdDeMux.attach(Side.A, _transportAdapter);
	
		// Boolean keys split the send-command demux. True leads through the sync graph-id demux to
		// _sendFactory, and false leads through the async install demux to _asyncFactory.
		_isSendCmdDeMux.attach(new Boolean(true), _syncGraphIDDeMux);
		_syncGraphIDDeMux.attach(Side.A, _isSendCmdDeMux);
		_isSendCmdDeMux.attach(new Boolean(false), _asyncResponseDeMux);
		_asyncResponseDeMux.attach(Side.A, _isSendCmdDeMux);
		_syncGraphIDDeMux.attach(Side.B0, _sendFactory);
		_sendFactory.attach(Side.A, _syncGraphIDDeMux);
		
		
		// _isAsyncResponseMux joins two branches by Boolean key. False goes to _syncGraphIDMux,
		// whose Side.B0 is _logInvalidResponses, and true goes to _asyncResponseMux. Its own
		// Side.A leads to the protocol demux.
		_isAsyncResponseMux.attach(new Boolean(false), _syncGraphIDMux);
		_syncGraphIDMux.attach(Side.A, _isAsyncResponseMux);
		_syncGraphIDMux.attach(Side.B0, _logInvalidResponses);
		_logInvalidResponses.attach(Side.A, _syncGraphIDMux);

		_isAsyncResponseMux.attach(new Boolean(true), _asyncResponseMux);
		_asyncResponseMux.attach(Side.A, _isAsyncResponseMux);
		_asyncResponseDeMux.attach(Side.B0, _asyncFactory);
		_asyncFactory.attach(Side.A, _asyncResponseDeMux);

		// The session is not kept in a field. It links _asyncResponseMux to _logUnwantedAlerts and
		// uses Side.B, not B0, for the logger.
		ConduitImpl session = new DevProtoSession();
		_asyncResponseMux.attach(Side.B0, session);
		session.attach(Side.A, _asyncResponseMux);
		session.attach(Side.B, _logUnwantedAlerts);
		_logUnwantedAlerts.attach(Side.A, session);

		// Key "IP", the protocol string TcpipAddress reports, selects the UDP adapter, and Side.B0
		// goes to _adapterFactory.
		_isAsyncResponseMux.attach(Side.A, _protoSelectDeMux);
		_protoSelectDeMux.attach(Side.A,  _isAsyncResponseMux);
		_protoSelectDeMux.attach(Side.B0, _adapterFactory);
		_adapterFactory.attach(Side.A, _protoSelectDeMux);
		
		_udpAdapter.attach(Side.A, _protoSelectDeMux);
		_protoSelectDeMux.attach("IP", _udpAdapter);

		// SNMP
		_transportSnmpAdapter.attach(Side.A, _isSnmpSendCmdDeMux);
		_isSnmpSendCmdDeMux.attach(Side.A, _transportSnmpAdapter);
		_isSnmpSendCmdDeMux.attach(new Boolean(true), _syncSnmpGraphIDDeMux);
		_syncSnmpGraphIDDeMux.attach(Side.A, _isSnmpSendCmdDeMux);
		_syncSnmpGraphIDDeMux.attach(Side.B0, _snmpSendFactory);
		_snmpSendFactory.attach(Side.A, _syncSnmpGraphIDDeMux);
		_syncSnmpGraphIDMux.attach(Side.A, _isSnmpTrapResponseMux);
		_isSnmpTrapResponseMux.attach(new Boolean(false), _syncSnmpGraphIDMux);
		_isSnmpTrapResponseMux.attach(Side.A, _udpSnmpAdapter);
		_udpSnmpAdapter.attach(Side.A, _isSnmpTrapResponseMux);
		_syncSnmpGraphIDMux.attach(Side.B0, _logInvalidSnmpResponses);
		_logInvalidSnmpResponses.attach(Side.A, _syncSnmpGraphIDMux);

		
		// BROADCAST
		_brdcstTransportAdapter.attach(Side.A, _brdcstTypeDeMux);
		_brdcstTypeDeMux.attach(Side.A, _brdcstTransportAdapter);
		_brdcstTypeDeMux.attach("NPAV0", _brdcstNpaGraphIDDeMux);
		_brdcstNpaGraphIDDeMux.attach(Side.A, _brdcstTypeDeMux);
		_brdcstNpaGraphIDDeMux.attach(Side.B0, _brdcstNpaSendFactory);
		_brdcstNpaSendFactory.attach(Side.A, _brdcstNpaGraphIDDeMux);
		_brdcstNpaGraphIDMux.attach(Side.A, _brdcstTypeMux);
		_brdcstTypeMux.attach("NPAV0", _brdcstNpaGraphIDMux);
		
		_brdcstTypeDeMux.attach("LPAV0", _brdcstLpaGraphIDDeMux);
		_brdcstLpaGraphIDDeMux.attach(Side.A, _brdcstTypeDeMux);
		_brdcstLpaGraphIDDeMux.attach(Side.B0, _brdcstLpaSendFactory);
		_brdcstLpaSendFactory.attach(Side.A, _brdcstLpaGraphIDDeMux);
		_brdcstLpaGraphIDMux.attach(Side.A, _brdcstTypeMux);
		_brdcstTypeMux.attach("LPAV0", _brdcstLpaGraphIDMux);
		
				
		// protocol specific adapters
		_brdcstTypeMux.attach(Side.A, _brdcstIpxAdapter);
		_brdcstIpxAdapter.attach(Side.A, _brdcstTypeMux);
		
		}
		catch (Exception e)
		{
			// The failure is logged as critical but not rethrown, so getInstance still returns the
			// partly wired factory.
			log.write("transport",
					Severity.CRITICAL,
					"Unable to connect conduit graphs, conduit exception",
					e);
		}
	}
}
