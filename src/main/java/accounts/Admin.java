package accounts;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

/**
	An admin object represents an administrator account,
	which has a name and a password.
*/
public class Admin extends OperationElem {
	/**
	 * Each Admin is bound to one command picked in the constructor, and eval on the Admin forwards
	 * to it.
	 */
	private interface Command {
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException;
	}

	private Command _command;

	public Element eval(Element self, ListElem params) 
		throws ObjectStoreException 
	{
		return _command.eval(self, params);
	}

	/**
		@params
			0) string
				can be one of:
					"instantiate": see 'Instantiate' 
					"getName": see 'GetName'
					"setName": see 'SetName'
					"getPassword": see 'GetPassword'
					"setPassword": see 'SetPassword'
					"verifyPassword": see 'VerifyPassword'
				all other params are passed to the Command used
	*/
	public Admin(ListElem params) {
		String command = ((Element)params.getChild(0)).stringValue();
	
		if (command.equals("instantiate")) {
			_command = new Instantiate();
		} else if (command.equals("getName")) {
			_command = new GetName();
		} else if (command.equals("setName")) {
			_command = new SetName();
		} else if (command.equals("getPassword")) {
			_command = new GetPassword();
		} else if (command.equals("setPassword")) {
			_command = new SetPassword();
		} else if (command.equals("verifyPassword")) {
			_command = new VerifyPassword();
		} 
	}

	private class Instantiate implements Command {
		/**
			Instantiate the necessary environment variables of the 
			Admin object.
			@params
				0) string
					the name of this administrator
				1) string
					the password of this administrator; an empty password
					is stored if it is not given
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			Element name = ((Element)params.getChild(0));

			self.setChild("_name", name);
			// When no second parameter is given, getChild(1) raises ObjectStoreException, and the
			// catch stores the empty-password default instead.
			try {
				self.setChild("_password", ((Element)params.getChild(1)));
			} catch (ObjectStoreException e) {
				self.setChild("_password", new StringElem(""));
			}
			return NullElem.getInstance();
		}
	}

	private class GetName implements Command {
		/**
			@return string
				the name of administrator
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			return self.getChild("_name");
		}
	}


	private class SetName implements Command {
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			// The value is discarded. The read makes an admin without '_name' fail before the new
			// name is stored or observers are notified.
			self.getChild("_name");
			self.setChild("_name", params.getChild(0));
			// Observers get the command name followed by the new value, and only after the value
			// is stored.
			ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("setName").add(params.getChild(0)));
			return NullElem.getInstance();
		}
	}

	private class GetPassword implements Command {
		/**
			@return
				the password of the administrator
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			return self.getChild("_password");
		}
	}
	private class SetPassword implements Command {
		/**
			Set the password of the administrator
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			// As in SetName, the discarded read makes the change require an existing '_password'.
			self.getChild("_password");
			self.setChild("_password", params.getChild(0));
			ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("setPassword").add(params.getChild(0)));
			return NullElem.getInstance();
		}
	}

	private class VerifyPassword implements Command {
		/**
			@return
				true if the administrator's password is empty or
				equals the param, false otherwise
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			String adminPassword = self.getChild("_password").stringValue();
			// An empty stored password accepts any input. Params is then never read, so a call
			// with no parameters also returns TRUE.
			if (adminPassword.equals("")) {
				return BooleanElem.TRUE;
			} else if (adminPassword.equals(
				((Element)params.getChild(0)).stringValue()))
			{
				return BooleanElem.TRUE;
			} else {
				return BooleanElem.FALSE;
			}
		}
	}

}
