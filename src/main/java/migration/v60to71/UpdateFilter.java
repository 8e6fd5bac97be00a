package migration.v60to71;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;

public class UpdateFilter
{

  /**
   * Builds a migrated copy of the filter list and returns it only when at least one condition was
   * rewritten or dropped; otherwise it returns null. Operands are read by pulling extra elements
   * from the same enumeration, so each branch decides how many list entries it consumes.
   */
  public ListElem getFilter()
  {
    boolean modified = false;
    ListElem returnList = new ListElem();
    boolean keepAnd = false;

    // The trailing two children select the mode: a BooleanElem whose value is "true" followed by a
    // StringElem "AND" sets keepAnd. With fewer than two children keepAnd stays false.
    int numChildren = _lFilter.getNumChildren();
    if (numChildren > 1)
    {
      try
      {
        // If either trailing child has another type, the cast fails, the exception is swallowed
        // and keepAnd stays false.
        BooleanElem andOrOrElem = (BooleanElem)_lFilter.getChild(numChildren - 2);
        StringElem andSelect = (StringElem)_lFilter.getChild(numChildren - 1);
        String andStr = andOrOrElem.stringValue();
        String selectStr = andSelect.stringValue();
        keepAnd = (andStr.equals("true") && selectStr.equals("AND"));
      }
      catch(ClassCastException ignored) {}
    }

    // Branches are tested in order with substring matches, so a name containing both
    // "configuration.summary.modelName" and "category" is handled only by the first match.
    for (Enumeration e = _lFilter.getChildren(); e.hasMoreElements();)
    {
      Element next = (Element)e.nextElement();
      String nextStr = next.stringValue();

      if (nextStr.indexOf("configuration.summary.modelName") != -1)
      {
        // Always keep the condition name...
        returnList.add(next);

        // ...and translate the following operand when the filter does not end in an AND selection.
        if (!keepAnd)
        {
          // The operand must follow its condition name and be a StringElem, or this cast throws.
          StringElem nextOp = (StringElem)e.nextElement();
          String opStr = nextOp.stringValue();

          // Strip off quotes for lookup in hashtable and compare string...
          String modelString = opStr.substring(2, opStr.length() - 2);
          // Two characters are cut from each end before the lookup, so ".*Laser Printer 12.*"
          // becomes "Laser Printer 12", which maps to "Laser Printer" and is written as ".*Laser
          // Printer.*". Keys are matched exactly and case-sensitively, and an operand shorter than
          // four characters makes the substring call throw.
          if (_hModelMap.containsKey(modelString))
          {
            // A match means that the model name has been changed...
            String newValue = (String)_hModelMap.get(modelString);
            // ...since we want to do a "contains" semantic, surround string with ".*"...
            StringElem newMatchStr = new StringElem(".*" + newValue + ".*");
            returnList.add(newMatchStr);
            modified = true;
          }
          else
          {
            // Values unchanged...copy old comparison string...
            StringElem newMatchStr = new StringElem(opStr);
            returnList.add(newMatchStr);
          }
        }
      }
      else if (nextStr.indexOf("status.deviceStatus.*.messageId") != -1)
      {
        // In AND mode each old message id is translated on its own. In the other mode the whole
        // pre-generated alternation string is compared.
        if (keepAnd)
        {
          // Leave condition name and translate string value...
          returnList.add(next);

          StringElem nextOp = (StringElem)e.nextElement();
          String opStr = nextOp.stringValue();

          // Strip off quotes for lookup in hashtable and compare string...
          String messageIdString = opStr.substring(2, opStr.length() - 2);
          // statusMapper rebuilds its full table on every call, once for each messageId condition.
          UpdateStatus statusMapper = new UpdateStatus(messageIdString);

          String newStatusVal = statusMapper.getMessageId();
          // A null result means the id has no entry in the table, so the original operand is kept
          // as it is.
          if (newStatusVal != null)
          {
            // A match means that the status name has been changed...surround it with ".*"'s for a "contains" match
            StringElem newMatchStr = new StringElem(".*" + newStatusVal + ".*");
            returnList.add(newMatchStr);
            modified = true;
          }
          else
          {
            // Values unchanged...copy old comparison string...
            StringElem newMatchStr = new StringElem(opStr);
            returnList.add(newMatchStr);
          }
        }
        else
        {
          // Condition must be rewritten...
          StringElem nextOp = (StringElem)e.nextElement();
          String opStr = nextOp.stringValue();

          // Extract the trimmed device status for correct selection in subsequent queries
          String trimmedDevStatus = null;
          // This always succeeds here, because this branch only runs when nextStr contains
          // "status.deviceStatus.*.messageId".
          int trimIdx = nextStr.indexOf("status.deviceStatus");
          if (trimIdx != -1)
          {
            // 19 -> string length of "status.deviceStatus" condition
            int substrIdx = trimIdx + 19;
            // The prefix runs through the end of "status.deviceStatus", which is 19 characters.
            // For "a.status.deviceStatus.*.messageId", trimIdx is 2 and the prefix is
            // "a.status.deviceStatus".
            trimmedDevStatus = nextStr.substring(0, substrIdx);
          }

          // Known pre-generated comparison strings are replaced by their new equivalents
          if (opStr.equals("Abnormal Cartridge|Cartridge Life Exceeded|Invalid Or Missing Left Cartridge|Invalid " +
              "Or Missing Right Cartridge|Invalid Toner Level|Wrong Toner Cartridge Installed|Unlicensed Cartridge|" +
              "Unsupported Cartridge|Toner Cartridge Eject Handle Pulled|Toner Cartridge Not Installed Correctly|" +
              "Supply Alert|Supply Empty|Supply Full Or Missing|Supply Missing|Defective Print Cartridge|" +
              "Oil Bottle Low"))
          {
            // Copy the condition...
            returnList.add(next);

            // ...but write the new values...
            StringElem newMatchStr =
              new StringElem("Supply Low|Life Exhausted|Supply Empty|Life Warning|Invalid Supply|Supply Full " +
                "Or Missing|Toner Cartridge Eject Handle Pulled|Supply Alert|Defective Supply|Supply Missing|" +
                "Finisher Alert|Supply Jam|Cover Open|Priming Failure|Unsupported Supply|Abnormal Supply|" +
                "Unlicensed Supply|Toner Cartridge Not Installed Correctly|Supply Nearly Full|Supply Full");
            // The comparisons are exact, so a different order or case of the alternatives falls
            // through to the unrecognized branch.
            returnList.add(newMatchStr);
            modified = true;
          }
          else if (opStr.equals("Toner Low|Supply Low"))
          {
            // Copy the condition...
            returnList.add(next);

            // ...but write the new values...
            StringElem newMatchStr =
              new StringElem("Supply Low|Life Exhausted|Supply Empty|Life Warning|Invalid Supply|Supply Full " +
                "Or Missing|Toner Cartridge Eject Handle Pulled|Supply Alert|Defective Supply|Supply Missing|" +
                "Finisher Alert|Supply Jam|Cover Open|Priming Failure|Unsupported Supply|Abnormal Supply|Unlicensed " +
                "Supply|Toner Cartridge Not Installed Correctly|Supply Nearly Full|Supply Full");
            // Writes the same replacement list as the branch above, so both old supply queries end
            // up matching identically.
            returnList.add(newMatchStr);
            modified = true;
          }
          else if (opStr.equals("Incorrect Envelope Size|Incorrect Manual Feed|Incorrect Paper Size|Input Alert|" +
            "Input Configuration Error|Incompatible Input Device|Missing Tray Prevents Printing|Load Paper " +
            "Or Envelope|Tray Missing During Power On|Tray Sensing Error|Reattach Input Device|Paper Input Empty|" +
            "Paper Input Low|Paper Tray Missing"))
          {
            // Copy the condition...
            returnList.add(next);

            // ...but write the new values...
            StringElem newMatchStr =
              new StringElem("Reattach Input Device|Input Configuration Error|Tray Missing During Power On|" +
                "Paper Jam|Incorrect Manual Feed|Input Empty|Door Open|Incompatible Input Device|Too Many " +
                "Inputs Installed|Incorrect Media Size|Load Media|Input Low|Tray Missing|Input Alert|" +
                "Tray Sensing Error|Page Error|Incorrect Envelope Size");
            returnList.add(newMatchStr);
            modified = true;
          }
          else if (opStr.equals("Reattach Output Device|Output Alert|Output Bin Full|Output Bin Nearly Full|" +
            "Output Configuration Error|Output Full|Incompatible Output Device"))
          {
            // Copy the condition...
            returnList.add(next);

            // ...but write the new values...
            StringElem newMatchStr =
              new StringElem("Output Configuration Error|Output Bin Full|Output Alert|Door Open|Reattach " +
                "Output Device|Too Many Outputs Installed|Output Bin Nearly Full|Incompatible Output Device|" +
                "Paper Jam");
            returnList.add(newMatchStr);
            modified = true;
          }
          else if (opStr.equals("Paper Jam At Duplex|Paper Jam At Finisher|Paper Jam At Finisher/Mailbox|Paper " +
            "Jam At Input|Paper Jam At Output|Paper Jam At Standard Bin|Paper Jam|Internal Paper Jam|Jam Alert"))
          {
            // Copy the status name over...
            returnList.add(new StringElem(trimmedDevStatus + ".*.severity"));
            // ...but change the operator and operand...
            returnList.add(new StringElem("Error"));
            // In this branch and the three below it, the messageId condition name is dropped and
            // replaced by a severity condition on the same device status prefix. The operand
            // becomes "Error" or "Warning".
            modified = true;
          }
          else if (opStr.equals("Offline|Offline For Warning Prompt"))
          {
            // Copy the status name over...
            returnList.add(new StringElem(trimmedDevStatus + ".*.severity"));
            // ...but change the operator and operand...
            returnList.add(new StringElem("Warning"));
            modified = true;
          }
          else if (opStr.equals("Check Duplex Connection|Duplex Cover Open|Duplex Not Attached|Duplex Tray " +
            "Missing|Incompatible Duplex Device|Insert Duplex Page and Press Go"))
          {
            // Copy the status name over...
            returnList.add(new StringElem(trimmedDevStatus + ".*.severity"));
            // ...but change the operator and operand...
            returnList.add(new StringElem("Error"));
            modified = true;
          }
          else if (opStr.equals("Cover Open Or Cartridge Missing|Cover Open|Cover 2 Open|Close Door/Cover - " +
            "Mailbox|Close Door/Cover|Door Open|Upper Side Door Open|Open The Rear Door|Rear Cover Open"))
          {
            // Copy the status name over...
            returnList.add(new StringElem(trimmedDevStatus + ".*.severity"));
            // ...but change the operator and operand...
            returnList.add(new StringElem("Error"));
            modified = true;
          }
          else
          {
            // Don't recognize the condition...just leave it unmodified...
            returnList.add(next);
            // The operand has already been consumed, so both the name and the operand are written
            // back here.
            StringElem newMatchStr = new StringElem(opStr);
            returnList.add(newMatchStr);
          }
        }
      }
      else if (nextStr.indexOf("configuration.ntpSettings") != -1)
      {
        // Outside AND mode only the name is copied, and its operand is copied on the next loop
        // pass through the final else.
        if (keepAnd)
        {
          // Copy condition name and modify string name in case it has changed...
          int lastDotIdx = nextStr.lastIndexOf(".");
          // nextStr contains "configuration.ntpSettings", so lastDotIdx is never -1. For
          // "configuration.ntpSettings.offsetFromUTC", condName is "configuration.ntpSettings" and
          // attrName is "offsetFromUTC".
          String condName = nextStr.substring(0, lastDotIdx);
          String attrName = nextStr.substring(lastDotIdx + 1);

          // For an unmapped attribute the operand is not consumed here, and it is copied unchanged
          // on the next pass.
          if (_hNtpMap.containsKey(attrName))
          {
            String newAttrName = (String)_hNtpMap.get(attrName);
            StringElem newNamePrefix = new StringElem(condName + "." + newAttrName);
            returnList.add(newNamePrefix);
            modified = true;

            // Skip the old operand and only match systems that enable DST...
            ((StringElem)e.nextElement()).stringValue();
            // Every mapped attribute becomes enableDST, so several NTP conditions in one filter
            // turn into repeated enableDST conditions that each match "Yes".
            StringElem newMatchStr = new StringElem(".*Yes.*");
            returnList.add(newMatchStr);
          }
          else
          {
            // Don't recognize the element...just leave it unmodified...
            returnList.add(next);
          }
        }
        else
        {
          // Not used with "AND"...copy the condition over unmodified
          returnList.add(next);
        }
      }
      else if (nextStr.indexOf("configuration.statistics.userPageCount") != -1)
      {
        // Only the name is rewritten. The operand stays in the enumeration and is copied unchanged
        // on the next pass.
        if (keepAnd)
        {
          // Strip the attribute name...
          int lastDotIdx = nextStr.lastIndexOf(".");
          String condName = nextStr.substring(0, lastDotIdx);
          // ...and change a single condition name...
          StringElem newName = new StringElem(condName + ".lifetimePageCount");
          // For "x.configuration.statistics.userPageCount", this writes
          // "x.configuration.statistics.lifetimePageCount".
          returnList.add(newName);
          modified = true;
        }
        else
        {
          // Just copy the condition name
          returnList.add(next);
        }
      }
      else if (nextStr.indexOf("category") != -1)
      {
        // A category condition matching ".*" with EQUAL and AND is dropped from the query;
        // anything else is copied over...
        if (keepAnd)
        {
          // AND mode expects the operand, operator and selection to follow the name, and it reads
          // them as StringElems.
          StringElem nextOp = (StringElem)e.nextElement();
          String opStr = nextOp.stringValue();
          if (opStr.equals(".*"))
          {
            // This is a supposed category condition...check the operator and the selection...
            nextOp = (StringElem)e.nextElement();
            StringElem testCond1 = (StringElem)e.nextElement();
            String testCond1String = testCond1.stringValue();
            if (nextOp.stringValue().equals("EQUAL") && testCond1String.equals("AND"))
            {
              // All four entries (name, ".*", "EQUAL", "AND") are left out of returnList, which
              // removes the condition entirely.
              modified = true;
            }
            else
            {
              // Operator doesn't line up -- not a category query...make a copy anyway...
              returnList.add(next);
              returnList.add(new StringElem(opStr));
              returnList.add(nextOp);
              returnList.add(testCond1);
            }
          }
          else
          {
            // Match string doesn't line up -- not a category query...make a copy anyway...
            returnList.add(next);
            returnList.add(new StringElem(opStr));
          }
        }
        else
        {
          // Not used with "AND"...just copy
          returnList.add(next);
        }
      }
      else
      {
        // Don't recognize the condition...just leave it unmodified...
        returnList.add(next);
      }
    }

    // Null tells the caller that nothing changed; returnList is then discarded even though it
    // holds a full copy.
    if (modified)
    {
      return returnList;
    }
    else
    {
      return null;
    }
  }

