/*
 * Runs Task objects on daemon worker threads that draw from shared ordered queues. schedule puts
 * each task in _taskQueue, and a task not on its first run also goes into _blockingTaskQueue.
 * SchedulerThread workers take from the front of the first queue and MaxSchedulerThread workers
 * from the back of the second, and each removes the task from the other queue before calling run.
 * A worker keeps looping until a task's run returns true. The single instance is built when the
 * class loads, and its constructor starts the first worker through requestThread.
 */
package core;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * Schedules tasks.
 * Singleton.
 */
public class TaskScheduler {

/***************
 * Data Fields *
 ***************/

    private static final TaskScheduler _instance = new TaskScheduler();

    /**
     * TreeSets keep tasks in compareTo order, so a task that compares equal to one already queued
     * is not added a second time.
     */
    private final TreeSet
        _taskQueue = new TreeSet(),
        _blockingTaskQueue = new TreeSet();

    /**
     * Wrapped so that size, add and remove lock on the set itself.
     */
    final Set _runningTasks
        = new SynchronizedSet(new HashSet());

    /**
     * Holds only the most recently started worker; earlier ones are no longer referenced here.
     */
    private Thread _schedulerThread = null;

    /**
     * _sync guards _taskQueue and _blockingSync guards _blockingTaskQueue; schedule takes
     * _blockingSync while holding _sync, and workers never hold _blockingSync while taking _sync,
     * so keep that order or threads can deadlock.
     */
    private final Object
        _sync = new Object(),
        _blockingSync = new Object();

    /**
     * The task currently being run or <code>null</code> if no
     * task is being run.
     */
    Task _currentTask;

    /**
     * Never decremented; it only numbers thread names.
     */
    private int _threadCnt = 0;

    private int _taskThreadCnt = 0;

    /**
     * Set once in the constructor and never below 5.
     */
    private int _maxTaskThreadAllowed;

    private int _maxTaskThreadCnt = 0;

/************************
 * Scheduling Interface *
 ************************/
    public void schedule(Task t) {
        synchronized(_sync) {
            _taskQueue.add(t);
            // Only tasks past their first run are offered to MaxSchedulerThread workers.
            if (!t.isFirstRun()) {
                synchronized(_blockingSync) {
                    _blockingTaskQueue.add(t);
                    _blockingSync.notifyAll();
                }
            }
            // Wakes every SchedulerThread waiting for the queue to become non-empty.
            _sync.notifyAll();
        }
    }

    public boolean unschedule(Task t) {
        synchronized(_sync) {
            // Removes from _taskQueue only, so a copy in _blockingTaskQueue can still be picked up
            // by a MaxSchedulerThread.
            return _taskQueue.remove(t);
        }
    }

    public static TaskScheduler getInstance() {
        return _instance;
    }

    /**
     * Locks on the scheduler instance, not _sync. Once _taskThreadCnt reaches the limit the new
     * worker is a MaxSchedulerThread; with a limit of 5 and no releases, the fifth call starts
     * MaxTaskThread5.
     */
    synchronized void requestThread() {
        _taskThreadCnt++;
        if (_taskThreadCnt > _maxTaskThreadCnt)
            _maxTaskThreadCnt = _taskThreadCnt;

        if (_taskThreadCnt >= _maxTaskThreadAllowed) {
            _schedulerThread = new MaxSchedulerThread(this);
            _schedulerThread.setName("MaxTaskThread" + (++_threadCnt));
        } else {
            _schedulerThread = new SchedulerThread(this);
            _schedulerThread.setName("TaskThread" + (++_threadCnt));
        }
        // A priority outside Thread.MIN_PRIORITY..MAX_PRIORITY makes setPriority throw; the
        // warning is logged and the thread keeps its inherited priority.
        try {
            _schedulerThread.setPriority(Parameter.get("core.taskThreadPriority",
                                                       Thread.NORM_PRIORITY));
        } catch (java.lang.IllegalArgumentException e) {
            log.write("core.task",
                      Severity.WARNING,
                      "Bad priority in Parameters for "
                      + "core.taskThreadPriority");
        }
        // Must come before start, which would otherwise throw IllegalThreadStateException; daemon
        // workers do not keep the JVM running.
        _schedulerThread.setDaemon(true);
        _schedulerThread.start();
    }

    synchronized void releaseThread() {
        // Lowers only the count that picks the next thread's type; _threadCnt and the recorded
        // peak stay as they are.
        _taskThreadCnt--;
    }

    Task getCurrentTask() {
        return _currentTask;
    }

    public int getTaskQueueSize() {
        synchronized(_sync) {
            return _taskQueue.size();
        }
    }

    public int getRunningTaskCount() {
        return _runningTasks.size();
    }

    public int getMaximumTaskCount() {
        return _maxTaskThreadCnt;
    }

    public void resetMaximumTaskCount() {
        // After a reset, the next requestThread records the current thread count as the new peak.
        _maxTaskThreadCnt = 0;
    }

