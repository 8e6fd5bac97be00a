/*
 * Runs one background daemon thread that periodically asks every registered QueueWriter to write
 * each of its named queues. A static initializer registers the class with SingletonRegistry and
 * creates the single instance whose constructor starts the thread. All state is static and shared;
 * _sync guards the writer map and is also the object the thread waits on. The thread waits
 * _pollingRate seconds, then walks every writer and its queue names, pausing two seconds between
 * queues and between writers. writeQueues performs the same pass on demand under the lock, and
 * stop ends the loop and waits for the thread.
 */
package services.alertBasedServices;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import util.Parameter;
import util.SingletonRegistry;

public class QueueWriterThread
{
  static final Object _sync = new Object();

  static int _pollingRate = Parameter.get("queueWriter.pollingRate", 120);
  static boolean _keepAlive = true;
  static HashMap _writers = new HashMap();
  private static Thread _thread;
  static private Class _queueWriterThreadClass;

  static
  {
    // _queueWriterThreadClass is null at this point, so the class object is loaded by name before
    // being registered.
    SingletonRegistry.register(_queueWriterThreadClass != null ?
      _queueWriterThreadClass :
      (_queueWriterThreadClass = loadClass(
        "services.alertBasedServices.QueueWriterThread")));
    new QueueWriterThread();
  }

  static Class loadClass(String name)
  {
    try
    { return Class.forName(name); }
    catch ( ClassNotFoundException exception )
    { throw new NoClassDefFoundError(exception.getMessage()); }
  }

  /**
   * Checks _keepAlive before each queue, so stop can end a pass part way through a writer's list.
   */
  static void writeQueue(QueueWriter writer, Vector queueNames)
    throws InterruptedException
  {
    for ( Enumeration queueNamesEnum = queueNames.elements();
      queueNamesEnum.hasMoreElements() && _keepAlive; )
    {
      writer.writeQueue((String)(queueNamesEnum.nextElement()));
      Thread.currentThread().sleep(2000);
    }
  }

  /**
   * Taking the lock keeps the map stable against a pass in progress; registering the same writer
   * again replaces its queue list.
   */
  public static void register(QueueWriter writer, Vector queueNames)
  {
    synchronized ( _sync )
    { _writers.put(writer, queueNames); }
  }

  /**
   * Writers are shut down first, then notifyAll wakes the thread from its timed wait so it sees
   * _keepAlive false and exits, which lets join return promptly.
   */
  public static void stop()
  {
    _keepAlive = false;
    for ( Iterator i = _writers.keySet().iterator(); i.hasNext(); )
      ( (QueueWriter)(i.next() ) ).shutdown();
    synchronized ( _sync )
    { _sync.notifyAll(); }
    try
    { _thread.join(); }
    catch ( InterruptedException e )
    { System.err.println("InterruptedException in QueueWriterThread's stop()."); }
  }

  public static void writeQueues()
  {
    synchronized ( _sync )
    {
      try
      {
        /* For each registered queue-writer: */
        for ( Iterator i = _writers.keySet().iterator();
          i.hasNext() && _keepAlive; )
        {
          /* Write the queues: */
          QueueWriter writer = (QueueWriter)(i.next());
          writeQueue(writer, (Vector)(_writers.get(writer)));
        }
      }
      catch ( InterruptedException e )
      {}
    }
  }

  public static void setPollingRate(int pollingRate)
    { _pollingRate = pollingRate; }

  private QueueWriterThread()
  {
    _thread = new Thread("QueueWriterThread")
    {
      public void run()
      {
        while ( _keepAlive )
        {
          synchronized ( _sync )
          {
            try
            {
              // The rate is in seconds, so the default 120 waits 120000 ms; a notifyAll from stop
              // ends the wait early, and a changed rate applies from the next wait.
              _sync.wait(_pollingRate * 1000);

              /* For each registered queue-writer: */
              for ( Iterator i = _writers.keySet().iterator();
                i.hasNext() && _keepAlive; )
              {
                /* Write the queues: */
                QueueWriter writer = (QueueWriter)(i.next());
                writeQueue(writer, (Vector)(_writers.get(writer)));
                _sync.wait(2000);
              }
            }
            catch ( InterruptedException e )
            { _keepAlive = false; }
          }
        }
      }
    };

    _thread.setDaemon(true);
    _thread.start();
  }
}
