/*
 * Handles one device of a printer inventory run. The ApplyMethod passes in the device path, and
 * the task's writer is called with the device, the writer parameters and time fields shared by the
 * whole run. The outcome is recorded on the entry as successful, failed, or failed with no
 * retries, and is also returned as a map holding "state".
 */
package services.printerInventory;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

import services.alertBasedServices.DatabaseWriter;

import util.ApplyMethodAdapter;
import util.Parameter;

/**
 * Specific implementation of the return method that an ApplyMethod will use to
 * provide feedback to its observers.
 */
public class PrinterInventoryTaskMethod extends ApplyMethodAdapter
{
  /**
   * Non-localized text values used for logging.
   */
  private static final String LoggingId   = "objectModel.services.printerInventory";
  private static final String Success   = "PrinterInventoryTaskMethod: Successful printer inventory- ";
  private static final String Failure = "PrinterInventoryTaskMethod: Failure printer inventory- ";
  private static final String GeneralError = "PrinterInventoryTaskMethod: General Exception- ";
  private static final String ObjectStoreError = "PrinterInventoryTaskMethod: Object Store Exception- ";

  public Element evaluate (Element implParms)
  {
    String deviceId = implParms.stringValue();
    Element returnValues = new MapElem();
    try
    {
      // This only checks that the device still exists; a missing device fails with no retries and
      // logs a warning rather than an error.
      ObjectStore.getObject(deviceId);
      try
      {
        ListElem evalData = (new ListElem())
          .add(deviceId)
          .add(_writerParm)
          .add(_timeFields);
        // A false answer from the writer and an ObjectStoreException both go through setFailed,
        // unlike the setFailedNoRetries path taken for any other exception below.
        if (ObjectStore.callMethod (_writerName, evalData).booleanValue())
        {
          setSuccessful(implParms);
          returnValues.addChild("state", services.Service.RC_SUCCESS_ELEM);
          log.write(LoggingId, Severity.INFORMATION, Success + deviceId);
        }
        else
        {
          setFailed (implParms);
          returnValues.addChild("state", services.Service.RC_ERROR_ELEM);
          log.write(LoggingId, Severity.INFORMATION, Failure + deviceId);
        }
      }
      catch (ObjectStoreException e)
      {
        setFailed(implParms);
        returnValues.addChild("state", services.Service.RC_ERROR_ELEM);
        log.write(LoggingId, Severity.ERROR, ObjectStoreError, e);
      }
      catch (Exception e)
      {
        setFailedNoRetries(implParms);
        returnValues.addChild("state", services.Service.RC_ERROR_ELEM);
        log.write(LoggingId, Severity.ERROR, GeneralError, e);
      }
    }
    catch (ObjectStoreException e)
    {
      setFailedNoRetries (implParms);
      returnValues.addChild("state", services.Service.RC_ERROR_ELEM);
      log.write(LoggingId, Severity.WARNING, "The specified device, " + deviceId + ", is no longer in the ObjectStore.");
    }
    return returnValues;
  }

  private String _writerName;
  private Element _writerParm;
  private Element _timeFields;

  /**
   * Creates the method that writes the inventory with the given writer.
   */
  public PrinterInventoryTaskMethod (String writerName, Element writerParm)
  {
    _writerName = writerName;
    _writerParm = writerParm;
    // The time fields are taken once, when the method is built, so every device in the run carries
    // the same values; the entry under "TIME_UTC NUMBER(10)" is then moved to the key
    // "START_TIME_UTC NUMBER(10)".
    _timeFields = DatabaseWriter.getCurrentTimeFields();
    // Set start time.
    _timeFields.addChild("START_TIME_UTC NUMBER(10)", _timeFields.removeChild("TIME_UTC NUMBER(10)"));
    // The retry count defaults to 2 when services.printerInventory.NumberOfRetries is not set.
    setNumberOfRetries(Parameter.get("services.printerInventory.NumberOfRetries", 2));
  }
}
