/*
 * Implements a user account as a command object: the constructor reads a command name from its
 * first argument and picks one inner Command, and every later eval call forwards to it with the
 * account element and an argument list. Account state lives as children of that element: _name,
 * _password, a _groups list of group names, a _folders list of dotted folder names, and a
 * _privileges map. Most commands that change state then call notifyObservers on the account with
 * the command name and argument. Group membership is mirrored on the group objects through
 * _addUser and _removeUser, unless the underscore variant of the command was chosen. Folder access
 * combines the user's own folders with each group's getFolders, treating dotted names as a tree.
 */
package accounts;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.util.Enumeration;

import util.Debug;

//-----------------------------------------------------------------------------
public class User extends OperationElem  {
  /**
   * Each User runs only the command chosen when it was built, because _command is assigned only in
   * the constructor.
   */
  public Element eval(final Element self, ListElem args) throws ObjectStoreException {
    return _command.eval(self, args);
  }

  //---------------------------------------------------------------------------
  // Reduces the accessible folders to the smallest set whose subtrees cover them all.
  private MapElem minimumFolderSet(Element self) {
    // The list comes from this account's getFolders command, so it holds both direct and group
    // folders and may repeat a name.
    ListElem folders = (ListElem)ObjectStore.callMethod(self, "getFolders",null);

    MapElem minimumFolderSet = new MapElem();
    ElementIterator f_i = folders.iterator();
    while (f_i.hasNext()) {
      Element folder = f_i.next();
      // The first folder has nothing to compare against, so it goes in unchecked.
      if (minimumFolderSet.getNumChildren() == 0) {
	minimumFolderSet.addChild(folder.stringValue(), folder);
      } else {
	boolean add_folder = true;
	ElementIterator min_f_i = minimumFolderSet.iterator();
	while (min_f_i.hasNext()) {
	  // Appending "." to both names makes the prefix test match whole dotted segments: "a.b" is
	  // covered by "a" because "a.b." starts with "a.", but "ab" is not, since "ab." does not
	  // start with "a.". Equal names also match, so a repeated folder is dropped here.
	  Element min_folder = min_f_i.next();
	  /* if folder's ancestor is already in set, don't add it */
	  if ((folder.stringValue()+".").startsWith(min_folder.stringValue()+".")) {
	    add_folder = false;
	    break;
	  }
	  /* if one of folder's descendents is in set, remove it */
	  if ((min_folder.stringValue()+".").startsWith(folder.stringValue()+".")) {
	    // After a descendant is removed, the scan restarts from the beginning of the changed map.
	    // For example, with set {a.b, a.c} and folder a, it removes a.b, restarts, removes a.c,
	    // and then a is added.
	    minimumFolderSet.removeChild(min_folder.stringValue());
	    min_f_i = minimumFolderSet.iterator(); // reset the iterator
	  }
	}
	// Keys are folder names, so the result holds one entry per kept subtree root.
	if (add_folder) minimumFolderSet.addChild(folder.stringValue(), folder);
      }
    }
    return minimumFolderSet;
  }

  //---------------------------------------------------------------------------
  public static void main(String args[]) {
    System.out.println("In User() main...");
    ListElem createArgs = new ListElem().add("AddGroup");
    // Only builds the object and runs no command.
    new User(createArgs);

    Debug.waitForInput(null); // wait for Return key
  }
  
