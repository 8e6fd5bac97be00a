/*
 * Fills in blank output bin descriptions from each bin's feature flags and position count, for
 * indexes below "number". Every description is written back under its own "i.description" key.
 */
package commands;

import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;

public class DcOutputHandler extends OperationElem {
  public Element eval(Element e, ListElem args) {

    Element configuration = args.getChild(0);
    Element data = args.getChild(1);

    int size = data.getChild("number").intValue();

    for (int i = 0; i < size; i++) {
      Element descriptionElem = data.getChild(i + ".description");
      String description = descriptionElem.stringValue();
      // A description made only of whitespace is treated as blank.
      if (description.trim().length() == 0) {
        int numberOfPositions = data.getChild(i + ".numberOfPositions").intValue();
        boolean faceUp = data.getChild(i + ".featuresSupported1.faceUp").booleanValue();
        boolean faceDown = data.getChild(i + ".featuresSupported1.faceDown").booleanValue();
        boolean stitching = data.getChild(i + ".featuresSupported2.stitching").booleanValue();
        boolean binding = data.getChild(i + ".featuresSupported2.binding").booleanValue();
        boolean punching = data.getChild(i + ".featuresSupported2.punching").booleanValue();
        
        
        
        // The rules are tried in order, so a face-up bin with one position is "Side Output" even
        // if it also staples. For example, faceDown true with 2 positions and stitching true gives
        // "Finisher". If no rule matches, the original blank text is kept.
        if (faceUp && numberOfPositions == 1) {
          description = "Side Output";
        } else if (faceDown && numberOfPositions == 1) {
          description = "Top Bin";
        } else if (stitching || binding || punching) { 
          description = "Finisher";
        }
        
        data.addChild(i + ".description", new StringElem(description));
      } else {
        data.addChild(i + ".description", descriptionElem);        
      }
    }
    return data;
  }
}
