/*
 * Sends ManagementData requests over channels from TransportChannelFactory and turns each reply's
 * status into a result or an exception. sendData and broadcastData both go through doIt, which
 * picks a plain or broadcast channel, marks the request as waiting, sends it synchronously and
 * returns the reply only for complete or partial status. sendDataAsync hands the request to a
 * listener-bearing channel and returns without inspecting any reply.
 */
package transport;

import logging.Severity;
import logging.log;

import transportImpl.TransportChannel;
import transportImpl.TransportChannelFactory;

public class SendService {
  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static SendService _instance = new SendService();

  public static SendService getInstance() {
    return _instance;
  }

  //---------------------------------------------------------------------
  /**
   * sends the data argument and returns the response data.
   * @param sendData the data to be sent.
   * @return the response data.
   * <br><br>A TransportException is thrown when no complete or partial
   * response was received.
   * @see ManagementData
  */
  public ManagementData sendData(ManagementData sendData)
   throws TransportException
  {
    return doIt(sendData, null);
  }

  public ManagementData broadcastData(ManagementData sendData, BrdcstListener brdcstListener)
   throws TransportException
  {
    // The listener alone decides the channel kind in doIt; a null listener here gives an ordinary
    // channel, the same path as sendData.
    return doIt(sendData, brdcstListener);
  }

  public void sendDataAsync(ManagementData sendData, AsyncListener asyncListener)
   throws TransportException
  {
    TransportChannel channel = null;
    channel = TransportChannelFactory.getInstance().newTransportChannel(sendData, asyncListener);
    // The value channel.send returns is discarded here; results reach the caller only through the
    // asyncListener.
    sendData.setStatus("WAITING TO SEND");
    channel.send(sendData);
  }

  //---------------------------------------------------------------------
  public ManagementData doIt(ManagementData sendData, BrdcstListener brdcstListener)
   throws TransportException
  {
    TransportChannel channel = null; // to be returned by the factory
    if (brdcstListener != null) {
      channel = TransportChannelFactory.getInstance().newBrdcstTransportChannel(sendData, brdcstListener);
    } else {
      channel = TransportChannelFactory.getInstance().newTransportChannel(sendData);
    }
    // The status is set before sending so the channel sees the request as pending; the checks
    // below test the reply's status, not this one.
    sendData.setStatus("WAITING TO SEND");
    ManagementData retData = channel.send(sendData);
    if (retData.getStatus().equals("RESPONSE COMPLETE")) {
      return retData;
    }
    if (retData.getStatus().equals("RESPONSE PARTIAL"))
      return retData;
    // Only this case also logs the raw request bytes from toByteArray; any status other than the
    // four named ones ends in the generic network error at the bottom.
    if (retData.getStatus().equals("NO RESPONSE"))  {
      log.write("transport", Severity.WARNING,
       "No response received - timeout: " +
       sendData.getDeviceID() + ": " + sendData.getDeviceData() +
       "\ncommand:\n", sendData.toByteArray());
      throw new TransportException("No response received - timeout: " +
       sendData.getDeviceID() + ": " + sendData.getDeviceData());
    } else if (retData.getStatus().equals("BAD RESPONSE")) {
      log.write("transport", Severity.WARNING,
       "Bad response received - data unusable: " +
       sendData.getDeviceID() + ": " + sendData.getDeviceData());
      throw new TransportException("Bad response received - data unusable: " +
       sendData.getDeviceID() + ": " + sendData.getDeviceData());
    }
    log.write("transport", Severity.WARNING,
     "Unspecified network error: " +
     sendData.getDeviceID() + ": " + sendData.getDeviceData());
    throw new TransportException("Unspecified network error: " +
     sendData.getDeviceID() + ": " + sendData.getDeviceData());
  }
}
