package persisted;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.PersistentElem;
import core.StringElem;

import java.util.StringTokenizer;

/**
 * A class used to store persistent data.
 * <p>
 * putData( group, name, data ) - Persists data.  Every piece of data has a group name and a name.
 * <p>
 * getData( group, member ) - This gets a piece of data.
 * <p>
 * deleteData( group, member ) - This removes a piece of data.
 *
 */
public class PersistentData extends OperationElem
{
	/**
	 * Runs the command chosen once in the constructor. If the constructor's first argument matched
	 * none of the four command names, _command is still null here.
	 */
	public Element eval( Element object, ListElem arguments ) throws ObjectStoreException
	{
		return _command.eval( object, arguments );
	}

	private interface Command
	{
		Element eval( Element object, ListElem arguments ) throws ObjectStoreException;
	}

	/**
	 * Returns the name of the attribute that holds a store, not the stored data. "global" selects
	 * the shared store. Any other type selects the current user's store, or the default-user store
	 * when there is no current user.
	 */
	private class GetPersistentData implements Command
	{
		public Element eval( Element object, ListElem arguments ) throws ObjectStoreException
		{
			String type = arguments.getChild( 0 ).stringValue();
			if ( type.equals( "global" ) )
			{
				try
				{
					// This lookup only checks that the attribute exists. The catch creates the
					// attribute on first use, so the returned name always refers to an existing
					// attribute.
					ObjectStore.getAttribute( _globalPersistName );
				}
				catch (NoSuchElementException nsee)
				{
					ObjectStore.setAttribute( _globalPersistName, ObjectStore.instantiate( "PersistentData", new ListElem() ) );
				}
				return _globalPersistNameElem;
			}
			else
			{
				try
				{
					Element userId = ObjectStore.callRule( "GetCurrentUser", new ListElem() );
					// For a user id "u1" this returns "u1._data". Unlike the two fallback names,
					// this attribute is not created here.
					return new StringElem( userId.stringValue()+"._data" );
				}
				catch ( ObjectStoreException e )
				{
					// no current user, fall back on the default user data
				}
				try
				{
					ObjectStore.getAttribute( _defaultUserPersistName );
				}
				catch (NoSuchElementException nsee)
				{
					ObjectStore.setAttribute( _defaultUserPersistName, ObjectStore.instantiate( "PersistentData", new ListElem() ) );
				}
				return _defaultUserPersistNameElem;
			}
		}
	}

	/**
	 * Persist data with a user specified name and identifier
	 * The first argument is the "name" (a string, user specific).
	 * The second argument is the identifier (a string, e.g. "foo")
	 * The third element is the value to persist.
	 *
	 * If additional string tokens separated by "." are used as the second argument (e.g. foo.bar.baz)
	 * the additional tokens are used to traverse an element tree.
	 */
	private class PutData implements Command
	{
		/**
		 * Needs a "_persistentData" child on the object, and its lookup failure propagates. The
		 * named map is created if absent, as is every missing segment of a dotted member.
		 */
		public Element eval( Element object, ListElem arguments ) throws ObjectStoreException
		{
			Element caller, e;
			caller = e = object;

			try
			{
				Element persistentData = caller.getChild( "_persistentData" ); // a MapElem

				String name = arguments.getChild( 0 ).stringValue();
				String member = arguments.getChild( 1 ).stringValue();
				Element data = arguments.getChild( 2 );

				try
				{
					e = persistentData.getChild( name );
				}
				catch ( ObjectStoreException ose )
				{
					// A name seen for the first time gets a new empty map, wrapped in a
					// PersistentElem.
					e = new PersistentElem( new MapElem() );
					persistentData.addChild( name, e );
					persistentData.getChild( name );
				}

				String finalField = member;
				boolean needsAdditionalNotifications = false;
				// The member is split at its last dot. For "foo.bar.baz" the path is "foo.bar" and
				// the field is "baz".
				if ( member.lastIndexOf( '.' ) != -1 )
				{
					int index = member.lastIndexOf( '.' );
					String path = member.substring( 0, index );
					finalField = member.substring( index + 1, member.length( ) );

					// Traverse the structure and create elements if we need to
					e = traverseAndCreateElementTree( e, path );
					needsAdditionalNotifications = true;
				}

				e.addChild( finalField, data );
				// Observers first get the full key with the new value, for example
				// "prefs.foo.bar.baz". A dotted member then gets one more notification per
				// enclosing level.
				ObjectStore.callMethod( object, "notifyObservers", new ListElem().add( name + "." + member ).add( data ) );

				// At this point e represents the structure containing the finalField
				if ( needsAdditionalNotifications )
					sendAdditionalNotifications( object, e, name, member );
				// Returns the value as read back from its container after the store.
				return e.getChild( finalField );
			}
			catch ( ObjectStoreException ose )
			{
				throw ose;
			}
		}
	}

