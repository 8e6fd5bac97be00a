package device.lexNpaPrinter;

import commands.Command;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.OperationElem;

import java.util.StringTokenizer;

import logging.Severity;

import util.ObjectModel;

public class RequestOffline extends OperationElem
{
	/**
	 * args[0] is the requester. The optional args[1] is "waitOffline=<n>,deviceOnline=<v>".
	 */
	public Element eval(Element parent, ListElem args)
	{
		if((args != null) && (args.getNumChildren() != 0))
		{
			Element returnValue = BooleanElem.FALSE;

			// The parent is used as the device element
			Element device = parent;

			// Get the name of person who requested this action
			String introducer = args.getChild(0).stringValue();

			// Get any parameters
			String timeToWait = null, timeToOnline = null;
			try
			{
				// Check for values of waitOffline=<wait time> and deviceOnline=<time task>
				// Parameters are a comma separated list of <parm>=<value>
				String commandParms = args.getChild(1).stringValue();

				StringTokenizer dataTokens = new StringTokenizer(commandParms, ",");
				String parm;
				while(dataTokens.hasMoreTokens())
				{
					parm = dataTokens.nextToken().trim();
					if(parm.startsWith("waitOffline="))
					{
						// 12 is the length of "waitOffline=".
						timeToWait = parm.substring(12);
						continue;
					}
					if(parm.startsWith("deviceOnline="))
					{
						// 13 is the length of "deviceOnline=". Unknown parameters are ignored.
						timeToOnline = parm.substring(13);
						continue;
					}
				}
			}
			catch(NoSuchElementException nsee) {} // Ignore any errors and just use the default values.

			// Register the requester as wanting the device offline
			ObjectStore.callMethod(parent, "addObserver", new ListElem().add("remoteOffline").add(introducer));

			// Send our command to the remote device
			try
			{
				// Send the actual command
				Element command = (Element)ObjectStore.callMethod("commands", "newCommand",
						new ListElem().add("Npa.Request.LexmarkExtension.ReadWriteVariables.RemoteOnlineOffline"));
				((Command)command).setAttribute("request", "Offline");

				// If we have a timeToOnline value then we need to add it in to tell the device
				// to automatically go back online after the specified period of time
				if(timeToOnline != null)
					((Command)command).setAttribute("timeToOnline", timeToOnline);

				Element reply = (Element)ObjectStore.callMethod("commands", "sendCommand",
								new ListElem().add(parent).add(command));
				Element commandReturnValue = reply.getChild("result");

				if(!commandReturnValue.stringValue().equals("Accepted"))
				{
					ObjectModel.logWithDevice(device, "device", Severity.WARNING,"The offline request was rejected.");
					returnValue = BooleanElem.TRUE;
					throw new Exception(); // skip waiting on the offline latch
				}
				
				int defaultTimeout = 0;
				if (timeToWait != null)
				{
					// A value that is not a number leaves the timeout at 0.
					try {defaultTimeout = Integer.parseInt(timeToWait);} catch (Exception e) {} // missing timeout is ok
				}

				// The result of waiting on the offline latch is returned.
				returnValue = device.getChild("_offlineLatch", new ListElem().add("wait").add(defaultTimeout));
			}
			catch(Exception nsee)
			{
				// return the value set so far
			}

			return returnValue;
		}
		else // If there are no arguments assume they forgot to specify
		{
			// A call with no requester is refused rather than guessed.
			throw new NoSuchElementException("No parameters specified.");
		}

	} // eval(Element, ListElem)

} // class RequestOffline
