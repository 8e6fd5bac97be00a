package transport;

/**
 * This interface is implemented by an object of a management protocol class that is used to exchange management information outside of the transport layer
 *  ie. as an interface between the upper layer service using the transport for a protocol communication to a device.
 *
 */
public interface ManagementData {

    /**
     * Interface fields are implicitly public static final. These string constants are inlined into
     * classes that use them, so changing the text needs those classes recompiled. Error status
     * values for setStatus come first.
     */
    String NO_RESPONSE_ERROR ="NO RESPONSE";
    String BAD_RESPONSE_ERROR ="BAD RESPONSE";
    String RESPONSE_TOO_BIG_ERROR ="RESPONSE TOO BIG";
    /**
     * Progress values: while replies arrive, then after all or only some replies are in.
     */
    String PROCESSING_RESPONSES ="PROCESSING RESPONSES";
    String RESPONSE_COMPLETE ="RESPONSE COMPLETE";
    String RESPONSE_PARTIAL ="RESPONSE PARTIAL";
    /**
     * Values for a request not yet sent, first while it is built, then while it waits its turn.
     */
    String PREPARING_COMMAND ="PREPARING COMMAND";
    String WAITING_TO_SEND ="WAITING TO SEND";

    /**
     * Gets the protocol of this management data.
     * @return the management protocol of this management data.
     */
    String getProtocol();

    /**
     * Gets the id of this management data.
     * @return the id of this management data.
     */
    int getId();

    /**
     * Gets the request id of this management data.
     * @return the request id of this management data.
     */
    short getRequestId();

    /**
     * Gets the device data.
     * @return the device data.
     */
    DeviceData getDeviceData();

    /**
     * Gets the user defined data.
     * @return the user defined data.
     */
    Object getUserDefinedData();

    /**
     * Sets the user defined data.
     * @param data the user defined data.
     */
    void setUserDefinedData(Object data);
    
    /**
     * This method must be called to setup request data prior to transport 
     * being ready to execute this request with the specified requestNumber.
     * If the protocol dictates that requestNumbers are needed, then they will
     * be populated in the next packets returned from getNextRequestPacket().
     * this is becase getNextRequestPacket() tags each packet with a packet number
     * which is used to identify the right packet on responses when transport 
     * calls getSpecifiedRequestPacket().
     *
     */
    void initializeRequest(short requestID );

    /**
     * This method gets the next request packet to be sent in a conversation
     * if the returned packet is null then the initial request is complete.
     * upon return, the returned PacketControlInfo should be set to ignore retries.
     */
    PacketControlInfo getNextRequestPacket();

    /**
     * This method gets the specified request based on the packet number assigned
     * to it by getNextRequestPacket().
     */
    PacketControlInfo getSpecifiedRequestPacket(int id);

    /**
     * This method tells management data that the specified tx packet can be removed from the recall list.
     */
    void removeRequestPacket(int sequenceNumber);
     
    /**
     * panCommand has method of this to know if 
     * transport needs to receive response.
     */
    boolean responseExpected();

    /**
     * panCommand has method of this to know if 
     * transport needs to receive asynchronous, additional request, 
     * i.e. Delete will only have 1 request AND 4 asynchronous, additional requests.
     * Also, Library Maintenance sends multiple SDI requests.
     */
    boolean asyncDataExpected();

    /**
     * Sets whether asynchronous data is expected.
     */
    void setAsyncDataExpected(boolean responseExpected);

    /**
     * transport asks for a complete, consolidated version of the command in byte array form
     */
    byte[] toByteArray();

    /**
     * transport asks to see if all requests have been sent and r
     * responses received (this applies to asyncData as well).  
     * This is 1 opportunity for us to break out non-retry requests.
     */
    boolean requestComplete();

    /**
     * returns true if all responses have been received by this object.  
     * This is the transport layer's signal to do DSAs and notify callers.
     */
    boolean responseComplete();


    /**
     * fill the appropriate data (response(s) or asynchronous data)
     * in the constituent packets of this mgmt data
     */
    void addResponsePacket(byte [] data, short responsePacketNumber, boolean lastPacket);

    /**
     * Sets the status String.
     * @param status conversation status
     */
    public void setStatus(String status);

    /**
     * Gets the status String.
     * @return conversation status
     */
    public String getStatus();


    /** 
     * Get the deviceID associated with this data interface
     */
    String getDeviceID();

    /** 
     * Set the deviceID associated with this data interface
     */
    public void setDeviceID(String devID);
}
