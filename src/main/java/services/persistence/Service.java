/*
 * Drives persistence of the object model's registered persistent elements. Start replaces any
 * existing schedule with periodic "persist" runs, plus optional "persistPurge" runs, registered at
 * the serviceManager with lowest priority. Stop cancels that schedule, stops the queue writer
 * thread and asks serviceManager._persistServices to persist once more. Persist walks the
 * PersistentElem registry, calling each element with the given arguments while skipping any whose
 * id starts with one already visited in the same pass, then saves parameters and queue properties.
 * Reset deletes the ".elm" files in the data directory and removes the stored parameters.
 */
package services.persistence;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.PersistentElem;
import core.StringElem;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Vector;

import logging.Severity;
import logging.log;

import services.alertBasedServices.QueueWriterThread;

import util.Parameter;
import util.PersistentQueue;

/**
 * Service that schedules and performs the persisting of the registered
 * persistent elements, and removes persisted element files on reset.
 */
public class Service extends OperationElem
{
  /**
   * The non-localized text values used for logging.  
   */
  private static final String LoggingId   = "services.persistence";
  private static final String MsgMethod   = "Persistence: invoking- ";
  private static final String MsgRunMethod   = "Persistence: invoking run";
  private static final String PersistServices   = "serviceManager._persistServices";

