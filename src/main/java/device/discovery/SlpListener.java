package device.discovery;

import core.ListElem;
import core.MapElem;
import core.NotSupportedException;
import core.StringElem;
import core.Task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import logging.Severity;
import logging.log;

import util.Debug;
import util.ExStringTokenizer;
import util.Parameter;

/**
 * This class provides Java support for the Service Location Protocol.
 */
public final class SlpListener {

    protected static SlpListener _instance = null;

    /**
     * The ListenerThread class contains all of the listening
     * thread operations for Service Location Protocol
     * monitioring of printers and MVJ servers on the Network.
     */
    protected static class ListenerThread extends Thread {
        /** Whether or not the listener is listening for the availability of printers **/
        protected boolean _acceptPrintServerAdvertisements;

        /** Whether or not the listener is listening for the availability of MVJ servers **/
        protected boolean _acceptMVServerAdvertisements;

        /** The major version of the object model **/
        protected int _omMajorVersion;

        /** The minor version of the object model **/
        protected int _omMinorVersion;

        /** The multicast socket for sending/listening UDP datagrams on the network **/
        protected MulticastSocket _listener;

        /** The list of MVJ servers that the current listener is aware of **/
        protected MapElem        _receivedMVServerAdvertisements;

        /** Host addresses of discovered print servers not yet handed to a listener **/
        protected Vector         _receivedPackets;

        /** The local host address on the current host that this application is running on **/
        protected String         _localHostAddress;

        /** The local port number on the current host that this application is running on **/
        protected String         _localPortNumber;

        /** The listener waiting for the next discovered print server **/
        protected VisitorAsyncListener   _vListener;

        /** Handle to the instance of the listener **/
        private final SlpListener _slpListener;

