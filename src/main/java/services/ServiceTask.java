package services;

import core.Element;
import core.LatchElem;
import core.NullElem;

/** ServiceTasks identify parts of services. */
public abstract class ServiceTask {
    
    protected String _taskId;
    protected Element _context;
    protected LatchElem _latch = new LatchElem();

    public abstract void runServiceTask();

    public abstract void stopServiceTask();

    /** Returns user data for the task.
     *  @return NullElem.getInstance()
     */
    public Element getUserData() {
        // Subclasses may override this to expose their own data. The default is the shared
        // NullElem.
        return NullElem.getInstance();
    }

    /** Returns the id of the task.
     *  @return the task's id.
     */
    public String getId() {
        return _taskId;
    }

    /** Return the latch for starting the task. */
    public LatchElem getRunLatch() {
        return _latch;
    }
    
    /**
     * Being private, this leaves subclasses only the constructor that sets context and task id.
     */
    private ServiceTask() {
    }

    /** Create a new ServiceTask.
     *  @param context is the service doing the work.
     *  @param taskId is the id of the task.
     */
    protected ServiceTask(Element context, String taskId) {
        _context = context;
        _taskId = taskId;
    }
}
