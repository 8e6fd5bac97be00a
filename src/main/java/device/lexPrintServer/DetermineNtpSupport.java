/*
 * Sets the NTP capability on the element, under this operation's name, and returns it. The device
 * must have _ntpSupported true and a code-level branch outside the excluded list. Then a readable
 * fax country code chooses Ver2 capabilities, and its absence chooses the basic ones. Every other
 * case, including any failure, stores a NoSuchElementException element.
 */
package device.lexPrintServer;

import core.Element;
import core.ExceptionElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;

/** 
 * Determine whether a device supports NTP, and if so, what capabilities.
**/
public class DetermineNtpSupport extends OperationElem {
 
  public Element eval(Element element, ListElem args) {
    
    Element device = ObjectModel.getDevice(element);
    String cap = getName();
    
    try {
      if (true == device.getChild("configuration").getChild("_ntpSupported").booleanValue()) {
        /* these firmware branches get no NTP capabilities */
        String codeLevel = device.getChild("configuration").getChild("codeLevel").stringValue();
        // The branch is everything from the first dot, so "4.10.16" gives ".10.16", which is
        // excluded. A code level with no dot makes indexOf return -1, and substring then throws.
        // The outer catch turns that into unsupported.
        String branch = codeLevel.substring(codeLevel.indexOf("."));
        if (branch.equals(".10.10") || branch.equals(".10.16") || branch.equals(".10.17")) {
          element.addChild(cap, ExceptionElem.getNoSuchElementException());
        } else {
          /* a readable fax country code selects the Ver2 capabilities */
          Element capability;
          try {
            String faxCountryCodeVar = "adapter.fax.countryCode";
            ListElem request = (new ListElem()).add(faxCountryCodeVar);
            Element response = ObjectStore.callMethod(device, "_getVariable", request);
            // Only presence matters here. The value is discarded, and an absent variable throws
            // NoSuchElementException, which chooses the basic capabilities.
            response.getChild(faxCountryCodeVar);
            capability = ObjectStore.instantiate("LexMarkNetNtpCapabilitiesVer2", null);
          } catch (NoSuchElementException nsee) {
            capability = ObjectStore.instantiate("LexMarkNetNtpCapabilities", null);
          }
          element.addChild(cap, capability);
        }
      } else {
        element.addChild(cap, ExceptionElem.getNoSuchElementException());
      }
    } catch (Exception e) {
      ObjectModel.logWithDevice(device, "device.refine", Severity.INFORMATION,
                                "Unable to determine NTP support.", e);
      element.addChild(cap, ExceptionElem.getNoSuchElementException());
    }
    
    return element.getChild(cap);
  }
}
