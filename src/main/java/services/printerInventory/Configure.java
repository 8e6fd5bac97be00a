package services.printerInventory;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import services.alertBasedServices.DatabaseWriter;

/**
 * Gets, sets and tests the configuration data of the printer inventory service.
 *
 *<strong>Arguments</strong>
 *
 *<dl>
 *<dt><strong>method</strong></dt>
 *<dd>An element indicating what method to invoke: "Get", "Set" or "Test".</dd>
 *
 *<p><dt><strong>arguments</strong></dt>
 *<dd>A map whose "name" names the configuration entry; "Set" also takes the new value as "data",
 *    and "Test" may take the configuration to test as "data".</dd>
 *</dl>
 */
public class Configure extends OperationElem
{
  /**
   * The non-localized text values used for logging.  
   */
  private static final String LoggingId   = "objectModel.services.printerInventory";
  private static final String MsgGet = "PrinterInventoryService Configure: get()- ";
  private static final String MsgSet = "PrinterInventoryService Configure: set()- ";
  private static final String MsgTest = "PrinterInventoryService Configure: test()- ";

  /**
   * Logged in place of the password of the writer parameters.
   */
  private static final StringElem PASSWORD = new StringElem("******");

  /**
  * Calls into the configuration method named by the first argument.
  *
  * @param context the service element
  * @param parameters list of arguments
  * @exception ObjectStoreException thrown if there is a problem with the data model tree
  * @return the result of the invoked method
  */
  public Element eval (Element context, ListElem parameters) throws ObjectStoreException
  {
    // removeChild drops the method name, so the argument map moves to index 0. Method names are
    // case-sensitive here, unlike in Service.eval.
    String method = parameters.removeChild(0).stringValue();
    Element arg;
    try
    {
      arg = parameters.getChild(0);
    }
    catch (NoSuchElementException e)
    {
      // With no second argument, arg is null.
      arg = null;
    }
    
    if (method.equals("Get" )) return get (context, arg);
    if (method.equals("Test")) return test(context, arg);
    if (method.equals("Set" )) return set (context, arg);
    return NullElem.getInstance();
  }

  private Element get (Element context, Element parms)
  {
    String key  = parms.getChild("name").stringValue();
    log.write(LoggingId, Severity.INFORMATION, MsgGet + key);
    return (services.Service.getServiceData(context)).getChild(key);
  }

  private Element set (Element context, Element parms)
  {
    String key = parms.getChild("name").stringValue();
    Element value = parms.getChild("data");
    if (log.isLoggingEnabled(Severity.INFORMATION, LoggingId))
    {
      log.write(LoggingId, Severity.INFORMATION, MsgSet + key);
      
      // Only writerData is logged in full, and then as a clone with the password masked, so the
      // value stored below keeps the real password.
      if (key.equals("writerData"))
      {
        try
        {
          Element temp = (Element)value.clone();
          temp.getChild("writerParams").addChild ("userPassword", PASSWORD);
          log.write(LoggingId, Severity.INFORMATION, MsgSet + temp.print("\n" + key));   
        }
        catch (ObjectStoreException e) {}
      }
    }
    
    (services.Service.getServiceData(context)).addChild(key, value);
    return NullElem.getInstance();
  }

  private Element test (Element context, Element parms)
  {
    String testing = parms.getChild("name").stringValue();
    log.write(LoggingId, Severity.INFORMATION, MsgTest + testing);

    Element writerParams;
    try
    {
      // The writer parameters in "data" are tested when present; otherwise the stored
      // configuration named by "name" is used.
      writerParams = parms.getChild("data").getChild("writerParams");
    }
    catch (NoSuchElementException e)
    {
      writerParams = get(context, parms).getChild("writerParams");
    }

    Element result = new MapElem();
    try
    {
      // Only "writerData" triggers a real database access. Any other name reports success without
      // a check.
      if (testing.equals("writerData"))
      {
        DatabaseWriter.accessDatabase (writerParams);
      }
      result.addChild("state", services.Service.RC_SUCCESS_ELEM);
    }
    catch (ObjectStoreException e)
    {
      result.addChild("state", services.Service.RC_ERROR_ELEM);
    }
    
    return result;
  }  
}
