package services.deviceStatus;

/** Configuration operation for the DeviceStatus alert-based service.
 */
public class Configure extends services.alertBasedServices.Configure
{

  /**
   * Matches the name returned by the DeviceStatus Service class.
   */
  protected String getServiceName()
  {
  return "DeviceStatus";
  }

  }
