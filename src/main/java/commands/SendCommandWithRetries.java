/*
 * Runs the same send-and-retry flow as SendCommand, except that the retry count is a required
 * third argument, so the exception from args.getChild(2) propagates before any send. Failed
 * guarded attempts are logged with their attempt number, then one final unguarded send runs.
 */
package commands;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;

import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

public class SendCommandWithRetries extends Process
{
	public Element eval(Element workData, ListElem args) throws ObjectStoreException {		
		Element clientConnection = args.getChild(0);
		Element cmd = args.getChild(1);

		int retries=args.getChild(2).intValue();

		boolean flag = true; // flag.reply default is true
		try {
			flag = cmd.removeChild("flag.reply").booleanValue();
		} catch (ObjectStoreException oese) {
		}
		
		Element result = null;
		for (int cur = 0; cur < retries; ++cur) {
			try {
				Element received = processCommand(clientConnection, cmd);

				if (flag) {
					result = handleCommand(clientConnection, received);
				}           
				else {
					result = NullElem.getInstance();
				}
				return result;
			}
			catch (CommunicationException e) {
				log.write("commands", Severity.INFORMATION, "Retring: " + cmd.stringValue() + "(" + cur + ")");
			}
		}

		// Reached only after retries failed attempts; with retries 0 this is the only send, and
		// its CommunicationException propagates to the caller.
		Element received = processCommand(clientConnection, cmd);
		if (flag)
			result = handleCommand(clientConnection, received);
		else
			result = NullElem.getInstance();
		return result;
	}
	
	protected String getProtocol(Element client) {
		try {
			StringTokenizer st = new StringTokenizer(client.stringValue(), ".");
			return new String(st.nextToken());
		}
		catch (Exception e) {
			return "";
		}
	}
}
