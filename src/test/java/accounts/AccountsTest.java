package accounts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.ElementAlreadyExistsException;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.StringElem;
import device.discovery.PrinterStandIn;
import purple.CoreServiceFactory;
import purple.CoreSession;
import purple.TestServer;

/**
 * Accounts, folders with filters, the file store and per-user data,
 * through a session client of a running server.
 */
@Timeout( 300 )
class AccountsTest
{
    /**
     * Runs for the whole class, so discovery in any test can reach it.
     */
    private static Process printer;
    private static CoreSession session;

    @BeforeAll
    static void start() throws Exception
    {
        printer = PrinterStandIn.start();
        File dataDir = Files.createTempDirectory( "accounts" ).toFile();
        // Set before TestServer.start so the server can read them. The file store lives under the
        // temporary data directory, and the 4096-byte limit is what the oversize test passes by
        // one byte.
        System.setProperty( "directories.fileDir", new File( dataDir, "files" ).getPath() );
        System.setProperty( "file.maxFileSize", "4096" );
        session = TestServer.start( dataDir );
    }

    @AfterAll
    static void stop() throws Exception
    {
        TestServer.stop( session );
        printer.destroy();
    }

    /**
     * Calls a method of the server object named accounts. Creating, renaming and copying return
     * the user's or group's key as a string.
     */
    private static Element accounts( String method, ListElem args ) throws Exception
    {
        return session.callMethod( "accounts", method, args );
    }

    /**
     * A two-item argument list, used for name and password or for key and new name.
     */
    private static ListElem args( String a, String b )
    {
        return new ListElem().add( a ).add( b );
    }

    @Test
    void usersAndGroupsAreCreatedVerifiedRenamedCopiedAndRemoved() throws Exception
    {
        // The admin is set first so that verifyAdmin can be checked against the right password and
        // a wrong one below.
        accounts( "setAdmin", args( "root", "secret" ) );
        String ann = accounts( "newUser", args( "ann", "pw" ) ).stringValue();
        String staff = accounts( "newGroup", new ListElem().add( "staff" ) ).stringValue();
        // The folder is added to the group, not to the user, so the user's getFolders must list it
        // through group membership.
        session.callMethod( ann, "addGroup", new ListElem().add( staff ) );
        String folder = session.callRule( "GetFolders", new ListElem() ).stringValue();
        session.callMethod( staff, "addFolder", new ListElem().add( folder ) );
        assertEquals( folder, session.callMethod( ann, "getFolders", new ListElem() ).getChild( 0 ).stringValue() );

        assertTrue( accounts( "verifyAdmin", args( "root", "secret" ) ).booleanValue() );
        assertFalse( accounts( "verifyAdmin", args( "root", "guess" ) ).booleanValue() );
        assertTrue( accounts( "verifyUser", args( "ann", "pw" ) ).booleanValue() );
        assertFalse( accounts( "verifyUser", args( "ann", "guess" ) ).booleanValue() );

        // Renaming keeps the key: renameUser returns the same key, and getUser finds it under the
        // new name.
        assertEquals( ann, accounts( "renameUser", args( ann, "bob" ) ).stringValue() );
        assertEquals( ann, accounts( "getUser", new ListElem().add( "bob" ) ).stringValue() );
        // copyUser takes a source key, a new name and a password. The copy joins the same group,
        // which then has two users.
        String carl = accounts( "copyUser", new ListElem().add( ann ).add( "carl" ).add( "pw2" ) ).stringValue();
        assertTrue( accounts( "verifyUser", args( "carl", "pw2" ) ).booleanValue() );
        assertEquals( 2, session.callMethod( staff, "getUsers", new ListElem() ).getNumChildren() );
        String crew = accounts( "copyGroup", args( staff, "crew" ) ).stringValue();
        // The copied group is renamed by key, and getGroup on the new name must give that key
        // back.
        accounts( "renameGroup", args( crew, "team" ) );
        assertEquals( crew, accounts( "getGroup", new ListElem().add( "team" ) ).stringValue() );

        // After these removals the group has one user and the first user has one group, so removal
        // also drops the references held on the other side.
        accounts( "removeUser", new ListElem().add( carl ) );
        accounts( "removeGroup", new ListElem().add( crew ) );
        assertEquals( 1, session.callMethod( staff, "getUsers", new ListElem() ).getNumChildren() );
        assertEquals( 1, session.callMethod( ann, "getGroups", new ListElem() ).getNumChildren() );
        // The returned string also serves as the assertion's failure message.
        String users = names( accounts( "getUsers", new ListElem() ) );
        assertTrue( users.contains( "bob" ) && !users.contains( "carl" ), users );
    }

