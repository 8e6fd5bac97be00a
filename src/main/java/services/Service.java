/*
 * Runs a service life cycle and task scheduler on top of the element store. Each instance is bound
 * to one operation name, and eval routes calls for that operation to a private handler that works
 * on the target element self. Service state lives in self's _status child and moves between
 * stopped, start pending, ready, running and stop pending; each change goes through setStatus,
 * which also notifies observers, and blocking waits on ServiceStatusObserver children order start
 * and stop against those changes. Tasks are tracked in _tasks, _waitingTasks, _tasksOutsideService
 * and _currentRunningTasks: runTask registers a task and holds it on its run latch under the soft
 * limit, and taskComplete or taskStopped later lets taskEnded release the count, settle the
 * service state and open the next waiting latch. Service-specific steps such as _start, _startup,
 * _run, _stop, _shutdown, _persist and _reset are invoked by name on self through
 * ObjectStore.callMethod.
 */
package services;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.LatchElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.text.DateFormat;
import java.util.Calendar;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * Keeps no service state of its own beyond the operation list; everything else is read from and
 * written to the self element passed to eval.
 */
public class Service extends OperationElem
{
    /**
     * Lower-case command words matched by control after it lower-cases its first argument, and
     * status strings stored in _status; STOPPED, START_PENDING, STOP_PENDING, RUNNING and COMPLETE
     * also serve as task status values.
     */
    public static final String PERSIST = "persist";
    public static final String RESET = "reset";
    public static final String RUN = "run";
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String COMPLETE = "complete";
    public static final String READY = "ready";
    public static final String RUNNING = "running";
    public static final String START_PENDING = "start pending";
    public static final String STOPPED = "stopped";
    public static final String STOP_PENDING = "stop pending";
    /**
     * Result codes placed under the state key of feedback maps; generateServiceFeedback reduces
     * the states of many results to one of these.
     */
    public static final String RC_ERROR		= "ERROR";
    public static final String RC_WARNING	= "WARNING";
    public static final String RC_SUCCESS  	= "SUCCESS";
    public static final Element RC_ERROR_ELEM	= new StringElem(RC_ERROR);
    public static final Element RC_WARNING_ELEM	= new StringElem(RC_WARNING);
    public static final Element RC_SUCCESS_ELEM	= new StringElem(RC_SUCCESS);
    /**
     * Feedback template returned, cloned and time-stamped, when a Control run is refused because
     * of the service state.
     */
    public static final Element RC_APPLICATION_FAILURE = new MapElem();

    /**
     * Filled at class load so the template carries state ERROR before any clone is taken from it.
     */
    static
    {
        RC_APPLICATION_FAILURE.addChild("state", RC_ERROR_ELEM);
    }

    /**
     * Operation list given at construction; its first child names the operation eval dispatches
     * on, so each instance answers to a single operation.
     */
    private ListElem _parameters;

    /**
     * Dispatches on the bound operation name, not on the parameters, which are passed through to
     * the handler. taskComplete and taskStopped read the task id from the first parameter, while
     * runTask hands the whole list over as the task object. An unknown name yields a message
     * string rather than an exception.
     */
    @Override
    public Element eval(Element self, ListElem parameters) throws ObjectStoreException
    {
        String operation = _parameters.getChild(0).stringValue();

        log.write("services", Severity.INFORMATION, "BASE_SERVICE: state="+getStatus(self).stringValue()+", invoking- " + operation);

        if (operation.equals("Control"))
        {
            //Control(String, [index]) (Control.start or Control.Run or Control.Stop or Control.Persist or Control.Reset)
            return control(self, parameters);
        }
        else if (operation.equals("Status"))
        {
            // Status(String, [parameters]) (Status.Get or Status.GetTasks)
            return status(self, parameters);
        }
        else if (operation.equals("runService"))
        {
            return controlRun(self, parameters);
        }
        else if (operation.equals("runTask"))
        {
            return runTask(self, parameters);
        }
        else if (operation.equals("runTaskImmediatelyOutsideService"))
        {
            return runTaskImmediatelyOutsideService(self, parameters);
        }
        else if (operation.equals("serviceDoneRunning"))
        {
            return serviceDoneRunning(self);
        }
        else if (operation.equals("systemStartup"))
        {
            return systemStartup(self, parameters);
        }
        else if (operation.equals("systemShutdown"))
        {
            return systemShutdown(self);
        }
        else if (operation.equals("taskComplete"))
        {
            return taskComplete(self, parameters.getChild(0));
        }
        else if (operation.equals("taskStopped"))
        {
            return taskStopped(self, parameters.getChild(0));
        }
        else
            return new StringElem("service: " + operation + " not Implemented.");
    }

