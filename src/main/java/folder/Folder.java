/*
 * Implements the folder objects of an ObjectStore: each Folder is built for one named command, and
 * its eval hands the call to a private Command object that reads and writes the store element
 * passed in as selfElem. Folders form a tree under the rootFolder store object through _folders
 * maps. Each folder holds device names in _devices, keeps per-device counts in _devicesRefCount,
 * and records its own subscriptions in _observees. Devices move downward: when a folder gains or
 * loses devices it tells each subfolder through _parentGotDevices or _parentLostDevices, which
 * filter the list and then call _addDevices or _removeDevices and notify observers. Temp folders
 * are kept in rootFolder's _userFolders and follow a parent folder, or a user's folders and
 * groups, through observed events until DestroyTempFolderRule drops them. Commands reach one
 * another by name through ObjectStore.callMethod and callRule rather than by direct Java calls.
 */
package folder;

import core.BooleanElem;
import core.Element;
import core.ElementAlreadyExistsException;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.NumberElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;
import core.Task;

import java.io.PrintWriter;

import logging.Severity;
import logging.log;

import util.Debug;

/**
 * Each instance wraps one Command, chosen from the first string of the constructor list. All the
 * state a command reads or writes lives in the store element given to eval, so the Java object
 * itself holds nothing but that choice.
 */
public class Folder extends OperationElem {
    /**
     * Set once in the constructor and left null when the command string matches none of the names
     * tested there.
     */
    private Command _command;

    /**
     * Provides a handle to "this" instance so that an inner class can
     * pass the enclosing Folder to ObjectStore.callSuperMethod.
     */
    Folder getThis() {
        return this;
    }
    
    /**
       Returns a unique number, kept in rootFolder's _uniqueNumber
       attribute. The first call returns 0.
     */
    private long uniqueNum() {
        // The counter is element 0 of a list attribute on rootFolder. getChild(0) throws
        // NoSuchElementException while that list is still empty, and the catch below uses this to
        // seed it.
        ListElem uniqueNum = (ListElem) ObjectStore.getAttribute("rootFolder",
            "_uniqueNumber");
        long l;

        try {
            // Example: a stored 4 gives 5, which replaces the stored value and is returned, so the
            // next call gives 6.
            l = uniqueNum.getChild(0).numberValue().longValue() + 1;
            uniqueNum.setChild(0, new NumberElem(new Long(l)));
        } catch(NoSuchElementException e) {
            // The list is empty only before the first number is handed out, so 0 is both stored
            // and returned; the next call reads that 0 and returns 1.
            l = 0;
            uniqueNum.addChild(0, new NumberElem(new Long(l)));
        }
        
        return l;
    }

    /**
       Dispatches to the command selected in the constructor.
     */
    public Element eval(Element elem, ListElem l) {
        // Command.eval declares ObjectStoreException while this method declares nothing, so that
        // exception type must be unchecked; any failure inside a command propagates to the caller
        // unchanged.
        return _command.eval(elem, l);
    }

    public Folder(ListElem l) {
        // Only the first element of l is read, and it is matched by exact, case-sensitive string
        // comparison; the rest of the constructor list is not used here.
        String command = l.getChild(0).stringValue();

        // Each match creates a fresh command object. None of the command classes has fields, so
        // sharing or not sharing them between Folder instances makes no difference.
        if (command.equals("GetFoldersRule"))
            _command = new GetFoldersRule();
        else if (command.equals("CreateTempFolderRule"))
            _command = new CreateTempFolderRule();
        else if (command.equals("DestroyTempFolderRule"))
            _command = new DestroyTempFolderRule();
        else if (command.equals("GetFilteredDevicesRule"))
            _command = new GetFilteredDevicesRule();
        else if (command.equals("RehydrateRule"))
            _command = new RehydrateRule();
        else if (command.equals("AddFolder"))
            _command = new AddFolder();
        else if (command.equals("GetFolders"))
            _command = new GetFolders();
        else if (command.equals("GetParentFolder"))
            _command = new GetParentFolder();
        else if (command.equals("RemoveFolderByReference"))
            _command = new RemoveFolderByReference();
        else if (command.equals("RemoveFolderByNameAttribute"))
            _command = new RemoveFolderByNameAttribute();
        else if (command.equals("RemoveAllFolders"))
            _command = new RemoveAllFolders();
        else if (command.equals("AddDevices"))
            _command = new AddDevices();
        else if (command.equals("FilterDevices"))
            _command = new FilterDevices();
        else if (command.equals("FilterAndAddDevices"))
            _command = new FilterAndAddDevices();
        else if (command.equals("AddParentsDevices"))
            _command = new AddParentsDevices();
        else if (command.equals("ReaddParentsDevices"))
            _command = new ReaddParentsDevices();
        else if (command.equals("GetDevices"))
            _command = new GetDevices();
        else if (command.equals("GetRootFolderDevices"))
            _command = new GetRootFolderDevices();
        else if (command.equals("GetParentsDevices"))
            _command = new GetParentsDevices();
        else if (command.equals("GetTempFolderParentsDevices"))
            _command = new GetTempFolderParentsDevices();
        else if (command.equals("GetTempUserFolderParentsDevices"))
            _command = new GetTempUserFolderParentsDevices();
        else if (command.equals("ParentGotDevices"))
            _command = new ParentGotDevices();
        else if (command.equals("ParentLostDevices"))
            _command = new ParentLostDevices();
        else if (command.equals("RemoveDevices"))
            _command = new RemoveDevices();
        else if (command.equals("RemoveDevicesConditionally"))
            _command = new RemoveDevicesConditionally();
        else if (command.equals("GetDeviceCount"))
            _command = new GetDeviceCount();
        else if (command.equals("GetFilter"))
            _command = new GetFilter();
        else if (command.equals("SetFilter"))
            _command = new SetFilter();
        else if (command.equals("GetName"))
            _command = new GetName();
        else if (command.equals("SetName"))
            _command = new SetName();
        else if (command.equals("Observe"))
            _command = new Observe();
        else if (command.equals("RootFolderObserve"))
            _command = new RootFolderObserve();
        else if (command.equals("TempFolderObserve"))
            _command = new TempFolderObserve();
        else if (command.equals("TempUserFolderObserve"))
            _command = new TempUserFolderObserve();
        else if (command.equals("StartObserving"))
            _command = new StartObserving();
        else if (command.equals("RestartObservingAll"))
            _command = new RestartObservingAll();
        else if (command.equals("StopObserving"))
            _command = new StopObserving();
        else if (command.equals("StopObservingAll"))
            _command = new StopObservingAll();
        else if (command.equals("Rehydrate"))
            _command = new Rehydrate();
        else if (command.equals("Restored"))
            _command = new Restored();
        else if (command.equals("Snapshot"))
            _command = new Snapshot();
    }

    /**
     * Every command receives the folder element it acts on and the call's argument list, and
     * returns an Element. Commands with nothing to report return the NullElem singleton.
     */
    private interface Command {
        public Element eval(Element selfElem, ListElem l)
            throws ObjectStoreException;
    }

    /**
     * Returns the folder that clients treat as their root, creating it under rootFolder on first
     * use and remembering it at index 0 of rootFolder's _rootFolderForClientsRef list. It also
     * makes sure rootFolder is subscribed to the deviceFactory.
     */
    private class GetFoldersRule implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            Element rootFolder = null;

            try {
                // Fast path: once a folder has been recorded, index 0 holds it and is returned.
                // While the list is empty, getChild(0) throws and control goes to the creation
                // branch.
                Element rootFfC = ObjectStore.getAttribute("rootFolder").
                    getChild("_rootFolderForClientsRef");
                rootFolder = rootFfC.getChild(0);
            } catch(NoSuchElementException e) {
                if (log.isLoggingEnabled(Severity.INFORMATION, "folder"))
                    log.write("folder", Severity.INFORMATION,
                        "GetFoldersRule() creating folders");

                // The new folder is keyed from the name "folders" with a filter list holding just
                // true. The returned element's string value is the new folder's store name, which
                // the next call uses to rename it.
                rootFolder = ObjectStore.callMethod("rootFolder", "addFolder",
                    new ListElem().
                    add("folders").
                    add(new ListElem().add(true)));
                
                // the folder for clients gets an empty name
                ObjectStore.callMethod(rootFolder.stringValue(), "setName",
                    new ListElem().add(""));
                // Recording the reference sends every later call down the fast path, so all
                // callers get the same folder.
                ObjectStore.getAttribute("rootFolder").
                    getChild("_rootFolderForClientsRef").addChild(0, rootFolder);
            }

            // make sure rootFolder observes the deviceFactory for new
            // and removed devices
            try {
                // This is a probe only. The looked-up value is discarded; the call just tests
                // whether rootFolder's _observees already holds an entry for deviceFactory.
                ObjectStore.getAttribute("rootFolder").
                    getChild("_observees").getChild("deviceFactory");
            } catch (NoSuchElementException e) {
                // Both events are registered together: newDevice and deviceRemoved are the two
                // event names RootFolderObserve passes on to the child folders. A later call finds
                // the deviceFactory entry and skips this block.
                ObjectStore.callMethod("rootFolder", "_startObserving",
                    new ListElem().
                    add("deviceFactory").
                    add("newDevice"));
                ObjectStore.callMethod("rootFolder", "_startObserving",
                    new ListElem().
                    add("deviceFactory").
                    add("deviceRemoved"));
                if (log.isLoggingEnabled(Severity.INFORMATION,
                        "folder"))
                    log.write("folder", Severity.INFORMATION,
                        "GetFolders rule beginning to observe the deviceFactory");
            }
            
