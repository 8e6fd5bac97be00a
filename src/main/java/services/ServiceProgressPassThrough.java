/*
 * Forwards task progress notices to the service it was built with. When the second argument is
 * "progress", it calls that service's notifyObservers with "progress" and the third argument, then
 * logs the notice. Every call returns the null element.
 */
package services;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

// This OperationElem passes progress notices on to the owning service

public class ServiceProgressPassThrough extends OperationElem
{
   /**
    * The log text follows the service name directly, with no separator.
    */
   private final static String MsgProgress = "Task progress notification";
   private Element _service;
   
   public Element eval(Element self, ListElem args)
   throws ObjectStoreException {
      // Only the kind "progress" at index 1 is acted on; any other kind does nothing.
      if (args.getChild(1).stringValue().equals("progress")) {
         Element theirData = args.getChild(2);
         ListElem args1 = new ListElem().add("progress").add(theirData);
         ObjectStore.callMethod(_service, "notifyObservers", args1);
         String _serviceName = Service.getServiceName(_service);
         log.write("services", Severity.INFORMATION, 
               _serviceName + MsgProgress + 
               args1.print("\nprogress notification"));
         }
      return NullElem.getInstance();
   }
   
   /**
    * The service given here receives every forwarded notice.
    */
   public ServiceProgressPassThrough(Element service) {
      _service = service;
   }
}
