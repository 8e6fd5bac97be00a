package transportImpl.conduits;

import java.net.SocketException;

/**
 * We need to know when the socket is closed.
 */
public class SocketClosedException extends SocketException {

	/**
	 * Extends SocketException, so existing SocketException handlers also catch it.
	 */
	public SocketClosedException(String msg) {
		_msg = msg;
	}

	public SocketClosedException() {
		_msg = null;
	}

	String _msg = null;
};
