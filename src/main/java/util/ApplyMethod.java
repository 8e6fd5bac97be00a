/*
 * Runs an ApplyMethodAdapter over each element of a target list on background Tasks and gathers
 * each target's result into a map keyed by the target's string value. The constructor registers
 * the instance in a static table by task id and fills the results with placeholder feedback.
 * Either start method then reaches evaluate through the registered _startApplyMethod operation.
 * evaluate launches one _callAppliedMethod Task per target, throttled by a semaphore, waits on a
 * DynamicTaskBlock until the launched workers report back, and repeats for targets the adapter
 * wants retried. Observers receive status and progress maps, and the static stopTask and
 * queryTaskStatus reach a running instance through the table.
 */
package util;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.SemaphoreElem;
import core.StringElem;
import core.Task;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import logging.Severity;
import logging.log;

// overview: A means to apply a method to a list of parameters and collect the results
// note: Semaphore is used for concurrent_task limiting
// note: DynamicTaskBlock is used to limit those task scheduled with invokeBlocking
public class ApplyMethod extends OperationElem
{
    /**
     * Maps task id to instance; the constructor adds entries and evaluate removes them when it
     * finishes, so stopTask and queryTaskStatus only see tasks that have not finished.
     */
    private static Hashtable _applyMethodTasks = new Hashtable();
    private static final int Priority = Task.LOWEST_CORE_PRIORITY;

    /**
     * Status strings reported to observers and appended to the task id in log messages;
     * Null_Target is also the placeholder for the current target when none is being launched.
     */
    private static final String Start_Pending = "start pending";
    private static final String Started = "started";
    private static final String Stop_Pending = "stop pending";
    private static final String Stopped = "stopped";
    private static final String Target_Completed = "target completed";
    private static final String Target_Exception = "target exception";
    private static final String Null_Target = "null target";

    /**
     * Permits for _waitToRun; the semaphore is built from this value at construction, so changing
     * it later goes through setConcurrentTaskLimit.
     */
    private int _nConcurrentTasks = 2;
    /**
     * Incremented under the instance lock by each recorded target, while _nTargets is fixed at
     * construction from the target list's child count.
     */
    private int _nCompleted = 0;
    private int _nTargets;
    private String _internalStatus;
    private String _taskId;
    private String _observationId;
    private ApplyMethodAdapter _method;
    private Element _userData;
    private Element _currentTarget = new StringElem(Null_Target);
    private MapElem _results = new MapElem();
    /**
     * Targets still to run; finished targets collect in _targetDeletionSet and are removed after
     * each round, while targets to be retried stay for the next round.
     */
    private LinkedList _targetSet = new LinkedList();
    private LinkedList _targetDeletionSet = new LinkedList();
    private SemaphoreElem _waitToRun = new SemaphoreElem(_nConcurrentTasks);
    private DynamicTaskBlock _runningTasks = new DynamicTaskBlock();

    /**
     * Registers the two worker operations under the _applyMethod attribute, matching the dotted
     * names passed to Task and ObjectStore.callMethod below.
     */
    static
    {
        Element mt = ObjectStore.getAttribute("_applyMethod");
        mt.addChild("_startApplyMethod", new StartApplyMethod());
        mt.addChild("_callAppliedMethod", new CallAppliedMethod());
    }

    /**
     * Evaluating the instance as an operation yields the null element; the work is started only
     * through the start methods.
     */
    public Element eval(Element self, ListElem args) throws ObjectStoreException
    {
        return NullElem.getInstance();
    }

    public void setConcurrentTaskLimit(int n)
    {
        // overview: if task has not started yet then set the concurrent task limit
        // note: default is just two
        if (_internalStatus.equals(Start_Pending))
        {
            // Replacing the semaphore after evaluate has begun acquiring would split permits
            // across two semaphores, which the Start_Pending check prevents.
            _nConcurrentTasks = n;
            _waitToRun = new SemaphoreElem(n);
        }

	return;
    }

