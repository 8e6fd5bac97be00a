/*
 * Replaces the description of each supply below "count" with its entry in the configuration's
 * "_translateSupply" map.
 */
package commands;

import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;

public class DcSuppliesHandler extends OperationElem {
  public Element eval(Element e, ListElem args) {
    Element configuration = args.getChild(0);
    Element data = args.getChild(1);
    int numberSupplies = data.getChild("count").intValue();

    for (int i = 0; i < numberSupplies; i++) {
      // Any failure, such as a description with no translation, leaves that supply's description
      // unchanged and moves on to the next index.
      try {
        String description = data.getChild(Integer.toString(i) + ".description").stringValue();
        description = configuration.getChild("configuration").getChild("_translateSupply").getChild(description).stringValue();
        data.addChild(Integer.toString(i) + ".description", new StringElem(description));        
      } catch (Exception ex) {
        
      }
    }
    
    return data;
  }
}
