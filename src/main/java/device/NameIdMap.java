/*
 * Keeps two indexes inside a map element, "name" and "id", and adds each item to both, renaming on
 * name clashes so name keys stay distinct. A repeated id overwrites the earlier id entry.
 */
package device;

import core.Element;
import core.IntegerElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

public class NameIdMap {

	/**
	 * Add the name/id pair to the given map.  If there is a collision, add a number to the
    * end of the name as a deconfliction technique.
	 */
	public static void addItem(Element map, Element item) {
        Element m = map.getChild("name");
        Element i = map.getChild("id");
        Element name = item.getChild("name");
        Element id = item.getChild("id");
        
        // A blank or whitespace-only name is replaced by the id element, and the item is updated
        // so its stored name matches its key.
        if(name.stringValue().trim().length() == 0) {
            // If the name is empty, assign it the value of the ID.
            name = id;
            item.addChild("name", name);
        }

        try {
            // First clash: the existing entry is taken out, the two become "name (1)" and "name
            // (2)", and the counter for that name is set to 3; for example, a second "Printer"
            // gives "Printer (1)" and "Printer (2)".
            Element entry = m.removeChild(name.stringValue());

            Element numbered;
            try {
                numbered = m.getChild("_numbered");
            } catch (NoSuchElementException e) {
                numbered = new MapElem();
                m.addChild("_numbered", numbered);
            }

            numbered.addChild(name.stringValue(), new IntegerElem(3));

            StringElem newName = new StringElem(name.stringValue() + " (1)");
            entry.addChild("name", newName);
            m.addChild(newName.stringValue(), entry);

            newName = new StringElem(name.stringValue() + " (2)");
            item.addChild("name", newName);
            m.addChild(newName.stringValue(), item);
        } catch (NoSuchElementException e1) {
            try {
                // Later clashes use the counter: a third "Printer" becomes "Printer (3)" and the
                // counter moves to 4. With no counter, the name is added unchanged.
                int value = m.getChild("_numbered").getChild(name.stringValue()).intValue();
                StringElem newName = new StringElem(name.stringValue() + " (" + value + ")");
                item.addChild("name", newName);
                m.addChild(newName.stringValue(), item);
                m.getChild("_numbered").addChild(name.stringValue(), new IntegerElem(value + 1));
            } catch (NoSuchElementException e2) {
                m.addChild(name.stringValue(), item);
            }
        }

        i.addChild(id.stringValue(), item);
	}
}
