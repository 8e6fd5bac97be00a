/*
 * Fills the receiver, a status alert item, from a '|'-separated string in the second argument,
 * picking the field layout by the integer mode in the first argument, and always returns the
 * receiver. Here addChild takes the value first and the child name second.
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;

import util.ExStringTokenizer;

/**
 * Fills a status alert item from a '|'-separated parameter string.
 * 
 * If the data is incomplete, the item is left only partly filled.
 */
public class InstantiateStatusItem extends OperationElem {
    public Element eval(Element ths, ListElem args){

	    // Any exception, such as a missing argument, a non-numeric mode or a failure while reading
	    // tokens, is swallowed below, so fields set before it stay and the rest are left
	    // untouched.
	    try {
		    switch (args.getChild(0).intValue()) {

		    // Mode 1 reads nine tokens in this order: messageId, locationId, one optional id,
		    // graphicId, severity, then the four flags. For example,
		    // "M1|L2||G3|4|true|false|false|true" adds no optional id, sets severity "4" and
		    // enableReset TRUE.
		    case 1: // Set alert Item with parameters
        {
          ExStringTokenizer st = new ExStringTokenizer(args.getChild(1).stringValue(),
              "|");
          ths.addChild(new StringElem(st.nextToken()), "messageId");

          ths.addChild(new StringElem(st.nextToken()), "locationId");

          //... optionalIds
          ListElem ids = (ListElem)ths.getChild("optionalIds");
          String oid = st.nextToken();
          // An empty token adds nothing, so each call appends at most one id; the optionalIds
          // child must already exist and be a ListElem.
          if(oid.length() > 0){
            ids.add(new StringElem(oid));
          }

          ths.addChild(new StringElem(st.nextToken()), "graphicId");

          ths.addChild(new StringElem(st.nextToken()), "severity");

          // Only the exact string "true" gives TRUE; any other token, including "TRUE", gives
          // FALSE.
          ths.addChild(
              ((st.nextToken()).equals("true") ? BooleanElem.TRUE : BooleanElem.FALSE), "enableReset"
          );

          ths.addChild(
              ((st.nextToken()).equals("true") ? BooleanElem.TRUE : BooleanElem.FALSE), "enableContinue"
          );

          // special tracking items, used on merges

          ths.addChild(
              ((st.nextToken()).equals("true") ? BooleanElem.TRUE : BooleanElem.FALSE), "_toBeDeleted"
          );

          ths.addChild(
              ((st.nextToken()).equals("true") ? BooleanElem.TRUE : BooleanElem.FALSE), "_exactMatch"
          );

        }

        break;

        // Same layout as mode 1 but with no severity token, so it reads eight tokens and leaves
        // any severity already on the item as it was.
        case 2: // Set alert Item with Display Item parameters
        {
          ExStringTokenizer st = new ExStringTokenizer(args.getChild(1).stringValue(),
              "|");
          ths.addChild(new StringElem(st.nextToken()), "messageId");

          ths.addChild(new StringElem(st.nextToken()), "locationId");

          //... optionalIds
          ListElem ids = (ListElem)ths.getChild("optionalIds");
          String oid = st.nextToken();
          if(oid.length() > 0){
            ids.add(new StringElem(oid));
          }

          ths.addChild(new StringElem(st.nextToken()), "graphicId");

          ths.addChild(
              ((st.nextToken()).equals("true") ? BooleanElem.TRUE : BooleanElem.FALSE), "enableReset"
          );

          ths.addChild(
              ((st.nextToken()).equals("true") ? BooleanElem.TRUE : BooleanElem.FALSE), "enableContinue"
          );

          // special tracking items, used on merges

          ths.addChild(
              ((st.nextToken()).equals("true") ? BooleanElem.TRUE : BooleanElem.FALSE), "_toBeDeleted"
          );

          ths.addChild(
              ((st.nextToken()).equals("true") ? BooleanElem.TRUE : BooleanElem.FALSE), "_exactMatch"
          );
        }
        break;

        // Any other mode changes nothing and returns the item as is.
        default:
          break;

        }

	    }
	    catch (Exception e) { }

	    return ths;
    }

}
