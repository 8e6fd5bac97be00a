/*
 * Runs submitted Runnables on a fixed pool of worker threads that the constructor creates and
 * starts. schedule adds to the front of one shared list and each worker takes from the back, so
 * tasks start in submission order. All list access happens under _mutex, and idle workers wait on
 * it until schedule notifies them. Options carries the settings through chained setters.
 */
package util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Simple utility class to handle scheduling of Runnables
 */
public class RunnableScheduler
{
        private Options _options;
        /**
         * Pending tasks, newest at the front and oldest at the back; guarded by _mutex.
         */
        private final LinkedList _runnableQueue = new LinkedList();
        private ArrayList _threads;
        private final Object _mutex = new Object();
        /**
         * Numbers the threads, so with default options they are named RunnableScheduler1,
         * RunnableScheduler2 and so on.
         */
        private int _threadCount = 0;

        private void newThread()
        {
            Thread thread = new RunnableThread();

            _threads.add(thread);
            thread.setName(_options.getName()+ ++_threadCount);
            // Daemon workers, the default, do not keep the JVM alive on their own.
            thread.setDaemon(_options.isDaemon());
            thread.start();
        }

        public void schedule(Runnable r)
        {
            synchronized (_mutex)
            {
                Debug.TRACE("runnableScheduler", "schedule, size="+_runnableQueue.size());
                _runnableQueue.addFirst(r);
                // notifyAll wakes every waiting worker; each rechecks the list in its while loop,
                // so only those that find a task go on.
                _mutex.notifyAll();
            }
        }

        public boolean unschedule(Runnable r)
        {
            boolean found;
            synchronized (_mutex)
            {
                Debug.TRACE("runnableScheduler", "unschedule, size="+_runnableQueue.size());
                // Succeeds only while the task is still queued; once a worker has taken it, this
                // returns false and the run is not stopped. Removes the first equal entry.
                found = _runnableQueue.remove(r);
            }

            return found;
        }

        public void shutdown()
        {
            for (Iterator iter = _threads.iterator(); iter.hasNext(); )
            {
                Thread thread = (Thread)iter.next();
                // A worker blocked in wait returns at once; one running a task checks its
                // interrupt flag at the top of its loop after the task returns. Tasks still queued
                // are left unrun.
                thread.interrupt();
            }
        }

        //
        // Class Construction
        //

        public RunnableScheduler()
        {
            this(new Options());
        }

        public RunnableScheduler(Options options)
        {
            _options = options;

            _threads = new ArrayList(_options.getNumThreads());
            // With zero threads nothing is started and scheduled tasks are never run.
            for (int i = 0; i < _options.getNumThreads(); i++)
                newThread();
        }

        //
        // Inner Classes
        //

        private class RunnableThread extends Thread
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    Runnable runnable;
                    synchronized (_mutex)
                    {
                        // A loop rather than a single wait, because a wake-up can find the list
                        // already emptied by another worker.
                        while (_runnableQueue.isEmpty())
                        {
                            try
                            {
                                _mutex.wait();
                            }
                            catch (InterruptedException ie)
                            {
                                Debug.TRACE("purple.session", "thread interrupted");
                                return;
                            }
                        }
                        Debug.TRACE("runnableScheduler", "run, size="+_runnableQueue.size());
                        // removeLast takes the oldest task.
                        runnable = (Runnable)_runnableQueue.removeLast();
                    }
                    
                    try
                    {
                        // Runs outside the lock, so other workers and schedule are not blocked by
                        // a long task.
                        runnable.run();
                    }
                    catch(Exception e)
                    {
                        // Exceptions are traced and the worker keeps going; Errors are not caught
                        // and end the thread.
                        Debug.TRACE("RunnableScheduler", "Exception executing Runnable");
                        Debug.DUMP("RunnableScheduler", e);
                    }
                }
            }
        }

        /**
         * Settings for a scheduler, with each setter returning this for chaining; the defaults are
         * one daemon thread named RunnableScheduler.
         */
        public static class Options
        {
            private int _priority = 5;
            private String _name = "RunnableScheduler";
            private boolean _isDaemon = true;
            private ThreadGroup _threadGroup = null;
            private int _numThreads = 1;
            public Options()
            {
            }

            public Options setPriority(int priority)
            {
                _priority = priority;
                return this;
            }

            public int getPriority()
            {
                return _priority;
            }

            public Options setThreadGroup(ThreadGroup threadGroup)
            {
                _threadGroup = threadGroup;
                return this;
            }

            public ThreadGroup getThreadGroup()
            {
                return _threadGroup;
            }

            public Options setName(String name)
            {
                _name = name;
                return this;
            }

            public String getName()
            {
                return _name;
            }

            public Options setDaemon(boolean isDaemon)
            {
                _isDaemon = isDaemon;
                return this;
            }

            public boolean isDaemon()
            {
                return _isDaemon;
            }

            public Options setNumThreads(int numThreads)
            {
                _numThreads= numThreads;
                return this;
            }

            public int getNumThreads()
            {
                return _numThreads;
            }
        }
}
