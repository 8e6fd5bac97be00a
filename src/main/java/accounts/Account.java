/*
 * Implements the operations of the accounts object: each Account instance is built for one command
 * name, and its eval forwards to the matching Command, which reads and changes the antecedent
 * element holding the _admin, _users and _groups subtrees. Each subtree keeps a _count used to
 * generate storage keys such as User:3, and a _map from an account's own name to its store
 * reference. Every create, rename, copy and remove must therefore keep the stored objects and the
 * _map entries in step, and then notify observers. Login state is shared by all instances in two
 * places: a static table from session id to user reference, and an isAdmin flag on the session
 * element in the store's _sessions attribute. The admin account is created on first use and its
 * reference is cached in static fields.
 */
package accounts;

import core.BooleanElem;
import core.Element;
import core.ElementAlreadyExistsException;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;
import core.Task;

import java.io.PrintWriter;

import util.Debug;
import util.Format;

/**
 * An OperationElem whose behaviour is fixed at construction by the command name; the instance
 * holds no account data itself, only the chosen Command, and everything else comes from the
 * antecedent passed to eval or from the static fields.
 */
public class Account extends OperationElem
{
  /**
   * Keys of the three subtrees under the accounts element, each paired with the prefix of the
   * storage keys generated for new entries in that subtree.
   */
  private static final String ADMIN = "_admin";
  private static final String ADMIN_NAME = "Admin:";
  private static final String USERS = "_users";
  private static final String GROUPS = "_groups";
  private static final String USER_NAME = "User:";
  private static final String GROUP_NAME = "Group:";
  /**
   * Store name of the accounts object, resolved once when the class loads; GetAccounts returns it.
   */
  private static final String _objectName =
    ObjectStore.getName(ObjectStore.getObject("accounts"));
  /**
   * Session id to user reference, shared by every Account instance; only SetCurrentUser adds
   * entries, so a session logged in as admin has no entry here.
   */
  static MapElem _sessionUserTable = new MapElem();
  /**
   * Cache for the admin reference, set by initializeAdmin; being static, it is filled from the
   * first accounts element seen, and later calls with any element get the same value.
   */
  private static boolean _adminInitialized = false;
  private static Element _adminReference;
  /**
   * Chosen once in the constructor; eval forwards every call to it.
   */
  private Command _command;

  /**
   * Only initializeAdmin calls this, when the admin _count is 0, so the admin's storage key is
   * Admin:0.
   */
  private static Element getAdminName(Element accountsElement)
  {
    return getNewAccountName(accountsElement, ADMIN, ADMIN_NAME);
  } //end getAdminName

  private static Element getNewUserName(Element accountsElement)
  {
    return getNewAccountName(accountsElement, USERS, USER_NAME);
  } //end getNewUserName

  private static Element getNewGroupName(Element accountsElement)
  {
    return getNewAccountName(accountsElement, GROUPS, GROUP_NAME);
  } //end getNewGroupName

  /**
   * Reads the subtree's _count, stores count plus one and returns the prefix joined to the old
   * count. With _count 3 under _users it returns User:3 and leaves 4. This is the element key
   * under the subtree, not the account's own name, and keys stay distinct only while _count keeps
   * growing.
   */
  private static Element getNewAccountName(Element accountsElement,
    String accountId, String accountName)
  {
    Number count =
      accountsElement.getChild(accountId).getChild("_count").numberValue();
    NumberElem newCount = new NumberElem(new Long(count.longValue() + 1));
    accountsElement.getChild(accountId).setChild("_count", newCount);
    return new StringElem(accountName + count.longValue());
  } //end getNewAccountName

  private static Element getAdminByName(Element accountsElement,
    Element adminName)
  {
    return getAccountByName(accountsElement, adminName, ADMIN);
  } //end getAdminByName

  private static Element getUserByName(Element accountsElement,
    Element userName)
  {
    return getAccountByName(accountsElement, userName, USERS);
  } //end getUserByName

  private static Element getGroupByName(Element accountsElement,
    Element groupName)
  {
    return getAccountByName(accountsElement, groupName, GROUPS);
  } //end getGroupByName

  /**
   * Looks the account's own name up in the subtree's _map to get its store reference, then fetches
   * the object through the store; the create, rename and copy commands treat a
   * NoSuchElementException from here as meaning the name is free.
   */
  private static Element getAccountByName(Element accountsElement,
    Element accountName, String accountId)
  {
    Element accountReference =
      accountsElement.getChild(accountId).getChild("_map")
      .getChild(accountName.stringValue());
    return getAccountByReference(accountReference);
  } //end getAccountByName

