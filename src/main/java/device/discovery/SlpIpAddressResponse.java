package device.discovery;

/**
 * Receive an IP address discovered by SLP and send it directly to the
 * next Stage.  Set the DeviceClass because we know it is a print server,
 * overriding what later stages might set.
 */
final class SlpIpAddressResponse implements Stage
{
    private boolean _done = false;
    
    /**
     * When we're done using SLP, restart at another Stage.
     */
    private Stage _restartStage;
    
    /**
     * Where we will go from here.
     */
    private Stage _nextStage;
    
    /**
     * Stop these iterators; later visitors restart at another Stage.
     */
    public void stop()
    {
        _done = true;
        // Only stop() guards against a null next stage.
        if (_nextStage != null)
        {
            _nextStage.stop();
        }
    }
    
    public void next(Visitor visitor)
    {    	
    	// Once stopped, or for a visitor with no address, every visitor goes to the restart stage
    	// instead.
    	if ((!_done) && (visitor.getHostAddress() != null))
    	{
            // Set before passing the visitor on, so later stages receive it already classified.
            visitor.setDeviceClass("LexPrintServer");
            _nextStage.next(visitor);
        }
        else
        {
            _restartStage.next(visitor);
        }
    }
    
    /**
     * Inject the next Stage after us, and the restart Stage that we
     * get kicked back to when stopped or when the visitor has no address.
     * 
     * @param restartStage we call next() on this when stopped or without an address
     * @param nextStage the next Stage in the chain after we finish
     */
    SlpIpAddressResponse(Stage restartStage, Stage nextStage)
    {
        _restartStage = restartStage;
        _nextStage = nextStage;
    }
} // SlpIpAddressResponse
