/*
 * Rewrites each input tray description in the data as a tray name, for indexes below the count
 * stored under "number", using keys such as "0.description". A description that is already present
 * is mapped to a fuller feeder name. A blank description is derived from the input id, the tray
 * count, the capacity and the form size. Each result is written back under the same key.
 */
package commands;

import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;

public class DcInputHandler extends OperationElem {
  public Element eval(Element e, ListElem args) {
    Element configuration = args.getChild(0);
    Element data = args.getChild(1);
     
    int numberInputTrays = data.getChild("number").intValue();
    
    for (int i = 0; i < numberInputTrays; i++) {      
      String tray = data.getChild(i + ".description").stringValue();
      String formSize = data.getChild(i + ".formSize").stringValue();
      int inputId = data.getChild(i + ".inputId").intValue();
      int capacity = data.getChild(i + ".capacity").intValue();
      
      // A description made only of spaces counts as blank; a non-blank description that matches no
      // rule is kept as it is.
      if (tray.trim().length() > 0) {
        if (tray.equals("Feeder")) {
          if (formSize.toLowerCase().indexOf("env") != -1) {
            tray = "Envelope Feeder";
          } else {
            tray = "Multipurpose Feeder";
          }
        } else if (tray.equals("Manual Paper")) {
          tray = "Manual Paper Feeder";
        } else if (tray.equals("Manual Envelope")) {
          tray = "Manual Envelope Feeder";
        } else if (tray.equals("MP Tray")) {
          tray = "Multipurpose Feeder";
        }
      } else {

        // For example, inputId 4 with three trays, capacity 250 and form size "Env 10" gives
        // "Envelope Feeder". With more than four trays or capacity 500, the same id gives "Tray
        // 2".
        switch (inputId) {
          case 1:
            tray = "Manual Paper Feeder";
            break;
          case 2:
            tray = "Manual Envelope Feeder";
            break;
          case 3:
            tray = "Tray 1";
            break;
          case 4:
            if ((numberInputTrays > 4) || (capacity == 500)) {
              tray = "Tray 2";
            } else {
              if (formSize.toLowerCase().indexOf("env") != -1) {
                tray = "Envelope Feeder";
              } else {
                tray = "Multipurpose Feeder";
              }
            }
            break;
          case 5:
            if (formSize.toLowerCase().indexOf("env") != -1) {
              tray = "Envelope Feeder";
            } else {
              tray = "Multipurpose Feeder";
            }
            break;
          // Ids 6 to 9, and any id not listed, leave the blank description as it is.
          case 6:        
            break;
          case 7:
            break;
          case 8:
            break;
          case 9:
            break;        
        }
      }
      data.addChild(i + ".description", new StringElem(tray));
    }
    
    return data;
  }
}