    /**
     * Takes a command name and an optional second argument; a missing argument is tolerated by
     * catching NoSuchElementException, which leaves options null. Commands whose state check fails
     * fall through to NullElem without logging, unlike run, which returns failure feedback.
     */
    private Element control(Element self, ListElem parameters)
    {
        String command  = parameters.getChild(0).stringValue().toLowerCase();

        log.write("services", Severity.INFORMATION, "BASE_SERVICE: Control() invoking- " + command);

        Element options = null;

        try
        {
            options = parameters.getChild(1);
        }
        catch (NoSuchElementException e)
        {
        }
        
        // Start is honoured only from stopped; from any other state, for example ready, the call
        // returns NullElem and nothing changes.
        if (command.equals(START))
        {
            if ( getStatus(self).stringValue().equals(STOPPED) )
            {
                return controlStart(self, null, false);
            }
        }
        else if (command.equals(RUN))
        {
            // A simple service may run only from ready, because controlRun itself switches it to
            // running; other services also accept a run while already running.
            if ( self.hasChild("_simpleService") )
            {
                if ( getStatus(self).stringValue().equals(READY) )
                {
                    return controlRun(self, new ListElem().add(options));
                }
                else
                {
                    return generateIncorrectServiceStateFeedback(self);
                }
            }
            else if ( getStatus(self).stringValue().equals(READY) || getStatus(self).stringValue().equals(RUNNING) )
            {
                return controlRun(self, new ListElem().add(options));
            }
            else
            {
                return generateIncorrectServiceStateFeedback(self);
            }
        }
        else if (command.equals(STOP))
        {
            // Without an option the whole service is stopped; with one, its first child is taken
            // as a task id and only that task is stopped, which is also allowed while the service
            // is already stop pending.
            if (options == null)
            {
                if ( getStatus(self).stringValue().equals(START_PENDING)
                  || getStatus(self).stringValue().equals(READY)
                  || getStatus(self).stringValue().equals(RUNNING)
                   )
                {
                    return controlStop(self, false);
                }
            }
            else
            {
                if ( getStatus(self).stringValue().equals(START_PENDING)
                  || getStatus(self).stringValue().equals(RUNNING)
                  || getStatus(self).stringValue().equals(READY)
                  || getStatus(self).stringValue().equals(STOP_PENDING)
                   )
                {
                    return controlStopTask(self, options.getChild(0));
                }
            }
        }
        else if (command.equals(PERSIST))
        {
            // options may be null here; it is still wrapped in a list and passed to _persist.
            return controlPersist(self, new ListElem().add(options));
        }
        else if (command.equals(RESET))
        {
            return controlReset(self);
        }
        
        return NullElem.getInstance();
    }

    /**
     * Status get returns the service status, or, given a second argument, the status of the task
     * whose id is that argument's first child; gettasks returns a map of every task's status.
     */
    private Element status(Element self, ListElem parameters)
    {
        String command  = parameters.getChild(0).stringValue().toLowerCase();
        Element options = null;

        try
        {
            options = parameters.getChild(1);
        } catch (NoSuchElementException e) {}
        
        if (command.equals("get"))
        {
            if (options == null)
            {
                return getStatus(self);
            }
            else
            {
                return getTaskStatus(self, options.getChild(0));
            }
        }
        else if (command.equals("gettasks"))
        {
            return getTasks(self);
        }
        
        return NullElem.getInstance();
    }
    
    /**
     * Builds the refusal result for Control run: a clone of RC_APPLICATION_FAILURE with startTime
     * and endTime both set to the same current timestamp, since nothing ran.
     */
    private Element generateIncorrectServiceStateFeedback(Element self)
    {
    	log.write("services", Severity.ERROR, "Can't perform a Control->Run. The \"" + getServiceName(self) + "\" service is in the \"" + getStatus(self).stringValue() + "\" state.");
    	
		// Generate start and stop time (short date, medium time).
		DateFormat dateformatter = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.MEDIUM);
		Calendar calendar = Calendar.getInstance();
		StringElem dateTimeStamp = new StringElem(dateformatter.format (calendar.getTime()));
    	
		Element serviceFeedback = (Element) RC_APPLICATION_FAILURE.clone();
    	
    	serviceFeedback.addChild("startTime", dateTimeStamp);
        serviceFeedback.addChild("endTime", dateTimeStamp);
        