	/**
	 * Creates nothing. A missing "_persistentData", name or path segment throws an
	 * ObjectStoreException, and a missing path segment is reported as "Element does not exist!".
	 */
	private class GetData implements Command
	{
		public Element eval( Element object, ListElem arguments ) throws ObjectStoreException
		{
			Element caller = object;

			String name = arguments.getChild( 0 ).stringValue();
			Element e = null;
			try
			{
				Element persistentData = caller.getChild( "_persistentData" ); // a MapElem
				e = persistentData.getChild( name );

				String member = arguments.getChild( 1 ).stringValue();

				String finalField = member;
				if ( member.lastIndexOf( '.' ) != -1 )
				{
					int index = member.lastIndexOf( '.' );
					String path = member.substring( 0, index );
					finalField = member.substring( index + 1, member.length( ) );

					// Traverse the structure and return the named element
					e = traverseElementTree( e, path );
				}

				// At this point e represents the structure containing the finalField
				return e.getChild( finalField );
			}
			catch ( ObjectStoreException ose )
			{
				throw ose;
			}
		}
	}

	/**
	 * Has the same lookup rules as GetData. Observers see NullElem as the new value, and the
	 * command itself always returns NullElem.
	 */
	private class DeleteData implements Command
	{
		public Element eval( Element object, ListElem arguments ) throws ObjectStoreException
		{
			Element caller = object;
			Element e = null;

			try
			{
				String name = arguments.getChild( 0 ).stringValue();
				Element persistentData = caller.getChild( "_persistentData" ); // a MapElem
				e = persistentData.getChild( name );


				String member = arguments.getChild( 1 ).stringValue();

				String finalField = member;
				boolean needsAdditionalNotifications = false;
				if ( member.lastIndexOf( '.' ) != -1 )
				{
					int index = member.lastIndexOf( '.' );
					String path = member.substring( 0, index );
					finalField = member.substring( index + 1, member.length( ) );

					e = traverseElementTree( e, path );  // return the structure containing the named element
					needsAdditionalNotifications = true;
				}
				// The removal comes before the notifications, so observers see the tree without
				// the field.
				e.removeChild( finalField );

				// notify observers
				ObjectStore.callMethod( object, "notifyObservers", new ListElem().add( name+"."+member ).add(NullElem.getInstance()) );
				if ( needsAdditionalNotifications )
					sendAdditionalNotifications( object, e, name, member );
			}
			catch ( ObjectStoreException ose )
			{
				throw ose;
			}

			return NullElem.getInstance();
		}
	}

	/**
	 * Sends a notification for each enclosing level of the dotted member path,
	 * walking up the element tree from the structure that held the changed field.
	 */
	private void sendAdditionalNotifications( Element object, Element e, String name, String member ) throws ObjectStoreException
	{
		// Callers pass only dotted members. Without a dot, index is -1 and substring throws. For
		// member "a.b.c" the notifications are "name.a.b" with e, then "name.a" with e's parent.
		// The bare name gets no notification here.
		int index = member.lastIndexOf( "." );
		String newMember = member.substring(0,index); // one level up
		while ( index != -1 )
		{
			// send a notification for the new instance in the parent's hierarchy
			ObjectStore.callMethod( object, "notifyObservers", new ListElem().add( name+"."+newMember ).add( e ) );

			index = newMember.lastIndexOf(".");
			if ( index != -1 ) // we haven't made it to the top yet
			{
				newMember = newMember.substring(0,index);
				// The parent step moves together with the key shortening, so each notification
				// carries the element named by its key.
				e = e.getParent();
			}
		}

	}

	/**
	 * StringTokenizer skips empty tokens, so "a..b" walks like "a.b". An empty path returns e
	 * unchanged.
	 */
	private Element traverseAndCreateElementTree( Element e, String member ) throws ObjectStoreException
	{
		Element caller = e;

		StringTokenizer tokenizer = new StringTokenizer( member, "." );
		while ( tokenizer.hasMoreTokens() )
		{
			String s = tokenizer.nextToken();
			try
			{
				caller = caller.getChild( s );
			}
			catch ( ObjectStoreException ose )
			{
				// Any ObjectStoreException from the lookup counts as a missing segment, which is
				// filled with an empty MapElem.
				caller.addChild( s, new MapElem() );
				caller = caller.getChild( s );
			}
		}
		return caller;
	}

	private Element traverseElementTree( Element e, String member ) throws ObjectStoreException
	{
		Element caller = e;

		StringTokenizer tokenizer = new StringTokenizer( member, "." );
		while ( tokenizer.hasMoreTokens() )
		{
			String s = tokenizer.nextToken();
			try
			{
				caller = caller.getChild( s );
			}
			catch (ObjectStoreException ose )
			{
				// The cause is kept so the original lookup failure stays visible.
				throw new ObjectStoreException( "Element does not exist!", ose );
			}
		}
		return caller;
	}

	/**
	 * Only the first argument is read. Names are case-sensitive: "GetPersistentData" is
	 * capitalized, while the other three start lowercase.
	 */
	public PersistentData( ListElem arguments )
	{
		String command = arguments.getChild( 0 ).stringValue();
		if ( command.equals( "GetPersistentData" ) )
			_command = new GetPersistentData();
		else if ( command.equals( "putData" ) )
			_command = new PutData();
		else if ( command.equals( "getData" ) )
			_command = new GetData();
		else if ( command.equals( "deleteData" ) )
			_command = new DeleteData();
	}

	private Command _command;

	private static final String _globalPersistName = "_globalPersistentData";
	/**
	 * GetPersistentData returns these StringElem forms, so each attribute name is wrapped only
	 * once.
	 */
	private static final StringElem _globalPersistNameElem = new StringElem( _globalPersistName );
	private static final String _defaultUserPersistName = "_defaultUserPersistentData";
	private static final StringElem _defaultUserPersistNameElem = new StringElem( _defaultUserPersistName );
}