    public Set getRunningTasks() {
        // Returns the live wrapped set, not a copy.
        return _runningTasks;
    }

/*******************
 * Private Methods *
 *******************/
    //as Task implements comparable, the tasks will automatically sort

    private TaskScheduler() {
        // Defaults to 32; smaller values are raised to 5, so a setting of 3 becomes 5.
        _maxTaskThreadAllowed = Parameter.get("core.maxTasksAllowed", 32);
        _maxTaskThreadAllowed = (_maxTaskThreadAllowed < 5)? 5: _maxTaskThreadAllowed;
        // With the default limit this call makes the count 1, which is below 32, and starts a
        // SchedulerThread named TaskThread1.
        requestThread();
    }

/***********************
 * SynchronizedSet
 ***********************/
    static class SynchronizedCollection implements Collection,
            Serializable
    {
        Collection c;
        Object mutex;
        /**
         * With this constructor the wrapper itself is the lock.
         */
        SynchronizedCollection(Collection c) { this.c = c; mutex = this; }
        SynchronizedCollection(Collection c, Object mutex) {
            this.c = c; this.mutex = mutex; }
        public int size() { synchronized(mutex){return c.size();}}
        public boolean isEmpty() { synchronized(mutex){return c.isEmpty();}}
        public boolean contains(Object o) { synchronized(mutex){return c.contains(o);}}
        public Object[] toArray() { synchronized(mutex){return c.toArray();}}
        public Object[] toArray(Object[] a) { synchronized(mutex){return c.toArray(a);}}
        /**
         * The returned iterator is not locked; a caller iterating must synchronize on the mutex
         * itself.
         */
        public Iterator iterator() { return c.iterator();}
        public boolean add(Object o) { synchronized(mutex){return c.add(o);}}
        public boolean remove(Object o) { synchronized(mutex){return c.remove(o);}}
        public boolean containsAll(Collection coll) { synchronized(mutex){return c.containsAll(coll);}}
        public boolean addAll(Collection coll) { synchronized(mutex){return c.addAll(coll);}}
        public boolean removeAll(Collection coll) { synchronized(mutex){return c.removeAll(coll);}}
        public boolean retainAll(Collection coll) { synchronized(mutex){return c.retainAll(coll);}}
        public void clear() { synchronized(mutex){c.clear();}}
        public String toString() { synchronized(mutex){return c.toString();}}
    }

    static class SynchronizedSet extends SynchronizedCollection
            implements Set
    {
        SynchronizedSet(Set s) { super(s); }
        SynchronizedSet(Set s, Object mutex) { super(s, mutex); }
        /**
         * Both equals and hashCode delegate to the wrapped set, so the wrapper equals any Set with
         * the same elements.
         */
        public boolean equals(Object o) { synchronized(mutex){return c.equals(o);}}
        public int hashCode() { synchronized(mutex){return c.hashCode();}}
    }


/************************
 * Inner class for thread
 ************************/
    private static class SchedulerThread extends Thread {
        public void run() {
            boolean finished = false;
            while (!finished) {
                Task task = null;
                synchronized(scheduler._sync) {
                    // The loop rechecks after each wake because notifyAll wakes every worker and
                    // another may take the task first; an interrupt is printed and the wait
                    // resumes.
                    while (scheduler._taskQueue.isEmpty()) {
                        try {
                            scheduler._sync.wait();
                        } catch (java.lang.InterruptedException e) {
                            System.out.println(e);
                        }
                    }
                    // Takes the lowest-ordered task.
                    task = (Task)scheduler._taskQueue.first();
                    scheduler._taskQueue.remove(task);
                }
                // Acquired only after _sync is released, keeping the lock order.
                synchronized(scheduler._blockingSync) {
                    scheduler._blockingTaskQueue.remove(task);
                }
                // A true result ends this loop and so ends this worker thread.
                finished = task.run();
                task = null;
                Thread.currentThread().yield();
            }
        }
        private final TaskScheduler scheduler;
        SchedulerThread(TaskScheduler scheduler) {
            this.scheduler = scheduler;
        }
    }

    private static class MaxSchedulerThread extends Thread {
        public void run() {
            boolean finished = false;
            while (!finished) {
                Task task = null;
                synchronized(scheduler._blockingSync) {
                    while (scheduler._blockingTaskQueue.isEmpty()) {
                        try {
                            scheduler._blockingSync.wait();
                        } catch (java.lang.InterruptedException e) {
                            System.out.println(e);
                        }
                    }
                    // Takes the highest-ordered task, the opposite end from SchedulerThread.
                    task = (Task)scheduler._blockingTaskQueue.last();
                    scheduler._blockingTaskQueue.remove(task);
                }
                synchronized(scheduler._sync) {
                    scheduler._taskQueue.remove(task);
                }
                finished = task.run();
                task = null;
                Thread.currentThread().yield();
            }
        }
        private final TaskScheduler scheduler;
        MaxSchedulerThread(TaskScheduler scheduler) {
            this.scheduler = scheduler;
        }
    }
}
