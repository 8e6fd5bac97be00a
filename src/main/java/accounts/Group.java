package accounts;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import java.util.Enumeration;

import util.Debug;

/**
	Group holds a group's name, users, folders and privileges.
*/
public class Group extends OperationElem {

	/**
	 * Each Group is bound to one command picked in the constructor, and eval forwards to it, so
	 * one instance serves one operation.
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
	 * Builds an "addUser" command object without evaluating it, then waits for input.
	 */
	public static void main(String[] args) {
		System.out.println("In Group() main...");
		ListElem params = new ListElem().add("addUser");
		new Group(params);
		
		Debug.waitForInput(null);
	}
	
	/**
	 * Only '_name' is set here. The other commands cast and use '_users', '_folders' and
	 * '_privileges', which must already exist on self.
	 */
	private class Instantiate implements Command {
		/**
			Instantiate the necessary environment variables of the 
			Group object.
			@params
				0) string
					the name of this group
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			Element name = ((Element)params.getChild(0));

			self.setChild("_name", name);
			return NullElem.getInstance();
		}
	}

	/**
	 * With _updateUser false ("_addUser"), the user is not called back, so only this group's list
	 * changes.
	 */
	private class AddUser implements Command {
		boolean _updateUser = true;
		/**
			Add a user to this group
			@params
				0) string
					the user object to add to the group's list of users
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			String userStr = ((Element)params.getChild(0)).stringValue();
			// Membership is recorded under the group's store name, not its '_name' value, so
			// SetName does not change what users hold.
			String name = ObjectStore.getName(self);

			if (_updateUser) {
				// The user is updated first; if that call fails, the group's list and its
				// observers stay untouched.
				ObjectStore.callMethod(userStr, "_addGroup", 
									   new ListElem().add(name));
			}
			
			ListElem users = (ListElem)self.getChild("_users");
			// There is no duplicate check: adding the same user twice stores it twice, and
			// RemoveUser takes out only one copy per call.
			users.add(userStr);
			ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("addUser").add(userStr));		
			return NullElem.getInstance();
		}
		public AddUser(boolean updateUser) {_updateUser = updateUser; }
	}

	private class RemoveUser implements Command {
		boolean _updateUser = true;
		/**
			Remove a user from this group's list of users
			@params
				0) string	
					the user object to remove
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			String userStr = ((Element)params.getChild(0)).stringValue();
			String name = ObjectStore.getName(self);

			if (_updateUser) {
				ObjectStore.callMethod(userStr, "_removeGroup", 
									   new ListElem().add(name));
			}
			// An unlisted user leaves the list unchanged, yet '_removeGroup' has still been called
			// and observers are still notified.
			removeReference(self, userStr);

			ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("removeUser").add(userStr));
			return NullElem.getInstance();
		}

		/**
		 * Removes only the first entry equal to userStr. The loop stops right after the removal,
		 * so the iterator is never advanced over the changed list.
		 */
		private void removeReference(Element group, String userStr) {
			int index = 0;
			ElementIterator iter = group.getChild("_users").iterator();
			while (iter.hasNext()) {
				String user = iter.next().stringValue();
				if (user.equals(userStr)) {
					ListElem users = (ListElem)group.getChild("_users");
					users.removeChild(index);
					break;
				}
				index++;
			}					
		
		}
		public RemoveUser(boolean updateUser) { _updateUser = updateUser; }
	}

