/*
 * Callback interface for DeviceManager device added and removed notifications.
 */
package purple;

public interface DeviceManagerListener{
    public void deviceAdded(Device device);
    public void deviceRemoved(String deviceName);
}