        return serviceFeedback;
    } // generateIncorrectServiceStateFeedback
    
    /**
     * Calls the _run hook with the given list and adds startTime and endTime, taken just before
     * and after that call in the default locale's short date and medium time format, as children
     * of whatever _run returns.
     */
    private Element controlRun(Element self, ListElem index)
    {
        // Simple services needs to force their state to running. they do not block in the same way as composite services
        if ( self.hasChild("_simpleService") )
        {
            // Set before _run so status queries during the run see running; other services reach
            // running through runTask instead.
            setStatus(self, new StringElem(RUNNING));
        }

        // Call the _run() method - Generate service feedback which consist of a startTime, an endTime, and a state.
        
        // Generate start time.
    	DateFormat	dateformatter	= DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.MEDIUM);
    	Calendar	calendar 		= Calendar.getInstance();
        String startTime = dateformatter.format (calendar.getTime());
        
        Element serviceFeedback = ObjectStore.callMethod(self, "_run", index);
        
        // Generate end time.
        String  endTime   = dateformatter.format (Calendar.getInstance().getTime());

        
        serviceFeedback.addChild("startTime", new StringElem(startTime));
        serviceFeedback.addChild("endTime"	, new StringElem(endTime	));
        
        return serviceFeedback;
    }

    /**
     * Entry for runTask operations: the task counts as the service's own and may move the service
     * to running.
     */
    private Element runTask(Element self, Element taskObject)
    {
        return runTask(self, taskObject, false);
    }

    /**
     * Records the task id in _tasksOutsideService before running it, so taskEnded and controlStop
     * can tell such tasks from the service's own; the record is dropped again if runTask rejects
     * the task at the hard limit. The first child of taskObject holds the ServiceTask.
     */
    private Element runTaskImmediatelyOutsideService(Element self, Element taskObject)
    {
        String taskId = ((ServiceTask)taskObject.getChild(0).objectValue()).getId();
        // Just placing a place holder. we are currently only putting only the serviceTaskId into this list. if there is ever a need for the serviceTask object in there, then place it in like in the regular run task
        self.getChild("_tasksOutsideService").addChild(taskId, NullElem.getInstance());
        Element result = runTask(self, taskObject, true);
        if (!result.booleanValue())
        {
            self.getChild("_tasksOutsideService").removeChild(taskId);
        }
        return result;
    }
    
    /**
     * Used when the service's work finishes: a pending stop completes to stopped, and any other
     * state returns to ready.
     */
    private Element serviceDoneRunning(Element self)
    {
        if ( getStatus(self).stringValue().equals(STOP_PENDING) )
        {
            setStatus(self, new StringElem(STOPPED));
        }
        else
        {
            setStatus(self, new StringElem(READY));
        }
        return NullElem.getInstance();
    }

    /**
     * Starts the service at system startup only if it is still stopped and its
     * services.<name>.state parameter is on, which is the default. Returns the start result, TRUE
     * when the parameter is off so the skip counts as success, and FALSE when the service has
     * already left stopped.
     */
    private Element systemStartup(Element self, ListElem parameters) throws ObjectStoreException
    {
        if ( getStatus(self).stringValue().equals(STOPPED) ) // basically means no one has called start before the systemStartup could fire since it may timeout.
        {
            String state = services.Service.getServiceName(self);

            if ( Parameter.get( "services." + state + ".state", "on").equals("on") )
            {
                Element parametersForControlStart = null;

                try
                {
                    // A missing first parameter leaves the start task null, and controlStart then
                    // appends no extra start argument.
                    parametersForControlStart = parameters.getChild(0); // the indexes are not guranteed
                }
                catch (Exception e) {} // just want it to be null

                Element returnFromControlStart = controlStart(self, parametersForControlStart, true);
                return returnFromControlStart;
            }
            else
            {
                return BooleanElem.TRUE;
            }

        }
        else
        {
            return BooleanElem.FALSE;
        }
    }
    
    /**
     * Records in the services.<name>.state parameter whether the service should come back at the
     * next systemStartup: a stopped service is marked off, an active one is marked on and then
     * stopped through the shutdown hook. A service already stop pending is left alone and its
     * parameter is not touched.
     */
    private Element systemShutdown(Element self)
    {
        if ( getStatus(self).stringValue().equals(STOPPED) )
        {
            String state = services.Service.getServiceName(self);

           Parameter.set( "services." + state + ".state" , "off" );

        }
        else if ( getStatus(self).stringValue().equals(START_PENDING)
                ||
                  getStatus(self).stringValue().equals(READY)
                ||
                  getStatus(self).stringValue().equals(RUNNING)
                )
        {
            // Service will be brought down and then brought back up on the next system startup.
            String state = services.Service.getServiceName(self);
            Parameter.set( "services." + state + ".state", "on");

            controlStop(self, true);
        }

        return NullElem.getInstance();
    }
    
    private Element taskComplete(Element self, Element taskId)
    {
    	setTaskStatus(self, new StringElem(COMPLETE), taskId);
    	
    	taskEnded(self, taskId);
    	
    	return NullElem.getInstance();
    }
    
    private Element taskStopped(Element self, Element taskId)
    {
    	setTaskStatus(self, new StringElem(STOPPED), taskId);
    	
    	taskEnded(self, taskId);
    	
    	return NullElem.getInstance();
    }
    
    /**
     * Refreshes _softTaskLimit from the services.<name>.softTaskLimit parameter, marks the service
     * start pending and, if _startAfter lists dependencies, blocks until each listed service
     * reaches its states; it then calls _startup or _start and settles the final state. Returns
     * the hook's result element.
     */
    private Element controlStart(Element self, Element startTask, boolean isInSystemStartup)
    {
        Element softTaskLimitElem = self.getChild("_softTaskLimit");

        int softTaskLimit = softTaskLimitElem.intValue();

        softTaskLimit = Parameter.get("services." + getServiceName(self) + ".softTaskLimit", softTaskLimit);

        // Written back so runTask and unblockNextTask read the overriding value.
        self.addChild("_softTaskLimit", new IntegerElem(softTaskLimit));

        Element startAfterElem = self.getChild("_startAfter");
        ListElem serviceAndStateList = new ListElem();

        setStatus(self, new StringElem(START_PENDING));

        // Each _startAfter entry is a pair of service name and states; the services are resolved
        // through serviceManager and the pairs handed to a ServiceStatusObserver whose wait blocks
        // this thread.
        if (startAfterElem.getNumChildren() > 0)
        {
            String observerName = "_startAfterObserver";
            ElementIterator dependsItr = startAfterElem.iterator();
            Element dependsNode;

            //Get an Array of watchedServices and states.
            while(dependsItr.hasNext())
            {
                dependsNode = dependsItr.next(new ListElem());  // pass a ListElem as the context for the operation to take place in.
                String serviceNameToWatch = dependsNode.getChild(0).stringValue();
                String states = dependsNode.getChild(1).stringValue();
                Element serviceToWatch = ObjectStore.callMethod("serviceManager", "GetService", new ListElem().add(serviceNameToWatch));

                serviceAndStateList.add(new ListElem().add(serviceToWatch).add(states));
            }

            // Give the observer the list of services (and states) this service depends on,
            // and have this service wait until they have all reached those states.
            self.addChild(observerName, new ServiceStatusObserver(observerName, serviceAndStateList));

            // watch self->observerName and wait for serviceAndStateList to be yes.
            ObjectStore.callMethod(self, observerName, new ListElem().add("wait"));

            // remove the auto-destructing observer
            self.removeChild(observerName);

            // controlStop on a start-pending service opens this observer early, so stop pending
            // here means the wait ended because of a stop; the start hook is skipped and TRUE is
            // returned.
            if (getStatus(self).stringValue().equals(STOP_PENDING))
            {
                setStatus(self, new StringElem(STOPPED));
                return BooleanElem.TRUE;
            }
        }

        // The resolved dependency pairs, possibly none, are also the start hook's parameters, with
        // the start task appended last when present.
        ListElem startParameters = serviceAndStateList;

        if (startTask != null)
        {
            startParameters.add(startTask);
        }

        Element isSuccessfullyStarted;

        if (isInSystemStartup)
        {
            isSuccessfullyStarted = ObjectStore.callMethod(self, "_startup", startParameters);
        }
        else
        {
            isSuccessfullyStarted = ObjectStore.callMethod(self, "_start", startParameters);
        }

        // A stop requested during the hook wins; a false result passes through stop pending to
        // stopped so observers see both; a true result moves start pending to ready, while a
        // status already changed, for example to running by a task started inside the hook, is
        // kept.
        if (getStatus(self).stringValue().equals(STOP_PENDING))
        {
            setStatus(self, new StringElem(STOPPED));
        }
        else if (!isSuccessfullyStarted.booleanValue())
        {
            setStatus(self, new StringElem(STOP_PENDING));
            setStatus(self, new StringElem(STOPPED));
        }
        else if (getStatus(self).stringValue().equals(START_PENDING))
        {
            setStatus(self, new StringElem(READY));
        }

        return isSuccessfullyStarted;
    }

    /**
     * Marks the service stop pending, stops every task, calls the _stop or _shutdown hook
     * according to the state it was in, and then waits on an observer for _status to become
     * stopped. The boolean passed to the hook is true when work was in progress: a running
     * service, or a ready one that still has tasks started outside the service.
     */
    private Element controlStop(Element self, boolean isShutdown)
    {
        String state = getStatus(self).stringValue();

        setStatus(self, new StringElem(STOP_PENDING));

        // Waiting tasks are removed and their latches opened, and started tasks are asked to stop;
        // their later taskStopped reports drive taskEnded towards stopped.
        stopAllTasks(self);

        if (state.equals(RUNNING)
            ||
              (state.equals(READY) && self.getChild("_tasksOutsideService").getNumChildren() > 0)  // even a ready composite must provide for run outside tasks
           )
        {
            // Nothing in this branch sets stopped; that is left to taskEnded or serviceDoneRunning
            // once the work finishes.
            if (isShutdown)
            {
                ObjectStore.callMethod(self, "_shutdown", new ListElem().add(true));
            }
            else
            {
                ObjectStore.callMethod(self, "_stop", new ListElem().add(true));
            }
        }
        else if (state.equals(READY))
        {
            if (isShutdown)
            {
                ObjectStore.callMethod(self, "_shutdown", new ListElem().add(false));
            }
            else
            {
                ObjectStore.callMethod(self, "_stop", new ListElem().add(false));
            }

            // A ready service with no outside tasks has nothing to finish, so serviceDoneRunning
            // turns stop pending into stopped at once.
            serviceDoneRunning(self);
        }
        else if (state.equals(START_PENDING))
        {
            // A start still waiting on its dependencies is released by opening its observer;
            // controlStart then sees stop pending and sets stopped.
            String startAfterObserverName = "_startAfterObserver";

            if (self.hasChild(startAfterObserverName) )
            {
                ObjectStore.callMethod(self, startAfterObserverName, new ListElem().add("open") );
            }
        }

        String stoppedStatusObserverName = "_stoppedStatusObserver";

        ListElem listOfDependentsNode = new ListElem();
        // The observer is given a single pair: this service and the stopped state.
        ListElem statusDependent = new ListElem().add(self).add(STOPPED);

        listOfDependentsNode.add(statusDependent);
        self.addChild(stoppedStatusObserverName, new ServiceStatusObserver(stoppedStatusObserverName, listOfDependentsNode));

        // Wait for this service to become stopped
        ObjectStore.callMethod(self, stoppedStatusObserverName, new ListElem().add("wait"));
        // remove the auto-destructing observer
        self.removeChild(stoppedStatusObserverName);

        return NullElem.getInstance();
    }

    private Element controlStopTask(Element self, Element taskId)
    {
        stopTask(self, taskId);

        return NullElem.getInstance();
    }

    /**
     * Passes the list built by control, whose only child may be null, straight to _persist.
     */
    private Element controlPersist(Element self, ListElem listOfServices)
    {
        return ObjectStore.callMethod(self, "_persist", listOfServices);
    }

    private Element controlReset(Element self)
    {
        return ObjectStore.callMethod(self, "_reset", new ListElem());
    }

    private Element getStatus(Element self)
    {
        return self.getChild("_status");
    }

    /**
     * Each status change goes through here so observers receive a status notification carrying the
     * new value; returns the notifyObservers result.
     */
    private Element setStatus(Element self, Element status)
    {
        self.addChild("_status", status);

        return ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("status").add(status));
    }

    /**
     * Map from each task id in _tasks to its status element; tasks removed by taskEnded or stopped
     * while waiting no longer appear.
     */
    private Element getTasks(Element self)
    {
        Element serviceStatusList = new MapElem();

        ElementIterator tasksMapIterator = self.getChild("_tasks").iterator();

        while(tasksMapIterator.hasNext())
        {
            // put (taskName, task status) in serviceStatusList
            serviceStatusList.addChild(tasksMapIterator.nextName(), tasksMapIterator.next().getChild("status"));
        }

        return serviceStatusList;
    }

    private Element getTaskStatus(Element self, Element taskId)
    {
        return self.getChild("_tasks").getChild(taskId.stringValue()).getChild("status");
    }

    /**
     * Expects a node for the task under _tasks with its ServiceTask under task; stores the status
     * there and notifies observers with a taskStatus payload of status, task id and the task's
     * user data.
     */
    private Element setTaskStatus(Element self, Element status, Element taskId)
    {
        Element taskNode = self.getChild("_tasks").getChild(taskId.stringValue());
        Element userData = ((ServiceTask)taskNode.getChild("task").objectValue()).getUserData();

        taskNode.addChild("status", status);

        // make the notification payload consist of the status, the taskId and the task's user data
        ListElem notifyPayload = new ListElem().add(status).add(taskId).add(userData);

        return ObjectStore.callMethod(self, "notifyObservers", new ListElem().add("taskStatus").add(notifyPayload));
    }

    /**
     * Admits a task, gates it on its run latch and then starts it on the calling thread; returns
     * FALSE only when the hard limit rejects it, and TRUE once startTask returns, even if the task
     * was stopped while waiting.
     */
    private Element runTask(Element self, Element taskObject, boolean isImmediateTaskOutsideService)
    {
        int hardTaskLimit = self.getChild("_hardTaskLimit").intValue();
        int currentRunningTasks = self.getChild("_currentRunningTasks").intValue();

        // Zero means no hard limit, and the check counts only running tasks, not waiting ones:
        // with a limit of 3 and 3 running, a fourth call is refused before anything is recorded.
        if (hardTaskLimit != 0 && currentRunningTasks >= hardTaskLimit) // if there is a limit in place and we have exceeded that limit
        {
            return BooleanElem.FALSE; // tell caller the task was rejected
        }

        // Only tasks that belong to the service move it to running; outside tasks leave the
        // service status as it is.
        if (!isImmediateTaskOutsideService)
        {
            if (getStatus(self).stringValue().equals(READY) || getStatus(self).stringValue().equals(START_PENDING))
            {
                setStatus(self, new StringElem(RUNNING));
            }
        }

        // Tasks outside the service always run at once; otherwise the latch is reset to hold the task back once the soft limit is reached
        int softTaskLimit = self.getChild("_softTaskLimit").intValue();
        ServiceTask task = (ServiceTask)taskObject.getChild(0).objectValue();
        LatchElem latch = task.getRunLatch();

        // With a soft limit of 2 and 2 tasks running, a third task's latch is reset, so startTask
        // blocks until unblockNextTask opens it after one of the two ends; with a soft limit of 0
        // the latch is opened.
        if (isImmediateTaskOutsideService)
        {
            latch.eval(null, new ListElem().add("open"));
        }
        else if (softTaskLimit != 0 && currentRunningTasks >= softTaskLimit)
        {
            latch.eval(null, new ListElem().add("reset"));
        }
        else
        {
            latch.eval(null, new ListElem().add("open"));
        }

        // Registration comes first because startTask blocks on the latch and afterwards expects
        // the task node and waiting entry to exist.
        addTaskToWait(self, task);
        startTask(self, task);

        return BooleanElem.TRUE;
    }

    /**
     * Appends the id to the waiting queue, creates its node under _tasks holding the ServiceTask
     * and reports start pending; the node is created before setTaskStatus because that method
     * reads it.
     */
    private void addTaskToWait(Element self, ServiceTask task)
    {
        MapElem tasks = (MapElem)self.getChild("_tasks");
        ListElem waitingTasks = (ListElem)self.getChild("_waitingTasks");

        // A task is waiting once it has been added but not yet started.
        String id = task.getId();
        MapElem newTask = new MapElem();

        waitingTasks.add(id);

        Element newObjectTask = new ObjectElem(task);

        newTask.addChild("task", newObjectTask);

        tasks.addChild(id, newTask);

        setTaskStatus(self, new StringElem(START_PENDING), new StringElem(id));
    }

    /**
     * Blocks on the run latch, then runs the task unless the service is stopping or the task was
     * removed while waiting; otherwise it raises the running count, takes the id out of the queue
     * and reports running before calling runServiceTask.
     */
    private Element startTask(Element self, ServiceTask task)
    {
        // This call will block caller until the task is permitted to run.
        task.getRunLatch().eval(null, new ListElem().add("wait")); // open latch allows task to run

        // stopTask removes a waiting task's node before opening its latch, which is how a task
        // stopped while waiting is recognised here.
        if (getStatus(self).stringValue().equals(STOP_PENDING) || !self.getChild("_tasks").hasChild(task.getId()))
        {
            return NullElem.getInstance();
        }

        int currentRunningTasks = self.getChild("_currentRunningTasks").intValue();
        self.setChild("_currentRunningTasks", new IntegerElem(currentRunningTasks + 1));

        removeTaskFromWait(self, task.getId());

        setTaskStatus(self, new StringElem(RUNNING), new StringElem(task.getId()));

        task.runServiceTask();

        return NullElem.getInstance();
    }

    /**
     * Opens the latch of the oldest waiting task, the head of _waitingTasks, when a soft limit is
     * set and the running count is below it; at most one task is released per call. With a soft
     * limit of 0, runTask has already opened every latch, so nothing happens here.
     */
    private Element unblockNextTask(Element self)
    {
        int softTaskLimit = self.getChild("_softTaskLimit").intValue();
        int currentRunningTasks = self.getChild("_currentRunningTasks").intValue();

        if (softTaskLimit != 0 && currentRunningTasks < softTaskLimit && self.getChild("_waitingTasks").getNumChildren() > 0)
        {
            Element pendingTaskId = self.getChild("_waitingTasks").getChild(0);
            Element pendingTask = self.getChild("_tasks").getChild(pendingTaskId.stringValue());
            ServiceTask pendingServiceTask = (ServiceTask)pendingTask.getChild("task").objectValue();
            pendingServiceTask.getRunLatch().eval(null, new ListElem().add("open"));
        }

        return NullElem.getInstance();
    }

    /**
     * Removes only the first matching entry and ignores an id that is not queued.
     */
    private void removeTaskFromWait(Element self, String taskId)
    {
        ListElem waitingTasks = (ListElem)self.getChild("_waitingTasks");

        for (int i = 0; i < waitingTasks.getNumChildren(); i++)
        {
            if (waitingTasks.getChild(i).stringValue().equals(taskId))
            {
                // remove one instance of the task
                waitingTasks.removeChild(i);
                break;
            }
        }
    }

    /**
     * A task still start pending is stopped without running and without touching the running
     * count, which it never raised; any other task is reported stop pending and asked to stop,
     * keeping its node until taskStopped or taskComplete arrives.
     */
    private void stopTask(Element self, Element taskId)
    {
        boolean wasWaiting = false;
        MapElem tasks = (MapElem)self.getChild("_tasks");

        if (getTaskStatus(self, taskId).stringValue().equals(START_PENDING))
        {
            wasWaiting = true;
            removeTaskFromWait(self, taskId.stringValue());
        }

        setTaskStatus(self, new StringElem(STOP_PENDING), taskId);

        if (wasWaiting)
        {
            // In this case, wasWaiting means the task did not move to currentlyRunningTasks but does not need to.
            setTaskStatus(self, new StringElem(STOPPED), taskId);

            // The ServiceTask is read before its node is removed, because the lookup goes through
            // that node.
            ServiceTask waitingTask = (ServiceTask)tasks.getChild(taskId.stringValue()).getChild("task").objectValue();

            tasks.removeChild(taskId.stringValue()); // this task was not running so don't move backwards in currently running

            // Opening the latch lets the thread blocked in startTask continue; it finds the node
            // gone and returns without running the task.
            waitingTask.getRunLatch().eval(null, new ListElem().add("open"));

            return;
        }

        // A started task keeps its node; its later taskStopped or taskComplete removes it and
        // lowers the running count through taskEnded.
        Element taskNode = tasks.getChild(taskId.stringValue());
        ServiceTask task = (ServiceTask)taskNode.getChild("task").objectValue();

        task.stopServiceTask();
    }

    /**
     * Stops queued tasks first, then every id still in _tasks; each name is read with nextName
     * before next advances the iterator.
     */
    private void stopAllTasks(Element self)
    {
        ElementIterator waitingTasksIterator = self.getChild("_waitingTasks").iterator();
        while (waitingTasksIterator.hasNext())
        {
            stopTask(self, waitingTasksIterator.next());
        }

        ElementIterator currentTasksIterator = self.getChild("_tasks").iterator();
        while (currentTasksIterator.hasNext())
        {
            stopTask(self, new StringElem(currentTasksIterator.nextName()));
            currentTasksIterator.next();
        }
    }

    /**
     * Releases a finished task: lowers the running count, drops its node and any outside record,
     * then compares the tasks left with those started outside the service. When none of the
     * service's own tasks remain, a stop pending service becomes stopped once no outside task is
     * left either, and any other state returns to ready. Unless the service is stopping or
     * stopped, the next waiting task may then be released.
     */
    private void taskEnded(Element self, Element taskId)
    {
        int currentRunningTasks = self.getChild("_currentRunningTasks").intValue();

        self.setChild("_currentRunningTasks", new IntegerElem(currentRunningTasks - 1));

        self.getChild("_tasks" ).removeChild(taskId.stringValue());

        if (self.getChild("_tasksOutsideService").hasChild(taskId.stringValue() ) )
        {
            self.getChild("_tasksOutsideService").removeChild(taskId.stringValue());
        }

        int numTasksInService  = self.getChild("_tasks").getNumChildren();
        int numTasksOutsideOfService = self.getChild("_tasksOutsideService").getNumChildren();

        // With 3 tasks left of which 1 is outside, the difference is 2 and the status is
        // unchanged; with 1 left that is outside, the difference is 0, so a running service
        // becomes ready while a stop pending one waits for that outside task.
        if (numTasksInService - numTasksOutsideOfService == 0)
        {
            if (getStatus(self).stringValue().equals(STOP_PENDING))
            {
                if (numTasksOutsideOfService == 0)
                {
                    setStatus(self, new StringElem(STOPPED));
                }
            }
            else if (!getStatus(self).stringValue().equals(READY) )
            {
                setStatus(self, new StringElem(READY));
            }
        }

        // Queued tasks are not released once a stop is under way.
        if (getStatus(self).stringValue().equals(STOP_PENDING) || getStatus(self).stringValue().equals(STOPPED) )
        {
            return;
        }

        unblockNextTask(self);
    }

    /**
     * Prefers the _name child and falls back to the element's own name when that lookup throws
     * ObjectStoreException; the result keys the services.<name> parameters and the serviceManager
     * lookups.
     */
    public static String getServiceName(Element self) throws ObjectStoreException
    {
        String returnValue;

        try
        {
            returnValue = self.getChild("_name").stringValue();
        }
        catch (ObjectStoreException e)
        {
            returnValue = self.getName();
        }

        return returnValue;
    }

    /**
     * Asks serviceManager, by this service's name, for the service; the two methods below do the
     * same for its reference and its data.
     */
    public static Element getService(Element self)
    {
        return ObjectStore.callMethod("serviceManager", "GetService", new ListElem().add(getServiceName(self)));
    }

    public static Element getServiceReference(Element self)
    {
        return ObjectStore.callMethod("serviceManager", "GetServiceReference", new ListElem().add(getServiceName(self)));
    }

    public static Element getServiceData(Element self)
    {
        return ObjectStore.callMethod("serviceManager", "GetServiceData", new ListElem().add(getServiceName(self)));
    }

    /**
     * Reduces the state of each result element to one code and returns a map with that code under
     * state and the original elements under results. errorFound marks an ERROR, warningFound marks
     * any non-ERROR state, and a WARNING sets both. All ERROR gives ERROR; all SUCCESS or an empty
     * input gives SUCCESS; any WARNING gives WARNING; and ERROR mixed with SUCCESS also gives
     * WARNING, because both flags end up set.
     */
    public static Element generateServiceFeedback(Element serviceResultsElement)
    {
		// Generate service feedback structure.
		boolean errorFound 		= false;
		boolean warningFound 	= false;
		Element returnCode = RC_SUCCESS_ELEM;

		ElementIterator elemItr = serviceResultsElement.iterator();

		// Once both flags are set the outcome can no longer change, so the loop ends early.
		while ( elemItr.hasNext() && !(errorFound == true && warningFound == true) ) // not looping needlessly
		{
			String state;

			Element response = elemItr.next();

			state = response.getChild("state").stringValue();

			if ( state.equals(RC_ERROR) )
			{
				errorFound 	 = true;
				// Scanning continues because a later non-ERROR state still turns the result into
				// WARNING.
				continue;
			}
			else if ( state.equals(RC_WARNING) )
			{
				errorFound 	 = true;
				warningFound = true;
				break;
			}
			else // state.equals("SUCCESS"/RC_SUCCESS))
			{
				warningFound = true;
			}
		}

		if ( errorFound == true )
		{
			if ( warningFound == true )
			{
				returnCode = RC_WARNING_ELEM;
			}
			else
			{
				returnCode = RC_ERROR_ELEM;
			}
		}

    	Element serviceFeedback = new MapElem();

    	serviceFeedback.addChild("state"   ,  returnCode             );
        serviceFeedback.addChild("results", serviceResultsElement);

        return serviceFeedback;
    }

    /**
     * Binds the instance to its operation list; eval reads the first child on each call.
     */
    public Service(ListElem parameters)
    {
        _parameters = parameters;
    }
}
