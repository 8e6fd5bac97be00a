package util;

import java.util.Collection;
import java.util.LinkedList;

/*
 *  This class exists only to provide a means for all the lexlog suppport
 *  singletons to register themselves.
 */

public class SingletonRegistry {
    static Collection singletons;
    private static Class singletonRegistryClass;

    static {
        // The constructor runs before singletons is assigned, so it must not use the collection.
        new SingletonRegistry();
        singletons = new LinkedList();
    }

    /*
     *  This method should be called by any class implementing the
     *  Singleton pattern that is to be registered with the SingletonRegistry.
     */
    public static synchronized void register(Object o) {
        // Synchronized because registrations may come from several threads into one shared
        // LinkedList.
        singletons.add(o);
    }

    /*
     *  Finds the specified class and returns it.
     */
    static Class classForName(String s) {
        Class c = null;
        try {
            c = Class.forName(s);
        } 
        catch (ClassNotFoundException cnf) {
            // Rethrown as an Error, so a failed lookup during static initialisation surfaces as an
            // initialisation failure rather than a checked exception.
            throw new NoClassDefFoundError(cnf.getMessage());
        }
        return c;
    }

    /*
     *  Private constructor, run once from the static initializer.
     *  The class object is looked up only if singletonRegistryClass is unset.
     */
    private SingletonRegistry() {
        // The lookup result is cached in singletonRegistryClass; later constructions reuse it.
        new SingletonRegistryThread(((singletonRegistryClass != null) ? singletonRegistryClass : 
                                                                                 (singletonRegistryClass = classForName("util.SingletonRegistry"))));
    }

    /*
     *  On a 1.1 Java runtime, starts a daemon thread that waits on itself
     *  indefinitely.
     */    
    class SingletonRegistryThread {
        public SingletonRegistryThread(final Class c) {
            // Only runtime versions whose string starts with "1.1" start the thread; on all others
            // this constructor does nothing.
            if (System.getProperty("java.version").startsWith("1.1")) {
                Thread t = new Thread("SingletonRegistryThread") {
                        public void run() {
                            // While blocked in wait, the thread holds references to this inner
                            // object and its enclosing SingletonRegistry instance, which keeps
                            // that class reachable.
                            synchronized(this) {
                                try {
                                    wait();
                                } 
                                catch (InterruptedException ie) {
                                    //  Nothing to do
                                }
                            }
                        }
                    };
                // Mark as daemon and start while holding the thread's lock
                synchronized(t) {
                    // As a daemon, the thread does not keep the JVM alive.
                    t.setDaemon(true);
                    t.start();
                }
            }
        }
    }
}