    @Test
    void aUserGivenAFolderReachesItsSubfoldersButNotANamesakeWhoseKeyItBegins() throws Exception
    {
        String root = session.callRule( "GetFolders", new ListElem() ).stringValue();
        String given = session.callMethod( root, "addFolder", new ListElem().add( "Shared" ) ).stringValue();
        String sub = session.callMethod( given, "addFolder", new ListElem().add( "Sub" ) ).stringValue();
        // renamed, and a new folder of its old name made, until one's key begins with its key (Shared:4, Shared:40)
        String namesake = given;
        // On the first pass namesake still equals given, so the given folder itself is renamed.
        // Each later pass renames the newest Shared folder. The loop ends once a new folder's key
        // differs from given but begins with it.
        for( int i = 1; namesake.equals( given ) || !namesake.startsWith( given ); i++ ) {
            session.callMethod( namesake, "setName", new ListElem().add( "Shared " + i ) );
            namesake = session.callMethod( root, "addFolder", new ListElem().add( "Shared" ) ).stringValue();
        }
        String dan = accounts( "newUser", args( "dan", "pw" ) ).stringValue();
        // Access is given by folder key. The subfolder must be reachable through it, while the
        // namesake, whose key only begins with it, must not be.
        session.callMethod( dan, "addFolder", new ListElem().add( given ) );
        assertTrue( session.callMethod( dan, "isFolderAccessible", new ListElem().add( sub ) ).booleanValue() );
        assertFalse( session.callMethod( dan, "isFolderAccessible", new ListElem().add( namesake ) ).booleanValue() );
    }

    /**
     * Turns a list of object keys into a bracketed list of their names by calling getName on each.
     */
    private static String names( Element references ) throws Exception
    {
        ListElem names = new ListElem();
        for( int i = 0; i < references.getNumChildren(); i++ )
            names.add( session.callMethod( references.getChild( i ).stringValue(), "getName", new ListElem() ) );
        return "[" + names.childrenToString() + "]";
    }

    @Test
    void aSecondUserOfTheSameNameIsRefused() throws Exception
    {
        // An empty password is accepted; the refusal comes only from the repeated name.
        accounts( "newUser", args( "dora", "" ) );
        assertThrows( ElementAlreadyExistsException.class, () -> accounts( "newUser", args( "dora", "x" ) ) );
    }

    /**
     * A filter criterion of three items: attribute path, range, and the operator that tests an IP
     * address against it. The tests pass both a /24 prefix and a from-to span as the range.
     */
    private static ListElem ipRange( String range )
    {
        return new ListElem().add( "transportAddresses.IP.ipAddress" ).add( range ).add( "CONTAINSIPADDRESS" );
    }

    @Test
    void aFolderFilteredByIpRangeHoldsTheDiscoveredPrinterUntilItIsRemoved() throws Exception
    {
        PrinterStandIn.discover( session, "127.0.0.1" );
        Element device = session.callRule( "GetDevices", new ListElem() ).getChild( 0 );
        assertEquals( device, session.callRule( "GetDevices", ipRange( "127.0.0.0/24" ) ).getChild( 0 ) );
        assertEquals( 0, session.callRule( "GetDevices", ipRange( "10.0.0.0/24" ) ).getNumChildren() );

        String root = session.callRule( "GetFolders", new ListElem() ).stringValue();
        // The second argument of addFolder is the folder's filter. Its device list is then
        // computed from that filter, not added by hand.
        String lab = session.callMethod( root, "addFolder", new ListElem().add( "Lab" ).add( ipRange( "127.0.0.0/24" ) ) ).stringValue();
        String other = session.callMethod( root, "addFolder", new ListElem().add( "Other" ).add( ipRange( "10.0.0.1-10.0.0.9" ) ) ).stringValue();
        assertTrue( session.callMethod( lab, "getDevices", new ListElem() ).hasChild( device.stringValue() ) );
        assertEquals( 0, session.callMethod( other, "getDevices", new ListElem() ).getNumChildren() );

        // a temporary folder over Lab lives as long as the session that made it
        CoreSession visitor = CoreServiceFactory.getInstance().getCoreService( "localhost" ).requestSession( "" );
        MapElem over = new MapElem();
        over.addChild( "folder", new StringElem( lab ) );
        // CreateTempFolder takes a map whose folder entry names the folder to wrap. The returned
        // key is used only through the visitor session that made it.
        String temp = visitor.callRule( "CreateTempFolder", new ListElem().add( over ) ).stringValue();
        assertTrue( visitor.callMethod( temp, "getDevices", new ListElem() ).hasChild( device.stringValue() ) );
        visitor.releaseSession();
        // Releasing the visitor's session must remove its temporary folder from the root folder's
        // list of user folders.
        assertEquals( 0, session.getAttribute( "rootFolder", "_userFolders" ).getNumChildren() );

        // The filtered folder must drop the device once the device is removed.
        session.callRule( "RemoveDevice", new ListElem().add( device ) );
        assertEquals( 0, session.callMethod( lab, "getDevices", new ListElem() ).getNumChildren() );
    }