  /**
   * The accounts element is not used; the three by-reference helpers resolve the reference through
   * the store alone.
   */
  private static Element getAdminByReference(Element accountsElement,
    Element adminReference)
  {
    return getAccountByReference(adminReference);
  } //end getAdminByReference

  private static Element getUserByReference(Element accountsElement,
    Element userReference)
  {
    return getAccountByReference(userReference);
  } //end getUserByReference

  private static Element getGroupByReference(Element accountsElement,
    Element groupReference)
  {
    return getAccountByReference(groupReference);
  } //end getGroupByReference

  /**
   * A reference is the string form of an object's store name, as produced by ObjectStore.getName.
   */
  private static Element getAccountByReference(Element accountReference)
  {
    return ObjectStore.getObject(accountReference.stringValue());
  } //end getAccountByReference

  private static void associateAdminNameWithReference(
    Element accountsElement, Element admin, Element adminReference)
  {
    associateAccountNameWithReference(accountsElement, admin, adminReference,
      ADMIN);
  } //end associateAdminNameWithReference

  private static void associateUserNameWithReference(
    Element accountsElement, Element user, Element userReference)
  {
    associateAccountNameWithReference(accountsElement, user, userReference,
      USERS);
  } //end associateUserNameWithReference

  private static void associateGroupNameWithReference(
    Element accountsElement, Element group, Element groupReference)
  {
    associateAccountNameWithReference(accountsElement, group, groupReference,
      GROUPS);
  } //end associateGroupNameWithReference

  /**
   * Asks the account for its current name through the store and records name to reference in the
   * subtree's _map, so the account must already carry its final name; the rename and copy commands
   * call _setName first for that reason.
   */
  private static void associateAccountNameWithReference(
    Element accountsElement, Element account, Element accountReference,
    String accountId)
  {
    Element accountName = ObjectStore.callMethod(account, "getName", null);
    accountsElement.getChild(accountId).getChild("_map")
      .addChild(accountName.stringValue(), accountReference);
  } //end associateAccountNameWithReference

  private static void dissociateAdminNameWithReference(
    Element accountsElement, Element admin)
  {
    dissociateAccountNameWithReference(accountsElement, admin, ADMIN);
  } //end dissociateAdminNameWithReference

  private static void dissociateUserNameWithReference(
    Element accountsElement, Element user)
  {
    dissociateAccountNameWithReference(accountsElement, user, USERS);
  } //end dissociateUserNameWithReference

  private static void dissociateGroupNameWithReference(
    Element accountsElement, Element group)
  {
    dissociateAccountNameWithReference(accountsElement, group, GROUPS);
  } //end dissociateGroupNameWithReference

  /**
   * Removes the _map entry under the account's current name, so it must run before the name
   * changes; run afterwards, it would look up the new name and leave the old entry behind.
   */
  private static void dissociateAccountNameWithReference(
    Element accountsElement, Element account, String accountId)
  {
    Element accountName = ObjectStore.callMethod(account, "getName", null);
    accountsElement.getChild(accountId).getChild("_map")
      .removeChild(accountName.stringValue());
  } //end dissociateAccountNameWithReference

  /**
   * Records which user reference is logged in on a session; SetCurrentUser clears any earlier
   * entry through removeSession before calling this.
   */
  private static void setSessionUser(String sessionId, Element userReference)
  {
    _sessionUserTable.addChild(sessionId, userReference);
  } //end setSessionUser

  /**
   * Callers that accept a session without a user catch the NoSuchElementException from this
   * lookup.
   */
  private static Element getUserSession(String sessionId)
  {
    return _sessionUserTable.getChild(sessionId);
  } //end getUserSession

  /**
   * The admin flag is the presence of an isAdmin child, holding the null element, on the session's
   * entry in the store's _sessions attribute; that session entry must already exist.
   */
  private static void setSessionAdminFlag(String sessionId)
  {
    Element sessionElement =
      ObjectStore.getAttribute("_sessions").getChild(sessionId);
    sessionElement.addChild("isAdmin", NullElem.getInstance());
  } //end setSessionAdminFlag

  /**
   * A missing session and a missing flag are both ignored, so this can run for a session that
   * never logged in.
   */
  private static void removeSessionAdminFlag(String sessionId)
  {
    try
    {
      Element sessionElement =
        ObjectStore.getAttribute("_sessions").getChild(sessionId);
      sessionElement.removeChild("isAdmin");
    }
    catch (NoSuchElementException nsee) {}
  } //end removeSessionAdminFlag

  /**
   * Clears both kinds of login for a session, the user entry first and then the admin flag; either
   * may already be absent.
   */
  private static void removeSession(String sessionId)
  {
    try
    {
      _sessionUserTable.removeChild(sessionId);
    }
    catch (NoSuchElementException nsee) {}
    removeSessionAdminFlag(sessionId);
  } //end removeSession

