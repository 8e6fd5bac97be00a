package transport;

/**
 * This is an interface that is used by protocol handlers that is intended to be used by the asynch handling code to identify resource sharing.
 * If the device can indicate that all of its ports share that same resource, it will be handled by 1 thread process.
 *
 */
public interface AsyncResourceInfo {

}