  //---------------------------------------------------------------------------
  public User(ListElem cmdLine ) {
    // The first element must exactly match one of the names below, including case. Names with a
    // leading underscore pick variants that do not call back into group objects, or internal
    // commands. An unmatched name leaves _command null.
    String command = cmdLine.getChild(0).stringValue();
    if (command.equals("instantiate")) {
      _command = this.new Instantiate();
    } else if (command.equals("addGroup")) {
      _command = this.new AddGroup(true);
    } else if (command.equals("_addGroup")) {
      _command = this.new AddGroup(false);
    } else if (command.equals("removeGroup")) {
      _command = this.new RemoveGroup(true);
    } else if (command.equals("_removeGroup")) {
      _command = this.new RemoveGroup(false);
    } else if (command.equals("getGroups")) {
      _command = this.new GetGroups();
    } else if (command.equals("addFolder")) {	
      _command = this.new AddFolder();
    } else if (command.equals("removeFolder")) {	
      _command = this.new RemoveFolder();
    } else if (command.equals("getFolders")) {
      _command = this.new GetFolders();
    } else if (command.equals("isFolderAccessible")) {
      _command = this.new IsFolderAccessible();
    } else if (command.equals("getDevices")) {
      _command = this.new GetDevices();
    } else if (command.equals("addPrivilege")) {
      _command = this.new AddPrivilege();
    } else if (command.equals("addPrivileges")) {
      _command = this.new AddPrivileges();
    } else if (command.equals("removePrivilege")) {
      _command = this.new RemovePrivilege();
    } else if (command.equals("removePrivileges")) {
      _command = this.new RemovePrivileges();
    } else if (command.equals("getPrivilege")) {
      _command = this.new GetPrivilege();
    } else if (command.equals("getPrivileges")) {
      _command = this.new GetPrivileges();
    } else if (command.equals("getName")) {
      _command = this.new GetName();
    } else if (command.equals("setName")) {
      _command = this.new SetName();
    } else if (command.equals("getPassword")) {
      _command = this.new GetPassword();
    } else if (command.equals("setPassword")) {
      _command = this.new SetPassword();
    } else if (command.equals("verifyPassword")) {
      _command = this.new VerifyPassword();
    } else if (command.equals("_registerGroups")) {
      _command = this.new RegisterGroups();
    } else if (command.equals("_unregisterGroups")) {
      _command = this.new UnregisterGroups();
    }

  }
  // command.
  private interface Command {
    /**
     * self is the element holding the account's children, and args carries the command's own
     * parameters.
     */
    public Element eval(Element self, ListElem args) throws ObjectStoreException;
  }

  private Command _command;

  // Instantiate command.
   private class Instantiate implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      // args[0] is the name, and args[1] is an optional password.
      self.setChild("_name", args.getChild(0));

      // When reading args[1] raises ObjectStoreException, the password becomes the empty string,
      // which VerifyPassword accepts for any input.
      try {
	self.setChild("_password", args.getChild(1));
      } catch (ObjectStoreException e) {
	self.setChild("_password", new StringElem(""));
      }

