/*
 * Names the alert-based service "JobAccounting" and passes its constructor arguments straight to
 * the shared base service.
 */
package services.jobAccounting;

import core.ListElem;

/** The JobAccounting alert-based service.
 */
public class Service extends services.alertBasedServices.Service
{

  protected String getServiceName()
  {
  return "JobAccounting";
  }

  public Service(ListElem args)
  {
  super(args);
  }

}
