/*
 * Message carrying the device data of an asynchronous graph to be removed; the constructor marks
 * it as not a send command.
 */
package transportImpl.conduits;

import conduits.Messenger;

import transport.DeviceData;

class RemoveAsyncGraphMessage extends ConduitsMessage {

    public DeviceData getDeviceData() {
        return _devData;
    }
 
    public RemoveAsyncGraphMessage(DeviceData devData) {
        _devData = devData;
        setIsSendCommand(false);
    }
    
    public RemoveAsyncGraphMessage(Messenger m) {
       super(m);
    }
    
    DeviceData _devData;
};
