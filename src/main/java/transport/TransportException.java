/*
 * Unchecked exception SendService throws for failed or unusable responses.
 */
package transport;

public class TransportException extends RuntimeException {

	public TransportException() {
   }

   public TransportException(String msg) {
      super(msg);
   }
}
