package device.lexNpaPrinter;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;
import core.OperationElem;

import util.ObjectModel;

public class Reminder extends OperationElem
{
	/**
	 * Builds parent.reminder from the raw _reminder fields and returns it.
	 */
	public Element eval(Element parent, ListElem args) throws ObjectStoreException
	{
		Element device = ObjectModel.getDevice(parent);

		Element reminder = new MapElem();
		// The reminder is attached before raw is read, so parent keeps an empty reminder if
		// _reminder is missing.
		parent.addChild("reminder", reminder);
		Element raw = parent.getChild("_reminder");

		// without extended DSA support the raw fields hold the values directly
		if (!device.getChild("capabilities").hasChild("_extendedDsaSupport"))
		{			
		    // see if no reminder is set
		    Element month = raw.getChild ("month");
		    // A month of 0 means no reminder is set, and then all four fields hold that zero
		    // element.
		    if (month.intValue() == 0)
		    {
		        reminder.addChild("month", month);
		        reminder.addChild("day", month);
		        reminder.addChild("year", month);
		        reminder.addChild("flags", month);
		    }
		    else // a reminder is set
		    {
		        reminder.addChild("month", month);
		        reminder.addChild("day", raw.getChild("day"));
		        reminder.addChild("year", raw.getChild("year"));
		        reminder.addChild("flags", raw.getChild("flags"));
		    }
		}            
		else // with extended DSA support each field holds its value in a "value" child
		{
		     // see if no reminder is set
		    Element monthValue = raw.getChild("month").getChild("value");
		    if (monthValue.intValue() == 0)
		    {
		        reminder.addChild("month", monthValue);
		        reminder.addChild("day", monthValue);
		        reminder.addChild("year", monthValue);
		        reminder.addChild("flags", monthValue);
		    }
		    else // a reminder is set
		    {
		        reminder.addChild("month", monthValue);
		        reminder.addChild("day", raw.getChild("day").getChild("value"));
		        reminder.addChild("year", raw.getChild("year").getChild("value"));
		        reminder.addChild("flags", raw.getChild("flags").getChild("value"));
		    }
		}
		return reminder;
	}


} // class Reminder
