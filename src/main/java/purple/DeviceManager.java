package purple;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import util.EventMulticaster;

/**
 * Maintains a list of Devices
 * available in the system.
 *
 */
public class DeviceManager {
    /**
     * Returns a list of Devices available in the system.
     * The filter arguments are currently not applied.
     *
     */
    public Vector enumerate(String filterKey, Properties keysAndValues) throws RemoteException{
        // get list of devices from Core
        Element deviceList = this._session.callRule("GetDevices",new ListElem());
        // create Device objects from them
        Vector devices = new Vector();
        // Each entry of the GetDevices result is read as a device name. Every call builds new
        // Device objects, so two calls never share instances.
        ElementIterator iter = deviceList.iterator();
        while(iter.hasNext()){
            String deviceName = iter.next().stringValue();
            Device dev = new Device(deviceName,_session);
            devices.addElement(dev);
        }
        return devices;
    }

    /**
     * Register a listener, which will be notified when
     * a new Device is created or removed in the system.
     */
    public void addListener(DeviceManagerListener listener){
        // Listeners hear only the newDevice and deviceRemoved events that the constructor
        // subscribed to.
        this._eventMulticaster.addListener(listener);
    }

    /**
     * Removes the registered listener.
     */
    public void removeListener(DeviceManagerListener listener){
        this._eventMulticaster.removeListener(listener);
    }

    // members

    private CoreSession _session;
    private CoreObserver _coreObserver;
    private EventMulticaster _eventMulticaster = new EventMulticaster();

    // inner classes

    static class MyCoreObserver extends CoreObserverImpl{

        /**
         * Keeps the owning manager so events can reach its session and multicaster.
         */
        public MyCoreObserver(DeviceManager deviceManager) throws RemoteException{
            this.deviceManager = deviceManager;
        }

        /**
         * The device manager gets a notification when a new
         * device has been created or removed and will notify its own listeners.
         */
        public void event(final String obsObjName,String eventName,final Element element){
            // Only the two event names registered in the constructor are handled. Any other name
            // is ignored.
            if("newDevice".equals(eventName)){
                String deviceName = element.stringValue();
                // A fresh Device is built for each notification, bound to the manager's session.
                Device dev = new Device(deviceName,deviceManager._session);
                // inform the listeners
                deviceManager._eventMulticaster.fireEvent(new EventMulticaster.ListenerHandler(){
                    public void fireEvent(Object listener,Object event){
                        ((DeviceManagerListener)listener).deviceAdded((Device)event);
                    }
                },dev);
            }else if("deviceRemoved".equals(eventName)){
                // Removal hands listeners only the device name as a String, not a Device.
                deviceManager._eventMulticaster.fireEvent(new EventMulticaster.ListenerHandler(){
                    public void fireEvent(Object listener,Object event){
                        ((DeviceManagerListener)listener).deviceRemoved((String)event);
                    }
                },element.stringValue());
            }
        }

        private final DeviceManager deviceManager;
    }
    
    
    public DeviceManager(CoreSession session) throws RemoteException{
        _session = session;        
        // _session must be assigned first: the calls below use it, and so does the observer when
        // events arrive.
        _coreObserver = new DeviceManager.MyCoreObserver(this);
        _session.addObserver("deviceFactory","newDevice",_coreObserver);
        _session.addObserver("deviceFactory","deviceRemoved",_coreObserver);
    }
}
