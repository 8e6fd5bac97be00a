/*
 * Builds the device's supplies list from one supply-characteristics request. Each numbered record
 * becomes a map with its id and name, plus a type, and sometimes a color or photo flag, when the
 * description is recognised. Type comes from testing the description against a fixed chain of
 * suffix, substring and exact-name checks, and some compact device tokens also get a readable
 * label from the fields below. Records are added through NameIdMap to a result holding "id" and
 * "name" maps. The result is then stored on the path under this rule's name.
 */
package device.lexNpaPrinter;

import core.BooleanElem;
import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

import device.NameIdMap;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * Returns the object which lists the device supplies
 */
public class Supplies extends LazyEvalElem
{
  
  /**
   * Display labels for compact device tokens such as "holepunchbox". These are instance fields, so
   * one element object is shared by every matching record of every evaluation on this instance.
   */
  private StringElem _HOLE_PUNCH_BOX = new StringElem("Hole Punch Box");
  private StringElem _FUSER = new StringElem("Fuser");
  private StringElem _TRANSFER_BELT = new StringElem("Transfer Belt");
  private StringElem _PC_BELT = new StringElem("PC Belt");
  private StringElem _COATING_ROLL = new StringElem("Coating Roller");
  private StringElem _BLACK_PRINTHEAD = new StringElem("Black Print Head");
  private StringElem _COLOR_PRINTHEAD = new StringElem("Color Print Head");
  private StringElem _THIN_COAT = new StringElem("Thin Coat");
  private StringElem _FUSER_CLEANER = new StringElem("Fuser Cleaner");
  private StringElem _OIL_BOTTLE = new StringElem("Oil Bottle");
  private StringElem _TRANSFER_DRUM = new StringElem("Transfer Drum");
  private StringElem _TRAY1_PICKUP_ROLLER = new StringElem("Tray 1 Pickup Roller");
  private StringElem _TRAY2_PICKUP_ROLLER = new StringElem("Tray 2 Pickup Roller");

