package device.lexPrintServer;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * Pings the printserver by reading "jobTimeout" from its configuration.
 * If the read succeeds the ping returns true, and a device that was
 * bidiInactive is rediscovered. If the read fails while the device is
 * bidiActive, it is retried once; if that also fails the device is set
 * to bidiInactive.
 */
public class StatusPing extends OperationElem
{  
   /**
    * @param self The ObjectStore device.
    * @param args No arguments required.
    * @return TRUE if the device responded, otherwise FALSE.
    * @throws ObjectStoreException Any ObjectStore exceptions
    * that occur are thrown to the next level.
    */
   public Element eval(Element self, ListElem args) throws ObjectStoreException
   {
      BooleanElem success = BooleanElem.FALSE;
      // bidiStatus is captured before the ping, so the decisions below depend on the status as it
      // was before this call.
      String oldBidi = self.getChild("bidiStatus").stringValue(); 
      // will be one of: bidiActive, bidiInactive, 
      // or notDiscovered.
      try
      {
         Element config = self.getChild("configuration");
         // The value is discarded; only whether the read succeeds matters. A
         // CommunicationException here counts as no response.
         config.getChild("jobTimeout");
         success = BooleanElem.TRUE;
         parseSuccessfulResponse(self, oldBidi);
      } // try
      catch(CommunicationException ce)
      {
         // Only a device that was bidiActive gets a single retry and can be moved to bidiInactive.
         // A failure in any other state leaves the status as it was and returns FALSE.
         if (oldBidi.equals("bidiActive"))
         {
            try
            {
               Element config = self.getChild("configuration");
               config.getChild("jobTimeout");
               success = BooleanElem.TRUE;
               parseSuccessfulResponse(self, oldBidi);
            } // try
            catch(CommunicationException ce2)
            {
               ObjectModel.logWithDevice(self, "device.ping", 
                  Severity.WARNING, "The device has gone bidiInactive.");
               // The status change is made by evaluating the _setBidiStatus child with the new
               // status as its argument.
               self.getChild("_setBidiStatus", new ListElem().add("bidiInactive"));
            } // catch
         } // if
      } // catch
      catch(ObjectStoreException ose)
      {
      } // catch
      return success;
   } // eval()

   /**
    * After a successful response, decide what action to take based on the
    * old bidiStatus.
    * 
    * @param self The Lexmark printserver Device.
    * @param oldBidi The old bidi status, as a string.
    */
   private void parseSuccessfulResponse(Element self, String oldBidi)
   {
      // Rediscovery runs only on the transition out of bidiInactive; bidiActive and notDiscovered
      // devices just report TRUE.
      if (oldBidi.equals("bidiInactive"))
         rediscoverDevice(self);
   } // parseSuccessfulResponse()
   
   /**
    * Rediscovers the device from its discovery parameters, or from the
    * backup parameters of the primary device if it has none.
    * 
    * @param self The ObjectStore Device object.
    */
   private void rediscoverDevice(Element self)
   {
      try
      {
         // The inner catch handles only missing _discoveryParameters. The outer catch logs any
         // other failure, including ones from the backup path, so problems during rediscovery
         // never propagate out of the ping.
         try
         {
            // first, try to rediscover by the device's own parameters.
            Element dp = self.getChild("_discoveryParameters");
            ObjectStore.callRule("NewDevice", 
               new ListElem().add(dp));
         } // try
         catch(NoSuchElementException nsee)
         {
            // no discovery parameters; use the backups kept on the
            // primary device instead.
            Element opDevice = ObjectStore.callMethod(self, "getAddress", 
               new ListElem().add("NPA"));
            // Backups are found through the NPA address's primaryDeviceReference, and NewDevice is
            // called once for each entry in that object's _discoveryParametersBackup.
            ElementIterator primeIter = ObjectStore.getObject(opDevice.getChild("primaryDeviceReference").stringValue())
               .getChild("_discoveryParametersBackup").iterator();
            while(primeIter.hasNext())
            {
               Element backup = (Element)primeIter.next();
               ObjectStore.callRule("NewDevice", 
                  new ListElem().add(backup));
            } // while
         } // catch
      } // try
      catch(Exception e)
      {
         ObjectModel.logWithDevice(self, "device.ping", 
            Severity.ERROR, "rediscoverDevice(): Problem " +
            "discovering device chain in lexPrintServer's StatusPing.", e);
      } // catch
   } // rediscoverDevice()
} // class StatusPing