  /**
   * Reports whether getAdminReference has already found or created the admin.
   */
  public static boolean isAdminInitialized()
  {
    return _adminInitialized;
  } //end isAdminInitialized

  /**
   * Creates or finds the admin account on the first call and then returns the cached reference
   * without touching the element again.
   */
  public static Element getAdminReference(Element accountsElement)
  {
    if (!isAdminInitialized())
      initializeAdmin(accountsElement);
    return _adminReference;
  } //end getAdminReference

  private static void initializeAdmin(Element accountsElement)
  {
    // A _count of 0 under _admin means no admin has been created yet. One is built from two empty
    // string operands, stored under Admin:0 (leaving _count at 1) and entered in _map. Otherwise
    // the first value that _admin's _map iterator yields is taken as the reference.
    if (accountsElement.getChild(ADMIN).getChild("_count").intValue() == 0)
    {
      Element admin = ObjectStore.instantiate("Admin", new ListElem()
        .add("").add(""));
      accountsElement.getChild(ADMIN).addChild(
        getAdminName(accountsElement).stringValue(), admin);

      _adminReference = new StringElem(ObjectStore.getName(admin));
      associateAdminNameWithReference(accountsElement, admin,
        _adminReference);
    }
    else
      _adminReference = accountsElement.getChild(ADMIN)
        .getChild("_map").iterator().next();
    _adminInitialized = true;
  } //end initializeAdmin

  /**
   * Runs the command chosen at construction; antecedent is the accounts element that the commands
   * read and change.
   */
  public Element eval(Element antecedent, ListElem operands)
    throws ObjectStoreException
  {
    return _command.eval(antecedent, operands);
  } //end eval

  /**
   * One operation of the accounts object; each implementation below is a stateless inner class
   * that receives the accounts element and the call's operands.
   */
  private interface Command
  {
    public abstract Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException;
  } //end Command

