/*
 * Runs a printer inventory writer over a set of printer devices as a service task. The constructor
 * resolves the writer name and parameters and builds the device list from one of three selection
 * types. runServiceTask then registers a progress observer, drives an ApplyMethod synchronously
 * over that list under a concurrency limit, and in a finally block removes the observation and
 * tells the service context whether the task completed or was stopped. stopServiceTask flags the
 * stop and asks ApplyMethod to end the task with the same id.
 */
package services.printerInventory;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

import services.ServiceProgressPassThrough;
import services.ServiceTask;

import util.ApplyMethod;
import util.Parameter;

/**
 * Service task that runs the printer inventory writer on each of the
 * selected printers through an ApplyMethod.
 */
public class PrinterInventoryTask extends ServiceTask
{
  /**
   * Non-localized text constants.
   */
  private static final String DatabaseWriter = "_PrinterInventoryWritePrinterToDb";
  private static final String MaxConcurrentTasks = "services.printerInventory.maxConcurrentPrinters";
  private static final String ObserverContainer = "_observers";
  
  /**
   * Text values used for logging.  
   */
  private static final String LoggingId   = "objectModel.services.printerInventory";
  private static final String MsgStartPending = "PrinterInventoryTask start pending";
  private static final String MsgExecuting = "PrinterInventoryTask executing";
  private static final String MsgStopPending = "PrinterInventoryTask ending execution";
  private static final String MsgStopped = "PrinterInventoryTask ended execution";
  private static final String MsgProgress = "PrinterInventoryTask progress notification";

  /**
   * Set only by stopServiceTask and read in runServiceTask's finally block to choose between
   * _taskStopped and _taskComplete.
   */
  private boolean _stopped = false;
  
  private int _maxTasks;

  private ApplyMethod _applyMethod;

  private String _writerName;
  private Element _writerParm;

  private Element _deviceIdList;
  private Element _results;
  /**
   * Path of the container that holds one observable object per running task: the service context's
   * name plus "._observedIds".
   */
  private String _observedContainer;

  /**
   * Runs the inventory method on the selected devices, passing progress on
   * to the service, and reports to the service whether the task completed
   * or was stopped.
   */
  public void runServiceTask()
  {
    log.write(LoggingId, Severity.INFORMATION, MsgExecuting);
    // Both paths end in the task id, so tasks with different ids get separate observed objects and
    // observers.
    String devicePath = _observedContainer + "." + getId();
    String observerPath = ObserverContainer + "." + getId();
    // Setup progress observation here.
    try
    {
      // The pass-through observer is stored under _observers.<id> and an empty object under
      // <container>.<id>; addObserver then links that object's "progress" notifications to the
      // observer path.
      ObjectStore.setAttribute (ObserverContainer, getId(), new ServiceProgressPassThrough(_context));
      ObjectStore.setAttribute (_observedContainer, getId(), ObjectStore.instantiate("Object", null));
      ObjectStore.callMethod (devicePath, "addObserver", (new ListElem()).add ("progress").add (observerPath));
      StringElem pathElem = new StringElem(getId());
      Element serviceContext = NullElem.getInstance();
      PrinterInventoryTaskMethod returnMethod = new PrinterInventoryTaskMethod(_writerName, _writerParm);
      // The ApplyMethod is named by the task id, the same id stopServiceTask passes to
      // ApplyMethod.stopTask.
      _applyMethod = new ApplyMethod(pathElem,returnMethod,_deviceIdList,serviceContext,new StringElem(devicePath));
      _applyMethod.setConcurrentTaskLimit(_maxTasks);
      // _results stays null if anything in this block throws before this assignment completes.
      _results = _applyMethod.startSynchronousExecution();
    }
    finally
    {
      
      // Remove progress observation here.
      ObjectStore.callMethod (devicePath, "removeObserver", (new ListElem()).add ("progress").add (observerPath));
      // The cleanup mirrors the setup above and runs even when setup or execution fails.
      ObjectStore.getObject (_observedContainer).removeChild(getId());
      ObjectStore.getObject (ObserverContainer).removeChild(getId());
      // Once stopServiceTask has set the flag, the service is told _taskStopped, even if every
      // device was processed.
      if (_stopped)
      {
        ObjectStore.callMethod (_context, "_taskStopped", (new ListElem()).add(getId()));
      }
      else
      {
        ObjectStore.callMethod (_context, "_taskComplete", (new ListElem()).add(getId()));
      }
    }
    log.write(LoggingId, Severity.INFORMATION, MsgStopped);
  }

