/*
 * Replaces each numbered serialNumber byte array in the command with a StringElem, counting from 0
 * until an index is missing; for a version 1 command with count 2 it then swaps serial numbers 0
 * and 1, and returns the same command object.
 */
package commands;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.OperationElem;
import core.StringElem;

public class SmartCartridgeHandler extends OperationElem {
    public Element eval(Element workData, ListElem args) {
        args.getChild(0);
        Element cmd = args.getChild(1);
		int num = 0;
		String snum;
		for (;;) {
			try {
            	byte[] sn = (byte[])cmd.getChild(num + ".serialNumber").objectValue();
                // new String here decodes with the platform default charset.
                snum = new String(sn);				
                cmd.addChild(num + ".serialNumber", new StringElem(snum));
				++num;
			}
			catch (NoSuchElementException e) {
				break;
			}
		}
		if (1 == cmd.getChild("version").intValue() && 2 == cmd.getChild("count").intValue()) {
			StringElem lhs = (StringElem)cmd.getChild("0.serialNumber");
			Element rhs = cmd.getChild("1.serialNumber");
            cmd.addChild("0.serialNumber", rhs);
            cmd.addChild("1.serialNumber", lhs);
		}
		return cmd;
    }
}
