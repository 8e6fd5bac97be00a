/*
 * Factory endpoint for alerts from devices that nobody is listening for. It logs a warning with
 * the sender's address and stops the message so that it travels no further.
 */
package transportImpl.conduits;

import conduits.ConduitFactory;
import conduits.Message;
import conduits.Mux;
import conduits.Side;
import conduits.Visitor;

import logging.Severity;
import logging.log;

public class LogUnwantedAlerts extends ConduitFactory
{
   Mux _topMux;
   Mux _bottomMux;

   public void accept(Visitor v) throws Exception {
      v.atFactory(this, (v.getPrevious() == getSide(Side.A)) ? Side.A : Side.B);
   }

   public void factor(Message msg) {
      // Only a ReceiveMessage may arrive here; the cast fails for any other type.
      log.write("transport", Severity.WARNING, "Received an alert from a device that we're not listening for. <" + ((ReceiveMessage)msg)._address.getDisplayString() + ">" );
      msg.stop();
   }
}