    /**
     * Runs evaluate on a new Task at the lowest core priority and returns at once; progress
     * arrives through observers or queryTaskStatus.
     */
    public void startAsynchronousExecution()
    {
        Task me = new Task("_applyMethod._startApplyMethod", new ListElem().add(this), Priority);
        me.start();

        return;
    }

    /**
     * Runs evaluate through the registered operation on the calling thread. It returns the results
     * map once every target has been recorded or the task was stopped.
     */
    public Element startSynchronousExecution()
    {
        return ObjectStore.callMethod("_applyMethod._startApplyMethod", new ListElem().add(this));
    }

    private Element evaluate() throws ObjectStoreException
    {
	MapElem event;

        _internalStatus = new String(Started);

        event = new MapElem();
        event.addChild("taskId", new StringElem(_taskId));
        event.addChild("status", new StringElem(_internalStatus));
        event.addChild("userData", _userData);
        notifyObservers("status", event);

        log.write("util.applymethod", Severity.INFORMATION, _taskId + Started);

        // Each pass over _targetSet is one round: every remaining target gets a worker, then the
        // round waits for all of them before dropping finished targets. Example with limit 2 and
        // targets A, B, C where B asks for a retry: round one runs all three, at most two at a
        // time, and removes A and C. Round two then runs B alone.
        do
        {
            _targetDeletionSet.clear();
            ListIterator itor = _targetSet.listIterator(0);

            while (itor.hasNext())
            {
                // check for stop
                if (_internalStatus.equals(Stop_Pending))
                {
                    _targetSet.clear();
                    _runningTasks.disable();
                    break;
                }

                // Blocks while the concurrency limit is reached; each worker releases its permit
                // when it is done.
                _waitToRun.eval(null, new ListElem().add("acquire"));

                // re-check for stop, must be quick about this
                if (_internalStatus.equals(Stop_Pending))
                {
                    // No worker starts for this permit, so it is handed back here or it would
                    // never be released.
                    _waitToRun.eval(null, new ListElem().add("release"));
                    _targetSet.clear();
                    _runningTasks.disable();
                    break;
                }

                // Counted before the worker starts, so the worker's matching open can never run
                // ahead of this post.
                _runningTasks.post();
                _currentTarget = (Element) itor.next();

                // method args
                ListElem reqs = new ListElem().add(this).add(_currentTarget);
                Task me = new Task("_applyMethod._callAppliedMethod", reqs, Priority);
                me.start();
            }

            // Waits until every worker launched this round has called open, or returns at once
            // after a stop has disabled the block.
            _runningTasks.acquire();
            // Retried targets are not in the deletion set and remain for the next round; after a
            // stop the set is already empty and the loop ends.
            _targetSet.removeAll(_targetDeletionSet);
        }
        while (!_targetSet.isEmpty());

        // The task leaves the static table here, so after this point it can no longer be stopped
        // or queried; the final status event carries the full results map.
        _internalStatus = new String(Stopped);
        _currentTarget = new StringElem(Null_Target);
        _applyMethodTasks.remove(_taskId);
        event = new MapElem();
        event.addChild("taskId", new StringElem(_taskId));
        event.addChild("status", new StringElem(_internalStatus));
        event.addChild("userData", _userData);
        event.addChild("results", _results);
        notifyObservers("status", event);
        log.write("util.applymethod", Severity.INFORMATION, _taskId + Stopped);

        return _results;
    }

    private void stopTask()
    {
	// Only marks the task; evaluate notices Stop_Pending before or right after its next permit
	// acquisition, and workers already running still finish.
	_internalStatus = new String(Stop_Pending);
        MapElem event = new MapElem();
        event.addChild("taskId", new StringElem(_taskId));
        event.addChild("status", new StringElem(_internalStatus));
        event.addChild("userData", _userData);
        notifyObservers("status", event);

        log.write("util.applymethod", Severity.INFORMATION, _taskId + Stop_Pending);

        return;
    }