      return NullElem.getInstance();
    }

   }
 
  // AddGroup command.
  private class AddGroup implements Command {

    /**
     * True for addGroup and false for _addGroup. When false, only this user's own list and
     * observers are updated.
     */
    boolean _updateGroup = true;
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      String group = args.getChild(0).stringValue();

      String name = ObjectStore.getName(self);
      // tell the group that this user was just added to it.
      if (_updateGroup) {
	// The group is called before the user's list changes, so if that call throws, _groups is left
	// as it was.
	ObjectStore.callMethod(group, "_addUser", new ListElem().add(name));
      }
      // add the group.
      ((ListElem)self.getChild("_groups")).add(group);
      // The group was appended without checking for an existing entry, so adding it twice stores
      // it twice.
      ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("addGroup").add(group));

      return NullElem.getInstance();
    }
    public AddGroup(boolean updateGroup) {
      _updateGroup = updateGroup;
    }
  }
  // RemoveGroup command.
  private class RemoveGroup implements Command {

    boolean _updateGroup = true;
    
    /**
     * Observers are notified even when the group was not in _groups.
     */
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      String group = args.getChild(0).stringValue();
      String name = ObjectStore.getName(self);
      if (_updateGroup) ObjectStore.callMethod(group, "_removeUser", new ListElem().add(name));
      /* remove reference to this group */
      this.removeReference(self, group);
      /* tell the observers that they no longer have this group. */
      ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("removeGroup").add(group));

      return NullElem.getInstance();
    }

     public RemoveGroup(boolean updateGroup) {
      _updateGroup = updateGroup;
    }

    /**
     * Removes only the first matching entry, by index. If a group was stored twice, one copy
     * stays.
     */
    private void removeReference(Element self, String group) {
      int counter = 0;
      // counter tracks the position of the element just read, and the loop breaks right after
      // removing so it does not keep iterating the changed list.
      ElementIterator i = self.getChild("_groups").iterator();

      while (i.hasNext()) {
	if (i.next().stringValue().equals(group)) {
	  ((ListElem)self.getChild("_groups")).removeChild(counter);
	  break;
	}
	counter++;
      }
      
    }
  }
  // GetGroups command.
  private class GetGroups implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {

      return self.getChild("_groups");
    }
  }

  // AddFolder command.
  private class AddFolder implements Command {
    /**
     * The folder is stored as its string value with no duplicate check, while observers receive
     * the original argument element.
     */
    public Element eval(Element self, ListElem args) throws ObjectStoreException {

      ((ListElem)self.getChild("_folders")).add(args.getChild(0).stringValue());
      ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("addFolder").add(args.getChild(0)));
      return NullElem.getInstance();
    }
  }
  // RemoveFolder command.
  private class RemoveFolder implements Command {
    /**
     * Removes only the first entry whose string equals args[0].
     */
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      ListElem folders =(ListElem)self.getChild("_folders");
      Enumeration e = folders.getChildren();
      boolean doesWork = false;
      int index = 0;
      
      while (e.hasMoreElements()) {
	if (((Element)e.nextElement()).stringValue()
		.equals(args.getChild(0).stringValue())) {
	  folders.removeChild(index);
	  doesWork = true;
	  break;
	}
	index++;
      }
      
      // observers are only notified if the folder was actually removed
      if (doesWork) ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("removeFolder").add(args.getChild(0)));
      return NullElem.getInstance();
    }
  }
  // GetFolders command.
  private class GetFolders implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      // Works on a clone, so the group folders appended below are not added to the stored _folders
      // list.
      ListElem folders = (ListElem)((ListElem)self.getChild("_folders")).clone();

      Enumeration e = ((ListElem)self.getChild("_groups")).getChildren();
      while (e.hasMoreElements()) {
	// Each group's folder list is appended in turn with no merging, so a folder shared by two
	// groups appears twice.
	folders.addChildren((ListElem)ObjectStore.callMethod(((Element)e.nextElement()).stringValue(), "getFolders", null));
      }

      return folders;
    } 
  }
  // IsFolderAccesible command.
  private class IsFolderAccessible implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      ListElem folders = (ListElem)ObjectStore.callMethod(self, "getFolders",null);
      String folder = args.getChild(0).stringValue();
      // A folder is accessible when some listed folder is it or a dotted ancestor. For example,
      // "a.b.c" matches "a" or "a.b" but not "a.bc". The loop returns at the first match.
      ElementIterator i = folders.iterator();
      while (i.hasNext()) {
	if ((folder+".").startsWith(i.next().stringValue()+".")) 
	  return BooleanElem.TRUE;
      }
      return BooleanElem.FALSE;
    }
  }
  // GetDevices
  private class GetDevices implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      // Using the minimal cover queries each subtree once instead of once per nested folder.
      Element folders = minimumFolderSet(self);
      MapElem devices = new MapElem();

      ElementIterator f_i = folders.iterator();
      while (f_i.hasNext()) {
	String folder = f_i.next().stringValue();
	try {
	  MapElem addedDevices = (MapElem)ObjectStore.callMethod(folder,
								 "getDevices",
								 new ListElem());
	  devices.addChildren(addedDevices);
	} catch (NoSuchElementException e) {
	  // A folder name with no object in the store is traced and skipped, so the remaining folders
	  // still contribute devices.
	  Debug.TRACE("accounts", "* " + ObjectStore.getName(self) + " has bogus folder reference: " + folder);
	}
      }
      return devices; 
    }
  }
  // AddPrivilege command.
  private class AddPrivilege implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      // Stores args[1] under the name args[0]. Observers receive only the name, not the value.
      self.getChild("_privileges")
	.addChild(args.getChild(0).stringValue(),args.getChild(1));
      ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("addPrivilege").add(args.getChild(0)));

      return NullElem.getInstance();
    }
  }
  // AddPrivileges command.
  private class AddPrivileges implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      // args[0] is a map from privilege name to value. Each entry goes through AddPrivilege, so
      // each triggers its own notification.
      Command addPrivilege = User.this.new AddPrivilege();

      Element privileges = args.getChild(0);
      Enumeration e = privileges.getChildNames();
      while (e.hasMoreElements()) {
	String child = (String)e.nextElement();
	addPrivilege.eval(self,
			  (new ListElem()).add(child).add(privileges.getChild(child)));
      }

      return NullElem.getInstance();
    }
  }
  // RemovePrivilege command.
  private class RemovePrivilege implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      // Takes the privilege name from args[0]. Observers get the same name.
      self.getChild("_privileges")
	.removeChild(args.getChild(0).stringValue());
      ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("removePrivilege").add(args.getChild(0)));

      return NullElem.getInstance();
    }
  }
  // RemovePrivileges command.
  private class RemovePrivileges implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      // Every element of args is one privilege name, removed and notified one at a time.
      Command removePrivilege = User.this.new RemovePrivilege();

      ElementIterator i = args.iterator();
      while (i.hasNext()) {
	removePrivilege.eval(self,
			     (new ListElem()).add(i.next()));
      }
     
      return NullElem.getInstance();
    }
  }

  // GetPrivilege command.
  private class GetPrivilege implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      // Returns whatever _privileges holds under the name given in args[0].
      Element j = self.getChild("_privileges").getChild(args.getChild(0).stringValue());

      return j;
    }
  }

  // GetPrivileges command.
  private class GetPrivileges implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      Command getPrivilege = User.this.new GetPrivilege();
      MapElem privilege_set = new MapElem();
 
      ElementIterator j = args.iterator();
      while (j.hasNext()) {
	// A name whose lookup throws ObjectStoreException is left out, so for args [read, unknown] the
	// map holds only read when unknown is not found.
	try {
	  String privilege = j.next().stringValue();
	  privilege_set.addChild(privilege,
		 getPrivilege.eval(self,(new ListElem()).add(privilege)));
	} catch (ObjectStoreException e) {
	} // ignore
      }
      return privilege_set;
    }
  }

   // GetName command.
  private class GetName implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {

      return self.getChild("_name");

    }
  }
  // SetName command.
  private class SetName implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      self.getChild("_name");
      self.setChild("_name",args.getChild(0));
      // Observers receive the new name element.
      ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("setName").add(args.getChild(0)));

      return NullElem.getInstance();
    }
  }
  // GetPassword command.
  private class GetPassword implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {

      return self.getChild("_password");
    }
  }
  // SetPassword command.
  private class SetPassword implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {

      self.getChild("_password");
      self.setChild("_password",args.getChild(0));
      // Observers receive the new password element itself.
      ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("setPassword").add(args.getChild(0)));

      return NullElem.getInstance();
    }
  }
  // verifyPassword command.
  private class VerifyPassword implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      /* it always succeeds if there is no password */
      String correctPassword = self.getChild("_password").stringValue();
      // With an empty stored password, args is never read. Otherwise the match is exact,
      // case-sensitive string equality.
      if (correctPassword.equals("")) return BooleanElem.TRUE;
      else if (correctPassword.equals(args.getChild(0).stringValue())) return BooleanElem.TRUE;
      else return BooleanElem.FALSE;
    }

  }

  /**
   * Sends _addUser for every group already in _groups without changing the user's own list, so
   * group-side membership can be rebuilt from it.
   */
  private class RegisterGroups implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      ElementIterator i = self.getChild("_groups").iterator();
      while (i.hasNext()) {
	ObjectStore.callMethod(i.next().stringValue(),
			       "_addUser",new ListElem().add(ObjectStore.getName(self)));
      }
   
      return NullElem.getInstance();
    }
  }
  /**
   * The inverse of RegisterGroups: _removeUser goes to every listed group, and _groups itself is
   * left unchanged.
   */
  private class UnregisterGroups implements Command {
    public Element eval(Element self, ListElem args) throws ObjectStoreException {
      ElementIterator i = self.getChild("_groups").iterator();
      while (i.hasNext()) {
	ObjectStore.callMethod(i.next().stringValue(),
			       "_removeUser", new ListElem().add(ObjectStore.getName(self)));
      }
      return NullElem.getInstance();
    }
  }
}

//*****************************************************************************
