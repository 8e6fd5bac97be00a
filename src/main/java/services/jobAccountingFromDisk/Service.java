/*
 * Runs the lifecycle commands of the job accounting from disk service. The command word comes from
 * the constructor's parameter list, not from the eval arguments, and is matched without regard to
 * case. Start and stop turn observation of the device factory on or off, but only when the service
 * data has a true isAllActive flag. Reset discards the service's persistent queue. Run fills in
 * the writer configuration and a task id when the caller left them out, builds a
 * JobAccountingFromDiskTask, hands it to _runTask and turns its results into service feedback.
 */
package services.jobAccountingFromDisk;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import util.PersistentQueue;

/**
 * This class determines which job accounting from disk task will be performed
 * and performs the initialization.
 */
public class Service extends OperationElem
{
  /**
   * The non-localized text values used for logging.  
   */
  private static final String LoggingId   = "objectModel.services.jobAccountingFromDisk";
  private static final String MsgMethod   = "JobAccountingFromDisk: invoking- ";
  private static final String MsgRunMethod   = "JobAccountingFromDisk: invoking run";
  private static final String MsgJobAccountingTask = "preparing JobAccountingFromDisk task";

  private static final StringElem PASSWORD = new StringElem("******");

  /**
   * Dispatches to the service method named by the first constructor parameter.
   *
   * @param evalContext the service element
   * @param parameters list of arguments
   * @exception ObjectStoreException thrown if there is a problem with the data model tree
   * @return the result of the invoked method
   */
  public Element eval(Element evalContext, ListElem parameters) throws ObjectStoreException
  {
    // The command is fixed when this operation element is built, so one instance always runs the
    // same command; lowercasing lets "Start" and "START" both reach start, and an unknown command
    // falls through to a null element.
    String method = _parameters.getChild(0).stringValue().toLowerCase();
    log.write(LoggingId, Severity.INFORMATION, MsgMethod + method);
    if (method.equals("startup"))  return startup (evalContext, parameters);
    if (method.equals("start" ))   return start  (evalContext, parameters);
    if (method.equals("stop"  ))   return stop   (evalContext, parameters);
    // "shutdown" is sent straight to stop, so it behaves exactly like "stop".
    if (method.equals("shutdown")) return stop   (evalContext, parameters);
    if (method.equals("reset" ))   return reset  (evalContext, parameters);
    if (method.equals("persist"))  return persist(evalContext, parameters);
    if (method.equals("run"   ))   return run    (evalContext, parameters);
    return NullElem.getInstance();
  }

  private Element startup (Element context, ListElem args)
  {
    return start(context, args);
  }
  
  private Element start (Element context, ListElem args)
  {
    Element metricsData;
    try
    {
      metricsData = services.Service.getServiceData (context);
      // If the service data or its isAllActive child is missing, the NoSuchElementException below
      // is swallowed and start still reports TRUE without observing anything.
      if (metricsData.getChild("isAllActive").booleanValue())
      {
        JobAccountingFromDisk.observeDeviceFactory (context, true);
      }
    }
    catch (NoSuchElementException e)
    {
    }
    return BooleanElem.TRUE;
  }

  private Element stop (Element context, ListElem args)
  {
    Element metricsData;
    try
    {
      metricsData = services.Service.getServiceData (context);
      if (metricsData.getChild("isAllActive").booleanValue())
      {
        // Passing false undoes the observation that start set up with true; as in start, nothing
        // happens unless isAllActive is true at the time of the call.
        JobAccountingFromDisk.observeDeviceFactory (context, false);
      }
    }
    catch (NoSuchElementException e)
    {
    }
    return NullElem.getInstance();
  }

  private Element shutdown (Element context, ListElem args)
  {
    stop (context, args);
    return NullElem.getInstance();
  }

  private Element reset (Element context, ListElem args)
  {
    // The queue is deleted by the fixed name "JobAccountingFromDisk"; the context and arguments
    // are not consulted.
    PersistentQueue.delete ("JobAccountingFromDisk");
    return NullElem.getInstance();
  }
 
  private Element persist (Element context, ListElem args)
  {
    return NullElem.getInstance();
  }
  
  private Element run (Element context, ListElem args)
  {
    try
    {
      // The first argument is the task's parameter map, and it is changed in place: writerData is
      // added to it when absent.
      Element parms = args.getChild(0);
      if (!parms.hasChild("writerData"))
      {
        Element search = new MapElem();
        search.addChild("name", new StringElem("writerData"));
        // The stored writerData is fetched by calling this service's Configure element with "Get"
        // and a map that names the entry.
        parms.addChild("writerData", ObjectStore.callMethod(context, "Configure", (new ListElem()).add("Get").add(search)));
      }
      
      if (log.isLoggingEnabled(Severity.INFORMATION, LoggingId))
      {
        try
        {
          // The log line is built from a clone whose writerParams gets the masked password, so the
          // printed configuration shows "******" in place of userPassword; an ObjectStoreException
          // here only skips the log line.
          Element temp = (Element)parms.getChild("writerData").clone();
          temp.getChild("writerParams").addChild("userPassword", PASSWORD);
          log.write(LoggingId, Severity.INFORMATION, MsgRunMethod + temp.print("\nwriterData"));   
        }
        catch (ObjectStoreException e) {}
      }

      Element taskId;
      JobAccountingFromDiskTask serviceTask;
      try
      {
        // A taskId supplied in parms is used as is; only when parms has none is a fresh id
        // requested from the object store.
        taskId = parms.getChild("taskId");
      }
      catch (NoSuchElementException e)
      {
        taskId = ObjectStore.callMethod(context, "GetUniqueId", new ListElem());
      }
      serviceTask = new JobAccountingFromDiskTask(context, taskId, parms);
      
      ListElem objectToSchedule = new ListElem();
      objectToSchedule.add(new ObjectElem(serviceTask));
      log.write(LoggingId, Severity.INFORMATION, MsgJobAccountingTask);
      // The task is wrapped in an ObjectElem because _runTask takes elements; a false answer, like
      // an ObjectStoreException anywhere above, ends in the application-failure code below.
      if (ObjectStore.callMethod(context, "_runTask", objectToSchedule).booleanValue())
      {
        return services.Service.generateServiceFeedback(((JobAccountingFromDiskTask)serviceTask).getResults());
      }
    }
    catch (ObjectStoreException e)
    {
      log.write(LoggingId, Severity.ERROR, "Error in run method.", e);
    }
    return (Element)services.Service.RC_APPLICATION_FAILURE.clone();
  }

  public Service(ListElem parameters)
  {
    _parameters = parameters;
  }

  private ListElem _parameters;
}
