package commands;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class NewCommand extends OperationElem { 
    //
    // NewCommand
    // 
    // This method creates a new command based on a device command name.
    //

	public NewCommand()  {
        super();
    }

	public Element eval(Element c, ListElem args)  {
		// args holds only the device command name.
		return (Element)CommandFactory.getInstance().newRequest(args.getChild(0).stringValue());
	}
}