  /**
   * Holds the ids seen during the current persistElements pass; it is static, so every instance of
   * this class shares it, and it is cleared at the start of each pass.
   */
  private static Vector _persistedElements = new Vector();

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
    String method = _parameters.getChild(0).stringValue().toLowerCase();
    log.write(LoggingId, Severity.INFORMATION, MsgMethod + method);
    if (method.equals("startup"))  return startup (evalContext, parameters);
    if (method.equals("start" ))   return start  (evalContext, parameters);
    if (method.equals("stop"  ))   return stop   (evalContext, parameters);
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
    // Unscheduling first keeps a repeated start from leaving two schedules for the "Persistence"
    // service.
    unscheduleRuns (context);
    scheduleRuns(context);
    return BooleanElem.TRUE;
  }

  private Element stop (Element context, ListElem args)
  {
    unscheduleRuns (context);
    // The order is: no more scheduled runs, then the queue writer stopped, then one last persist
    // through serviceManager._persistServices.
    QueueWriterThread.stop();
    ObjectStore.callMethod(PersistServices, (new ListElem()).add("persist"));
    return NullElem.getInstance();
  }

  private Element shutdown (Element context, ListElem args)
  {
    stop (context, args);
    return NullElem.getInstance();
  }

  private Element reset (Element context, ListElem args)
  {
    removeElements(context);
    Parameter.remove();
    return NullElem.getInstance();
  }  
 
  private Element persist (Element context, ListElem args)
  {
    persistElements(context, args);
    Parameter.persist();
    PersistentQueue.saveProperties();
    return NullElem.getInstance();
  }  
 
  /** Runs the persist services and reports that the service is done running.
   */  
  private Element run (Element evalContext, ListElem args)
  {
    Element result;
    log.write(LoggingId, Severity.INFORMATION, MsgRunMethod);
    // The run arguments are passed unchanged to _persistServices, and the service is reported done
    // before the success map is built.
    ObjectStore.callMethod(PersistServices, args);
    ObjectStore.callMethod(evalContext, "_serviceDoneRunning", new ListElem());
    result = new MapElem();
    result.addChild("state", services.Service.RC_SUCCESS_ELEM);
    return result;
  }

  private Element scheduleRuns (Element context)
  {
    MapElem args;
    StringElem frequency;
    int interval;
    
    // The interval is in minutes and defaults to 5: a value of 10 yields frequency "minute.10" and
    // schedules the "persist" method, while zero or a negative value schedules nothing.
    interval = Parameter.get("services.persistence.persist", 5);
    if (interval > 0)
    {
      args = new MapElem();
      frequency = new StringElem(("minute." + interval));
      args.addChild ("frequency", frequency);
      args.addChild ("_priority", new StringElem("lowest"));
      ObjectStore.callMethod("serviceManager", "ScheduleService", (new ListElem()).add("Persistence").add(args).add("persist"));
    }
    
    // Purge defaults to 0, so "persistPurge" is scheduled only when services.persistence.purge is
    // set to a positive number of minutes.
    interval = Parameter.get("services.persistence.purge", 0);
    if (interval > 0)
    {
      args = new MapElem();
      frequency = new StringElem(("minute." + interval));
      args.addChild ("frequency", frequency);
      args.addChild ("_priority", new StringElem("lowest"));
      ObjectStore.callMethod("serviceManager", "ScheduleService", (new ListElem()).add("Persistence").add(args).add("persistPurge"));
    }

    return NullElem.getInstance();
  }
  
  private void unscheduleRuns (Element context)
  {
    try
    {
      // Any ObjectStoreException from unscheduling is ignored, so start and stop still go on to
      // their next steps.
      ObjectStore.callMethod("serviceManager", "UnscheduleService", (new ListElem()).add("Persistence"));
    }
    catch (ObjectStoreException e)
    {
    }
  }

  private void persistElements (Element context, ListElem args)
  {
    // The overload with no argument only empties the shared list of ids left from the previous
    // pass.
    alreadyPersisted();
    for(Enumeration uuids = PersistentElem.getRegistry();uuids.hasMoreElements();)
    { 
      String uuid = (String)uuids.nextElement();
      // Matching is by string prefix and depends on registry order: if "globals" is enumerated
      // before "globals.devices", the second is logged as already persisted and not called, while
      // in the other order both are called.
      if (alreadyPersisted(uuid))
      {
        log.write(LoggingId, Severity.INFORMATION, "Already persisted " + uuid);
      }
      else
      {
        try
        {
          // Each element is called by its id with the persist arguments; any exception is logged
          // with a dump and the loop moves on to the next id.
          ObjectStore.callMethod(uuid, args);
          log.write(LoggingId, Severity.INFORMATION, "Persisted " + uuid);
        }
        catch (Exception e)
        {
          log.dump(LoggingId, Severity.ERROR, "Did not persist " + uuid, e);
        }
      }
    }
  }

  private void removeElements (Element context)
  {
    log.write(LoggingId, Severity.INFORMATION, "removeElements");
    // The data directory defaults to the current directory when directories.dataDir is not set.
    File dataDir = (new File(Parameter.get("directories.dataDir",".")));
    String [] files;
    files = dataDir.list(new FilenameFilter()
    {
      @Override
      public boolean accept(File dir,String name)
      {
        // Only names ending in ".elm" are selected, so other files in the directory are left in
        // place.
        return name.endsWith(".elm");
      } 
    });
    
    // list() returns null when the data directory cannot be read
    if (files == null)
    {
      return;
    }
    for (int i = 0; i < files.length; i++)
    {
      log.write(LoggingId, Severity.INFORMATION, "Deleted " + files[i]);
      (new File(dataDir, files[i])).delete();
    }
  }
  
  private static boolean alreadyPersisted(String element)
  {
    boolean result = false;
    // The loop stops at the first recorded id that is a prefix of element; an id is a prefix of
    // itself, so a duplicate id is also reported as persisted.
    for(Enumeration elements = _persistedElements.elements();elements.hasMoreElements() && !result;)
    {
      String k = (String)elements.nextElement();
      if (element.startsWith(k))
      {
        result = true;
      }
    }
    // The id is recorded whether or not it matched, so later ids are tested against it too.
    _persistedElements.addElement(element);
    return result;
  }

  private static void alreadyPersisted()
  {
    _persistedElements.removeAllElements();
  }

  public Service(ListElem parameters)
  {
    _parameters = parameters;
  }

  private ListElem _parameters;
}
