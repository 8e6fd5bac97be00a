/*
 * Translates one status message name from the older naming scheme into its newer equivalent. The
 * constructor stores the name and builds a lookup table from old names to new ones; `getMessageId`
 * then looks up that stored name. Several old names share one new name: for example, five "Paper
 * Jam At ..." variants all become "Paper Jam". In `UpdateFilter`, a null result means the old
 * comparison string is copied unchanged.
 */
package migration.v60to71;

import java.util.Hashtable;

public class UpdateStatus
{

  /**
   * Returns the new name only on an exact, case-sensitive match of the whole stored name. For
   * example, "Toner Low" yields "Supply Low", but "toner low" or "Toner Low " yields null.
   */
  public String getMessageId()
  {
    String returnVal = null;
    // Hashtable rejects null keys, so a null name passed to the constructor makes this call throw
    // NullPointerException instead of returning null.
    if (_hStatusMap.containsKey(_sMessageId))
    {
      returnVal = (String)_hStatusMap.get(_sMessageId);
    }
    return returnVal;
  }

  /**
   * Every instance rebuilds the same table, so each lookup made by `UpdateFilter` pays the cost of
   * filling about sixty entries.
   */
  public UpdateStatus(String statusName)
  {
    // Each row holds an old name first and its replacement second. The old names are distinct, so
    // the order of rows does not change any lookup result.
    _sStatusMap = new String[][] {
      new String[]{"Abnormal Cartridge","Abnormal Supply"},
      new String[]{"Cartridge Life Exceeded","Supply Empty"},
      new String[]{"Check Power To Finisher","Check Power"},
      new String[]{"Check Finisher Alignment","Check Alignment/Connection"},
      new String[]{"Close Door/Cover","Cover Open"},
      new String[]{"Complex Page Error","Complex Page"},
      new String[]{"Cover 2 Open","Door Open"},
      new String[]{"Defective Disk","Defective Option"},
      new String[]{"Defective Flash","Defective Option"},
      new String[]{"Defective Font Card","Defective Option"},
      new String[]{"Defective Print Cartridge","Defective Supply"},
      new String[]{"Disk Full","Option Full"},
      new String[]{"Disk In Wrong Slot","Incorrect Option Installation"},
      new String[]{"Duplex Not Attached","Check Duplex Connection"},
      new String[]{"Finisher Top Cover Open","Cover Open"},
      new String[]{"Finisher: Stapler Empty","Supply Empty"},
      new String[]{"Finisher: Stapler Low","Supply Low"},
      new String[]{"Flash Full","Option Full"},
      new String[]{"Font Card Not Supported","Unsupported Option"},
      new String[]{"Font Card Removed While Printing","Option Missing"},
      new String[]{"Fuser Life Exhausted","Life Exhausted"},
      new String[]{"Incorrect Paper Size","Incorrect Media Size"},
      new String[]{"Insufficient Defrag. Memory","Insufficient Defrag Memory"},
      new String[]{"Invalid Toner Level","Invalid Supply"},
      new String[]{"Load Paper or Envelope","Load Media"},
      new String[]{"Local Talk Disabled But Data Received","Port Disabled"},
      new String[]{"Memory Full Error","Memory Full"},
      new String[]{"Missing Tray Prevents Printing","Tray Missing"},
      new String[]{"Not Connected","Tray Missing"},
      new String[]{"Oil Bottle Low","Supply Low"},
      new String[]{"Open The Rear Door","Cover Closed"},
      new String[]{"Operation Failed - Jobs/Faxes On Disk","Operation Failed"},
      new String[]{"Output Full","Output Bin Full"},
      new String[]{"Paper Input Empty","Input Empty"},
      new String[]{"Paper Input Low","Input Low"},
      new String[]{"Paper Jam At Duplex","Paper Jam"},
      new String[]{"Paper Jam At Finisher","Paper Jam"},
      new String[]{"Paper Jam At Input","Paper Jam"},
      new String[]{"Paper Jam At Output","Paper Jam"},
      new String[]{"Paper Jam At Standard Bin","Paper Jam"},
      new String[]{"Paper Tray Missing","Tray Missing"},
      new String[]{"Parallel Disabled But Data Received","Port Disabled"},
      new String[]{"Photoconductor Unit Life Exhausted","Life Exhausted"},
      new String[]{"Photoconductor Unit Life Warning","Life Warning"},
      new String[]{"Print Jobs On Disk","Print Jobs on Option"},
      new String[]{"Rear Cover Open","Cover Open"},
      new String[]{"Resolution Reduction Warning","Resolution Reduction"},
      new String[]{"Serial Disabled But Data Received","Port Disabled"},
      new String[]{"Serial Error","Port Disabled"},
      new String[]{"Short Paper Error","Page Error"},
      new String[]{"Staple Jam At Finisher","Supply Jam"},
      new String[]{"Staple Priming Failure","Priming Failure"},
      new String[]{"Staple Supply Low","Supply Low"},
      new String[]{"Stapler Empty","Supply Empty"},
      new String[]{"Toner Low","Supply Low"},
      new String[]{"Too Many Disks Installed","Too Many Options Installed"},
      new String[]{"Too Many Flash Options Installed","Too Many Options Installed"},
      new String[]{"Unformatted Disk","Unformatted Option"},
      new String[]{"Unformatted Flash","Unformatted Option"},
      new String[]{"Unknown Stapler Error","Finisher Alert"},
      new String[]{"Unlicensed Cartridge","Unlicensed Supply"},
      new String[]{"Unsupported Cartridge","Unsupported Supply"},
      new String[]{"Upper Side Door Open","Door Open"},
      new String[]{"Wrong Toner Cartridge Installed","Unsupported Supply"}
    };

    // Kept exactly as given, with no trimming. `UpdateFilter` has already cut two characters from
    // each end of its operand before passing it here.
    _sMessageId = statusName;

    // An exception while filling the table is printed and not rethrown, so the constructor still
    // returns normally.
    try
    {
      int substLen = _sStatusMap.length;
      // The initial capacity equals the number of rows.
      _hStatusMap = new Hashtable(substLen);
      for (int i = 0; i < substLen; i++)
      {
        // Each row's first element becomes the key and the second becomes the value.
        _hStatusMap.put(_sStatusMap[i][0], _sStatusMap[i][1]);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Package-private fields, read only by `getMessageId` after the constructor sets them.
   */
  String[][] _sStatusMap;
  String _sMessageId;
  Hashtable _hStatusMap;

}
