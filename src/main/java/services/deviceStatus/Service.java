/*
 * Supplies the name "DeviceStatus" to the inherited alert-based service and passes constructor
 * arguments unchanged to it.
 */
package services.deviceStatus;

import core.ListElem;

/** The DeviceStatus alert-based service.
 */
public class Service extends services.alertBasedServices.Service
{

  protected String getServiceName()
  {
  return "DeviceStatus";
  }

  public Service(ListElem args)
  {
  super(args);
  }

}