    private void notifyObservers(String event_name, Element event)
    {
	// feature: send status event to the observer
        if (_observationId != null)
        {
            // The event goes to the notifyObservers method of the element named by _observationId;
            // an ObjectStoreException from that call is ignored so reporting does not interrupt
            // the work.
            try
            {
                ListElem args = new ListElem().add(event_name).add(event);
                ObjectStore.callMethod(_observationId, "notifyObservers", args);
            }
            catch (ObjectStoreException e)
	    {
	    }
        }

	return;
    }

    public static void stopTask(String taskId) throws ObjectStoreException
    {
        // feature: stop a task that was given a start indication
        ApplyMethod tp = (ApplyMethod) _applyMethodTasks.get(taskId);

        // Throws NoSuchElementException when no instance is registered under taskId, which
        // includes tasks that have already finished.
        if (tp == null) throw new NoSuchElementException(taskId);
        else tp.stopTask();
    }

    public static Element queryTaskStatus(String taskId)
    {
        // Returns an empty map for an unknown task id; otherwise a snapshot that includes the
        // target most recently launched and the completed count.
        ApplyMethod tp = (ApplyMethod) _applyMethodTasks.get(taskId);
        MapElem event = new MapElem();

        if (tp != null)
        {
            event.addChild("taskId", new StringElem(tp._taskId));
            event.addChild("status", new StringElem(tp._internalStatus));
            event.addChild("userData", tp._userData);
            event.addChild("results", tp._results);
            event.addChild("targetId", tp._currentTarget);
            event.addChild("numberCompleted", new IntegerElem(tp._nCompleted));
            event.addChild("numberOfTargets", new IntegerElem(tp._nTargets));
        }

        return event;
    }

    private static class StartApplyMethod extends OperationElem
    {
        public Element eval(Element self, ListElem args) throws ObjectStoreException
        {
            // Unpacks the instance passed as the only argument and runs its evaluate.
            ApplyMethod tp = (ApplyMethod) args.removeChild(0);
            return tp.evaluate();
        }
    }

    private static class CallAppliedMethod extends OperationElem
    {
        public Element eval(Element self, ListElem args) throws ObjectStoreException
        {
            // Worker for one target, with the ApplyMethod instance and the target as arguments.
            // The adapter's evaluate must record success or failure for the target, because retry
            // and isSuccessful look it up by the target's string.
            ApplyMethod tp = (ApplyMethod) args.removeChild(0);
	    Element target = args.removeChild(0);
            Element result = NullElem.getInstance();
	    MapElem event;
            String id = target.stringValue();

            try
            {
                result = tp._method.evaluate(target);
            }
            catch (Exception e)
            {
                // don't retry exceptions 
                tp._method.setFailedNoRetries(target);
                return result;
            }
            finally
            {
                // too few retries, schedule next target.
                if (tp._method.retry(target))
                {
                    // A retried target frees its slot without being recorded or put in the
                    // deletion set, so evaluate runs it again in the next round.
                    tp._waitToRun.eval(null, new ListElem().add("release"));
		    tp._runningTasks.open();
                    return result;
                }

                // Workers run concurrently and share these structures, so the deletion set, the
                // result and the counter are updated under the instance lock.
                synchronized (tp)
                {
                    tp._targetDeletionSet.addLast(target);
                    tp._results.addChild(id, result);
                    tp._nCompleted += 1;
                }
                // allow another target to be scheduled
                tp._waitToRun.eval(null, new ListElem().add("release"));
		tp._runningTasks.open();

                event = new MapElem();
                event.addChild("taskId", new StringElem(tp._taskId));
                event.addChild("userData", tp._userData);
                event.addChild("results", result);
                event.addChild("targetId", new StringElem(id));
                event.addChild("numberCompleted", new IntegerElem(tp._nCompleted));
                event.addChild("numberOfTargets", new IntegerElem(tp._nTargets));

                // The flag set by the adapter decides the status, so a target that failed its last
                // allowed attempt or threw is reported as Target_Exception.
                if (tp._method.isSuccessful(target))
                {
                    event.addChild("status", new StringElem(Target_Completed));
                }
                else
                {
                    event.addChild("status", new StringElem(Target_Exception));
                }

                tp.notifyObservers("progress", event);

                log.write("util.applymethod", Severity.INFORMATION, tp._taskId + Target_Completed + id);
            }

            return result;
        }
    }