        /**
         * Main processing loop of the Multicast listener.
         */
        public void run() {
            try {
                // The local object-model version must be a "major.minor" string with numeric
                // parts. If it is not, run() throws before listening starts and the thread ends.
                Task t = new Task( "version.objectModel", new ListElem() );
                t.start();

                String version = t.getResult().stringValue();
                StringTokenizer st = new StringTokenizer( version, "." );
                _omMajorVersion = Integer.parseInt( st.nextToken() );
                _omMinorVersion = Integer.parseInt( st.nextToken() );

                while( true ) {
                    DatagramPacket p;
                    byte[] b;

                    // A fresh 1000-byte buffer is used for each datagram, so nothing is left over
                    // from an earlier packet. Longer datagrams are cut to 1000 bytes, and decode
                    // sees the whole buffer, including unused trailing zeros.
                    b = new byte[1000];
                    p = new DatagramPacket( b, 1000 );

                    // This blocks until a datagram arrives. When stopListening() closes the
                    // socket, receive throws an IOException, which ends the loop and the thread.
                    _listener.receive( p );

                    // Malformed packets and disabled advertisement kinds both surface as
                    // NotSupportedException. That exception drops only the current packet and lets
                    // the loop go on.
                    try {
                        // SlpPacket is an inner class, so each packet is created through the
                        // owning SlpListener instance.
                        SlpListener.SlpPacket sp = _slpListener.new SlpPacket();
                        sp.decode( p.getData(), 0 );

                        // _theBody is null for function codes other than 1 to 3. Each case below
                        // casts the body only after checking the matching function code.
                        switch( sp._theHeader._function ) {
                        case SlpPacket.Header.SLP_SERVICE_REPLY:
                            synchronized( _receivedMVServerAdvertisements ) {
                                try {
                                    ExStringTokenizer           est;
                                    StringTokenizer             st2;
                                    SlpPacket.UrlEntry          ue;
                                    SlpPacket.ServiceReply      sr;
                                    MapElem                     me;

                                    sr = (SlpPacket.ServiceReply)sp._theBody;
                                    // Only the first URL entry of a reply is used. A reply with
                                    // zero entries throws here and is only traced.
                                    ue = (SlpPacket.UrlEntry)sr._urlEntryList.firstElement();

                                    // Step past the host portion of the url.
                                    //
                                    est = new ExStringTokenizer( ue._url, "/" );
                                    // Two tokens are skipped. The next token holds the host and an
                                    // optional ":port".
                                    est.nextToken();
                                    est.nextToken();

                                    // Now establish the address and port number.
                                    //
                                    // NOTE: Do not use ExStringTokenizer on this.
                                    //       It will ignore the successive ':'
                                    //       delimiters and will not allow us to
                                    //       know if a port number has been omitted.
                                    //
                                    st2 = new StringTokenizer( est.nextToken(), ":" );

                                    me = new MapElem();
                                    me.addChild( "ipAddress", new StringElem( st2.nextToken() ) );
                                    if( st2.hasMoreTokens() ) {
                                      me.addChild( "portNumber", new StringElem( st2.nextToken() ) );
                                    }
                                    else {
                                      // A URL without a port falls back to 9188, the same default
                                      // used for the advertised local port.
                                      me.addChild( "portNumber", new StringElem( "9188" ) );
                                    }

                                    if ( _slpListener._useHostName == true )
                                    {
                                        // The server list is keyed by the datagram's source, not
                                        // by the host in the URL. Whether the key is a host name
                                        // or a dotted address depends on
                                        // device.discovery.useHostName.
                                        _receivedMVServerAdvertisements.addChild( me, p.getAddress().getHostName() );
                                    }
                                    else
                                    {
                                        _receivedMVServerAdvertisements.addChild( me, p.getAddress().getHostAddress() );
                                    }
                                }
                                catch( Exception e ) {
                                    Debug.TRACE( "device.discovery.slp", "Exception processing MV Service Reply:" + e.toString() );
                                    Debug.DUMP( "device.discovery.slp", e );
                                }
                            }
                            break;

                        case SlpPacket.Header.SLP_SERVICE_REQUEST:
                            try {
                                SlpPacket.ServiceRequest sr;
                                sr = (SlpPacket.ServiceRequest)sp._theBody;

                                // If a request has no VERSION attribute, or a version that is not
                                // "major.minor", it throws here and gets no reply.
                                String versionString = (String)sr._predicateString._where.get( "VERSION" );
                                StringTokenizer st2 = new StringTokenizer( versionString, "." );
                                int protocolMajorVersion = Integer.parseInt( st2.nextToken() );
                                int protocolMinorVersion = Integer.parseInt(st2.nextToken() );
                                // Answered only for the server service type, and only if the
                                // requester's major version equals the local object-model major
                                // version and its minor version is not newer than the local one;
                                // for example, local 2.3 answers 2.0 through 2.3 but not 2.4 or
                                // 3.0. VERSION 0.0 is answered by any local version, and it is
                                // exactly what sendSlpServiceRequest(false) asks for.
                                if( sr._predicateString._serviceType.equals( "MVServer.Lexmark" ) && (((protocolMajorVersion == _omMajorVersion) && (protocolMinorVersion <= _omMinorVersion)) || ((protocolMajorVersion == 0) && (protocolMinorVersion == 0))) )
                                    sendSlpServiceReply( sp._theHeader._transactionID, p.getPort() );
                            }
                            catch( Exception e ) {
                            }
                            break;

                        case SlpPacket.Header.SLP_SERVICE_REGISTRATION:    // registration from another SLP listener
                            if( ((SlpPacket.ServiceRegistration)sp._theBody)._urlEntry._url.startsWith("service:printer.Lexmark://") )
                            {
                                // Printer registrations are dropped unless printer discovery is
                                // on. The throw skips the rest of this packet only.
                                if( _acceptPrintServerAdvertisements == false )
                                {
                                    throw new NotSupportedException();
                                }

                                // Inform the visitor that we found another printer
                                //
                                handlePrintServerResponse( p.getAddress().getHostAddress());

                                break;
                            }
                            else if( ((SlpPacket.ServiceRegistration)sp._theBody)._urlEntry._url.startsWith("service:MVServer.Lexmark://") )
                            {
                                // Server registrations are dropped unless server discovery is on.
                                // Accepted ones are parsed the same way as service replies and
                                // stored in the same list.
                                if ( _acceptMVServerAdvertisements == false )
                                {
                                    throw new NotSupportedException();
                                }
                                synchronized( _receivedMVServerAdvertisements )
                                {
                                    try {
                                        ExStringTokenizer           est;
                                        StringTokenizer             st2;
                                        MapElem                     me;

                                        // Step past the host portion of the url.
                                        //
                                        est = new ExStringTokenizer( ((SlpPacket.ServiceRegistration)sp._theBody)._urlEntry._url, "/" );
                                        est.nextToken();
                                        est.nextToken();

                                        // Now establish the address and port number.
                                        //
                                        // NOTE: Do not use ExStringTokenizer on this.
                                        //       It will ignore the successive ':'
                                        //       delimiters and will not allow us to
                                        //       know if a port number has been omitted.
                                        //
                                        st2 = new StringTokenizer( est.nextToken(), ":" );

                                        me = new MapElem();
                                        me.addChild( "ipAddress", new StringElem( st2.nextToken() ) );
                                        if( st2.hasMoreTokens() ) {
                                          me.addChild( "portNumber", new StringElem( st2.nextToken() ) );
                                        }
                                        else {
                                          me.addChild( "portNumber", new StringElem( "9188" ) );
                                        }

                                        if ( _slpListener._useHostName == true )
                                        {
                                            _receivedMVServerAdvertisements.addChild( me, p.getAddress().getHostName() );
                                        }
                                        else
                                        {
                                            _receivedMVServerAdvertisements.addChild( me, p.getAddress().getHostAddress() );
                                        }
                                    }
                                    catch( Exception e ) {
                                        Debug.TRACE( "device.discovery.slp", "Exception processing MV Service Registration:" + e.toString() );
                                        Debug.DUMP( "device.discovery.slp", e );
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                        }
                    }
                    catch( NotSupportedException e ) {
                    }
                }
            }
            catch( IOException e ) {
            }
        }

        /**
         * This function is responsible for passing a print server that
         * has been discovered by the SLP listener back to the calling ObjectModel.
         *
         * @param l The listener to notify of the next detected print server.
         * @throws ProductionCompleteException if the discovered print server
         *         can no longer be accepted.
         */
        public void next(VisitorAsyncListener l) throws ProductionCompleteException {
            // This is checked before the queue. Once printer discovery is off, addresses already
            // queued are no longer handed out.
            if( !_acceptPrintServerAdvertisements )
                throw new ProductionCompleteException();
            synchronized( _receivedPackets ) {
                // either hand over the oldest discovered printer or park the
                // listener until the next one arrives
                //
                if(_receivedPackets.isEmpty()) {
                    // Only one listener can be parked at a time. A second call before any printer
                    // arrives replaces the first, and the first is never called.
                    _vListener = l;
                } else {
                    // The listener is called while the queue lock is held, so it must not block on
                    // this listener.
                    l.handleSlpResponse((String)_receivedPackets.firstElement());
                    _receivedPackets.removeElementAt(0);
                }
            }
        }

        /**
         * This function is responsible for storing a print server that
         * has been discovered.  Additionally, either the client will be
         * immediately notified if it is waiting or it will be asynchronously
         * informed, via the next(VisitorAsyncListener l) function, of the next print server
         * that has been detected.
         *
         * @param hostAddress The host address of the detected print server.
         */
        private void handlePrintServerResponse(String hostAddress) {
            synchronized( _receivedPackets ) {
                // Each discovered address goes to exactly one place. It is delivered at once to a
                // parked listener, which is then cleared, or it is queued in arrival order for the
                // next call to next().
                if(_vListener == null) {
                    _receivedPackets.addElement(hostAddress);
                } else {
                    _vListener.handleSlpResponse(hostAddress);
                    _vListener = null;
                }
            }
        }

        /**
         * This function is responsible for halting all of the SLP
         * discovery (printers & MVJ servers).
         */
        public void stopListening() {
            // The socket is closed first so that the receive loop ends. Then both kinds of
            // discovery are turned off, and any parked printer listener is released with null.
            _listener.close();
            ignorePrintServerAdvertisements();
            ignoreMVServerAdvertisements();
        }

        /**
         * This function is responsible for starting the SLP
         * discovery (printers).  If the SLP listener can join
         * the SLP multicast group successfully.  The SLP listener
         * will listen for the availability of any printers that
         * are being advertised.
         */
        public void acceptPrintServerAdvertisements() {
            _acceptPrintServerAdvertisements = true;
        }

        /**
         * This function is responsible for stopping the SLP
         * discovery (printers).  A waiting listener is notified
         * with a null host address.
         */
        public void ignorePrintServerAdvertisements() {
            _acceptPrintServerAdvertisements = false;

            // A parked listener gets a null host address, which marks the end of printer
            // discovery. After this, next() throws ProductionCompleteException.
            if( _vListener != null ) {
                handlePrintServerResponse(null);
            }
        }

        /**
         * This function is responsible for starting the SLP
         * discovery (MVJ servers).  If the SLP listener can join
         * the SLP multicast group successfully.  The SLP listener
         * will listen for the availability of any MVJ servers that
         * are being advertised.
         */
        public void acceptMVServerAdvertisements() {
                _acceptMVServerAdvertisements = true;
        }

        /**
         * This function is responsible for stopping the SLP
         * discovery (MVJ servers).
         */
        public void ignoreMVServerAdvertisements() {
                _acceptMVServerAdvertisements = false;
        }

        /**
         * This function will remove all of the previous SLP responses
         * from the MVJ server list.
         */
        public void clearMVServerList() {
                _receivedMVServerAdvertisements.removeChildren();
        }

        /**
         * This function is responsible for capturing the list of MVJ servers
         * that were detected by the SLP listener.
         *
         * @return The entire list of MVJ servers that have been detected.
         */
        public MapElem getMVServerList() {
                return (MapElem)_receivedMVServerAdvertisements.clone();
        }

        /**
         * This function will send a broadcast MVJ SLP message on the
         * multicast socket.  Any MVJ servers that are received
         * will also be stored in a temporary list.
         */
        public void requestMVServerServices() {
                sendSlpServiceRequest( false );
        }

        /**
         * This function will send a broadcast printer SLP message on the
         * multicast socket.  Any printers that are received
         * will cause a callback with the calling object via the
         * VisitorAsyncListener.
         */
        public void requestPrintServerServices() {
                sendSlpServiceRequest( true );
        }

        /**
         * This function will send an MVJ server SLP message on the
         * multicast socket.  This will allow all of the discovery
         * servers running SLP to detect this MVJ server.
         */
        public void advertiseMVServerAvailability() {
                sendSlpServiceRegistration();
        }

        /**
         * This function is responsible for sending an SLP reply message
         * to a server making a services request to this server.  The
         * resulting reply will be sent to the port that the original
         * service request came from.
         *
         * @param transactionID the transaction ID of this packet
         * @param port the port number to send the reply out on
         */
        protected void sendSlpServiceReply( int transactionID, int port ) {
            try {
                ByteArrayOutputStream ba;
                DataOutputStream da;
                byte[] b;
                short len;

                ba = new ByteArrayOutputStream();
                da = new DataOutputStream( ba );

                // Header
                da.writeByte( 1 );                                // version number
                da.writeByte( SlpPacket.Header.SLP_SERVICE_REPLY );    // function id
                da.writeShort( 0 );                               // size to be filled in later
                da.writeByte( 0 );                                // flags
                da.writeByte( 0 );                                // dialect
                da.writeBytes( "en" );                            // language code
                da.writeShort( 3 );                               // character encoding
                da.writeShort( transactionID );                   // transaction id

                da.writeShort( 0 );                               // error code
                da.writeShort( 1 );                               // # of url entries

                // The lifetime is 3 * 3600 = 10800 seconds, which is three hours. It fits in the
                // unsigned 16-bit field.
                da.writeShort( 3 * 3600 );                        // lifetime
                String url = new String( new StringBuffer()
                                         .append( "service:MVServer.Lexmark://" )
                                         .append( _localHostAddress )
                                         .append( ":" )
                                         .append( _localPortNumber )
                                         .toString() );
                // writeBytes keeps only the low byte of each char, so the length written is the
                // char count. This matches the byte count only for single-byte characters.
                da.writeShort( url.length() );
                da.writeBytes( url );

                // fill in the size
                b = ba.toByteArray();
                len = (short)b.length;
                // The size is patched into bytes 2 and 3 in big-endian order only after the body
                // is written, because it counts the whole packet. A 300-byte packet gives b[2] =
                // 0x01 and b[3] = 0x2C.
                b[2] = (byte)((len >> 8) & 0xff);
                b[3] = (byte)(len & 0xff);

                // broadcast the reply
                DatagramPacket packet = new DatagramPacket( b, b.length, InetAddress.getByName( "224.0.1.22" ), port );
                // The reply goes to the SLP multicast group, not unicast to the requester. Only
                // the requester's source port is reused.
                _listener.send( packet );
            }
            catch( IOException e ) {
        }
        }

        /**
         * This function is responsible for sending a request for MVJ servers or printers
         * that currently are advertising their availability via SLP.
         *
         * @param printServers Set to true if the service request is for printer servers or
         *                     set to false if the service request is for MVJ servers.
         */
        protected void sendSlpServiceRequest( boolean printServers ) {
                try {
                        ByteArrayOutputStream ba;
                        DataOutputStream da;
                        byte[] b;
                        short len;

                        ba = new ByteArrayOutputStream();
                        da = new DataOutputStream( ba );

                        // Header
                        da.writeByte( 1 );                                // version number
                        da.writeByte( SlpPacket.Header.SLP_SERVICE_REQUEST );    // function id
                        da.writeShort( 0 );                               // size to be filled in later
                        da.writeByte( 0 );                                // flags
                        da.writeByte( 0 );                                // dialect
                        da.writeBytes( "en" );                            // language code
                        da.writeShort( 3 );                               // character encoding
                        // The transaction id is always 1. Incoming replies are matched by function
                        // code, not by transaction id.
                        da.writeShort( 1 );                               // transaction id
                        // The previous-responder list is always sent empty, as a zero length with
                        // no entries.
                        da.writeShort( 0 );                               // previous responce list

                        String queryString;

                        // The printer and server queries use different formats. The server query
                        // asks for VERSION 0.0, which any receiving listener accepts whatever its
                        // object-model version.
                        if( printServers )
                        queryString = new String( "service:printer.LEXMARK://Query" );
                        else
                        queryString = new String( "MVServer.Lexmark//(VERSION==0.0)/" );

                        da.writeShort( queryString.length() );
                        da.writeBytes( queryString );

                        // fill in the size
                        b = ba.toByteArray();
                        len = (short)b.length;
                        b[2] = (byte)((len >> 8) & 0xff);
                        b[3] = (byte)(len & 0xff);

                        // multicast the request
                        DatagramPacket packet = new DatagramPacket( b, b.length, InetAddress.getByName( "224.0.1.22" ), 427 );

                        _listener.send( packet );
                }
                catch( IOException e ) {
                }
        }


        /**
         * This function is responsible for sending an MVJ server SLP registration
         * message that will advertise the availability of the MVJ server to the
         * rest of the machines on the network.
         */
        protected void sendSlpServiceRegistration() {
                try {
                    ByteArrayOutputStream ba;
                    DataOutputStream da;
                    byte[] b;
                    short len;

                    ba = new ByteArrayOutputStream();
                    da = new DataOutputStream( ba );

                    // Header
                    da.writeByte( 1 );                                // version number
                    // A registration has no error code or entry count. The URL entry follows the
                    // header directly.
                    da.writeByte( SlpPacket.Header.SLP_SERVICE_REGISTRATION ); // function id
                    da.writeShort( 0 );                               // size to be filled in later
                    da.writeByte( 0 );                                // flags
                    da.writeByte( 0 );                                // dialect
                    da.writeBytes( "en" );                            // language code
                    da.writeShort( 3 );                               // character encoding
                    da.writeShort( 1 );                               // transaction id

                    da.writeShort( 3 * 3600 );                        // lifetime
                    String url = new String( new StringBuffer()
                                             .append( "service:MVServer.Lexmark://" )
                                             .append( _localHostAddress )
                                             .append( ":" )
                                             .append( _localPortNumber )
                                             .toString() );
                    da.writeShort( url.length() );
                    da.writeBytes( url );

                    // fill in the size
                    b = ba.toByteArray();
                    len = (short)b.length;
                    b[2] = (byte)((len >> 8) & 0xff);
                    b[3] = (byte)(len & 0xff);

                    // multicast the registration
                    DatagramPacket packet = new DatagramPacket( b, b.length, InetAddress.getByName( "224.0.1.22" ), 427 );
                    _listener.send( packet );
                }
                catch( IOException e ) {
                }
        }

        /**
         * The constructor for the ListenerThread class.  This will also configure
         * the necessary ability to join the multicast group used for SLP communications.
         *
         * @param hdl the owning SLP listener
         * @param port the port number to listen on
         */
        public ListenerThread( SlpListener hdl, int port ) throws IOException {

                _slpListener = hdl;

                // All fields are reset before the socket is opened, so the fields hold known
                // values even if opening fails.
                _acceptPrintServerAdvertisements = false;
                _acceptMVServerAdvertisements = false;
                _omMajorVersion = 0;
                _omMinorVersion = 0;
                _listener = null;
                _receivedMVServerAdvertisements = new MapElem();
                _receivedPackets = new Vector(1);
                _localHostAddress = null;
                _localPortNumber = null;
                _vListener = null;

                InetAddress addr = null;
                try {

                        addr = InetAddress.getByName( "224.0.1.22" );
                        _listener = new MulticastSocket( port );
                        // The multicast TTL defaults to 255 hops and can be overridden with
                        // device.discovery.SLP.multicast.ttl.
                        _listener.setTimeToLive(Parameter.get("device.discovery.SLP.multicast.ttl", (int) 255));
                        _listener.joinGroup( addr );
                        _localHostAddress = InetAddress.getLocalHost().getHostAddress();
                        // This port is embedded in every advertised URL. The default matches the
                        // port assumed for server URLs without one.
                        _localPortNumber = Parameter.get( "rmi.registry.port", "9188" );
                }
                catch( SocketException se ) {
                        // SocketException is a subclass of IOException, so this handler must stay
                        // ahead of the IOException handler or it would never run.
                        log.write( "device.discovery.slp",
                                   Severity.ERROR,
                                   "Attempt to join SLP multicast group " +
                                   ((addr == null ) ?
                                        "<getByName() failed>" :
                                        addr.getHostAddress()) +
                                   " on port " + port + " failed.  " +
                                   "Server discovery and printer discovery via SLP may not be " +
                                   "be available.  This might have happened because multicast support is not " +
                                   "enabled for this system or the user who started this process cannot access port " +
                                   port + ". \n" + se);

                        Debug.TRACE( "device.discovery.slp",
                                     "Attempt to join SLP multicast group " +
                                     ((addr == null ) ?
                                      "<getByName() failed>" :
                                      addr.getHostAddress()) +
                                     " on port " + port + " failed.  " +
                                     "Server discovery and printer discovery via SLP may not be " +
                                     "be available.  This might have happened because multicast support is not " +
                                     "enabled for this system or the user who started this process cannot access port " +
                                     port + ". \n" + se);

                        // The exception is rethrown so the SlpListener constructor fails before a
                        // thread is started on a socket that is not usable.
                        throw se;
                }
                catch( java.io.IOException e ) {
                        log.write("device.discovery.slp", Severity.ERROR, "Attempt to create SLP listener failed for group " +
                                  ((addr == null ) ?
                                   "<getByName() failed>" :
                                   addr.getHostAddress()) +
                                  " on port " + port + ".  " +
                                  "Server discovery and printer discovery via SLP may not be " +
                                  "be available or the user who started this process cannot access port " +
                                  port + ". \n" + e );

                        Debug.TRACE( "device.discovery.slp",
                                     "Attempt to create SLP listener failed for group " +
                                     ((addr == null ) ?
                                      "<getByName() failed>" :
                                      addr.getHostAddress()) +
                                     " on port " + port + ".  " +
                                     "Server discovery and printer discovery via SLP may not be " +
                                     "be available or the user who started this process cannot access port " +
                                     port + ". \n" + e );

                        throw e;
                }
            }
    }

    /**
     * This function is responsible for passing a print server that
     * has been discovered by the SLP listener back to the calling ObjectModel.
     *
     * @param l The listener to notify of the next detected print server.
     * @throws ProductionCompleteException if the discovered print server
     *         can no longer be accepted.
     */
    public void next(VisitorAsyncListener l) throws ProductionCompleteException {
        this._slpListenerThread.next(l);
    }

    /**
     * This function is responsible for halting all of the SLP
     * discovery (printers & MVJ servers).
     */
    public void stopListening() {
        this._slpListenerThread.stopListening();
    }

    /**
     * This function is responsible for starting the SLP
     * discovery (printers).  If the SLP listener can join
     * the SLP multicast group successfully.  The SLP listener
     * will listen for the availability of any printers that
     * are being advertised.
     */
    public void acceptPrintServerAdvertisements() {
        this._slpListenerThread.acceptPrintServerAdvertisements();
    }

    /**
     * This function is responsible for stopping the SLP
     * discovery (printers).  A waiting listener is notified
     * with a null host address.
     */
    public void ignorePrintServerAdvertisements() {
        this._slpListenerThread.ignorePrintServerAdvertisements();
    }

    /**
     * This function is responsible for starting the SLP
     * discovery (MVJ servers).  If the SLP listener can join
     * the SLP multicast group successfully.  The SLP listener
     * will listen for the availability of any MVJ servers that
     * are being advertised.
     */
    public void acceptMVServerAdvertisements() {
        this._slpListenerThread.acceptMVServerAdvertisements();
    }

    /**
     * This function is responsible for stopping the SLP
     * discovery (MVJ servers).
     */
    public void ignoreMVServerAdvertisements() {
        this._slpListenerThread.ignoreMVServerAdvertisements();
    }

    /**
     * This function will remove all of the previous SLP responses
     * from the MVJ server list.
     */
    public void clearMVServerList() {
        this._slpListenerThread.clearMVServerList();
    }

    /**
     * This function is responsible for capturing the list of MVJ servers
     * that were detected by the SLP listener.
     *
     * @return The entire list of MVJ servers that have been detected.
     */
    public MapElem getMVServerList() {
        return this._slpListenerThread.getMVServerList();
    }

    /**
     * This function will send a broadcast MVJ SLP message on the
     * multicast socket.  Any MVJ servers that are received
     * will also be stored in a temporary list.
     */
    public void requestMVServerServices() {
        this._slpListenerThread.requestMVServerServices();
    }

    /**
     * This function will send a broadcast printer SLP message on the
     * multicast socket.  Any printers that are received
     * will cause a callback with the calling object via the
     * VisitorAsyncListener.
     */
    public void requestPrintServerServices() {
        this._slpListenerThread.requestPrintServerServices();
    }

    /**
     * This function will send an MVJ server SLP message on the
     * multicast socket.  This will allow all of the discovery
     * servers running SLP to detect this MVJ server.
     */
    public void advertiseMVServerAvailability() {
        this._slpListenerThread.advertiseMVServerAvailability();
    }

    /**
     * This function stops the SLP discovery of printers.
     */
    public void stop() {
        (this._slpListenerThread).ignorePrintServerAdvertisements();
    }

    /**
     * The main constructor for the SlpListener class.
     * It is responsible for creating the ListenerThread and
     * starting it as a daemon thread, so that when the
     * application closes, the SLP thread will also close.
     *
     * @param port the port number to listen on
     */
    public SlpListener( int port ) throws IOException {
        String tmp = Parameter.get( "device.discovery.useHostName", "true" );
        // Any value other than "true", in any case, turns host-name keys off. This replaces the
        // field's default of true.
        _useHostName = Boolean.valueOf(tmp);
        // _useHostName is set before the thread is created and started, so run() sees the
        // configured value.
        _slpListenerThread = new ListenerThread( this, port );
        _slpListenerThread.setName( "SlpListenerThread_port" + port );
        // Thread.setDaemon must be called before start(); calling it afterwards throws
        // IllegalThreadStateException.
        _slpListenerThread.setDaemon( true );
        _slpListenerThread.start();
    }

    boolean _useHostName = true;
    protected ListenerThread _slpListenerThread = null;

    /**
     * This object will house the protocol wrapper packet.  Any Service Location Protocol packet
     * will contain two parts: Header and Body.
     */
    public final class SlpPacket {
        public final class Header {
            public static final int SLP_SERVICE_REQUEST            = 1;
            public static final int SLP_SERVICE_REPLY              = 2;
            public static final int SLP_SERVICE_REGISTRATION       = 3;
            public static final int SLP_SERVICE_DEREGISTRATION     = 4;
            public static final int SLP_ACKNOWLEDGEMENT            = 5;
            public static final int SLP_ATTRIBUTE_REQUEST          = 6;
            public static final int SLP_ATTRIBUTE_REPLY            = 7;
            public static final int SLP_DA_ADVERTISEMENT           = 8;
            public static final int SLP_SERVICE_TYPE_REQUEST       = 9;
            public static final int SLP_SERVICE_TYPE_REPLY         = 10;

            public static final int SLP_FIRST_REGISTRATION_BIT     = 0x08;
            public static final int SLP_ATTRIBUTE_AUTHENTICATION_BIT = 0x10;
            public static final int SLP_URL_AUTHENTICATION_BIT       = 0x20;
            public static final int SLP_MONOLINGUAL_BIT            = 0x40;
            public static final int SLP_OVERFLOW_BIT               = 0x80;

            public int _version;                // 1 byte
            public int _function;               // 1 byte
            public int _length;                 // 2 bytes
            public byte _flags;                 // 1 byte
            public byte _dialect;               // 1 byte
            public byte[] _language;            // 2 bytes
            public short _encoding;             // 2 bytes
            public int _transactionID;          // 2 bytes

            public Header() {
            }

            /**
             * This function will decode the header portion common to every
             * SLP message and return the number of bytes it occupies.
             */
            public int decode( byte[] data, int index ) throws NotSupportedException {
                try {
                        ByteArrayInputStream ba = new ByteArrayInputStream( data, index, data.length - index + 1 );
                        DataInputStream dat = new DataInputStream( ba );

                        _version = dat.readUnsignedByte();
                        _function = dat.readUnsignedByte();
                        _length = dat.readUnsignedShort();
                        _flags = dat.readByte();
                        _dialect = dat.readByte();
                        _language = new byte[2];
                        _language[0] = dat.readByte();
                        _language[1] = dat.readByte();
                        _encoding = dat.readShort();
                        _transactionID = dat.readUnsignedShort();
                }
                catch( Exception e ) {
                        throw new NotSupportedException();
                }

                // The header is always 12 bytes: version 1, function 1, length 2, flags 1, dialect
                // 1, language 2, encoding 2, transaction id 2. The length field read above does
                // not change this value.
                return 12;
            }
        }

        public Header _theHeader;
        public PacketType _theBody;

        abstract class PacketType
        {
        }


        public SlpPacket() {
            _theHeader = new Header();
        }

        public void decode( byte[] data, int index ) throws NotSupportedException {
            index += _theHeader.decode( data, index );

            // The header's byte count moves the index to the body. Function codes other than
            // request, reply and registration leave _theBody null.
            switch( _theHeader._function ) {
            case Header.SLP_SERVICE_REQUEST:
                ServiceRequest request = new ServiceRequest();
                _theBody = request;
                index += request.decode( data, index );
                break;

            case Header.SLP_SERVICE_REPLY:
                ServiceReply reply = new ServiceReply();
                _theBody = reply;
                index += reply.decode( data, index );
                break;

            case Header.SLP_SERVICE_REGISTRATION:
                ServiceRegistration registration = new ServiceRegistration();
                _theBody = registration;
                index += registration.decode( data, index );
                break;
            }
        }

        final class PreviousResponderList {
            public int _length;          // 2 bytes
            public Vector _previousResponders;

            public int decode( byte[] data, int index ) throws NotSupportedException {
                try {
                        ByteArrayInputStream ba = new ByteArrayInputStream( data, index, data.length - index + 1 );
                        DataInputStream dat = new DataInputStream( ba );

                        _length = dat.readUnsignedShort();
                        _previousResponders = new Vector();
                }
                catch( Exception e ) {
                        throw new NotSupportedException();
                }

                // Only the length is read. The entries are skipped, so _previousResponders is
                // always empty. A list of 10 bytes uses 2 + 10 = 12 bytes.
                return 2 + _length;
            }
        }

        final class PredicateString {
            public int _length;          // 2 bytes
            public String _serviceType;
            public String _scope;
            public Hashtable _where;

            public int decode( byte[] data, int index ) throws NotSupportedException {
                try {
                        ByteArrayInputStream ba = new ByteArrayInputStream( data, index, data.length - index + 1 );
                        DataInputStream dat = new DataInputStream( ba );

                        _length = dat.readUnsignedShort();
                        // The predicate is decoded as text with the platform default charset, from
                        // the _length bytes after the 2-byte length.
                        ExStringTokenizer st = new ExStringTokenizer( new String( data, index + 2, _length ), "/" );

                        // Type, scope and where clause are the first three '/'-separated tokens.
                        // If any is missing, the packet is rejected.
                        _serviceType = st.nextToken();
                        _scope = st.nextToken();

                        String where = st.nextToken();
                        _where = new Hashtable();

                        // The where clause is a run of "(name==value)" pairs joined by commas.
                        // Splitting "(VERSION==1.2),(NAME==a)" on ')' gives "(VERSION==1.2" and
                        // ",(NAME==a". Splitting each on '=' gives "(VERSION" and "1.2", because
                        // StringTokenizer treats "==" as one delimiter run. The leading "(" or
                        // ",(" is then stripped, so the keys are VERSION and NAME.
                        StringTokenizer whereTokens = new StringTokenizer( where, ")", false );

                        while( whereTokens.hasMoreTokens() ) {
                                String str = new String( whereTokens.nextToken() );
                                StringTokenizer st2 = new StringTokenizer( str.substring( 0, str.length() ), "=" );

                                String vari = st2.nextToken();
                                if( vari.startsWith( "(" ) )
                                        vari = vari.substring( 1 );
                                else if( vari.startsWith( ",(" ) )
                                        vari = vari.substring( 2 );

                                // A pair with no value, or a value cut short by '=' or ')', throws
                                // here and the whole packet is rejected as NotSupportedException.
                                String value = st2.nextToken();

                                        _where.put( vari, value );
                        }
                }
                catch( Exception e ) {
                        throw new NotSupportedException();
                }

                return 2 + _length;
            }
        }

        final class ServiceRequest extends PacketType
        {
            public PreviousResponderList _previousResponderList;
            public PredicateString _predicateString;

            public int decode( byte[] data, int index ) throws NotSupportedException {
                int ind = index;

                // The previous-responder list is skipped first, because the predicate's offset
                // depends on its length.
                index += _previousResponderList.decode( data, index );
                index += _predicateString.decode( data, index );

                return index - ind;
            }

            ServiceRequest() {
                _previousResponderList = new PreviousResponderList();
                _predicateString = new PredicateString();
            }
        }


        final class AttributeList {
            public int _length;          // 2 bytes
            public Hashtable _avPairs;

            public int decode( byte[] data, int index ) throws NotSupportedException {
                try {
                        ByteArrayInputStream ba = new ByteArrayInputStream( data, index, data.length - index + 1 );
                        DataInputStream dat = new DataInputStream( ba );

                        _length = dat.readUnsignedShort();
                        _avPairs = new Hashtable();

                        // This has the same "(name==value)" format as the where clause, but with
                        // no type or scope in front.
                        StringTokenizer st = new StringTokenizer( new String( data, index + 2, _length ), ")", false );

                        while( st.hasMoreTokens() ) {
                                String str = new String( st.nextToken() );
                                StringTokenizer st2 = new StringTokenizer( str.substring( 0, str.length() ), "=" );

                                String vari = st2.nextToken();
                                if( vari.startsWith( "(" ) )
                                        vari = vari.substring( 1 );
                                else if( vari.startsWith( ",(" ) )
                                        vari = vari.substring( 2 );

                                String value = st2.nextToken();

                                        _avPairs.put( vari, value );
                        }
                }
                catch( Exception e ) {
                        throw new NotSupportedException();
                }

                return 2 + _length;
            }
        }




        final class UrlEntry {
            public int _lifetime;      // 2 bytes
            public int _length;        // 2 bytes
            public String _url;
            public int decode( byte[] data, int index ) throws NotSupportedException {
                try {
                        ByteArrayInputStream ba = new ByteArrayInputStream( data, index, data.length - index + 1 );
                        DataInputStream dat = new DataInputStream( ba );

                _lifetime = dat.readUnsignedShort();
                        _length = dat.readUnsignedShort();

                        // The URL is read as text directly from the array. A length that runs past
                        // the buffer throws and is turned into NotSupportedException.
                        _url = new String( data, index + 4, _length );
                }
                catch( Exception e ) {
                        throw new NotSupportedException();
                }

                // An entry uses 4 bytes of lifetime and length plus the URL. A 30-character URL
                // uses 34 bytes.
                return _length + 4;
            }
        }


        final class ServiceReply extends PacketType {
            public int _errorCode;            // 2 bytes
            public int _urlEntryCount;        // 2 bytes
            public Vector _urlEntryList;

            public int decode( byte[] data, int index ) throws NotSupportedException {
                int ind = index;

                try {
                        ByteArrayInputStream ba = new ByteArrayInputStream( data, index, data.length - index + 1 );
                        DataInputStream dat = new DataInputStream( ba );

                    // The error code is stored but not checked. Replies are parsed the same way
                    // whatever their error code.
                    _errorCode = dat.readUnsignedShort();
                _urlEntryCount = dat.readUnsignedShort();
                        index += 4;

                    _urlEntryList = new Vector();

                        // The entries are read back to back, each starting where the previous one
                        // ended. A count larger than the data present throws and rejects the whole
                        // reply.
                        for( int i = 0; i < _urlEntryCount; i++ ) {
                                UrlEntry ue = new UrlEntry();
                                index += ue.decode( data, index );
                                _urlEntryList.addElement( ue );
                }
                }
                catch( Exception e ) {
                        throw new NotSupportedException();
                }

                return index - ind;
            }
        }


        final class ServiceRegistration extends PacketType {
            public UrlEntry _urlEntry;
            public AttributeList _theAttributes;

            public int decode( byte[] data, int index ) throws NotSupportedException
            {
                    int ind = index;

                    // The attribute list starts right after the URL entry, at the offset returned
                    // by the URL entry.
                    index += _urlEntry.decode( data, index );
                    index += _theAttributes.decode( data, index );

                return index - ind;
        }

            ServiceRegistration() {
                    _urlEntry = new UrlEntry();
                    _theAttributes = new AttributeList();
            }
    }

    }

}
