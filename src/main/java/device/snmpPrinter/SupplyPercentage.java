package device.snmpPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStore;

/**
 *  Precurser to Status.DeviceStatus.  Stores the value of the
 *  SupplyPercentage rule as the <i>supplyPercentage</i> attribute
 *  and returns it.
 *  </br>
 *  </br>
 *  
 *  Parameters:
 *  	<ul>
 *   		<li>device    Device Object</li>
 *   	</ul>
 **/

public class SupplyPercentage extends LazyEvalElem
{
  
  /** 
   *  The value at which the warning should be given.  For example,
   *  if this value is 40, the warning should be given when the remaining
   *  supplies are below 40 percent.  This value must be compared
   *  to each supply's level.
   */   
  public Element eval(Element obj, ListElem args)
  {
    // The rule is rerun on every eval, and the result overwrites supplyPercentage on the device.
    // StatusDeviceStatus reads this value as the low-supply threshold.
    obj.addChild("supplyPercentage", ObjectStore.callRule("SupplyPercentage",
      new ListElem()));
    return obj.getChild("supplyPercentage");
  }
}