  /**
   * Evaluates the object
   * @param path object path
   * @param params method params
   * @return rule value
   */
  public Element eval(Element path, ListElem params)
  {
    // Both child maps are created up front, so the result has "id" and "name" even when the
    // response reports zero records.
    Element supplies = new MapElem();
    supplies.addChild("id", new MapElem());
    supplies.addChild("name", new MapElem());

    // A CommunicationException anywhere in this block is rethrown unchanged and stores nothing on
    // the path. Any other failure takes the logging path at the end, which records an exception
    // marker and throws.
    try
    {
      Element device = ObjectModel.getDevice(path);

      // ----------------------------------------------------------------------
      // Create the request object that gets the supply characteristics
      // ----------------------------------------------------------------------
      Element cmd = ObjectStore.callMethod("commands", "newCommand",
        new ListElem().add("Npa.Request.LexmarkExtension.BaseCommandExtension.DeviceCharacteristics.SupplyCharacteristics"));

      // The reply carries a "count" and numbered records, each with ".id" and ".description"
      // children.
      Element response =
        ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(device).add(cmd));

      // ----------------------------------------------------------------------
      // Parse all the available consumable records from the response object
      // ----------------------------------------------------------------------
      int numRecords = response.getChild("count").intValue();

      // Records are read as "0.id", "0.description", "1.id" and so on up to count minus one. A
      // missing key throws and abandons the whole list, not just that record.
      for (int i = 0; i < numRecords; i++)
      {
        // type stays null when no test below matches. Such a record still joins the list, but with
        // only its id and name.
        String type = null;
        Element tempsupplies = new MapElem();

        // ----------------------------------------------------------------------
        // Get the id 
        // ----------------------------------------------------------------------
        tempsupplies.addChild(response.getChild(Integer.toString(i) + ".id"), "id");

        // ----------------------------------------------------------------------
        // Get the name of the consumable for later parsing
        // ----------------------------------------------------------------------
        Element tempName = response.getChild(Integer.toString(i) + ".description");

        // ----------------------------------------------------------------------
        // Add the consumable name or description to the temp list
        // ----------------------------------------------------------------------
        tempsupplies.addChild(tempName, "name");

        // ----------------------------------------------------------------------
        // Get the consumable name, used to derive its type and color
        // ----------------------------------------------------------------------
        String strTempName = tempName.stringValue();
        // type_id selects the branch of the switch below. 1 means ink (photo flag, then color), 2
        // means toner or drum (color only), and 0 adds nothing more.
        int type_id = 0;

        // ----------------------------------------------------------------------
        // Derive the type of the consumable from its name and set it to the
        // temp list
        // ----------------------------------------------------------------------
        if (strTempName.toLowerCase().endsWith("toner"))
        {
          // The order of tests matters. For example, "Cyan Toner" ends with "toner" and stops here
          // with type Toner and type_id 2, never reaching the later checks.
          type = "Toner";
          type_id = 2;
        }
        else if (strTempName.toLowerCase().indexOf("ink") != -1)
        {
          // This is a substring match on the lowercased description, so "ink" anywhere in the name
          // selects this branch.
          type = "Ink";
          type_id = 1;
        }
        else if (strTempName.equalsIgnoreCase("image drum"))
        {
          // The exact names "image drum" and "transferdrum" are tested before the generic "drum"
          // suffix further down. Both end in "drum" and would otherwise get type_id 2 and a
          // derived color. Here the color is fixed to Multi, and type_id stays 0.
          type = "Drum";
          tempsupplies.addChild("color", new StringElem("Multi"));
        }
        else if (strTempName.equalsIgnoreCase("transferdrum"))
        {
          tempsupplies.addChild("name", _TRANSFER_DRUM);
          type = "Drum";
        }
        else if (strTempName.toLowerCase().endsWith("drum"))
        {
          // Any other name ending in "drum" gets type_id 2. For example, "Magenta Drum" gets type
          // Drum and, from the prefix test below, color Magenta.
          type = "Drum";
          type_id = 2;
        }
        else if (strTempName.equalsIgnoreCase("staples"))
        {
          type = "Staples";
        }
        else if (strTempName.equalsIgnoreCase("waste bottle"))
        {
          type = "Container";
        }
        else if (strTempName.equalsIgnoreCase("fixing oil"))
        {
          type = "Oil";
        }
        else if (strTempName.equalsIgnoreCase("process cartridge"))
        {
          type = "Process Cartridge";
        }
        else if (strTempName.equalsIgnoreCase("holepunchbox"))
        {
          // From here on, each compact token gets a readable label stored under name, together
          // with its type. None of these set type_id, so no color is added.
          tempsupplies.addChild("name", _HOLE_PUNCH_BOX);
          type = "Container";
        }
        else if (strTempName.equalsIgnoreCase("fuser"))
        {
          tempsupplies.addChild("name", _FUSER);
          type = "Fuser";
        }
        else if (strTempName.equalsIgnoreCase("transferbelt"))
        {
          // --------------------------------------------------------------------
          // On devices with family ID 38 the transfer belt is reported
          // as a PC belt
          // --------------------------------------------------------------------
          if (device.getChild("familyId").intValue() == 38)
          {
            tempsupplies.addChild("name", _PC_BELT);
          }
          else
          {
            tempsupplies.addChild("name", _TRANSFER_BELT);
          }

          // The type is the same for both labels; only the displayed name depends on the family
          // id.
          type = "Transfer Belt";
        }
        else if (strTempName.equalsIgnoreCase("coatingroll"))
        {
          tempsupplies.addChild("name", _COATING_ROLL);
          type = "Drum";
        }
        else if (strTempName.equalsIgnoreCase("blackprinthead"))
        {
          tempsupplies.addChild("name", _BLACK_PRINTHEAD);
          type = "Print Head";
        }
        else if (strTempName.equalsIgnoreCase("colorprinthead"))
        {
          tempsupplies.addChild("name", _COLOR_PRINTHEAD);
          type = "Print Head";
        }
        else if (strTempName.equalsIgnoreCase("thincoat"))
        {
          tempsupplies.addChild("name", _THIN_COAT);
          type = "Thin Coat";
        }
        else if (strTempName.equalsIgnoreCase("fusercleaner"))
        {
          tempsupplies.addChild("name", _FUSER_CLEANER);
          type = "Fuser Cleaner";
        }
        else if (strTempName.equalsIgnoreCase("oilbottle"))
        {
          tempsupplies.addChild("name", _OIL_BOTTLE);
          type = "Container";
        }
        else if (strTempName.equalsIgnoreCase("pickup:tray1"))
        {
          tempsupplies.addChild("name", _TRAY1_PICKUP_ROLLER);
          type = "Pickup Roller";
        }
        else if (strTempName.equalsIgnoreCase("pickup:tray2"))
        {
          tempsupplies.addChild("name", _TRAY2_PICKUP_ROLLER);
          type = "Pickup Roller";
        }

        // Color and photo are only considered once a type was recognised.
        if (type != null)
        {
          tempsupplies.addChild(new StringElem(type), "type");

          switch(type_id)
          {
            case 1 : //Ink
            {
              // Ink records always get a photo flag, which is TRUE only when the description ends
              // in "photo cartridge". There is no break, so control continues into the color test.
              if (strTempName.toLowerCase().endsWith("photo cartridge"))
              {
                tempsupplies.addChild(BooleanElem.TRUE, "photo");
              }
              else
              {
                tempsupplies.addChild(BooleanElem.FALSE, "photo");
              }
            }
            // ink falls through to also get a color
            case 2 : //Toner
            {
              // This tests the prefix of the lowercased description. Anything not starting with
              // cyan, magenta, yellow or multi falls to Black. So "Black Ink Cartridge" gives type
              // Ink, photo FALSE and color Black.
              if (strTempName.toLowerCase().startsWith("cyan"))
              {
                tempsupplies.addChild(new StringElem("Cyan"), "color");
              }
              else if (strTempName.toLowerCase().startsWith("magenta"))
              {
                tempsupplies.addChild(new StringElem("Magenta"), "color");
              }
              else if (strTempName.toLowerCase().startsWith("yellow"))
              {
                tempsupplies.addChild(new StringElem("Yellow"), "color");
              }
              else if (strTempName.toLowerCase().startsWith("multi"))
              {
                tempsupplies.addChild(new StringElem("Multi"), "color");
              }
              else
              {
                tempsupplies.addChild(new StringElem("Black"), "color");
              }
              
              break;
            }
          }
        }

        // ----------------------------------------------------------------------
        //  Add the tempsupplies to the master list
        // ----------------------------------------------------------------------
        NameIdMap.addItem(supplies, tempsupplies);
      }

      // The finished list is stored on the path under this rule's name, then returned.
      path.addChild(supplies, getName());

      return supplies;
    }
    catch (CommunicationException ex)
    {
      // ----------------------------------------------------------------------
      // Rethrow communication exception so that the caller can handle it
      // ----------------------------------------------------------------------
      throw ex;
    }
    catch (Exception ex)
    {
      // ----------------------------------------------------------------------
      // Log error
      // ----------------------------------------------------------------------
      ObjectModel.logWithDevice(path, "objectModel", Severity.ERROR, "Supplies.eval()", ex);
      // On failure the exception marker is stored under the same name before
      // NoSuchElementException reaches the caller, so the path records that the evaluation failed.
      path.addChild(ExceptionElem.getNoSuchElementException(), getName());
      throw new NoSuchElementException();
    }
  }
}