  private class GetAccounts implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      // Returns the store name cached in _objectName and ignores both arguments.
      return new StringElem(_objectName);
    } //end eval
  } //end GetAccounts

  /**
   * Logs the current task's session in, with the name followed by the password as operands, trying
   * the admin account before the user accounts.
   */
  private class SetCurrentUser implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      Task currentTask = Task.getCurrentTask();
      // The session id comes from the current task's attributes, so the login applies to whichever
      // session runs this task.
      String sessionId = (String) currentTask.getAttribute("sessionId");
      // Any earlier login is cleared before checking, so a failed attempt leaves the session
      // logged out rather than still logged in as before.
      removeSession(sessionId);
      // Each verify call gets its own copy because VerifyAdmin and VerifyUser remove the name from
      // the list they receive; the original list still holds the name for the getUser call.
      if (ObjectStore.callMethod("accounts", "verifyAdmin",
        (ListElem) operands.clone()).booleanValue() == true)
      {
        // An admin login only sets the flag; no user entry is recorded for the session.
        setSessionAdminFlag(sessionId);
        return NullElem.getInstance();
      }
      else if (ObjectStore.callMethod("accounts", "verifyUser",
        (ListElem) operands.clone()).booleanValue() == true)
      {
        // getUser reads only the name at index 0 and returns the user's store reference.
        Element userReference = ObjectStore.callMethod("accounts", "getUser",
          operands);
        setSessionUser(sessionId, userReference);
        return NullElem.getInstance();
      }
      else
        throw new ObjectStoreException("Invalid name or password.");
    } //end eval
  } //end SetCurrentUser

  private class GetCurrentUser implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      Task currentTask = Task.getCurrentTask();
      String sessionId = (String) currentTask.getAttribute("sessionId");
      // A task without a session attribute cannot have a user, so this is reported as an error
      // instead of looking up a null key.
      if (sessionId == null)
        throw new ObjectStoreException(
          "There is no session associated with the current task, " +
          "which implies there is no user associated with the current " +
          "session, which means there is no current user.");
      // Returns the recorded user reference; an admin session has no entry here because
      // SetCurrentUser records only users.
      return getUserSession(sessionId);
    } //end eval
  } //end GetCurrentUser

  /**
   * Renames the admin to operand 0 and, when operand 1 is present, sets its password; the _map
   * entry is removed under the old name and added back under the new one.
   */
  private class SetAdmin implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      // getAdminReference creates the admin on first use, so this works before any admin exists.
      Element adminElement = getAdminByReference(antecedent,
        getAdminReference(antecedent));
      dissociateAdminNameWithReference(antecedent, adminElement);

      ListElem nameOperand = new ListElem().add(operands.getChild(0).stringValue());
      Element adminNameNull =
        ObjectStore.callMethod(adminElement, "_setName", nameOperand);

      // A missing second operand makes getChild throw NoSuchElementException, which is swallowed,
      // so the password is left unchanged.
      try
      {
        ListElem passwordOperand =
          new ListElem().add(operands.getChild(1).stringValue());
        Element adminPasswordNull =
          ObjectStore.callMethod(adminElement, "setPassword", passwordOperand);
      }
      catch (NoSuchElementException e) {}

      // Re-entered only after _setName, because the association reads the new name from the
      // object.
      associateAdminNameWithReference(antecedent, adminElement,
        getAdminReference(antecedent));

      // Returns the cached reference; unlike RenameUser, this does not ask the store for the name
      // again after the rename.
      return getAdminReference(antecedent);
    } //end eval
  } //end SetAdmin

  private class GetAdmin implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      return getAdminReference(antecedent);
    } //end eval
  } //end GetAdmin

  /**
   * Creates a user from the operands, whose first item is the new account name; an account name
   * already in _map ends in ElementAlreadyExistsException.
   */
  private class NewUser implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      try
      {
        // Success here means the name is taken; only the NoSuchElementException for a free name
        // reaches the creation branch.
        getUserByName(antecedent, operands.getChild(0));
        throw new ElementAlreadyExistsException(operands.getChild(0)
          .stringValue());
      }
      catch (NoSuchElementException nsee)
      {
        Element usersElement = antecedent.getChild(USERS);
        // All operands go to the User constructor, not just the name.
        Element userObject = ObjectStore.instantiate("User", operands);

        Element newUserName = getNewUserName(antecedent);
        // The object is stored under a generated key such as User:5 and read back, so the
        // reference comes from the element as stored in _users.
        usersElement.addChild(newUserName.stringValue(), userObject);

        Element user = usersElement.getChild(newUserName.stringValue());
        Element userReference = new StringElem(ObjectStore.getName(user));

        associateUserNameWithReference(antecedent, user, userReference);

        // Observers receive the event name newUser and the new reference.
        ListElem notifyObserversOperands =
          new ListElem().add("newUser").add(userReference);
        Element notifyObserversResult =
          ObjectStore.callMethod(antecedent, "notifyObservers",
          notifyObserversOperands);

        return userReference;
      }
    } //end eval
  } //end NewUser

  /**
   * Same steps as NewUser for the _groups subtree, producing keys such as Group:2 and a newGroup
   * event.
   */
  private class NewGroup implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      try
      {
        getGroupByName(antecedent, operands.getChild(0));
        throw new ElementAlreadyExistsException(operands.getChild(0).stringValue());
      }
      catch (NoSuchElementException nsee)
      {
        Element groupsElement = antecedent.getChild(GROUPS);
        Element groupObject = ObjectStore.instantiate("Group", operands);

        Element newGroupName = getNewGroupName(antecedent);
        groupsElement.addChild(newGroupName.stringValue(), groupObject);

        Element group = groupsElement.getChild(newGroupName.stringValue());
        Element groupReference = new StringElem(ObjectStore.getName(group));

        associateGroupNameWithReference(antecedent, group, groupReference);

        ListElem notifyObserversOperands =
          new ListElem().add("newGroup").add(groupReference);
        Element notifyObserversResult =
          ObjectStore.callMethod(antecedent, "notifyObservers",
          notifyObserversOperands);

        return groupReference;
      }
    } //end eval
  } //end NewGroup

  /**
   * Operand 0 is the user's reference and operand 1 the new name, which must not be in _map;
   * renaming a user to its current name therefore fails too.
   */
  private class RenameUser implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      try
      {
        getUserByName(antecedent, operands.getChild(1));
        throw new ElementAlreadyExistsException(
          operands.getChild(1).stringValue());
      }
      catch (NoSuchElementException nsee)
      {
        Element oldUserReference = operands.getChild(0);
        Element userObject = getUserByReference(antecedent, oldUserReference);

        // The old _map entry must go before _setName, while the object still reports its old name.
        dissociateUserNameWithReference(antecedent, userObject);

        ListElem nameOperand =
          new ListElem().add(operands.getChild(1).stringValue());
        Element setName =
          ObjectStore.callMethod(userObject, "_setName", nameOperand);

        // The reference is taken again from the store after the rename rather than reusing operand
        // 0, and that value is what goes into _map and is returned.
        Element newUserReference =
          new StringElem(ObjectStore.getName(userObject));

        associateUserNameWithReference(antecedent, userObject,
          newUserReference);

        // The renameUser event carries a nested list holding the new reference and the new name.
        ListElem notifyObserversOperands =
          new ListElem()
          .add("renameUser")
          .add(new ListElem()
            .add(newUserReference)
            .add(operands.getChild(1))
          );
        Element notifyObserversResult = ObjectStore.callMethod(antecedent,
          "notifyObservers", notifyObserversOperands);

        return newUserReference;
      }
    } //end eval
  } //end RenameUser

  /**
   * Mirror of RenameUser for groups, with the same order of dissociate, rename and associate.
   */
  private class RenameGroup implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      try
      {
        getGroupByName(antecedent, operands.getChild(1));
        throw new ElementAlreadyExistsException(operands.getChild(1).stringValue());
      }
      catch (NoSuchElementException nsee)
      {
        Element oldGroupReference = operands.getChild(0);
        Element groupObject =
          getGroupByReference(antecedent, oldGroupReference);

        dissociateGroupNameWithReference(antecedent, groupObject);

        ListElem nameOperand =
          new ListElem().add(operands.getChild(1).stringValue());
        Element setName =
          ObjectStore.callMethod(groupObject, "_setName", nameOperand);

        Element newGroupReference =
          new StringElem(ObjectStore.getName(groupObject));

        associateGroupNameWithReference(antecedent, groupObject,
          newGroupReference);

        ListElem notifyObserversOperands =
          new ListElem()
          .add("renameGroup")
          .add(new ListElem()
            .add(newGroupReference)
            .add(operands.getChild(1))
          );
        Element notifyObserversResult = ObjectStore.callMethod(antecedent,
          "notifyObservers", notifyObserversOperands);

        return newGroupReference;
      }
    } //end eval
  } //end RenameGroup

  /**
   * Operand 0 is the source user's reference, operand 1 the copy's name and the optional operand 2
   * its password; without operand 2, setPassword is not called on the copy.
   */
  private class CopyUser implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      try
      {
        getUserByName(antecedent, operands.getChild(1));
        throw new ElementAlreadyExistsException(
          operands.getChild(1).stringValue());
      }
      catch (NoSuchElementException nsee)
      {
        Element usersElement = antecedent.getChild(USERS);
        Element userReference = operands.getChild(0);
        Element user = getUserByReference(antecedent, userReference);
        // The copy is stored under a newly generated key in _users, never under the source's key.
        Element userCopy = (Element) user.clone();

        Element newUserName = getNewUserName(antecedent);
        usersElement.addChild(newUserName.stringValue(), userCopy);

        Element newUser = usersElement.getChild(newUserName.stringValue());

        ListElem nameOperand =
          new ListElem().add(operands.getChild(1).stringValue());
        // The name is set before association because the _map key comes from the object's name.
        Element setName =
          ObjectStore.callMethod(newUser, "_setName", nameOperand);

        try
        {
          ListElem passwordOperand =
            new ListElem().add(operands.getChild(2).stringValue());
          Element setPassword =
            ObjectStore.callMethod(newUser, "setPassword", passwordOperand);
        }
        catch (NoSuchElementException nsee2) {}

        // Called after the copy has its name and its place in _users, and before it is entered in
        // _map.
        Element registerGroups =
          ObjectStore.callMethod(newUser, "_registerGroups", null);

        Element newUserReference = new StringElem(ObjectStore.getName(newUser));

        associateUserNameWithReference(antecedent, newUser, newUserReference);

        ListElem notifyObserversOperands =
          new ListElem()
          .add("newUser")
          .add(newUserReference);
        Element notifyObserversResult =
          ObjectStore.callMethod(antecedent, "notifyObservers",
          notifyObserversOperands);

        return newUserReference;
      }
    } //end eval
  } //end CopyUser

  /**
   * Like CopyUser for groups, without a password operand, and calling _registerUsers on the copy.
   */
  private class CopyGroup implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      try
      {
        getGroupByName(antecedent, operands.getChild(1));
        throw new ElementAlreadyExistsException(
          operands.getChild(1).stringValue());
      }
      catch (NoSuchElementException nsee)
      {
        Element groupsElement = antecedent.getChild(GROUPS);
        Element groupReference = operands.getChild(0);
        Element group = getGroupByReference(antecedent, groupReference);
        Element groupCopy = (Element) group.clone();

        Element newGroupName = getNewGroupName(antecedent);
        groupsElement.addChild(newGroupName.stringValue(), groupCopy);

        Element newGroup = groupsElement.getChild(newGroupName.stringValue());

        ListElem nameOperand =
          new ListElem().add(operands.getChild(1).stringValue());
        Element setName =
          ObjectStore.callMethod(newGroup, "_setName", nameOperand);

        Element registerUsers =
          ObjectStore.callMethod(newGroup, "_registerUsers", null);

	Element newGroupReference = new StringElem(ObjectStore.getName(newGroup));

	associateGroupNameWithReference(antecedent, newGroup,
	  newGroupReference);

        ListElem notifyObserversOperands =
          new ListElem()
          .add("newGroup")
          .add(newGroupReference);
        Element notifyObserversResult =
          ObjectStore.callMethod(antecedent, "notifyObservers",
          notifyObserversOperands);

        return newGroupReference;
      }
    } //end eval
  } //end CopyGroup

  /**
   * Operand 0 is the user's reference; _unregisterGroups and the _map removal both run while the
   * object is still in _users, and removal from _users comes last.
   */
  private class RemoveUser implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      Element oldUserReference = operands.getChild(0);
      Element userObject = getUserByReference(antecedent, oldUserReference);

      Element unregisterGroups =
        ObjectStore.callMethod(userObject, "_unregisterGroups", null);

      dissociateUserNameWithReference(antecedent, userObject);

      // userObject.getName() here is the element's key in _users, distinct from the account name
      // that the store method getName returns.
      antecedent.getChild(USERS).removeChild(userObject.getName());

      // The event carries the removed reference as a string, since the object is gone from _users
      // by now.
      ListElem notifyObserversOperands =
        new ListElem()
        .add("removeUser")
        .add(operands.getChild(0).stringValue());
      Element notifyObserversResult =
        ObjectStore.callMethod(antecedent, "notifyObservers",
        notifyObserversOperands);

      return NullElem.getInstance();
    } //end eval
  } //end RemoveUser

  /**
   * Same order as RemoveUser: _unregisterUsers, drop the _map entry, remove from _groups, then
   * send removeGroup.
   */
  private class RemoveGroup implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      Element oldGroupReference = operands.getChild(0);
      Element groupObject = getGroupByReference(antecedent, oldGroupReference);

      Element unregisterUsers =
        ObjectStore.callMethod(groupObject, "_unregisterUsers", null);

      dissociateGroupNameWithReference(antecedent, groupObject);

      antecedent.getChild(GROUPS).removeChild(groupObject.getName());

      ListElem notifyObserversOperands =
        new ListElem()
        .add("removeGroup")
        .add(operands.getChild(0).stringValue());
      Element notifyObserversResult =
        ObjectStore.callMethod(antecedent, "notifyObservers",
        notifyObserversOperands);

      return NullElem.getInstance();
    } //end eval
  } //end RemoveGroup

  private class GetUser implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      // Returns the store name of the object found by account name; a name not in _map fails with
      // the lookup's exception.
      Element userObject = getUserByName(antecedent, operands.getChild(0));
      return new StringElem(ObjectStore.getName(userObject));
    } //end eval
  } //end GetUser

  private class GetGroup implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      // Same as GetUser, but looks the name up among the groups.
      Element groupObject = getGroupByName(antecedent, operands.getChild(0));
      return new StringElem(ObjectStore.getName(groupObject));
    } //end eval
  } //end GetGroup

  /**
   * Collects the values of the _users _map, so the result holds store references, not account
   * names, in the map's iteration order.
   */
  private class GetUsers implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      ListElem users = new ListElem();
      ElementIterator iterator =
        antecedent.getChild(USERS).getChild("_map").iterator();
      while (iterator.hasNext())
        users.add(iterator.next());
      return users;
    } //end eval
  } //end GetUsers

  /**
   * Same as GetUsers for the _groups subtree.
   */
  private class GetGroups implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      ListElem groups = new ListElem();
      ElementIterator iterator =
        antecedent.getChild(GROUPS).getChild("_map").iterator();
      while (iterator.hasNext())
        groups.add(iterator.next());
      return groups;
    } //end eval
  } //end GetGroups

  /**
   * Operand 0 is the name, and the remaining operands are passed to verifyPassword; removeChild
   * changes the caller's list, which is why SetCurrentUser passes a clone.
   */
  private class VerifyAdmin implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      try
      {
        Element adminReference =
          getAdminByName(antecedent, operands.removeChild(0));
        return ObjectStore.callMethod(adminReference, "verifyPassword",
          operands);
      }
      catch (ObjectStoreException nsee)
      {
        // Any ObjectStoreException from the lookup or the password check becomes a plain false
        // result.
        return BooleanElem.FALSE;
      }
    } //end eval
  } //end VerifyAdmin

  /**
   * Same as VerifyAdmin, but looks the name up among the users.
   */
  private class VerifyUser implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      try
      {
        Element userReference =
          getUserByName(antecedent, operands.removeChild(0));
        return ObjectStore.callMethod(userReference, "verifyPassword", operands);
      }
      catch (ObjectStoreException nsee)
      {
        return BooleanElem.FALSE;
      }
    } //end eval
  } //end VerifyUser

  /**
   * Accepts any operands, changes nothing and returns the null element.
   */
  private class Observer implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      return NullElem.getInstance();
    } //end eval
  } //end Observer

  /**
   * Writes a text report of the admin, then each user with its groups, then each group with its
   * users, to the PrintWriter wrapped in operand 0.
   */
  private class Snapshot implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      PrintWriter printWriter = (PrintWriter) operands.getChild(0).objectValue();
      // Calling getAdminReference creates the admin if none exists yet.
      String adminReferenceStringValue =
        getAdminReference(antecedent).stringValue();
      String temp = ObjectStore.callMethod(adminReferenceStringValue,
        "getPassword", new ListElem()).stringValue();
      printWriter.println();
      // An empty admin reference string prints <no accounts> in place of all the lists.
      if (adminReferenceStringValue.length() > 0)
      {
        printWriter.println("admin: " + ObjectStore.callMethod(
          adminReferenceStringValue, "getName", new ListElem()).stringValue());
        printWriter.println();

        Element userMap = antecedent.getChild(USERS).getChild("_map");
        if (userMap.iterator().hasNext())
        {
          printWriter.println("users:");
          // Users are numbered from 1 in _map iteration order, and Format.pad fits each number to
          // a width of 3.
          int userIndex = 1;
          ElementIterator userIterator = userMap.iterator();
          while (userIterator.hasNext())
          {
            String userReferenceStringValue = userIterator.next().stringValue();
            String userName = ObjectStore.callMethod(userReferenceStringValue,
              "getName", new ListElem()).stringValue();
            printWriter.println("  "
              + Format.pad(Integer.toString(userIndex), ' ', 3, true)
              + " '" + userName + "'");
            // Each group reference that getGroups returns is resolved to its name for printing.
            Element userGroupReferenceList =
              ObjectStore.callMethod(userReferenceStringValue, "getGroups",
              new ListElem());
            if (userGroupReferenceList.iterator().hasNext())
            {
              printWriter.println("        " + userName
                + " is a member of the following groups:");
              ElementIterator userGroupIterator =
                userGroupReferenceList.iterator();
              while (userGroupIterator.hasNext())
              {
                String userGroupReference =
                  userGroupIterator.next().stringValue();
                String userGroupName = ObjectStore.callMethod(
                  userGroupReference, "getName", new ListElem()).stringValue();
                printWriter.println("          " + userGroupName);
              }
            }
            else
              printWriter.println("        " + userName
                + " is a member of no groups");
            userIndex++;
          }
        }
        else
          printWriter.println("<no users>");
        printWriter.println();

        // The group section mirrors the user section, listing each group's users instead of its
        // groups.
        Element groupMap = antecedent.getChild(GROUPS).getChild("_map");
        if (groupMap.iterator().hasNext())
        {
          printWriter.println("groups:");
          int groupIndex = 1;
          ElementIterator groupIterator = groupMap.iterator();
          while (groupIterator.hasNext())
          {
            String groupReferenceStringValue =
              groupIterator.next().stringValue();
            String groupName =
              ObjectStore.callMethod(groupReferenceStringValue, "getName",
              new ListElem()).stringValue();
            printWriter.println("  "
              + Format.pad(Integer.toString(groupIndex), ' ', 3, true)
              + " '" + groupName + "'");
            Element groupUserReferenceList = ObjectStore.callMethod(
              groupReferenceStringValue, "getUsers", new ListElem());
            if (groupUserReferenceList.iterator().hasNext())
            {
              printWriter.println("        " + groupName
                + " contains the following users:");
              ElementIterator groupUserIterator =
                groupUserReferenceList.iterator();
              while (groupUserIterator.hasNext())
              {
                String groupUserReference =
                  groupUserIterator.next().stringValue();
                String groupUserName = ObjectStore.callMethod(
                  groupUserReference, "getName", new ListElem()).stringValue();
                printWriter.println("          " + groupUserName);
              }
            }
            else
              printWriter.println("        " + groupName
                + " contains no users");
            groupIndex++;
          }
        }
        else
          printWriter.println("<no groups>");
      }
      else
        printWriter.println("<no accounts>");
      return NullElem.getInstance();
    } //end eval
  } //end Snapshot

  /**
   * Writes each session in the store's _sessions attribute, with its connection address, logged-in
   * user and device names, to the PrintWriter in operand 0.
   */
  private class SessionSnapshot implements Command
  {
    public Element eval(Element antecedent, ListElem operands)
      throws ObjectStoreException
    {
      PrintWriter printWriter =
        (PrintWriter) operands.getChild(0).objectValue();
      Element sessionElementList = ObjectStore.getAttribute("_sessions");
      if (sessionElementList.iterator().hasNext())
      {
        ElementIterator sessionElementIterator = sessionElementList.iterator();
        while (sessionElementIterator.hasNext())
        {
          printWriter.println();
          // nextName gives the key of the element that next() then returns, so it is read first;
          // the key is the session id.
          String sessionId = sessionElementIterator.nextName();
          Element sessionElement = sessionElementIterator.next();
          printWriter.println(sessionId);
          printWriter.println("    connection:  " +
            sessionElement.getChild("address").stringValue());
          // Admin sessions carry the isAdmin flag and no table entry, so the name comes from the
          // admin account through getAdmin.
          if (sessionElement.hasChild("isAdmin"))
          {
            Element adminReference =
              ObjectStore.callMethod(antecedent, "getAdmin", new ListElem());
            printWriter.println("    user:  " + ObjectStore.callMethod(
              adminReference.stringValue(), "getName", new ListElem())
              .stringValue());
          }
          else
          {
            // A session nobody has logged in on has no table entry; the NoSuchElementException is
            // swallowed and no user line is printed.
            try
            {
              Element userReference =
                getUserSession(sessionId);
              printWriter.println("    user:  "
                + ObjectStore.callMethod(
                  userReference.stringValue(), "getName", new ListElem())
                  .stringValue());
            }
            catch (NoSuchElementException nsee) {}
          }
          if (sessionElement.hasChild("_devices"))
          {
            printWriter.println("    devices:");
            ElementIterator deviceElementIterator =
              sessionElement.getChild("_devices").iterator();
            while (deviceElementIterator.hasNext())
            {
              printWriter.println("        " + deviceElementIterator.nextName());
              // next() is called only to move past the device whose key was just printed; without
              // it the loop would not advance.
              deviceElementIterator.next();
            }
          }
        }
      }
      else
      {
        printWriter.println();
        printWriter.println("<no sessions>");
      }
      printWriter.println();
      return NullElem.getInstance();
    } //end eval
  } //end SessionSnapshot

  /**
   * Builds a newUser command and waits for input through Debug, without evaluating the command.
   */
  public static void main(String[] args)
  {
    System.out.println("In Account() main...");
    Account instance = new Account(new ListElem().add("newUser"));
    Debug.waitForInput(null);
  } //end main()

  /**
   * Picks the Command from the first operand's string value. Matching is case-sensitive:
   * GetAccounts, SetCurrentUser and GetCurrentUser start with a capital, and the others start with
   * a lowercase letter or an underscore; an unmatched name leaves _command unset.
   */
  public Account(ListElem commandListElement)
  {
    String command = commandListElement.getChild(0).stringValue();

    if (command.equals("GetAccounts"))
      _command = new GetAccounts();

    else if (command.equals("SetCurrentUser"))
      _command = new SetCurrentUser();
    else if (command.equals("GetCurrentUser"))
      _command = new GetCurrentUser();

    else if (command.equals("setAdmin"))
      _command = new SetAdmin();
    else if (command.equals("getAdmin"))
      _command = new GetAdmin();

    else if (command.equals("newUser"))
      _command = new NewUser();
    else if (command.equals("newGroup"))
      _command = new NewGroup();
    else if (command.equals("renameUser"))
      _command = new RenameUser();
    else if (command.equals("renameGroup"))
      _command = new RenameGroup();
    else if (command.equals("copyUser"))
      _command = new CopyUser();
    else if (command.equals("copyGroup"))
      _command = new CopyGroup();
    else if (command.equals("removeUser"))
      _command = new RemoveUser();
    else if (command.equals("removeGroup"))
      _command = new RemoveGroup();

    else if (command.equals("getUser"))
      _command = new GetUser();
    else if (command.equals("getGroup"))
      _command = new GetGroup();
    else if (command.equals("getUsers"))
      _command = new GetUsers();
    else if (command.equals("getGroups"))
      _command = new GetGroups();

    else if (command.equals("verifyAdmin"))
      _command = new VerifyAdmin();
    else if (command.equals("verifyUser"))
      _command = new VerifyUser();

    else if (command.equals("_observer"))
      _command = new Observer();

    else if (command.equals("snapshot"))
      _command = new Snapshot();
    else if (command.equals("sessionSnapshot"))
      _command = new SessionSnapshot();
  } //end Account
} //end Account
