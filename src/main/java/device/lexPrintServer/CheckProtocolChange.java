package device.lexPrintServer;

import core.BooleanElem;
import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import util.ObjectModel;

/**
 * Returns TRUE when the protocol named by args[0] may be disabled. It returns FALSE only when that
 * protocol carries the current management address and no other usable transport exists.
 */
public class CheckProtocolChange extends LazyEvalElem
{
  String _protocol;

  public CheckProtocolChange(ListElem args)
  {
    _protocol = null;  
    try
    {
      _protocol = args.getChild(0).stringValue();
    }
    catch(Exception e){}
  }

  public Element eval(Element obj, ListElem args)
  {
    Element device = ObjectModel.getDevice(obj);
    boolean protocolNotEnabled = false;
    String protocolString = null;

    // Only these display names map to transport names; any other protocol returns TRUE without
    // querying the device.
    if(_protocol.equals("TCP/IP"))
      protocolString = "IP";
    else if(_protocol.equals("Netware"))
      protocolString = "IPX";
    else
      protocolNotEnabled=true;

    if(!protocolNotEnabled)
      protocolNotEnabled=checkTransportDisable(device, protocolString);


    return (protocolNotEnabled ? BooleanElem.TRUE : BooleanElem.FALSE);
  }

  /**
   * This function checks if the transport is enabled. If the transport is enabled, then
   * it checks if the transport that is being disabled is the current one or not. If
   * it is the current one, then it checks if there is an alternate transport available.
   * If there is no alternate transport available, then the transport cannot be disabled.
   */
  private boolean checkTransportDisable(Element device, String protocol)
  {
    boolean protocolNotEnabled=false;

    try
    {

      // Called only for its exception: with no address on this transport the protocol is not
      // enabled, so disabling is allowed.
      ObjectStore.callMethod(device, "getTransportAddress", 
                             (new ListElem()).add(protocol));
      
      //check if the current address is on this transport or another
      if(false==isCurrentTransport(device,protocol))
        protocolNotEnabled=true;
      else
      {
        // the current transport may only be disabled if another one is available
        if (true==alternateTransportAvailable(device, protocol))
           protocolNotEnabled=true;


      }
    }
    catch(NoSuchElementException nsee)
    {
      protocolNotEnabled = true;
    }
    return protocolNotEnabled;
  }

  /**
   * Checks management addresses in the order NPA, SNMP, LPA and compares only the first one found.
   * A later one is tried only when the earlier is missing, not when it uses another protocol.
   */
  public static boolean isCurrentTransport(Element device,
                                           String protocolToBeDeleted)
  {
    boolean returnVal=false;
    try
    {
      String transportProtocolNPA = ObjectStore.callMethod(device, "getAddress",
                                   (new ListElem()).add("NPA")).getChild(
                                                  "transportProtocol").stringValue();
                                                  
      if (protocolToBeDeleted.equals(transportProtocolNPA))
        returnVal=true;
    }
    catch(NoSuchElementException nsee)
    {
      try
      {
        String transportProtocolSNMP = ObjectStore.callMethod(device, "getAddress",
                                     (new ListElem()).add("SNMP")).getChild(
                                                    "transportProtocol").stringValue();
        
        if (protocolToBeDeleted.equals(transportProtocolSNMP))
          returnVal=true;
      }
      catch(NoSuchElementException nsee2)
      {
        try
        {
          String transportProtocolLPA = ObjectStore.callMethod(device, "getAddress",
                                   (new ListElem()).add("LPA")).getChild(
                                                  "transportProtocol").stringValue();
                                                  
          if (protocolToBeDeleted.equals(transportProtocolLPA))
            returnVal=true;
        }
        catch(NoSuchElementException nsee3)
        {}
      }
      
    }
    
    return returnVal;
  }

  /**
   * Function returns TRUE if there is any protocol available that can be enabled
   * other than the protocol that is to be deleted. Hence a user should not delete
   * all the protocols that are available on the device.
   */
  public static boolean alternateTransportAvailable(Element device,
                                                 String protocolToBeDeleted)
  {
    // Walks the addresses by index until getChild throws past the end. An address missing any
    // inspected child also ends the walk, and the result is then false.
    Element addressList = device.getChild("addresses");
    boolean availableProtocol = false;
    Element currAddress;
    String currentProtocol="";

    try
    {
      int index = 0;
      while(true)
      {
        currAddress = addressList.getChild(index);
        currentProtocol = currAddress.getChild("transportProtocol").stringValue();

        //if this transport is not the protocol to be deleted and
        //its management protocol is NPA on a non-tunneled address then
        //return TRUE indicating that there is an alternative transport

        if(!protocolToBeDeleted.equals(currentProtocol) &&
           (currAddress.getChild("managementProtocol").stringValue().equals("NPA")) &&
           (currAddress.getChild("tunneledDevice").stringValue().length() == 0)
           )
        {
          return true;
        }
        index++;
      }
    }
    catch(NoSuchElementException nsee)
    {
    }

    return availableProtocol;
  }
}