    @Test
    void criteriaThatDoNotParseAreRefused() throws Exception
    {
        // A criterion with an attribute and an operator but no value cannot be parsed.
        assertThrows( ObjectStoreException.class,
                      () -> session.callRule( "GetDevices", new ListElem().add( "name" ).add( "LIKE" ) ) );
    }

    /**
     * Byte i holds i truncated to 8 bits, so index 255 gives -1 and 256 gives 0 again. The
     * repeating pattern still shows a misplaced or missing chunk.
     */
    private static byte[] bytes( int n )
    {
        byte[] b = new byte[n];
        for( int i = 0; i < n; i++ )
            b[i] = (byte)i;
        return b;
    }

    @Test
    void aFilePutInChunksComesBackWholeAndIsListed() throws Exception
    {
        MapElem put = new MapElem();
        put.addChild( "fileName", new StringElem( "docs/a.bin" ) );
        // Matches the 1024-byte chunks sent below.
        put.addChild( "transferSize", new core.IntegerElem( 1024 ) );
        String store = session.callRule( "GetResource", new ListElem().add( "FileStore" ) ).stringValue();
        Element transaction = session.callMethod( store, "StartPutTransaction", new ListElem().add( put ) );
        byte[] file = bytes( 2500 );
        // 2500 bytes go as chunks of 1024, 1024 and 452. Math.min cuts the last chunk, because
        // copyOfRange past the array's end would pad with zeros.
        for( int at = 0; at < file.length; at += 1024 )
        {
            MapElem chunk = new MapElem();
            // Each chunk names, by its id, the transaction that StartPutTransaction returned.
            chunk.addChild( "transactionId", transaction.getChild( "transactionId" ) );
            chunk.addChild( "data", new ObjectElem( Arrays.copyOfRange( file, at, Math.min( at + 1024, file.length ) ) ) );
            session.callMethod( store, "PutNext", new ListElem().add( chunk ) );
        }

        // The file is read back through the store's global name fileStore rather than the key from
        // GetResource.
        Element got = session.callMethod( "fileStore", "GetFile", new ListElem().add( "docs/a.bin" ) );
        assertArrayEquals( file, (byte[])got.objectValue() );
        // GetDirList on the directory part of the path lists the file under files by its name
        // alone.
        assertEquals( "a.bin", session.callMethod( "fileStore", "GetDirList", new ListElem().add( "docs" ) )
                                      .getChild( "files" ).getChild( 0 ).stringValue() );
    }

    @Test
    void aFileOverTheMaximumSizeOrOutsideTheStoreIsRefused() throws Exception
    {
        // 4097 bytes is one byte over the maxFileSize set at start.
        assertThrows( ObjectStoreException.class, () -> session.callMethod( "fileStore", "PutFile",
                      new ListElem().add( "big.bin" ).add( new ObjectElem( bytes( 4097 ) ) ) ) );
        // A path that climbs out of the store with .. is refused, even though it resolves inside
        // the data directory.
        assertThrows( ObjectStoreException.class, () -> session.callMethod( "fileStore", "GetFile",
                      new ListElem().add( "../accounts._users.elm" ) ) );
    }

    @Test
    void dataStoredForTheLoggedInUserIsReadBack() throws Exception
    {
        accounts( "newUser", args( "eve", "pw" ) );
        // SetCurrentUser logs the session in, so GetPersistentData for user then gives that user's
        // data object, keyed as the user key plus ._data.
        session.callRule( "SetCurrentUser", args( "eve", "pw" ) );
        String data = session.callRule( "GetPersistentData", new ListElem().add( "user" ) ).stringValue();
        assertEquals( accounts( "getUser", new ListElem().add( "eve" ) ).stringValue() + "._data", data );

        // putData takes a section, a key and a value; getData reads back with the section and key.
        session.callMethod( data, "putData", new ListElem().add( "prefs" ).add( "colour" ).add( "blue" ) );
        assertEquals( "blue", session.callMethod( data, "getData", args( "prefs", "colour" ) ).stringValue() );
    }
}