  /**
   * stop the task thread
   */
  public void stopServiceTask()
  {
    log.write(LoggingId, Severity.INFORMATION, MsgStopPending);
    // Set flag so we know the termination was not natural.
    _stopped = true;
    
    try
    {
      ApplyMethod.stopTask(getId());
    }
    catch (ObjectStoreException ose)
    {
      // A failed stop is only logged; the flag stays set, so the task is still reported as stopped
      // when it ends.
      log.write(LoggingId, Severity.WARNING, "Problem stopping PrinterInventory task: " + getId());
    }
  }

  public Element getResults()
  {
    return _results;
  }

  private Element getAllDevices()
  {
    ListElem devices = new ListElem();
    // Only devices whose category is exactly "Printer" are kept, and their names are built under
    // "deviceFactory.devices." rather than under the "globals" path iterated here.
    ElementIterator i = ObjectStore.getElement ("globals.deviceFactory.devices").iterator();
    while (i.hasNext())
    {
      String name = "deviceFactory.devices." + i.nextName();
      if (i.next().getChild("category").stringValue().equals("Printer"))
      {
        devices.add(name); 
      }
    }
    return devices;
  }

  private Element getFolderDevices(Element folders)
  {
    // Keys are device paths; the table only tracks which printers were already added, so a printer
    // found in two folders is listed once, in the order it was first seen.
    Hashtable seenDevices = new Hashtable();
    ListElem devices = new ListElem();
    
    for (ElementIterator f = folders.iterator(); f.hasNext();)
    {
      Element devs = ObjectStore.callMethod(f.next().stringValue(), "getDevices", new ListElem());
      for (ElementIterator d = devs.iterator(); d.hasNext();)
      {
        String dev = d.next().stringValue();
        try
        {
          // A device lookup that fails is logged and skipped, so the folder's other devices are
          // still collected; a failure of getDevices on a folder is not caught here.
          if (ObjectStore.getObject(dev).getChild("category").stringValue().equals("Printer"))
          {
            if (!seenDevices.containsKey(dev))
            {
              seenDevices.put(dev, NullElem.getInstance());
              devices.add(dev); 
            }
          }
        }
        catch (ObjectStoreException e)
        {
          log.write(LoggingId, Severity.ERROR, "Problem starting printer inventory for device: " + dev);
        }
      }
    }
    return devices;
  }

  public PrinterInventoryTask(Element svcConfigPtr, Element taskId, Element parms) throws ObjectStoreException
  {
    super(svcConfigPtr, taskId.stringValue());
    Element writerData = parms.getChild("writerData");
    Element printerSelection = parms.getChild("printerSelection");
    String selectionType = printerSelection.getChild("typeName").stringValue();
    Element printerSelectionData = (Element)printerSelection.getChild ("typeData").clone();

    _writerName = writerData.getChild("writerName").stringValue();
    _writerParm = (Element)writerData.getChild("writerParams").clone();
    
    // The limit is read as a string with default "2" and then parsed, so a non-numeric value makes
    // parseInt throw NumberFormatException from the constructor.
    _maxTasks = Integer.parseInt (Parameter.get(MaxConcurrentTasks, "2"));
    _observedContainer = ObjectStore.getName(_context) + "._observedIds";
    
    // The generic "_DatabaseWriter" is replaced by the printer inventory write method; any other
    // writer name is used as given.
    if (_writerName.equals("_DatabaseWriter"))
    {
      _writerName = DatabaseWriter;
    }
    
    // Initialize the deviceList.
    if (selectionType.equals("all"))
    {
      _deviceIdList = getAllDevices();
    }
    else if (selectionType.equals("folderList"))
    {
      _deviceIdList = getFolderDevices(printerSelectionData);
    }
    else if (selectionType.equals("deviceIdList"))
    {
      // A deviceIdList selection uses the cloned typeData as is, with no category or duplicate
      // check.
      _deviceIdList = printerSelectionData;
    }
    else
    {
      // Any other typeName ends construction with an ObjectStoreException.
      throw (new ObjectStoreException());
    }
    log.write(LoggingId, Severity.INFORMATION, MsgStartPending);
  }
}