  /**
   * The lookup tables are built per instance from the arrays below. getFilter reads only the clone
   * taken here, not the passed list.
   */
  public UpdateFilter(ListElem filter)
  {
    _sModelMap = new String[][] {
      new String[]{"Color Laser Printer 16", "Color Laser Printer"},
      new String[]{"Color Laser Printer 6", "Color Laser Printer"},
      new String[]{"Color Laser Printer 8", "Color Laser Printer" },
      new String[]{"Color Laser Printer C720", "Color Laser Printer" },
      new String[]{"Color Printer J110", "Color Printer" },
      new String[]{"KIT 9000", "Laser Printer"},
      new String[]{"Laser Printer 12", "Laser Printer"},
      new String[]{"Laser Printer 14", "Laser Printer"},
      new String[]{"Laser Printer 15", "Laser Printer"},
      new String[]{"Laser Printer 16", "Laser Printer"},
      new String[]{"Laser Printer 6", "Laser Printer"},
      new String[]{"Laser Printer 7", "Laser Printer"},
      new String[]{"Laser Printer 8", "Laser Printer"},
      new String[]{"Laser Printer 9", "Laser Printer"},
      new String[]{"Laser Printer II", "Laser Printer"},
      new String[]{"Laser Printer III", "Laser Printer"},
      new String[]{"Laser Printer IV+", "Laser Printer"},
      new String[]{"Laser Printer V", "Laser Printer"},
      new String[]{"Laser Printer E312L", "Laser Printer" },
      new String[]{"LC-1200", "Toshiba"},
      new String[]{"LP-1500", "Toshiba"},
      new String[]{"LP-1700", "Toshiba"},
      new String[]{"LP-2000", "Toshiba"},
      new String[]{"LP-2500", "Toshiba"},
      new String[]{"LP-3500", "Toshiba" },
      new String[]{"LP T610", "Sindoh Ricoh"},
      new String[]{"LP T612", "Sindoh Ricoh"},
      new String[]{"LP T614", "Sindoh Ricoh"},
      new String[]{"LP T616", "Sindoh Ricoh"},
      new String[]{"NRG C6003", "NRG"},
      new String[]{"NRG P6008", "NRG"},
      new String[]{"NRG P6010", "NRG"},
      new String[]{"NRG P6012", "NRG"},
      new String[]{"NRG P6015", "NRG"},
      new String[]{"NRG P6020", "NRG"},
      new String[]{"NRG P6025", "NRG"},
      new String[]{"NRG P6035", "NRG"},
      new String[]{"NRG P6135", "NRG" },
      new String[]{"SourceJet 6000", "Source"},
      new String[]{"ST-912", "Source"},
      new String[]{"ST-915", "Source"},
      new String[]{"ST-917", "Source"},
      new String[]{"ST-925", "Source"},
      new String[]{"ST-935", "Source"},
      new String[]{"UDS 12c", "UDS"},
      new String[]{"UDS 35w", "UDS"},
      new String[]{"UDS115", "UDS"},
      new String[]{"Unisys UDS 10", "Unisys"},
      new String[]{"Unisys UDS 17", "Unisys"},
      new String[]{"VLaser Color4000", "Veritek"},
      new String[]{"VLaser SF4100", "Veritek"},
      new String[]{"VLaser SF4200", "Veritek"},
      new String[]{"VLaser SF4250", "Veritek"},
      new String[]{"VLaser SF4300", "Veritek"},
      new String[]{"VLaser SF4400", "Veritek"},
      new String[]{"VLaser SF4500", "Veritek"},
      new String[]{"VLaser SF5500", "Veritek"},
      new String[]{"VLaser SF8500", "Veritek" }
    };
    
    // All four old attributes collapse onto the same new attribute name.
    _sNtpMap = new String[][] {
        new String[]{"offsetForDST", "enableDST" },
        new String[]{"offsetFromUTC", "enableDST" },
        new String[]{"whenStartDST", "enableDST" },
        new String[]{"whenStopDST", "enableDST" }
    };

    _lFilter = (ListElem)filter.clone();

    int modelMapSize = _sModelMap.length;
    // A duplicate key in the array would keep only its last mapping.
    _hModelMap = new Hashtable(modelMapSize);
    for (int i = 0; i < modelMapSize; i++)
    {
      _hModelMap.put(_sModelMap[i][0], _sModelMap[i][1]);
    }
    
    int ntpMapSize = _sNtpMap.length;
    _hNtpMap = new Hashtable(ntpMapSize);
    for (int i = 0; i < ntpMapSize; i++)
    {
      _hNtpMap.put(_sNtpMap[i][0], _sNtpMap[i][1]);
    }
  }

  String[][] _sModelMap;
  String[][] _sNtpMap;
  
  Hashtable _hModelMap;
  Hashtable _hNtpMap;
  ListElem _lFilter;

}
