/*
 * Exercises the core ObjectStore in this JVM with no server. Classes are registered under
 * sys.class and instances made with ObjectStore.instantiate; the tests cover method and rule
 * lookup, persistence to .elm files, lazily computed values, tasks blocked on semaphore and latch
 * elements, serialization of an instance whose class is gone, and observer notification. Each test
 * adds its own uniquely named children to the shared globals and class registry, which stay for
 * the rest of the run. Methods are anonymous OperationElem subclasses whose eval receives the
 * called object as self.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import parameter.GetParameter;

class ObjectStoreTest
{
    /**
     * The root object that top-level names and rules resolve from.
     */
    private static final Element globals = ObjectStore.getObject( "" );
    /**
     * The class registry: a child added here under a name is a class that instantiate can use.
     */
    private static final Element classes = ObjectStore.getElement( "sys.class" );

    // A method that gives the value of a member of self, or a constant.
    private static OperationElem method( final String member, final String constant )
    {
        // With a member name it reads that member of whatever object it is called on; with null it
        // returns the constant.
        return new OperationElem() {
            public Element eval( Element self, ListElem args ) {
                return member != null ? self.getChild( member ) : new StringElem( constant );
            }
        };
    }

    @Test
    void persistentObjectIsSavedAndReadBackWithItsTransientMemberRebuilt( @TempDir Path dir )
    {
        // Set before persist, which writes persistTest.elm into this directory.
        System.setProperty( "directories.dataDir", dir.toString() );
        Element thingClass = new CompositeElem( (Element)null );
        classes.addChild( "PersistThing", thingClass );
        // The class gives each instance a transient _cache that starts as a one-item list.
        thingClass.addChild( "_cache", new MetaElement( new TransientElem( new ListElem().add( "default" ) ), "_cache" ) );

        globals.addChild( "persistTest", new MetaElement( new PersistentElem( new MapElem() ), "persistTest" ) );
        Element thing = ObjectStore.instantiate( "PersistThing", null );
        ObjectStore.getObject( "persistTest" ).addChild( "thing", thing );
        thing.addChild( "label", new StringElem( "x" ) );
        // Adding at index 1 gives the instance's cache two items, so a cache that was saved would
        // come back with two.
        thing.getChild( "_cache" ).addChild( 1, new StringElem( "changed" ) );
        ObjectStore.callMethod( "persistTest", new ListElem().add( "persist" ) );
        assertTrue( new File( dir.toFile(), "persistTest.elm" ).exists() );

        // a new store: the element is read back on first use
        globals.removeChild( "persistTest" );
        // A bare PersistentElem with no saved content in memory stands in for a freshly started
        // store.
        globals.addChild( "persistTest", new PersistentElem( new MapElem() ) );
        Element restored = ObjectStore.getObject( "persistTest.thing" );
        assertEquals( "x", restored.getChild( "label" ).stringValue() );
        assertTrue( ObjectStore.instanceOf( restored, "PersistThing" ) );
        assertEquals( "persistTest.thing", ObjectStore.getName( restored ) );
        // One item means the transient member was not saved but rebuilt from the class default.
        assertEquals( 1, restored.getChild( "_cache" ).getNumChildren() );
    }

    @Test
    void lazyValueIsComputedOnceThenCached()
    {
        Element object = new MapElem();
        globals.addChild( "lazyTest", object );
        // The GetParameter child loads core-test.properties when first read and replaces itself
        // with the loaded value.
        object.addChild( "settings", new GetParameter( new ListElem().add( "core-test.properties" ).add( true ) ) );

        Element value = object.getChild( "settings" );
        assertEquals( "1", value.getChild( "a" ).stringValue() );
        // The GUI accessor and a second getChild must both give the very instance from the first
        // read, showing the file is not loaded again.
        assertSame( value, object.getChildForGUI( "settings" ) );
        assertSame( value, object.getChild( "settings" ) );
    }

    @Test
    void subclassObjectUsesSuperclassMembersAndSuperMethods()
    {
        Element base = new CompositeElem( (Element)null );
        classes.addChild( "TestBase", base );
        // whoAmI is inherited. It reads label from the object it runs on, so a derived instance
        // gets its own label.
        base.addChild( "whoAmI", method( "label", null ) );
        base.addChild( "greet", method( null, "base" ) );

        Element derived = new CompositeElem( (Element)null );
        classes.addChild( "TestDerived", derived );
        ((CompositeElem)derived).setEnclosure( base );
        derived.addChild( "greet", new OperationElem() {
            public Element eval( Element self, ListElem args ) {
                // callSuperMethod is given this overriding operation, so the lookup starts above
                // it and finds the base greet rather than calling itself.
                return new StringElem( "derived+" + ObjectStore.callSuperMethod( this, self, "greet", args ).stringValue() );
            }
        } );

        Element object = ObjectStore.instantiate( "TestDerived", null );
        object.addChild( "label", new StringElem( "mine" ) );
        assertEquals( "mine", ObjectStore.callMethod( object, "whoAmI", null ).stringValue() );
        assertEquals( "derived+base", ObjectStore.callMethod( object, "greet", null ).stringValue() );
        assertTrue( ObjectStore.instanceOf( object, "TestBase" ) );
        assertFalse( ObjectStore.instanceOf( object, "PersistThing" ) );
    }

    @Test
    void missingRuleOrMethodIsNoSuchElement()
    {
        // These are the core package's NoSuchElementException, not the one in java.util.
        assertThrows( NoSuchElementException.class, () -> ObjectStore.callRule( "NoSuchRule", null ) );
        assertThrows( NoSuchElementException.class, () -> ObjectStore.callMethod( globals, "noSuchMethod", new ListElem() ) );
    }

    // Starts a Task that calls a rule of globals.
    private static Task start( String rule, String op )
    {
        // The task calls the named global as a rule, with the operation name as its only argument,
        // on its own thread.
        Task task = new Task( rule, new ListElem().add( op ) );
        task.start();
        return task;
    }

    private static void awaitBlocked( Task task ) throws InterruptedException
    {
        // Polls every millisecond until the scheduler lists the task as running; it is still not
        // done, so it is blocked inside the element.
        while( !TaskScheduler.getInstance().getRunningTasks().contains( task ) )
            Thread.sleep( 1 );
        assertFalse( task.isDone() );
    }

    @Test
    @Timeout( 60 )
    void semaphoreAndLatchBlockTasksUntilReleased() throws InterruptedException
    {
        SemaphoreElem semaphore = new SemaphoreElem();
        globals.addChild( "semaphoreTest", semaphore );
        Task acquire = start( "semaphoreTest", "acquire" );
        awaitBlocked( acquire );
        start( "semaphoreTest", "release" );
        // The acquire that blocked completes with TRUE once another task releases.
        assertSame( BooleanElem.TRUE, acquire.getResult() );

        // Called as a rule with no arguments, the semaphore gives back itself.
        assertSame( semaphore, ObjectStore.callRule( "semaphoreTest", null ) );
        assertThrows( NotSupportedException.class, () -> ObjectStore.callRule( "semaphoreTest", new ListElem().add( "bogus" ) ) );

        globals.addChild( "latchTest", new LatchElem() );
        // A latch blocks waiting tasks until another task opens it, just as the semaphore did.
        Task wait = start( "latchTest", "wait" );
        awaitBlocked( wait );
        start( "latchTest", "open" );
        assertSame( BooleanElem.TRUE, wait.getResult() );
    }

    @Test
    void anObjectReadWhereItsClassIsNotHasItsOwnMembers() throws Exception
    {
        // as a session client reads through RMI a printer's status items (StatusItem objects)
        classes.addChild( "ClientThing", new CompositeElem( (Element)null ) );
        Element thing = ObjectStore.instantiate( "ClientThing", null );
        thing.addChild( "messageId", new StringElem( "Ready" ) );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) { out.writeObject( thing ); }
        // The class is removed before reading, so the copy cannot take members from it.
        classes.removeChild( "ClientThing" );
        Element read = (Element)new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
        // The copy keeps the members it was written with and gains none it was never given.
        assertTrue( read.hasChild( "messageId" ) && !read.hasChild( "severity" ) );
    }

    @Test
    void observerGetsNotificationsUntilRemoved()
    {
        Element observable = new CompositeElem( (Element)null );
        classes.addChild( "Observable", observable );
        // Each Observers child is built with the name of the operation it performs.
        observable.addChild( "addObserver", new Observers( new ListElem().add( "addObserver" ) ) );
        observable.addChild( "removeObserver", new Observers( new ListElem().add( "removeObserver" ) ) );
        observable.addChild( "notifyObservers", new Observers( new ListElem().add( "notifyObservers" ) ) );

        final ListElem received = new ListElem();
        Element watcher = new MapElem();
        globals.addChild( "watcher", watcher );
        watcher.addChild( "_observe", new OperationElem() {
            public Element eval( Element self, ListElem args ) {
                received.add( args );
                return NullElem.getInstance();
            }
        } );
        Element publisher = ObjectStore.instantiate( "Observable", null );
        globals.addChild( "publisher", publisher );

        // An observer is registered for one event name with a dotted path to the method to call.
        ObjectStore.callMethod( "publisher", "addObserver", new ListElem().add( "changed" ).add( "watcher._observe" ) );
        ObjectStore.callMethod( "publisher", "notifyObservers", new ListElem().add( "changed" ).add( "v1" ) );
        // An event with no observers reaches nobody, so only one notification arrives.
        ObjectStore.callMethod( "publisher", "notifyObservers", new ListElem().add( "other" ).add( "v2" ) );
        assertEquals( 1, received.getNumChildren() );
        Element args = received.getChild( 0 );
        // The observer receives the publisher itself, then the event name, then the notified
        // value.
        assertSame( publisher, args.getChild( 0 ) );
        assertEquals( "changed", args.getChild( 1 ).stringValue() );
        assertEquals( "v1", args.getChild( 2 ).stringValue() );

        ObjectStore.callMethod( "publisher", "removeObserver", new ListElem().add( "changed" ).add( "watcher._observe" ) );
        ObjectStore.callMethod( "publisher", "notifyObservers", new ListElem().add( "changed" ).add( "v3" ) );
        // After removeObserver the count stays at one.
        assertEquals( 1, received.getNumChildren() );

        // a name that is no method (requestOffline's introducer "") is a hold that a notification keeps
        ObjectStore.callMethod( "publisher", "addObserver", new ListElem().add( "changed" ).add( "" ) );
        ObjectStore.callMethod( "publisher", "notifyObservers", new ListElem().add( "changed" ).add( "v4" ) );
        // The empty name is still listed under the event after a notification, so notifying does
        // not drop observers that name no method.
        assertTrue( publisher.getChild( "_eventObservers" ).getChild( "changed" ).hasChild( "" ) );
    }
}
