package services.jobAccounting;

/** Configuration operation for the JobAccounting alert-based service.
 */
public class Configure extends services.alertBasedServices.Configure
{

  protected String getServiceName()
  {
  // The service name the shared alert-based Configure works with.
  return "JobAccounting";
  }

  }