    // overview: create an ApplyMethod Task object
    public ApplyMethod(Element self, ApplyMethodAdapter method,
        Element targets, Element userData)
    {
        this(self, method, targets, userData, NullElem.getInstance());
    }

    public ApplyMethod(Element self, ApplyMethodAdapter method,
        Element targets, Element userData, Element observer)
    {
        super();
        // Each target's string value becomes its key in _results, starting with the adapter's
        // incomplete feedback; targets with equal strings share one entry while _nTargets counts
        // both. The observer's string value names the element that receives events.
        _taskId = self.stringValue();
        _method = method;
        _nTargets = targets.getNumChildren();
        _userData = userData;
        _observationId = observer.stringValue();
        Enumeration itor = targets.getChildren();

        while (itor.hasMoreElements())
        {
            Element target = (Element) itor.nextElement();
            _results.addChild(target.stringValue(), method.incompleteFeedback());
            _targetSet.addLast(target);
        }

        _internalStatus = new String(Start_Pending);
        // Registering here lets stopTask and queryTaskStatus find the task as soon as it is
        // constructed.
        _applyMethodTasks.put(_taskId, this);
        MapElem event = new MapElem();
        event.addChild("taskId", new StringElem(_taskId));
        event.addChild("status", new StringElem(_internalStatus));
        event.addChild("userData", _userData);
        notifyObservers("status", event);
        log.write("util.applymethod", Severity.INFORMATION, _taskId + Start_Pending);

        return;
    }

    /**
     * Counts workers launched but not yet finished in the current round: post adds one, open
     * removes one and wakes waiters at zero, and acquire waits for zero. Once disabled it stays
     * disabled, so post and open do nothing and acquire returns at once.
     */
    class DynamicTaskBlock
    {
        Object  _monitor = new Object();
        private boolean _disabled = false;
        private int _requests = 0;

        public void acquire()
	{
            // The unlocked check skips the blocking call when nothing is outstanding; the loop
            // under the monitor repeats the test before each wait.
            if (!_disabled && (_requests > 0))
            {
                (Task.getCurrentTask()).invokeBlocking(new Runnable()
   	        {
                    public void run()
                    {
                        synchronized (_monitor)
                        {
                            // wait(0) waits with no timeout until open or disable notifies; an
                            // interrupt ends the wait early and acquire returns.
                            try
                            {
                                while (!_disabled && (_requests > 0)) _monitor.wait(0);
    	    		    }
                            catch (InterruptedException e)
                            {
                            }
	                }

                        return;
                    }
	        });
            }

	    return;
        }

        public void post()
        {
            synchronized (_monitor)
            {
                if (!_disabled) _requests++;
            }
        }

        public void disable()
        {
            // stop task to run
            synchronized (_monitor)
            {
                // Zeroing the count and notifying releases a waiter in acquire even though running
                // workers have not yet called open.
                _requests = 0;
                _disabled = true;
                _monitor.notifyAll();
            }

            return;
        }

        public void open()
        {
            synchronized (_monitor)
            {
                if (!_disabled)
                {
                    // Only a decrement to exactly zero wakes evaluate, so every post needs exactly
                    // one open for the round to end.
                    if (--_requests == 0)
                    {
                        _monitor.notifyAll();
                    }
                }
            }

            return;
        }
    }
}
