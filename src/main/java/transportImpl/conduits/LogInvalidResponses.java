/*
 * Factory endpoint for responses whose request ID is not currently valid. It logs a warning with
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

public class LogInvalidResponses extends ConduitFactory
{
   Mux _topMux;
   Mux _bottomMux;

   public void accept(Visitor v) throws Exception {
      // Tells the visitor which side it came in from, by checking whether the previous conduit is
      // side A.
      v.atFactory(this, (v.getPrevious() == getSide(Side.A)) ? Side.A : Side.B);
   }

   public void factor(Message msg) {
      // Only a ReceiveMessage may arrive here; the cast fails for any other type.
      log.write("transport", Severity.WARNING, "Received a response with a request ID that isn't currently valid. <" + ((ReceiveMessage)msg)._address.getDisplayString() + ">" );
      msg.stop();
   }
}