	private class GetUsers implements Command {
		/**
			Get the list of users that are part of this group.
			@param
				none
			@return
				the list of users in this group
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			return self.getChild("_users");
		}
	}

	private class AddFolder implements Command {
		/**
			Add a folder to this group's list of folders
			@params
				0) string
					the folder object to add to the group's list of folders
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			ListElem folders = (ListElem)self.getChild("_folders");
			// The list keeps the string value, while observers receive the original parameter
			// element.
			folders.add(((Element)params.getChild(0)).stringValue());
			ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("addFolder").add(params.getChild(0)));
			return NullElem.getInstance();
		}
	}

	private class RemoveFolder implements Command {
		/**
			Remove a folder from this group's list of folders
			@params
				0) string	
					the folder object to remove
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			ListElem	folders = (ListElem)self.getChild("_folders");
			Enumeration folds	= folders.getChildren();
			int			index	= 0;
			boolean		found	= false;
			while(folds.hasMoreElements())
			{
				// Entries match by string value, and only the first match is removed. Observers
				// are told only when something was removed.
				if(((Element)folds.nextElement()).stringValue().equals(params.getChild(0).stringValue()))
				{
					folders.removeChild(index);
					found = true;
					break;
				}
				else
					index += 1;
			}
			if(found)
				ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("removeFolder").add(params.getChild(0)));
			return NullElem.getInstance();
		}
	}

	private class GetFolders implements Command {
		/**
			Get the list of folders that are part of this group.
			@param
				none
			@return
				the list of folders in this group
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			return self.getChild("_folders");
		}
	}

	private class AddPrivilege implements Command {
		/**
			Add a privilege entry to this group's record
			@params
				0) string
					the command string to add
				1) the entry to store for this command
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			Element privileges = self.getChild("_privileges");
			// The key is the string value of parameter 0, and parameter 1 is stored as given.
			privileges.addChild(((Element)params.getChild(0)).stringValue(), 
								params.getChild(1));
			ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("addPrivilege").add(params.getChild(0)));
			return NullElem.getInstance();
		}
	}

	private class AddPrivileges implements Command {
		/**
			Add many privilege entries to this group's record,
			ie. privileges is a map in which the commands are the keys
			and the entries are the values.
			@params
				0) map
					the command strings and entries to add to this group's privilege record
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			// Each entry goes through AddPrivilege, so observers get one "addPrivilege" notice per
			// entry. An empty map changes nothing and sends none.
			AddPrivilege	addPrivilege = new AddPrivilege();
			Element			privileges	 = ((Element)params.getChild(0));
			Enumeration		privs		 = privileges.getChildNames();
			while(privs.hasMoreElements())
			{
				String op = (String)privs.nextElement();
				addPrivilege.eval(self, new ListElem().add(op).add(privileges.getChild(op)));
			}
			return NullElem.getInstance();
		}
	}
	private class RemovePrivilege implements Command {
		/**
			Remove a privilege entry from this group's record
			@params
				0) string
					the command string to remove
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			self.getChild("_privileges").
				removeChild(((Element)params.getChild(0)).stringValue());
			ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("removePrivilege").add(params.getChild(0)));
			return NullElem.getInstance();
		}
	}
	private class RemovePrivileges implements Command {
		/**
			Remove many privilege entries from this group's record
			@params
				@array of string	
					a list of command strings to be removed
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			RemovePrivilege removePrivilege = new RemovePrivilege();
			// Every parameter is a command string, each removed with its own notification. An
			// empty list does nothing.
			ElementIterator iter = params.iterator();
			while(iter.hasNext())
				removePrivilege.eval(self, new ListElem().add(iter.next()));
			return NullElem.getInstance();
		}
	}

	private class GetPrivilege implements Command {
		/**
			@params
				0) string
					the command string to look up
			@return
				the entry for the given command
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			return self.getChild("_privileges").
				getChild(((Element)params.getChild(0)).stringValue());
		}
	}
	private class GetPrivileges implements Command {
		/**
			@params
				@array of string
					the commands to look up
			@return map
				the entries for the given commands; commands without
				an entry are skipped
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			GetPrivilege	getPrivilege	= new GetPrivilege();
			Element			privileges		= new MapElem();
			ElementIterator iter			= params.iterator();
			while(iter.hasNext())
				try {
					String op = iter.next().stringValue();
					privileges.addChild(op, getPrivilege.eval(self, new ListElem().add(op)));
				} catch(ObjectStoreException e) {}
			return privileges;
		}
	}

	private class GetName implements Command {
		/**
			Get the name of this group
			@param
				none
			@return string
				the name of this group
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			return self.getChild("_name");
		}
	}

	private class SetName implements Command {
		/**
			Set the name of this group
			@params
				0) string
					the new name for the group
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			// Unlike Admin's SetName, there is no read of '_name' first, so this also runs on a
			// group that was never instantiated.
			self.setChild("_name", params.getChild(0));
			ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("setName").add(params.getChild(0)));
			return NullElem.getInstance();
		}
	}

	private class RegisterUsers implements Command {
		/**
			Register this group with each user that is part of the group
			by calling '_addGroup' on the user with this group's name.
			@param
				none
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			// Users are called with the store name of self, matching what AddUser passes to
			// '_addGroup'.
			ElementIterator iter = self.getChild("_users").iterator();
			while(iter.hasNext())
			{
				String userStr = iter.next().stringValue();
				// A failing user call ends the loop, so users after it are not registered.
				ObjectStore.callMethod(userStr, "_addGroup", 
					new ListElem().add(ObjectStore.getName(self)));
			}
			return NullElem.getInstance();
		}
	}

	private class UnregisterUsers implements Command {
		/**
			Unregister this group from each user that is part of the group
			by calling '_removeGroup' on the user with this group's name.
			@param
				none
			@return NullElem
		*/
		public Element eval(Element self, ListElem params) 
			throws ObjectStoreException 
		{
			ElementIterator iter = self.getChild("_users").iterator();
			while(iter.hasNext())
			{
				String userStr = iter.next().stringValue();
				// A failing user call ends the loop, so users after it stay registered.
				ObjectStore.callMethod(userStr, "_removeGroup", new ListElem().add(ObjectStore.getName(self)));
			}
			return NullElem.getInstance();
		}
	}

