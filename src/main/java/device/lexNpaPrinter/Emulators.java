package device.lexNpaPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import device.NameIdMap;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * Supported Printer Languages Formatted Representation <br>
 * Gets the emulator details supported by the device.<br>
 *
 */
public class Emulators extends LazyEvalElem {
  
  /**
   * Queries the device for its downloadable emulators, builds the name/id
   * map of the emulators and returns it.
   *
   * @param   device An Element object reference to the parent device
   * @param   id the argument, if provided (ignored here)
   * @return  a Formatted Representation of emulators
   */
  public Element eval(Element device, ListElem id) {
    // The "name" and "id" maps are filled by NameIdMap.addItem. Both always exist in the result,
    // even when the query fails.
    Element rv = new MapElem();
    rv.addChild("name", new MapElem());
    rv.addChild("id", new MapElem());
    try {
      Element streamElem = ObjectModel.getDevice(device);
      Element cmd = ObjectStore.callMethod("commands",
                                           "newCommand",
                                           new ListElem()
                                           .add("Npa.Request.LexmarkExtension.DownloadEmulators") );
      Element reply = ObjectStore.callMethod("commands",
                                             "sendCommand",
                                             new ListElem().add(streamElem).add(cmd) );
      // Reply fields are flattened per index from 0 to count-1. For example, a count of 2 gives
      // "0.id", "0.name", "1.id", "1.name", and so on.
      int emuCount = reply.getChild("count").intValue();
      Element emulator = null;
      
      for (int i=0;i<emuCount;i++) {
        emulator = new MapElem();
        Element id_ = reply.getChild(new StringBuffer().append(String.valueOf(i)).append(".id").toString());
        Element name_ = reply.getChild(new StringBuffer().append(String.valueOf(i)).append(".name").toString());
        // Here the child element comes first and its name second.
        emulator.addChild(id_,"id");
        emulator.addChild(name_, "name");
        emulator.addChild(reply.getChild(new StringBuffer().append(String.valueOf(i)).append(".version").toString()), "version");
        emulator.addChild(reply.getChild(new StringBuffer().append(String.valueOf(i)).append(".misc").toString()),"misc");
        NameIdMap.addItem(rv, emulator);
      }
      // The map is cached only after every emulator has been read, so a partial map is never
      // cached.
      cacheOptionally(device, rv);
      
    }
    catch(CommunicationException e) {
      // Communication failures reach the caller. Any other failure is logged and the partly filled
      // map is returned.
      throw e;
    }
    catch(Exception e) {
      ObjectModel.logWithDevice(device, "objectModel", Severity.ERROR, "Emulators.eval()", e);
    }
    
    return rv;    
  }
}
