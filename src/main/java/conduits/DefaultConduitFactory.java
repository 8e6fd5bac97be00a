/*
 * Fallback factory that a Mux installs on B0: any message reaching it is logged as critical and
 * then stopped.
 */
package conduits;

import logging.Severity;
import logging.log;

/**
 * Called when an unwanted upstream demultiplexing occurs.
 */
public class DefaultConduitFactory
  extends ConduitFactory
{
  public void factor(Message message)
  {
    log.write("conduits", Severity.CRITICAL,
	      "The default factory was hit. This is not a valid condition: " +
	      message.toString());
    message.stop();
  }

  public void accept(Visitor v)
    throws Exception
  {
     // Any previous conduit other than side A is reported as side B.
     v.atFactory(this, 
		 v.getPrevious() == getSide(Side.A) ? Side.A : Side.B);
  }
}