	/**
		@params
			0) string
				can be one of:
					"instantiate": see 'Instantiate' 
					"addUser": see 'AddUser'
					"_addUser": see 'AddUser', without updating the user
					"removeUser": see 'RemoveUser' 
					"_removeUser": see 'RemoveUser', without updating the user
					"getUsers": see 'GetUsers'
					"addFolder": see 'AddFolder'
					"removeFolder": see 'RemoveFolder' 
					"getFolders": see 'GetFolders'
					"addPrivilege": see 'AddPrivilege' 
					"addPrivileges": see 'AddPrivileges' 
					"removePrivilege": see 'RemovePrivilege' 
					"removePrivileges": see 'RemovePrivileges' 
					"getPrivilege": see 'GetPrivilege' 
					"getPrivileges": see 'GetPrivileges' 
					"getName": see 'GetName'
					"setName": see 'SetName'
					"_registerUsers": see 'RegisterUsers' 
					"_unregisterUsers": see 'UnregisterUsers'
				all other params are passed to the Command used
	*/
	public Group(ListElem params) {
		String command = ((Element)params.getChild(0)).stringValue();
	
		if (command.equals("instantiate")) {
			_command = new Instantiate();
		} else if(command.equals("addUser")) {
			_command = new AddUser(true);
		} else if(command.equals("_addUser")) {
			_command = new AddUser(false);
		} else if(command.equals("removeUser")) {
			_command = new RemoveUser(true);
		} else if(command.equals("_removeUser")) {
			_command = new RemoveUser(false);
		} else if(command.equals("getUsers")) {
			_command = new GetUsers();
		} else if(command.equals("addFolder")) {
			_command = new AddFolder();
		} else if(command.equals("removeFolder")) {
			_command = new RemoveFolder();
		} else if(command.equals("getFolders")) {
			_command = new GetFolders();
		} else if (command.equals("addPrivilege")) {
			_command = new AddPrivilege();
		} else if (command.equals("addPrivileges")) {
			_command = new AddPrivileges();
		} else if (command.equals("removePrivilege")) {
			_command = new RemovePrivilege();
		} else if (command.equals("removePrivileges")) {
			_command = new RemovePrivileges();
		} else if (command.equals("getPrivilege")) {
			_command = new GetPrivilege();
		} else if (command.equals("getPrivileges")) {
			_command = new GetPrivileges();
		} else if (command.equals("getName")) {
			_command = new GetName();
		} else if (command.equals("setName")) {
			_command = new SetName();
		} else if (command.equals("_registerUsers")) {
			_command = new RegisterUsers();
		} else if (command.equals("_unregisterUsers")) {
			_command = new UnregisterUsers();
		}
	}
}
