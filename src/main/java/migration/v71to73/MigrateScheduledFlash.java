/*
 * Converts the parameters of every scheduled Flash action in the service manager's "_schedule"
 * data into a per-device map. When there is no Flash entry, migrate returns without changes.
 */
package migration.v71to73;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;

import migration.Migrate;

public class MigrateScheduledFlash implements Migrate
{
  public MigrateScheduledFlash()
  {
  }

  public void migrate( String input, String output,
                       String type, String extra )
  {
    Element data;
    
    try
    {
      data = ObjectStore.callMethod(
        "serviceManager", "GetServiceData",
        new ListElem().add("_schedule"))
        .getChild("Flash");
    }
    catch (NoSuchElementException nsee)
    {
      // No scheduled flash operations
      return;
    }
    
    Element e;
    ElementIterator i = data.iterator();
    while (i.hasNext())
    {
      e = i.next();
      e.setChild("parameters", convertFlashParams(e.getChild("parameters")));
    }
  }
  
  /**
   * For example, parameters holding one entry {flashFileName F, deviceList [d1, d2]} become {data:
   * {d1: [F], d2: [F]}}; each device name keys a list holding that entry's file.
   */
  private Element convertFlashParams(Element e)
  {
    Element flashParams = new MapElem();
    Element data = new MapElem();
    flashParams.addChild("data", data);
    ElementIterator i = e.iterator();
    while (i.hasNext())
    {
      // e is reused: it first holds the old parameters and then each entry within them.
      e = i.next();
      Element flashFileName = e.getChild("flashFileName");
      ElementIterator j = e.getChild("deviceList").iterator();
      while (j.hasNext())
      {
        data.addChild(j.next().stringValue(), 
                      new ListElem().add(flashFileName));
      }
    }
    return flashParams;
  }
}
