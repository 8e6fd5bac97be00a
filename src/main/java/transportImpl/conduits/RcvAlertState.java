/*
 * Shared singleton state for an AlertSession that turns unsolicited device data into
 * ManagementData. A single-packet alert becomes complete ManagementData at once. A multi-packet
 * alert is accumulated in the session under a key built from protocol, request ID and channel ID,
 * and the message is stopped until every packet has arrived. A per-key timer is re-armed after
 * each packet, and when it fires the partial data is dropped.
 */
package transportImpl.conduits;

import conduits.Session;
import conduits.State;

import logging.Severity;
import logging.log;

import transport.DeviceData;
import transport.ManagementData;
import transport.ManagementDataFactory;

class RcvAlertState extends GenericState {
   public void rcvData(ReceiveMessage msg, Session session) throws Exception {
      ManagementData mgmtData;

      // Without multi-packet support, the management data is built directly from this packet's
      // protocol data, and the message continues immediately.
      if( !msg.getRcvDevData().supportsMultiPacketDsa() ) {
         mgmtData = ManagementDataFactory.getInstance().newManagementData(msg.getRcvDevData().getMgmtProtoData(),
                                                                          msg.getRcvDevData().getMgmtProtocol(), msg.getRcvDevData());
         mgmtData.setStatus("RESPONSE COMPLETE");
         mgmtData.setDeviceID(((AlertSession)session).getDeviceID());
         msg.setManagementData(mgmtData);
      } else {
         DeviceData devData = msg.getRcvDevData();
         short requestID = devData.getRequestID();
         short channelID = devData.getChannelID();

         // The request ID fills the high 16 bits and the channel ID the low 16. Masking stops a
         // negative channel from overwriting the high half. For example, request 3 and channel 5
         // give 196613, and channel -1 contributes 0xFFFF.
         String rcvDataKey = msg.getRcvDevData().getMgmtProtocol() + ":" + ((requestID << 16) | (channelID & 0xFFFF));

         AlertSession aSession = (AlertSession)session;

         // This is a multi-packet response
         // clear the existing timeout
         aSession.cancelTimeout(rcvDataKey);
         // The same key holds both the partial data and its timer, so timeout can clear both.
         mgmtData = aSession.getRcvManagementData(rcvDataKey);
         // if there's no data yet, create it.
         if( mgmtData == null ) {
            mgmtData = ManagementDataFactory.getInstance().newManagementData(msg.getRcvDevData().getMgmtProtocol(),
                                                                             msg.getRcvDevData());
            aSession.setRcvManagementData(rcvDataKey, mgmtData);
            mgmtData.setDeviceID(aSession.getDeviceID());
         }
         // add this packet to the data
         mgmtData.addResponsePacket(msg.getRcvMgmtProtoData(), msg.getSequenceNumber(), msg.isLastPacket());
         // check to see if we have all of the response packets.
         if( mgmtData.responseComplete() ) {
            msg.setManagementData(mgmtData);
            // The entry is removed once complete, so a later alert with the same key starts fresh.
            aSession.removeRcvManagementData(rcvDataKey);
            mgmtData.setStatus("RESPONSE COMPLETE");
         } else {
            // this response is not yet completed, so stop the message
            msg.stop();
            mgmtData.setStatus("PROCESSING RESPONSES");
            // The timer is re-armed after every incomplete packet, so the limit runs from the
            // latest packet rather than from the first. The key travels as the TimeoutMessage user
            // data.
            aSession.setTimeout(rcvDataKey, new TimeoutMessage(TimeoutMessenger.getInstance(),rcvDataKey), msg.getRcvDevData().getRcvTimeout()*1000);
         }
      }
   }

   public void timeout(TimeoutMessage msg, Session session) throws Exception {
      // This is the rcvDataKey string that rcvData set, not a raw request ID.
      Object requestID = msg.getUserData();

      // drop the partially received data and its timeout
      ((AlertSession)session).removeRcvManagementData(requestID);
      ((AlertSession)session).clearTimeout(requestID);
      
      log.write("transport", Severity.WARNING, "Alert was not completely received within expected time. ID="+requestID);
   }

   public static State getInstance() {
      return _instance;
   }

   private static final RcvAlertState _instance = new RcvAlertState();
}