            // Callers take stringValue() of this element as the clients' root folder store name,
            // for example as the fallback parent in CreateTempFolderRule and as the target of
            // SetFilter's recovery removal.
            return rootFolder;
        }
    }
    
    /**
     * Creates a temporary folder that mirrors either one parent folder (type TempFolder) or all
     * folders a user can reach through own folders and groups (type TempUserFolder). It returns
     * the new folder's store name.
     */
    private class CreateTempFolderRule implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            // Make sure rootFolder initialized before we create a temp folder
            ObjectStore.callRule("GetFolders", null).stringValue();

            Element params;

            try {
                // Params are optional. A missing first argument, or a null argument list, becomes
                // an empty map, so every later lookup on it falls through to the defaults. A first
                // argument that is not a map fails the cast and propagates.
                params = (MapElem) l.getChild(0);
            } catch (NoSuchElementException e) {
                params = new MapElem();
            } catch (NullPointerException e) {
                params =  new MapElem();
            }
            
            Object devices = null;
            String folder = "";         // the parent of the temp folder
            String user = "";           // the user object for a temp user folder
            String tempFolderType = ""; // the type of the temp folder

            // Order of choice: an explicit folder wins, then an explicit user, then the current
            // user, and only when GetCurrentUser fails does the clients' root folder become the
            // parent. Example: params holding only user u1 give a TempUserFolder for u1, with
            // folder left as the empty string.
            try {
                folder = params.getChild("folder").stringValue();
                tempFolderType = "TempFolder";
            } catch(NoSuchElementException e) {
                try {
                    user = params.getChild("user").stringValue();
                    tempFolderType = "TempUserFolder";
                } catch(NoSuchElementException e2) {
                    // if we get here, then a "user" parm wasn't passed in
                    // via the params so we'll try assuming its the current
                    // user
                    try {
                        // GetCurrentUser failing is caught as ObjectStoreException, which also
                        // catches its subclasses, and the code then falls back to a TempFolder
                        // under the clients' root.
                        user = ObjectStore.callRule("GetCurrentUser", null).
                            stringValue();
                        tempFolderType = "TempUserFolder";
                    } catch (ObjectStoreException e3) {
                        // if we get here, then the current-user isn't set
                        // so go with the default folder
                        folder = ObjectStore.callRule("GetFolders", null).
                            stringValue();
                        tempFolderType = "TempFolder";
                    }
                }
            }

            // touch the parent folder or user so that a missing one
            // fails before the temp folder is created
            if (!folder.equals("")) {
                // The result is discarded; the call only has to succeed.
                ObjectStore.callMethod(folder, "getDeviceCount", null);
            } else if (!user.equals("")) {
                ObjectStore.callMethod(user, "getFolders", null);
            }

            // Now create it
            Element tempFolder =
                ObjectStore.instantiate(tempFolderType, null);

            // create a name and add it to userFolders
            ObjectStore.getElement("globals.rootFolder").getChild("_userFolders").
                addChild("TempFolder:" + uniqueNum(), tempFolder);
            
            // An empty folder string means the user branch was chosen above. In that case user is
            // non-empty, because every path that leaves folder empty sets user.
            if (folder.equals("")) {
                if (log.isLoggingEnabled(Severity.INFORMATION, "folder"))
                    log.write("folder", Severity.INFORMATION,
                        "CreateTempFolderRule creating " +
                        ObjectStore.getName(tempFolder) +
                        " for " +
                        user);

                // TempUserFolder needs a _userRef
                tempFolder.setChild("_userRef", new StringElem(user));

                // follow the folders added to and removed from the user
                ObjectStore.callMethod(tempFolder, "_startObserving",
                    new ListElem().
                    add(user).
                    add("addFolder"));

                // Each _startObserving call registers this temp folder with the user once per
                // event. The counts kept in _observees let the later _stopObserving calls pair up
                // with these.
                ObjectStore.callMethod(tempFolder, "_startObserving",
                    new ListElem().
                    add(user).
                    add("removeFolder"));

                // as well as the groups added to and removed from the user
                ObjectStore.callMethod(tempFolder, "_startObserving",
                    new ListElem().
                    add(user).
                    add("addGroup"));

                ObjectStore.callMethod(tempFolder, "_startObserving",
                    new ListElem().
                    add(user).
                    add("removeGroup"));
                
                // Put temp folder as an observer of each of the user's
                // folders so that it can update for new devices
                ElementIterator iter = ObjectStore.callMethod(user,
                "getFolders", null).iterator();
                // Each of the user's folders is followed for device adds, device removals, and its
                // own removal. TempUserFolderObserve reacts to these by adding, dropping, or
                // unsubscribing.
                while(iter.hasNext()) {
                    String nextFolderName = iter.next().stringValue();
                    try {
                      ObjectStore.callMethod(tempFolder, "_startObserving",
                        new ListElem().
                        add(nextFolderName).
                        add("newDevicesForTempFolder"));

                      ObjectStore.callMethod(tempFolder, "_startObserving",
                        new ListElem().
                        add(nextFolderName).
                        add("devicesRemovedForTempFolder"));

                      ObjectStore.callMethod(tempFolder, "_startObserving",
                        new ListElem().
                        add(nextFolderName).
                        add("folderBeingRemoved"));
                    } catch (NoSuchElementException e) {
                      // This exception could occur if the folder was added
                      // prior to the tempFolder being created, but removed
                      // before the addFolder signal was processed.
                    }
                }

                // follow the folders added to and removed from each of
                // the user's groups
                ElementIterator iterGroups = ObjectStore.callMethod(user,
                "getGroups", null).iterator();
                // For groups, only the addFolder and removeFolder events are subscribed here. In
                // this loop the temp folder does not subscribe to the device events of the groups'
                // folders.
                while(iterGroups.hasNext()) {
                    String nextGroupName = iterGroups.next().stringValue();
                    ObjectStore.callMethod(tempFolder, "_startObserving",
                        new ListElem().
                        add(nextGroupName).
                        add("addFolder"));

                    ObjectStore.callMethod(tempFolder, "_startObserving",
                        new ListElem().
                        add(nextGroupName).
                        add("removeFolder"));
                }
            } else {
                // Folder-parent branch: the temp folder mirrors one folder's device changes, and
                // the folderBeingRemoved subscription lets TempFolderObserve destroy it together
                // with that folder.
                log.write("folder", Severity.INFORMATION,
                    "CreateTempFolderRule creating " +
                    ObjectStore.getName(tempFolder) +
                    " linked to " +
                    folder);

                // TempFolder gets a _folderRef
                tempFolder.setChild("_folderRef", new StringElem(folder));

                // Set up asynchronous links to the folder
                ObjectStore.callMethod(tempFolder, "_startObserving",
                    new ListElem().
                    add(folder).
                    add("newDevicesForTempFolder"));

                // This pairs with the removal notice AddDevices and RemoveDevices send to
                // observers under the devicesRemovedForTempFolder name.
                ObjectStore.callMethod(tempFolder, "_startObserving",
                    new ListElem().
                    add(folder).
                    add("devicesRemovedForTempFolder"));

                ObjectStore.callMethod(tempFolder, "_startObserving",
                    new ListElem().
                    add(folder).
                    add("folderBeingRemoved"));
            }

            // If GetCurrentSession throws NoSuchElementException, the temp folder is simply not
            // tied to a session's release and stays until another event or an explicit
            // DestroyTempFolderRule removes it.
            try {
                Element session =
                    ObjectStore.callRule("GetCurrentSession", null);

                //
                // the temp folder is destroyed when the session is released
                //
                ObjectStore.callMethod(tempFolder, "_startObserving",
                    new ListElem().
                    add(session.stringValue()).
                    add("released"));
            } catch (NoSuchElementException e) {
            }

            // this must be done after filling in the link above so that
            // the new filter will select the appropriate devices
            try {
                // A filter in params is passed on as the criteria list; without one the list
                // [true] is used. setFilter ends by re-adding the parent's devices, so it needs
                // the _folderRef or _userRef set above.
                ObjectStore.callMethod(tempFolder, "setFilter",
                    new ListElem().
                    add(params.getChild("filter")));
            } catch(NoSuchElementException e) {
                ObjectStore.callMethod(tempFolder, "setFilter",
                    new ListElem().
                    add(new ListElem().
                        add(true)));
            }

            // This is the same kind of dotted store name that DestroyTempFolderRule later splits
            // at its last period.
            return new StringElem(ObjectStore.getName(tempFolder));
        }
    }

    private class DestroyTempFolderRule implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            // The argument is a dotted store path. The text before the last period names the
            // container and the text after it the key. Example:
            // globals.rootFolder._userFolders.TempFolder:7 gives container
            // globals.rootFolder._userFolders and key TempFolder:7. A name with no period makes
            // substring(0, -1) throw StringIndexOutOfBoundsException.
            String folderName = l.getChild(0).stringValue();

            Element tempFolder =
                ObjectStore.getAttribute(
                    folderName.substring(0, folderName.lastIndexOf(".")),
                    folderName.substring(folderName.lastIndexOf(".") + 1));

            // This log call is guarded, unlike the one in the folder-parent branch of
            // CreateTempFolderRule.
            if (log.isLoggingEnabled(Severity.INFORMATION, "folder"))
                log.write("folder", Severity.INFORMATION,
                    "DestroyTempFolder rule destroying " +
                    ObjectStore.getName(tempFolder));

            // tell the observers that the temp folder is going away
            ObjectStore.callMethod(tempFolder, "notifyObservers",
                new ListElem().
                    add("folderBeingRemoved").
                    add("ignore"));

            // dump the observer list
            ObjectStore.callMethod(folderName, "_stopObservingAll", null);

            // remove the temp folder from its parent
            tempFolder.getParent().removeChild(
                folderName.substring(folderName.lastIndexOf(".") + 1));

            // The order matters: observers are told first, then subscriptions are dropped, and
            // only the last step makes the folder unreachable by name.
            return NullElem.getInstance();
        }
    }

    /**
     * Makes sure the clients' root folder exists through GetFolders, then starts rehydration at
     * rootFolder. The string value is read only to force the rule to run to completion.
     */
    private class RehydrateRule implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            // make sure rootFolder gets touched
            ObjectStore.callRule("GetFolders", null).
                stringValue();

            ObjectStore.callRule("rootFolder._rehydrate", null);
            return NullElem.getInstance();
        }
    }

    private class GetFilteredDevicesRule implements Command  {
        // Applies the filter given as the first parameter to the device
        // list given as the second one, or to the current user's or the
        // root folder's devices when no list is given.
        public Element eval(Element selfElem, ListElem l) {
            Element deviceList;
            try {
                deviceList = l.getChild(1);
            } catch (NoSuchElementException e) {
                try {
                    // get the current user's devices
                    deviceList = ObjectStore.callMethod(
                      ObjectStore.callRule("GetCurrentUser", null).stringValue(),
                      "getDevices", null);
                } catch (ObjectStoreException e1) {
                  // if we get here, then the current-user isn't set
                  // so go with the root folder's devices

                  deviceList = ObjectStore.callMethod("rootFolder", "getDevices", null);
                }
            }

            // A fresh Filter is built from the criteria in l[0] on every call. Its apply attribute
            // is read with the device list and the literal string globals as arguments, and
            // apply's result is returned as is.
            return ObjectStore.instantiate("Filter",
                new ListElem().
                    add(l.getChild(0))).
                getChild("apply",
                    new ListElem().
                        add(deviceList).
                        add("globals"));
        }
    }

    /**
     * Creates a child folder under this folder's _folders. The child gets a unique key, a name
     * attribute, and a filter, and this folder's observers are told about it; the command returns
     * the child's store name.
     */
    private class AddFolder implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            Element parent, child;
            // This is the display name, which keeps any periods; only the store key built from it
            // is stripped.
            String name = l.getChild(0).stringValue();

            // make up an original name for the thing
            StringBuffer key = new StringBuffer(name + ":" + uniqueNum());

            // The name for the folder can have periods in it which
            // conflicts with the use of periods as separators.
            // Get rid of them here.
            for (int i = 0; i < key.length(); i++) {
                // Example: name my.lab with counter 12 gives key my.lab:12, then mylab:12. The
                // index is stepped back after each deletion so that a second period moved into the
                // same slot is also checked.
                if (key.charAt(i) == '.') {
                    key.deleteCharAt(i);
                    i--;
                }
            }
            
            String keyStr = key.toString();

            // The child is instantiated bare; name and filter are applied through its own commands
            // below.
            child = ObjectStore.instantiate("Folder", null);

            parent = selfElem.getChild("_folders");
            // The child is inserted before setName runs, because SetName checks uniqueness against
            // the child's parent, which is this _folders map.
            parent.addChild(keyStr,  child);

            try {
                ObjectStore.callMethod(child, "setName",
                    new ListElem().
                    add(name));
            } catch(ElementAlreadyExistsException e) {
                // On a duplicate name, the insertion is undone and the exception rethrown, so no
                // unnamed child is left in _folders. The unique number is still consumed.
                parent.removeChild(keyStr);
                throw e;
            }

            if (log.isLoggingEnabled(Severity.INFORMATION, "folder"))
                log.write("folder", Severity.INFORMATION,
                    selfElem.getName() +
                    " AddFolder() " +
                    keyStr +
                    " with name attribute " + name);

            // With no filter argument the child gets the criteria list [false].
            // CreateTempFolderRule's default is [true] instead.
            try {
                ObjectStore.callMethod(child, "setFilter",
                    new ListElem().
                    add(l.getChild(1)));
            } catch(NoSuchElementException e) {
                // no filter was given
                ObjectStore.callMethod(child, "setFilter",
                    new ListElem().
                    add(new ListElem().
                        add(false)));
            }

            Element allFolders = child.getChild("_folders");

            // Observers of this folder hear newFolder with the child's store name, but only after
            // both name and filter are set.
            ObjectStore.callMethod(selfElem, "notifyObservers",
                new ListElem().
                    add("newFolder").
                    add(ObjectStore.getName(child)));

            // return a handle to the caller, so it can get to the name
            // if needed for objectStore::getAttribute, etc.
            return new StringElem(ObjectStore.getName(child));
        }
    }

    /**
     * Returns the store names of the direct children, not their name attributes, in the map's
     * iteration order. An empty _folders map gives an empty list.
     */
    private class GetFolders implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            ListElem folderList = new ListElem();
            Element folders = (MapElem) selfElem.getChild("_folders");
            ElementIterator folderItr = folders.iterator();
            
            while (folderItr.hasNext()) {
                folderList.add(ObjectStore.getName(folderItr.next()));
            }
            
            return folderList;
        }
    }

    /**
     * A folder lives inside its parent's _folders map, so going up two levels reaches the parent
     * folder. Example: x._folders.f:3 goes up to x._folders and then to x, whose store name is
     * returned.
     */
    private class GetParentFolder implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            Element parentsParent = selfElem.getParent().getParent();
            return new StringElem(ObjectStore.getName(parentsParent));
        }
    }

    private class RemoveFolderByReference implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            // Takes the child's full store name; its key in _folders is the part after the last
            // period.
            String folderToRemove = l.getChild(0).stringValue();
            String folderName =
                folderToRemove.substring(folderToRemove.lastIndexOf(".") + 1);
            Element allFolders = selfElem.getChild("_folders");
            // This lookup runs first, so an unknown name throws before any observer is notified or
            // anything is changed.
            Element child = allFolders.getChild(folderName);
            
            // The child's own observers, such as temp folders following it, hear
            // folderBeingRemoved while it can still be looked up and asked for its devices.
            ObjectStore.callMethod(folderToRemove, "notifyObservers",
                new ListElem().
                    add("folderBeingRemoved").
                    add(folderToRemove));

            // this MUST be done on the folder going away, instead of
            // the selfElem for which the _removeFolderByReference()
            // was invoked.
            ObjectStore.callMethod(folderToRemove, "removeAllFolders", null);

            // Subscriptions are dropped before the key is removed, because _stopObservingAll reads
            // the child's _observees through its store name.
            ObjectStore.callMethod(folderToRemove, "_stopObservingAll", null);

            allFolders.removeChild(folderName);

            if (log.isLoggingEnabled(Severity.INFORMATION, "folder"))
                log.write("folder", Severity.INFORMATION,
                    selfElem.getName() +
                    " RemoveFolderByReference() removing " +
                    folderName);

            // This folder's observers then hear folderRemoved with the same full name, after the
            // child is gone.
            ObjectStore.callMethod(selfElem, "notifyObservers",
                new ListElem().
                    add("folderRemoved").
                    add(folderToRemove));

            return NullElem.getInstance();
        }
    }

    /**
     * Scans the direct children, comparing each one's getName result with the given name. The
     * first match is removed by reference and the scan stops, so at most one folder is removed per
     * call.
     */
    private class RemoveFolderByNameAttribute implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            String folderToRemove = l.getChild(0).stringValue();
            Element allFolders = selfElem.getChild("_folders");

            ElementIterator fItr = allFolders.iterator();
            while (fItr.hasNext()) {
                Element folder = fItr.next();
                if (folderToRemove.equals(ObjectStore.callMethod(folder,
                                                                 "getName",
                                                                 new ListElem()).stringValue())) {
                    ObjectStore.callMethod(selfElem,
                                           "_removeFolderByReference",
                                           new ListElem().
                                           add(ObjectStore.getName(folder)));
                    return NullElem.getInstance();
                }
            }

            // Reaching here means no child's name attribute matched; nothing has been changed.
            throw new NoSuchElementException("folder with name " + 
                                             folderToRemove + 
                                             " could not be found in " +
                                             ObjectStore.getName(selfElem));
        }
    }

    private class RemoveAllFolders implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            // remove each child folder by reference, which also
            // detaches its observers
            
            Element folders =
                selfElem.getChild("_folders");
            
            ElementIterator childItr = folders.iterator();

            // Each child is passed by its full store name, which is the form
            // _removeFolderByReference expects. An empty _folders map returns at once with no
            // notifications.
            while (childItr.hasNext())
                ObjectStore.callMethod(selfElem,
                    "_removeFolderByReference",
                    new ListElem().
                    add(ObjectStore.getName(childItr.next())));

            return NullElem.getInstance();
        }
    }

    private class AddDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            //
            // Both a _devices and a _devicesRefCount collection are
            // kept. Reference counting is done so that devices can come
            // from multiple parents and still be forgotten when the
            // last parent removes them.
            //
            MapElem deviceCollection =
                (MapElem) selfElem.getChild("_devices");

            Element refCountCollection =
                selfElem.getChild("_devicesRefCount");
            
            // List of devices to add
            Element devicesToAdd = l.getChild(0);

            // Set only when l has a second element; then each device takes its count from the
            // observation count for that event.
            String event;

            ListElem newDevicesTotal = new ListElem();

            // Each entry of the input list gives a device name through stringValue, whether the
            // list holds plain strings or StringElem values from a _devices map.
            ElementIterator itr = devicesToAdd.iterator();
            while (itr.hasNext()) {
                String newDeviceName = itr.next().stringValue();

                // when an event is given, the ref count is taken from
                // the observation count of that event
                try {
                    // The clone is evaluated before addChild, so when the event argument or the
                    // _observees entry is missing, NoSuchElementException leaves both maps
                    // untouched and control falls through to plain counting.
                    event = l.getChild(1).stringValue();

                    refCountCollection.addChild(newDeviceName,
                      (Element) selfElem.getChild("_observees").
                          getChild(newDeviceName).getChild(event).clone());

                    deviceCollection.addChild(newDeviceName,
                        new StringElem(newDeviceName));

                    newDevicesTotal.add(newDeviceName);
                    continue;
                } catch (NoSuchElementException e) {
                }

                try {

                    // Plain counting: a device already present only has its count raised, for
                    // example 2 becomes 3, and it is not reported as new.
                    Element refCount =
                        refCountCollection.getChild(newDeviceName);
                    
                    refCountCollection.setChild(newDeviceName,
                        new IntegerElem(refCount.intValue() + 1));
                } catch (NoSuchElementException e) {
                    // this is not a device in the folder, add the device
                    refCountCollection.addChild(newDeviceName,
                        new IntegerElem(1));

                    // The key and the value are both the device name, which is why callers can
                    // iterate a _devices map and take stringValue of each entry.
                    deviceCollection.addChild(newDeviceName,
                        new StringElem(newDeviceName));

                    newDevicesTotal.add(newDeviceName);
                }
            }

            // Observers and subfolders are told only when at least one device is new to this
            // folder, so devices that were already present are added again silently.
            if (newDevicesTotal.getNumChildren() > 0) {
                ObjectStore.callMethod(selfElem, "notifyObservers",
                    new ListElem().
                        add("newDevices").
                        add(newDevicesTotal));

                // The count sent is the size of _devices after this call, not the number just
                // added.
                ObjectStore.callMethod(selfElem, "notifyObservers",
                    new ListElem().
                        add("deviceCount").
                        add(deviceCollection.getNumChildren()));

                ObjectStore.callMethod(selfElem, "notifyObservers",
                    new ListElem().
                        add("newDevicesForTempFolder").
                        add(newDevicesTotal));

                try {
                    // Each subfolder is asked directly, through its _parentGotDevices attribute,
                    // with only the new names; every subfolder filters them itself.
                    Element folders = selfElem.getChild("_folders");
                    ElementIterator iter = folders.iterator();
                    while(iter.hasNext())
                        iter.next().
                        getChild("_parentGotDevices",
                            new ListElem().
                            add(newDevicesTotal));
                } catch (NoSuchElementException e) {
                    // no subfolders to tell
                }
            }

            return NullElem.getInstance();
        }
    }

    //
    // This command filters the list in the input, and not the
    // devices stored in this folder
    //
    private class FilterDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            Element filter;

            // is filter overridden in the input?
            try {
                // l[1] is read once only to test that an override exists. If it does, a temporary
                // Filter is built from those criteria and the stored _filter is left alone.
                l.getChild(1); // make filter from there
                filter = ObjectStore.instantiate("Filter",
                    new ListElem().
                    add(l.getChild(1)));
            } catch(NoSuchElementException e) {
                filter = selfElem.getChild("_filter");
            }

            // apply receives the input list and the literal string globals. Callers treat its
            // result as a list of device names; AddDevices and FilterAndAddDevices depend on that.
            return filter.getChild("apply",
                new ListElem().
                    add(l.getChild(0)).
                    add("globals"));
        }
    }

    private class FilterAndAddDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            //
            // Add those of the given devices that pass the filter.
            //
            Element filteredDevices =
                (ListElem) ObjectStore.callMethod(selfElem,
                    "_filterDevices",
                    new ListElem().
                        add(l.getChild(0)));

            // An empty result skips _addDevices. The filtered list is returned either way so the
            // caller can see what passed.
            if (filteredDevices.getNumChildren() > 0)
                ObjectStore.callMethod(selfElem, "_addDevices",
                    new ListElem().
                        add(filteredDevices));

            return filteredDevices;
        }
    }

    /**
     * Feeds whatever _getParentsDevices returns for this folder through this folder's filter and
     * into its device maps. Surviving devices have their counts raised by one each.
     */
    private class AddParentsDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            //
            // Add the parent's devices that pass the filter.
            //
            Element parentsDevices = 
                ObjectStore.callMethod(selfElem,
                    "_getParentsDevices",
                    new ListElem());
            
            // An empty parent list means nothing is filtered or added.
            if (parentsDevices.getNumChildren() > 0) {
                ObjectStore.callMethod(selfElem,
                    "_filterAndAddDevices",
                    new ListElem().
                        add(parentsDevices));            
            }

            return NullElem.getInstance();
        }
    }

    private class ReaddParentsDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            // This command sets all of the ref counts in the folder
            // to 0 and invokes "_addParentsDevices", which adds devices
            // and increments their counts. Devices whose count is
            // still 0 afterwards no longer pass and are removed.

            Element refCountCollection =
                selfElem.getChild("_devicesRefCount");

            ElementIterator itr = refCountCollection.iterator();
            while (itr.hasNext()) {
                // nextName is read before next() advances, so the name belongs to the entry being
                // visited.
                String deviceName = itr.nextName();

                // Example: counts d1:2 and d2:1 both become 0. If only d1 passes again it ends at
                // 1, and since it was already present it is not announced as new; d2 stays at 0
                // and is collected below.
                refCountCollection.setChild(deviceName, new IntegerElem(0));
                itr.next();
            }

            ObjectStore.callMethod(selfElem, "_addParentsDevices", null);

            // now gather up the devices that didn't make it and delete them all
            ListElem deviceCollection = new ListElem();
            itr = refCountCollection.iterator();
            while (itr.hasNext()) {
                // Devices added during the re-add that are new get count 1 and are not collected;
                // only devices still at 0 are collected.
                String deviceName = itr.nextName();
                if (refCountCollection.getChild(deviceName).
                        intValue() == 0)
                    deviceCollection.add(deviceName);
                itr.next();
            }

            // RemoveDevices throws on an empty list, so the call is made only when some device is
            // still at zero. A count of 0 passes its not-greater-than-1 test, so those devices are
            // deleted.
            if (deviceCollection.getNumChildren() > 0)
                ObjectStore.callMethod(selfElem, "_removeDevices",
                    new ListElem().
                        add(deviceCollection));

            return NullElem.getInstance();
        }
    }

    private class GetDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
          // The _devices map is returned as stored, not as a copy made here. Its values are
          // StringElem device names.
          Element devices = selfElem.getChild("_devices");
            return devices;
        }
    }

    private class GetRootFolderDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            //
            // Every device known to the deviceFactory
            //
            MapElem deviceCollection = new MapElem();

          // The result is built from the deviceFactory's own map rather than from any _devices
          // collection, so rootFolder's getDevices reflects every known device.
          ElementIterator iter = ObjectStore.getAttribute(
            "deviceFactory",
            "devices").iterator();
          
          while(iter.hasNext()) {
            // Each key is turned into a full store name. Example: key d7 becomes
            // deviceFactory.devices.d7, which is used as both key and value.
            String name = "deviceFactory.devices." + iter.nextName();
            iter.next();
            deviceCollection.addChild(name, new StringElem(name));
          }

          return deviceCollection;
        }
    }

    private class GetParentsDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            //
            // Get the devices from the parent folder.
            //
            Element parentFolder =
                ObjectStore.callMethod(selfElem, "getParentFolder", null);
          
            Element devices = ObjectStore.callMethod(parentFolder.stringValue(), "getDevices", null);
            return devices;
        }
    }

    private class GetTempFolderParentsDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            //
            // Get the devices from the tempFolder's parent
            //
            ListElem deviceCollection = new ListElem();

            // _folderRef is set by CreateTempFolderRule for a folder-parent temp folder, so this
            // returns that parent's device map.
            Element folder = ObjectStore.callMethod(
                selfElem.getChild("_folderRef").stringValue(), "getDevices",
                null);

            return folder;
        }
    }

    private class GetTempUserFolderParentsDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            //
            // Collect the devices of all of the user's folders and
            // of all folders of the user's groups

            ListElem deviceCollection = new ListElem();
            Element folder;

            // get the user who's folders we were added to
            Element user = selfElem.getChild("_userRef");
            ElementIterator iter = ObjectStore.callMethod(
                user.stringValue(),
                "getFolders",
                null).iterator();

            while(iter.hasNext()) {
                folder = ObjectStore.callMethod(iter.next().stringValue(),
                    "getDevices",
                    null);
                ElementIterator deviceItr = folder.iterator();
                while (deviceItr.hasNext()) {
                    Element someDevice = deviceItr.next();
                    // Values in a _devices map are StringElem device names, so stringValue gives
                    // the name.
                    String deviceName = someDevice.stringValue();
                    deviceCollection.add(deviceName);
                }
            }

            // Group folders are collected the same way as the user's own folders, with duplicates
            // kept.
            iter = ObjectStore.callMethod(
                user.stringValue(),
                "getGroups",
                null).iterator();

            while(iter.hasNext()) {
                Element group = iter.next();
                Element folders = ObjectStore.callMethod(group.stringValue(),
                    "getFolders",
                    null);

                ElementIterator folderItr = folders.iterator();

                while(folderItr.hasNext()) {
                    folder = ObjectStore.callMethod(
                        folderItr.next().stringValue(),
                        "getDevices",
                        null);

                    ElementIterator deviceItr = folder.iterator();

                    while (deviceItr.hasNext()) {
                        String deviceName = deviceItr.next().stringValue();
                        deviceCollection.add(deviceName);
                    }
                }
            }
            return deviceCollection;
        }
    }

    private class ParentGotDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            try {
                //
                // Start observing the filter related events on the new
                // devices, then filter and add them.
                //

                // Alerts are delayed while _activeFilterRelatedEvents
                // is non-empty
                if (selfElem.getChild(
                        "_activeFilterRelatedEvents").getNumChildren() > 0) {
                    // -- mark processing list
                    int doingAlertCount =
                        selfElem.getChild("_delayProcessingAlerts").
                            getChild("0").intValue();

                    // Counter "0" under _delayProcessingAlerts works as a nesting depth. Each
                    // active call raises it by one, so a nested call taking it from 1 to 2 leaves
                    // the replay to the outermost call.
                    doingAlertCount++;
                    selfElem.getChild("_delayProcessingAlerts").setChild("0",
                        new IntegerElem(doingAlertCount));
                    // --
                }

                // come here with a list of devices
                ElementIterator itr = 
                    selfElem.getChild("_activeFilterRelatedEvents").iterator();
                // Subscribes this folder to every active filter event on every new device, so
                // status alerts from them reach _observe. The device list l[0] is iterated again
                // for each event.
                while (itr.hasNext()) {
                    String event = itr.next().stringValue();

                    ElementIterator itr2 = l.getChild(0).iterator();
                    while (itr2.hasNext()) {
                        ObjectStore.callMethod(selfElem,
                            "_startObserving",
                            new ListElem().
                                add(itr2.next().stringValue()).
                                    add(event));
                    }
                }

                // While the counter is above zero, Observe queues any alert that arrives during
                // this filtering and adding instead of handling it.
                ObjectStore.callMethod(selfElem,
                    "_filterAndAddDevices",
                    new ListElem().
                        add(l.getChild(0)));

            } finally {
                // This runs even when filtering throws, so the counter raised above is lowered
                // again.
                if (selfElem.getChild(
                        "_activeFilterRelatedEvents").getNumChildren() > 0) {
                    // -- mark done processing list
                    int doingAlertCount =
                        selfElem.getChild("_delayProcessingAlerts").
                            getChild("0").intValue();

                    doingAlertCount--;
                    selfElem.getChild("_delayProcessingAlerts").setChild("0",
                        new IntegerElem(doingAlertCount));

                    // -- if no one else, process the delayed alerts

                    if (doingAlertCount == 0) {
                        ListElem delayedList = (ListElem) 
                            selfElem.getChild("_delayedAlerts");

                        // Queued alerts are taken from the front in arrival order and replayed
                        // through _observe. With the counter back at 0, Observe handles each one
                        // instead of queueing it again.
                        while (delayedList.getNumChildren() > 0)
                            ObjectStore.callMethod(selfElem, "_observe",
                                (ListElem) delayedList.removeChild(0));
                    }
                }
            }

            return NullElem.getInstance();
        }
    }

    private class ParentLostDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            //
            // stop observing the lost devices and remove those that
            // are in this folder
            //
            
            // for all events
            ElementIterator itr = 
                selfElem.getChild("_activeFilterRelatedEvents").iterator();
            while (itr.hasNext()) {
                String event = itr.next().stringValue();

                // The device list is iterated again for every active event. next() is evaluated
                // before _stopObserving runs, so a pair that throws is skipped without stalling
                // the loop.
                ElementIterator itr2 = l.getChild(0).iterator();
                while (itr2.hasNext()) {
                    try {
                        ObjectStore.callMethod(selfElem,
                            "_stopObserving",
                            new ListElem().
                                add(itr2.next().stringValue()).
                                    add(event));
                    } catch (NoSuchElementException e) {
                        // Don't crash anything if an event isn't 
                        //being observed
                        continue;
                    }
                }
            }
            // Only lost devices this folder actually holds are removed. No second argument is
            // passed, so counts are decremented normally rather than forced.
            ObjectStore.callMethod(selfElem, "_conditionalRemoveDevices",
                new ListElem().add(l.getChild(0)));

            return NullElem.getInstance();
        }
    }

    private class RemoveDevices implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            //
            // remove the devices from the collection, decrementing their
            // ref counts unless removal is forced
            //
            ListElem unchangedDevicesInput = (ListElem) l.getChild(0);

            ListElem deletedDevices = new ListElem();
            
            // An empty list is an error here, which is why callers check the size before calling.
            if (unchangedDevicesInput.getNumChildren() <= 0)
                throw new ObjectStoreException("RemoveDevices called with no devices");

            boolean tryAndRemove = false;
            try {
                // Only the exact string "with extreme prejudice" forces removal. A missing second
                // argument leaves normal counting, and a null second element is traced and
                // otherwise ignored.
                if (l.getChild(1).stringValue().equals("with extreme prejudice"))
                    tryAndRemove = true;
            } catch(NoSuchElementException e) {
            } catch(NullPointerException e) {
                Debug.TRACE("***** " + selfElem.getName() + " RemoveDevices() unexpectedly caught " + e);
            }

            Element deviceCollection =
                selfElem.getChild("_devices");

            Element refCountCollection =
                selfElem.getChild("_devicesRefCount");

            String currentParentsName = new String();
            ElementIterator itr;

            itr = unchangedDevicesInput.iterator();
            while (itr.hasNext()) {
                String deviceName = itr.next().stringValue();

                // A name absent from _devicesRefCount makes getChild throw, and nothing here
                // catches it, so every name passed in must belong to this folder.
                // RemoveDevicesConditionally filters names first for that reason.
                Element refCount =
                    refCountCollection.getChild(deviceName);

                // Example: count 3 becomes 2 and the device stays. A count of 1, or any count when
                // forced, deletes the device from both maps and reports it.
                if (refCount.intValue() > 1 && !tryAndRemove) {
                    refCountCollection.setChild(deviceName,
                        new IntegerElem(refCount.intValue() - 1));
                } else {
                    deviceCollection.removeChild(deviceName);
                    refCountCollection.removeChild(deviceName);

                    deletedDevices.add(deviceName);
                }
            }

            // Notifications go out only when a device was actually deleted; pure decrements are
            // silent.
            if (deletedDevices.getNumChildren() > 0) {
                try {
                    // once the devices are finally gone, tell all folders
                    // to remove them as well
                    Element allFolders =
                        selfElem.getChild("_folders");
                    ElementIterator folderItr = allFolders.iterator();
                    while (folderItr.hasNext()) {
                        // Subfolders hear only about devices deleted here, so a device this folder
                        // still holds through a remaining count stays in them too.
                        folderItr.next().getChild("_parentLostDevices",
                            new ListElem().
                                add(deletedDevices));
                    }
                } catch (NoSuchElementException e) {
                } catch (NullPointerException e) {
                    Debug.TRACE("*** bad " + selfElem.getName() + " RemoveDevices() caught trying to talk to subfolders " + e);
                }

                ObjectStore.callMethod(selfElem, "notifyObservers",
                    new ListElem().
                        add("devicesRemovedForTempFolder").
                        add(deletedDevices));

                ObjectStore.callMethod(selfElem, "notifyObservers",
                    new ListElem().
                        add("devicesRemoved").
                        add(deletedDevices));

                // The count reported is what is left in _devices after the deletions.
                ObjectStore.callMethod(selfElem, "notifyObservers",
                    new ListElem().
                        add("deviceCount").
                        add(deviceCollection.getNumChildren()));
            }

            return NullElem.getInstance();
        }
    }

    private class RemoveDevicesConditionally implements Command  {
        // Scan the devices supplied in the first
        // parameter and remove any matching entries in the _devices collection.
        // Put the entries removed into the returned list.
        public Element eval(Element selfElem, ListElem l) {
            ListElem removeDevices = new ListElem();

            Element deviceCollection =
                selfElem.getChild("_devices");

            ElementIterator itr = l.getChild(0).iterator();
            while (itr.hasNext()) {
                String deviceName = itr.next().stringValue();
                try {
                    // This is a presence test only. Names this folder does not hold are dropped
                    // silently, where RemoveDevices would throw for them.
                    deviceCollection.getChild(deviceName);
                    removeDevices.add(deviceName);
                } catch (NoSuchElementException e) {
                    //don't have this device registered
                }
            }

            if (removeDevices.getNumChildren() > 0) {
                try {
                    // A second argument, such as the force string, is passed through. If it is
                    // missing, the call is repeated with just the list.
                    ObjectStore.callMethod(selfElem, "_removeDevices",
                        new ListElem().
                            add(removeDevices).
                            add(l.getChild(1)));
                } catch (NoSuchElementException e2) {
                    ObjectStore.callMethod(selfElem, "_removeDevices",
                        new ListElem().
                            add(removeDevices));
                }
            }

            // Returns the names that were present, whether or not their counts reached zero.
            return removeDevices;
        }
    }

    private class GetDeviceCount implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            Element deviceCollection =
                (MapElem) selfElem.getChild("_devices");

            // With a criteria argument, the folder's own devices are counted after filtering with
            // those criteria. With no argument or a null argument list, the size of _devices is
            // returned. Example: 5 devices of which 2 pass gives 2.
            try {
                deviceCollection =
                    (Element) ObjectStore.callMethod(
                        selfElem, "_filterDevices",
                        new ListElem().
                            add(deviceCollection).
                            add(l.getChild(0)));
            } catch (NoSuchElementException e) {
            } catch (NullPointerException e) {
            }
            
            return new IntegerElem(deviceCollection.getNumChildren());
        }
    }

    private class GetFilter implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            // Reads the criteria back from the Filter object that SetFilter stores in _filter.
            return selfElem.getChild("_filter").
                getChild("getFilterCriteria");
        }
    }

    private class SetFilter implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            // entry is a list of criteria
            Element newCriteria = l.getChild(0);

            // _checkConnectedDevices flags whether any criterion
            // refers to connected devices
            boolean checkConnected = false;
            // Any criterion starting with connectedDevices turns on the extra pass in Observe that
            // also refilters the devices connected to an alerting one.
            ElementIterator setItr = newCriteria.iterator();
            while (setItr.hasNext()) {
                if (setItr.next().stringValue().
                        startsWith("connectedDevices")) {
                    checkConnected = true;
                    break;
                }
            }
            selfElem.setChild("_checkConnectedDevices",
                checkConnected ? BooleanElem.TRUE :
                    BooleanElem.FALSE);

            // Filter related events map from an event to the criterion
            // prefix that requires it ("*" for any criterion).

            // Active filter related events are the events currently
            // observed for the active filter. They are updated in this
            // command and used to detect added or removed events.


            boolean bidiStatusFilterActive = false;
            Element activeFilterEvents =
                selfElem.getChild("_activeFilterRelatedEvents");

            MapElem newActiveFilterEvents = new MapElem();

            // _filterRelatedEvents maps each event name to a marker. An event becomes active when
            // its marker is * or a prefix of some criterion. Example: with criteria [abc1], an
            // event marked abc is kept, one marked xyz is not, and one marked * is kept.
            ElementIterator itr = 
                selfElem.getChild("_filterRelatedEvents").iterator();
            
            while (itr.hasNext()) {
                String event = itr.nextName();
                String filterMarker = itr.next().stringValue();

                setItr = newCriteria.iterator();
                while (setItr.hasNext()) {
                    String criterion = setItr.next().stringValue();

                    // remember an explicit bidiStatus criterion
                    if (criterion.startsWith("bidiStatus")) {
                        // This flag is set only for criteria visited in this inner loop, which
                        // stops at the first criterion matching the current event's marker.
                        bidiStatusFilterActive = true;
                    }

                    if (filterMarker.equals("*") ||
                            criterion.startsWith(filterMarker)) {
                        newActiveFilterEvents.addChild(event,
                            new StringElem(event));
                        break;
                    }
                }
            }

            // The flag is a marker child whose presence Observe tests. It lets bidiStatus alerts
            // through even when the alert value is not bidiActive.
            if (bidiStatusFilterActive) {
                selfElem.addChild("_explicitBidiStatusFilter",
                    NullElem.getInstance());
            }  else {
                if (selfElem.hasChild("_explicitBidiStatusFilter"))
                    selfElem.removeChild("_explicitBidiStatusFilter");
            }


            // stop observing the events of the old active filter that
            // are not in the new one
            itr = activeFilterEvents.iterator();
            // Events dropped from the active set are unsubscribed on every parent device. The
            // parent device list is fetched again for each dropped event.
            while (itr.hasNext()) {
                String eventName = itr.next().stringValue();
                if (!newActiveFilterEvents.hasChild(eventName)) {
                    ElementIterator itr2 = ObjectStore.callMethod(selfElem,
                        "_getParentsDevices", new ListElem()).iterator();
                    while (itr2.hasNext()) {
                        ObjectStore.callMethod(selfElem, "_stopObserving",
                            new ListElem().
                                add(itr2.next().stringValue()).
                                add(eventName));
                    }
                }
            }

            // now start observing the events that are new in the
            // active filter
            ListElem deletedDevices = new ListElem();
            itr = newActiveFilterEvents.iterator();
            while (itr.hasNext()) {
                String newEventName = itr.next().stringValue();
                // Events new to the set are subscribed on each parent device. A device whose
                // registration throws NoSuchElementException is collected for removal from the
                // clients' root folder.
                if (!activeFilterEvents.hasChild(newEventName)) {
                    ElementIterator itr2 = ObjectStore.callMethod(selfElem,
                        "_getParentsDevices", new ListElem()).iterator();
                    while (itr2.hasNext()) {
                        // The cast requires the parent device collection to hold StringElem
                        // values, as _devices maps do.
                        StringElem deviceName = (StringElem) itr2.next();

                        try {
                            ObjectStore.callMethod(selfElem,
                                "_startObserving",
                                new ListElem().
                                    add(deviceName).
                                    add(newEventName));
                        } catch(NoSuchElementException e) {
                            // The device has gone away; it is removed
                            // from the root folder below.
                            deletedDevices.add(deviceName);
                        }
                    }
                }
            }

            // The new set replaces the old only after both loops, because both compare against the
            // old set.
            selfElem.setChild("_activeFilterRelatedEvents",
                newActiveFilterEvents);

            // A fresh Filter built from the criteria replaces the old one, so FilterDevices uses
            // the new criteria from here on.
            selfElem.setChild("_filter",
                ObjectStore.instantiate("Filter",
                    new ListElem().
                        add(newCriteria)));
            
            selfElem.getChild("_filter");

            // Observers hear filterChanged with the criteria list itself, before the devices are
            // re-filtered.
            selfElem.getChild("notifyObservers", new ListElem().
                add("filterChanged").
                add(newCriteria));

            if (deletedDevices.getNumChildren() > 0) {
                log.write("folder", Severity.ERROR,
                    selfElem.getName() +
                    " SetFilter() going to delete from the root folder the devices " +
                    deletedDevices.childrenToString() + "  (OK: Recovering from an error state)");
                
                // The removal goes to the clients' root folder, whose RemoveDevices passes
                // deletions on to its subfolders. Those names must be held there, since
                // RemoveDevices throws for unknown names.
                String rootFolder = ObjectStore.callRule("GetFolders", null).
                    stringValue();
                
                ObjectStore.callMethod(rootFolder, "_removeDevices",
                    new ListElem().
                        add(deletedDevices));
            }

            // re-apply the new filter to the parent's devices
            ObjectStore.callMethod(selfElem, "_readdParentsDevices", null);

            return NullElem.getInstance();
        }
    }

    private class GetName implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            // Returns the _name element as stored; GetFoldersRule sets it to the empty string for
            // the clients' root.
            return selfElem.getChild("_name");
        }
    }

    private class SetName implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            //
            // check for name uniqueness and set it
            //

            // does anything under the parent have the same name as the new name?
            ElementIterator brothers =
                selfElem.getParent().iterator();
            
            // Every entry in the parent map is checked, including this folder itself, so setting a
            // folder's current name again throws ElementAlreadyExistsException. The comparison is
            // exact and case-sensitive.
            while (brothers.hasNext()) {
                String name =
                    brothers.next().getChild("_name").stringValue();
                if (l.getChild(0).stringValue().equals(name)) {
                    throw new ElementAlreadyExistsException(
                        l.getChild(0).stringValue());
                }
            }

            // set the name in the current element where this is being run
            selfElem.setChild("_name", l.getChild(0));

            // Observers hear folderNameChanged with the new name element only after it has been
            // stored.
            ObjectStore.callMethod(selfElem,
                "notifyObservers",
                    new ListElem().
                        add("folderNameChanged").
                        add(l.getChild(0)));

            return NullElem.getInstance();
        }
    }

    //
    // Handles status alerts from observed devices: re-applies the
    // filter to the alerting device and adds or removes it accordingly.
    //

    private class Observe implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            // alerts are delayed while devices are being added by
            // _parentGotDevices; the delayed ones are processed
            // when it finishes
            if (selfElem.getChild(
                    "_delayProcessingAlerts").getChild("0").intValue() > 0) {
                ((ListElem) selfElem.
                    getChild("_delayedAlerts")).add(l);
                return NullElem.getInstance();
            }

            try {
                // An alert list holds the device element, the event name and a value. Device,
                // supply and scanner status are always handled; bidiStatus only when the value is
                // bidiActive or the filter names bidiStatus explicitly. Any other event does
                // nothing.
                if (l.getChild(1).stringValue().equals("deviceStatus") ||
                    l.getChild(1).stringValue().equals("supplyStatus") ||
                    l.getChild(1).stringValue().equals("scannerStatus") ||
                    (l.getChild(1).stringValue().equals("bidiStatus") &&
                    (l.getChild(2).stringValue().equals("bidiActive") ||
                    selfElem.hasChild("_explicitBidiStatusFilter")))
                   ) {
                    // l[0] is the device element, not its name, so its store name is looked up.
                    ListElem eventDeviceName =
                        new ListElem().
                            add(ObjectStore.getName(l.getChild(0)));

                    //
                    // If the filter involves connected devices, also
                    // consider the devices connected to the alerting one
                    // that are among the parent's devices.
                    //
                    if (selfElem.getChild("_checkConnectedDevices").
                            booleanValue()) {
                        // _getParentsDevices returns a map keyed by device name, so hasChild below
                        // tests membership by name.
                        Element parents = (Element)
                            ObjectStore.callMethod(selfElem,
                                "_getParentsDevices",
                                null);

                        // Each entry of the device's connectedDevices map carries a name child. A
                        // connected device is refiltered only if this folder's parent holds it.
                        ElementIterator itr = ((MapElem)
                            ObjectStore.getAttribute(
                                ObjectStore.getName(l.getChild(0)),
                                "connectedDevices")).iterator();

                        while (itr.hasNext()) {
                            String deviceName = 
                                itr.next().getChild("name").stringValue();
                            if (parents.hasChild(deviceName))
                                eventDeviceName.add(deviceName);
                        }
                    }

                    // A single filter pass covers the alerting device together with its qualifying
                    // connected devices.
                    Element filteredDevices =
                        ObjectStore.callMethod(selfElem,
                            "_filterDevices",
                            new ListElem().
                                add(eventDeviceName));

                    // Find all devices that were removed by the filter and
                    // put them in a list to be passed to _conditionalRemoveDevices
                    
                    ListElem deletedDevices = new ListElem();
                    // Example: names [d1, d2] with filter result [d2] puts d1 in the deleted list,
                    // because d1 is not found among the filtered names.
                    ElementIterator eventItr = eventDeviceName.iterator();
                    while (eventItr.hasNext()) {
                        String eventDevice = eventItr.next().stringValue();
                        boolean fndIt = false;
                        ElementIterator filteredItr =
                            filteredDevices.iterator();
                        
                        while (filteredItr.hasNext()) {
                            if (eventDevice.equals(
                                filteredItr.next().stringValue())) {
                                fndIt = true;
                                break;
                            }
                        }

                        if (!fndIt)
                            deletedDevices.add(eventDevice);
                    }

                    Element devices =
                        ObjectStore.callMethod(selfElem,
                            "getDevices",
                            new ListElem());

                    ListElem removeListElement = new ListElem();
                    ElementIterator deletedItr = deletedDevices.iterator();
                    while (deletedItr.hasNext()) {
                        String deviceName = deletedItr.next().stringValue();
                        // Only failed devices this folder actually holds are removed, and removal
                        // is forced so the device goes whatever its count.
                        if (devices.hasChild(deviceName))
                            removeListElement.add(deviceName);
                    }

                    if (removeListElement.getNumChildren() > 0) {
                        ObjectStore.callMethod(selfElem,
                            "_conditionalRemoveDevices",
                            new ListElem().
                                add(removeListElement).
                                add("with extreme prejudice"));
                    }

                    // Pass the filtered devices not yet in the devices
                    // collection to addDevices
                    ListElem addList = new ListElem();
                    ElementIterator filteredItr = filteredDevices.iterator();
                    while (filteredItr.hasNext()) {
                        String filteredDevice = filteredItr.next().stringValue();
                        // Devices that pass and are already present are left as they are. The
                        // event name is passed so AddDevices takes each new device's count from
                        // the _observees entry for that event instead of starting at 1.
                        if (!devices.hasChild(filteredDevice))
                            addList.add(filteredDevice);
                    }

                    if (addList.getNumChildren() > 0) {
                        ObjectStore.callMethod(selfElem,
                            "_addDevices",
                            new ListElem().
                                add(addList).
                                add(l.getChild(1).stringValue()));
                    }
                }
            } catch (Exception e) {
                // failures while processing an alert are ignored
            }
            return NullElem.getInstance();
        }
    }

    private class RootFolderObserve implements Command  {
        public Element eval(Element selfElem, ListElem l) {

            // Passes devices added to or removed from the deviceFactory
            // on to all child folders.
            
            try {
                // l[2] is wrapped in a one-element list and handed to every direct child. Each
                // child's AddDevices or RemoveDevices then passes the change further down its own
                // subtree.
                if (l.getChild(1).stringValue().equals("newDevice")) {

                    Element folders =
                        selfElem.getChild("_folders");

                    ElementIterator fItr = folders.iterator();

                    while (fItr.hasNext()) {
                        fItr.next().getChild("_parentGotDevices",
                            new ListElem().
                                add(new ListElem().
                                    add(l.getChild(2))));
                    }

                } else if (l.getChild(1).stringValue().equals("deviceRemoved")) {

                    Element folders =
                        selfElem.getChild("_folders");

                    ElementIterator fItr = folders.iterator();

                    while (fItr.hasNext()) {
                        fItr.next().getChild("_parentLostDevices",
                            new ListElem().
                                add(new ListElem().
                                    add(l.getChild(2))));
                    }
                }
            } catch (Exception e) {
                // failures while processing an alert are ignored
            }

            return NullElem.getInstance();
        }
    }

    private class TempFolderObserve implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            try {

                // Parent device additions take the same path as for an ordinary subfolder,
                // including the alert queueing in ParentGotDevices.
                if (l.getChild(1).stringValue().equals("newDevicesForTempFolder")) {
                    ObjectStore.callMethod(selfElem, "_parentGotDevices",
                        new ListElem().
                            add(l.getChild(2)));
                    // _parentGotDevices does the filtering before calling
                    // addDevices
                } else if (l.getChild(1).stringValue().equals("devicesRemovedForTempFolder")) {
                    // Parent device losses go through the normal counting removal, so a device
                    // still counted from elsewhere stays.
                    ObjectStore.callMethod(selfElem, "_parentLostDevices",
                        new ListElem().
                            add(l.getChild(2)));
                    // not filtered: any matching device needs to go away
                } else if (l.getChild(1).stringValue().equals("folderBeingRemoved")) {
                    String callersName = l.getChild(2).stringValue();

                    // A removed parent folder and a released session are both handled by the
                    // DestroyTempFolder rule, called with this temp folder's own store name, which
                    // that rule splits at its last period.
                    ObjectStore.callRule("DestroyTempFolder",
                        new ListElem().
                            add(ObjectStore.getName(selfElem)));
                } else if (l.getChild(1).stringValue().equals("released")) {
                    ObjectStore.callRule("DestroyTempFolder",
                        new ListElem().
                        add(ObjectStore.getName(selfElem)));
                } else {
                  // Any other event, such as a device status alert, goes to the _observe of the
                  // parent type as resolved by ObjectStore.callSuperMethod, with the enclosing
                  // Folder from getThis.
                  ObjectStore.callSuperMethod(getThis(),
                    selfElem, "_observe", l);
                }
            } catch (Exception e) {
                // failures while processing an alert are ignored
            }

            return NullElem.getInstance();
        }
    }

    private class TempUserFolderObserve implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            try {
                // A folder added to the user, or to a group being followed, is subscribed for its
                // three events. Its current devices are then fed through _parentGotDevices so they
                // are filtered like later arrivals.
                if (l.getChild(1).stringValue().equals("addFolder")) {
                    String newFolderName = l.getChild(2).stringValue();

                    // The Devices in the new folder are considered for
                    // this folder.

                    ObjectStore.callMethod(selfElem, "_startObserving",
                        new ListElem().
                            add(newFolderName).
                            add("newDevicesForTempFolder"));

                    ObjectStore.callMethod(selfElem, "_startObserving",
                        new ListElem().
                            add(newFolderName).
                            add("devicesRemovedForTempFolder"));

                    ObjectStore.callMethod(selfElem, "_startObserving",
                        new ListElem().
                            add(newFolderName).
                            add("folderBeingRemoved"));
                    
                    Element devices =
                        ObjectStore.callMethod(newFolderName,
                            "getDevices",
                            null);

                    ObjectStore.callMethod(selfElem, "_parentGotDevices",
                        new ListElem().
                            add(devices));
                    
                } else if (l.getChild(1).stringValue().equals("folderBeingRemoved")) {
                    // the devices of the removed folder are dropped
                    // from this folder
                    String removingFolderName = l.getChild(2).stringValue();

                    // The folder still exists when it announces folderBeingRemoved, so its devices
                    // can still be read below.
                    ObjectStore.callMethod(selfElem, "_stopObserving",
                        new ListElem().
                            add(removingFolderName).
                            add("newDevicesForTempFolder"));

                    ObjectStore.callMethod(selfElem, "_stopObserving",
                        new ListElem().
                            add(removingFolderName).
                            add("devicesRemovedForTempFolder"));

                    ObjectStore.callMethod(selfElem, "_stopObserving",
                        new ListElem().
                            add(removingFolderName).
                            add("folderBeingRemoved"));

                    ObjectStore.callMethod(selfElem, "_parentLostDevices",
                        new ListElem().
                            add(ObjectStore.callMethod(removingFolderName,
                                "getDevices",
                                null)));
                } else if (l.getChild(1).stringValue().equals("removeFolder")) {
                    // A folder taken away from the user or a followed group, while itself still
                    // existing, gets the same teardown as one being removed.
                    String removeFolderName = l.getChild(2).stringValue();

                    ObjectStore.callMethod(selfElem, "_stopObserving",
                        new ListElem().
                            add(removeFolderName).
                            add("newDevicesForTempFolder"));

                    ObjectStore.callMethod(selfElem, "_stopObserving",
                        new ListElem().
                            add(removeFolderName).
                            add("devicesRemovedForTempFolder"));

                    ObjectStore.callMethod(selfElem, "_stopObserving",
                        new ListElem().
                            add(removeFolderName).
                            add("folderBeingRemoved"));

                    // Each device loses one count, matching the single count it gained when this
                    // folder's devices were added.
                    ObjectStore.callMethod(selfElem, "_parentLostDevices",
                      new ListElem().
                      add(ObjectStore.callMethod(removeFolderName,
                                                 "getDevices",
                                                 null)));

                } else if (l.getChild(1).stringValue().equals("addGroup")) {
                    // if a group is added to the user, then add the folders
                    // in the group into the list monitored
                    String addedGroupName = l.getChild(2).stringValue();
                    // The group's folder list is read before subscribing, so folders added to the
                    // group later arrive through the addFolder event instead.
                    Element groupFolders =
                        ObjectStore.callMethod(addedGroupName,
                            "getFolders",
                            null);

                    // follow the folders added to and removed from the group
                    ObjectStore.callMethod(selfElem, "_startObserving",
                        new ListElem().
                            add(addedGroupName).
                            add("addFolder"));

                    ObjectStore.callMethod(selfElem, "_startObserving",
                        new ListElem().
                            add(addedGroupName).
                            add("removeFolder"));
                    
                    // Each group folder gets the same three subscriptions and device feed as a
                    // folder added directly to the user.
                    ElementIterator gItr = groupFolders.iterator();
                    while (gItr.hasNext()) {
                        String newFolderName = gItr.next().stringValue();

                        ObjectStore.callMethod(selfElem, "_startObserving",
                            new ListElem().
                                add(newFolderName).
                                add("newDevicesForTempFolder"));

                        ObjectStore.callMethod(selfElem, "_startObserving",
                            new ListElem().
                                add(newFolderName).
                                add("devicesRemovedForTempFolder"));

                        ObjectStore.callMethod(selfElem, "_startObserving",
                            new ListElem().
                                add(newFolderName).
                                add("folderBeingRemoved"));
                        
                        // add the folder's devices
                        Element devices =
                            ObjectStore.callMethod(newFolderName,
                                "getDevices",
                                null);

                        ObjectStore.callMethod(selfElem,
                          "_parentGotDevices",
                          new ListElem().
                          add(devices));
                    }
                } else if (l.getChild(1).stringValue().equals("removeGroup")) {
                    // adjust the group-monitors for this user
                    String deletedGroupName = l.getChild(2).stringValue();
                    // StartObserving counts per device and event, so stopping here lowers the
                    // counts and keeps any subscription also held through another path, such as
                    // the same folder owned by the user directly.
                    Element groupFolders =
                        ObjectStore.callMethod(deletedGroupName,
                            "getFolders",
                            null);

                    // stop following the folders added to and removed
                    // from the group
                    ObjectStore.callMethod(selfElem, "_stopObserving",
                        new ListElem().
                            add(deletedGroupName).
                            add("addFolder"));

                    ObjectStore.callMethod(selfElem, "_stopObserving",
                        new ListElem().
                            add(deletedGroupName).
                            add("removeFolder"));

                    // Devices of each group folder lose one count each; a device also reached
                    // through another folder keeps its remaining count.
                    ElementIterator gItr = groupFolders.iterator();
                    // drop all of the devices from this "folder"
                    while (gItr.hasNext()) {
                        String newFolderName = gItr.next().stringValue();

                        ObjectStore.callMethod(selfElem, "_stopObserving",
                            new ListElem().
                                add(newFolderName).
                                add("newDevicesForTempFolder"));

                        ObjectStore.callMethod(selfElem, "_stopObserving",
                            new ListElem().
                                add(newFolderName).
                                add("devicesRemovedForTempFolder"));

                        ObjectStore.callMethod(selfElem, "_stopObserving",
                            new ListElem().
                                add(newFolderName).
                                add("folderBeingRemoved"));
                        
                        Element devices =
                            ObjectStore.callMethod(newFolderName,
                                "getDevices",
                                null);

                        ObjectStore.callMethod(selfElem,
                            "_parentLostDevices",
                            new ListElem().
                                add(devices));
                    }
                } else {
                    // Events not listed above, such as device status alerts, go to the parent
                    // type's _observe, as in TempFolderObserve.
                    ObjectStore.callSuperMethod(getThis(), selfElem, "_observe", l);
                }
            } catch (Exception e) {
                // failures while processing an alert are ignored
            }
            return NullElem.getInstance();
        }
    }

    private class StartObserving implements Command  {
        // Requests notification on an event of a device. The
        // observation is reference counted per device and event so
        // that later "stopObserving" calls match up.

        // requires two arguments, the device and the event

        public Element eval(Element selfElem, ListElem l) {
            Element eventsCollection =
                selfElem.getChild("_observees");

            // The first argument is a device or folder store path used to build the addObserver
            // call; the second is the event name.
            String deviceName = l.getChild(0).stringValue();
            String event = l.getChild(1).stringValue();
                
            // Example: a second start on the same device and event turns count 1 into 2 and does
            // not register again.
            try {
                Element deviceCollection =
                    eventsCollection.getChild(deviceName);
                Element refCount =
                    deviceCollection.getChild(event);
                
                deviceCollection.setChild(event,
                    new IntegerElem(
                        refCount.intValue() + 1));
            } catch (NoSuchElementException e) {
                // either the device collection or the event is missing;
                // create the device collection if needed, then the
                // reference count, and register as an observer

                Element deviceCollection;
                try {
                    deviceCollection =
                        eventsCollection.getChild(deviceName);
                } catch (NoSuchElementException e2) {
                    deviceCollection = new MapElem();
                    eventsCollection.
                        addChild(deviceName, deviceCollection);
                }
                // The count entry is recorded before registering. If addObserver then fails, for
                // example because the device is gone, the exception reaches the caller, as
                // SetFilter expects when it collects missing devices.
                deviceCollection.addChild(event, new IntegerElem(1));

                // The callback is this folder's store name with ._observe appended, the same
                // string StopObserving and RestartObservingAll pass to removeObserver.
                ObjectStore.callMethod(deviceName + ".addObserver",
                    new ListElem().
                        add(event).
                        add(ObjectStore.getName(selfElem) +
                        "._observe"));
            }
            return NullElem.getInstance();
        }
    }

    private class RestartObservingAll implements Command  {
        // Re-register as an observer for every observed device and
        // event. A device that has gone away is dropped from the
        // _observees collection.

        public Element eval(Element selfElem, ListElem l) {
            Element itemCollection =
                selfElem.getChild("_observees");

            ElementIterator childItr = itemCollection.iterator();
            while (childItr.hasNext()) {
                // Each _observees key is a device path. Every event under it is deregistered and
                // then registered again, and the counts are left unchanged.
                String deviceIP = childItr.nextName();
                ElementIterator innerChildItr =
                    childItr.next().iterator();
                while (innerChildItr.hasNext()) {
                    String nextEvent = innerChildItr.nextName();
                    innerChildItr.next(); // toss refcount cuz we don't care
                    try {
                        // This may throw NoSuchElementException if the
                        // device is gone
                        ObjectStore.callMethod(
                            deviceIP + ".removeObserver",
                            new ListElem().
                                add(nextEvent).
                                add(
                                ObjectStore.getName(selfElem) +
                                "._observe"));
                        // Removing first keeps the device from holding two registrations for the
                        // same callback.
                        ObjectStore.callMethod(deviceIP + ".addObserver",
                            new ListElem().
                                add(nextEvent).
                                add(ObjectStore.getName(selfElem) +
                                    "._observe"));
                    } catch(NoSuchElementException e) {
                        // device is not there - get rid of it completely
                        // and go to the outer loop
                        itemCollection.removeChild(deviceIP);
                        // The device entry is dropped with all its events, and break moves the
                        // outer loop on to the next device.
                        break;
                    }
                }
            }
            return NullElem.getInstance();
        }
    }

    private class StopObserving implements Command  {
        // Decrements the reference count of the device and event.
        // When the last reference goes, the event entry is removed,
        // the device entry too if it has no events left, and the
        // observer is deregistered from the device.

        public Element eval(Element selfElem, ListElem l) {
            Element itemCollection =
                selfElem.getChild("_observees");

            String deviceIP = l.getChild(0).stringValue();
            String observedEvent = l.getChild(1).stringValue();
            // An unknown device or event makes getChild throw NoSuchElementException.
            // ParentLostDevices catches it to skip pairs it never observed.
            Element deviceCollection =
                itemCollection.getChild(deviceIP);

            Element eventStatus =
                deviceCollection.getChild(observedEvent);

            // Example: count 2 becomes 1 and the registration stays. Count 1 removes the event
            // entry and deregisters.
            if (eventStatus.intValue() > 1) {
                // not going to yank it yet
                deviceCollection.setChild(observedEvent,
                    new IntegerElem(eventStatus.intValue() - 1));
            } else {
                // this is the last instance of a watch for observedEvent

                deviceCollection.removeChild(observedEvent);

                // The device entry goes only when its last event is removed, so StartObserving
                // creates it again on the next use.
                if (deviceCollection.getNumChildren() <= 0)
                    itemCollection.removeChild(deviceIP);
                
                try {
                    // Deregistration uses the same callback string that StartObserving registered.
                    ObjectStore.callMethod(deviceIP + ".removeObserver",
                        new ListElem().
                            add(observedEvent).
                            add(
                                ObjectStore.getName(selfElem) +
                                "._observe"));
                } catch (NoSuchElementException e) {
                    // specific case - device not there
                    // just ignore
                }
            }
            return NullElem.getInstance();
        }
    }

    private class StopObservingAll implements Command  {
        // Deregister from every observed device and event, then
        // clear the _observees collection.
        public Element eval(Element selfElem, ListElem l) {
            Element itemCollection =
                selfElem.getChild("_observees");

            ElementIterator childItr = itemCollection.iterator();
            while (childItr.hasNext()) {
                String deviceIP = childItr.nextName();
                ElementIterator innerChildItr =
                    childItr.next().iterator();
                while (innerChildItr.hasNext()) {
                    String nextEvent = innerChildItr.nextName();
                    // A missing device skips only that event, and the remaining events of the
                    // device are still tried.
                    innerChildItr.next(); // toss refcount cuz we don't care
                    try {
                        ObjectStore.callMethod(
                            deviceIP + ".removeObserver",
                            new ListElem().
                                add(nextEvent).
                                add(
                                ObjectStore.getName(selfElem) +
                                "._observe"));
                    } catch(NoSuchElementException e) {
                        // device is not there - nothing to deregister
                        continue;
                    }
                }
            }

            ((MapElem) selfElem.getChild("_observees")).removeChildren();

            return NullElem.getInstance();
        }
    }

    /**
     * Starts two tasks, one re-registering every subscription and one re-filtering the parent's
     * devices. Nothing here waits for them, so the command returns before they finish.
     */
    private class Restored implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            //
            // Re-observe and re-add the parent's devices in background tasks
            //
            new Task(ObjectStore.getName(selfElem) + "._restartObservingAll",
                new ListElem()).start();
            new Task(ObjectStore.getName(selfElem) + "._readdParentsDevices",
                new ListElem()).start();
            return NullElem.getInstance();
        }
    }

    private class Rehydrate implements Command  {
        // rehydrate every folder directly beneath

        public Element eval(Element selfElem, ListElem l) {
            Element folders = (Element)
                ObjectStore.getAttribute(selfElem, "_folders");
            // Only direct children are called here; deeper levels are reached only through each
            // child's own _rehydrate.
            ElementIterator itr = folders.iterator();
            while (itr.hasNext()) {
              ObjectStore.callMethod(itr.next(), "_rehydrate", null);
            }

            return NullElem.getInstance();
        }
    }

    private class Snapshot implements Command  {
        public Element eval(Element selfElem, ListElem l) {
            // l[0] wraps a PrintWriter as an object element. The recursive calls below wrap the
            // same writer again in a new ObjectElem.
            PrintWriter printer = (PrintWriter) l.getChild(0).objectValue();

            String prefix;
            try {
                // An optional second argument gives the indent prefix. Any exception while reading
                // it, including a missing argument, gives an empty prefix.
                prefix =
                    ((Element) l.getChild(1).clone()).stringValue();
            } catch (Exception e) {
                prefix = new String();
            }

            printer.println(prefix + ObjectStore.getName(selfElem));

            // Each nesting level adds two spaces. Example: a two-space prefix puts detail lines at
            // four spaces and child folder snapshots at six.
            String prefix2 = prefix + "  ";
            try {
                // Each section has its own try, so an ObjectStoreException in one, such as a
                // missing attribute, skips only that section.
                printer.println(prefix2 + "Unique Number: " +
                    selfElem.getChild("_uniqueNumber").getChild(0).stringValue());
            } catch(ObjectStoreException e) {
            }

            try {
                printer.println(prefix2 + "Name: " +
                    selfElem.getChild("_name").stringValue());
            } catch(ObjectStoreException e) {
            }

            try {
                Element devices =
                    ObjectStore.getAttribute(selfElem, "_devices");
                printer.println(prefix2 + "Devices (" +
                    ((MapElem) devices).getNumChildren() +
                    ") :");
                ElementIterator itr;
                itr = devices.iterator();
                while (itr.hasNext())
                    printer.println(prefix2 + "  " + itr.next().stringValue());
            } catch(ObjectStoreException e) {
            }

            // Temp folders live in rootFolder's _userFolders, so they appear in the snapshot of
            // the element that holds that map.
            try {
                Element userFolders =
                    ObjectStore.getAttribute(selfElem, "_userFolders");
                printer.println(prefix2 + "User Folders (" +
                    ((MapElem) userFolders).getNumChildren() +
                    ") :");
                ElementIterator itr;
                itr = userFolders.iterator();
                while (itr.hasNext())
                    ObjectStore.callMethod(itr.next(), "snapshot",
                        new ListElem().
                            add(new ObjectElem(printer)).
                            add(prefix2 + "  "));
            } catch(ObjectStoreException e) {
            }

            // Child folders are printed recursively through their own snapshot method, one indent
            // level deeper.
            try {
                Element folders =
                    ObjectStore.getAttribute(selfElem, "_folders");
                printer.println(prefix2 + "Folders (" +
                    ((MapElem) folders).getNumChildren() +
                    ") :");
                ElementIterator itr;
                itr = folders.iterator();
                while (itr.hasNext())
                     ObjectStore.callMethod(itr.next(), "snapshot",
                         new ListElem().
                             add(new ObjectElem(printer)).
                             add(prefix2 + "  "));
            } catch(ObjectStoreException e) {
            }
            return NullElem.getInstance();
        }
    }
}
