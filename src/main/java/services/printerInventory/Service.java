package services.printerInventory;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import util.PersistentQueue;

/**
 * Generates and stores the printer inventory of a set of printers
 * defined in the ObjectStore. RawPrn data is collected for all the
 * printers (raw or otherwise) provided in the set, and written to a database
 * store. Function stateless -- always builds and writes inventory from data
 * returned by the network printers.
 */
public class Service extends OperationElem
{
    // ===================
    // Constants

    /** Logging id */
    private static final String LoggingId = "objectModel.services.printerInventory";

    // Strings used for logging at Severity.INFORMATION
    /** Message text used for logging with rule invocations. */
    private static final String MsgMethod = "PrinterInventory: invoking- ";
    /** Message text used for logging with run rule invocation. */
    private static final String MsgRunMethod = "PrinterInventory: invoking run";
    /** Message used for logging with queue runs. */
    private static final String MsgPrinterInventoryTask = "preparing printer inventory task";

    /** Password text used when user password is logged.  Prevents sniffing. */
    private static final StringElem PASSWORD = new StringElem("******");

    // ===================
    // Instance Variables

    /** The parameters as passed in constructor. */
    private ListElem _parameters;

    // ===================
    // Rule Methods

    /**
     * eval rule: process this service. Dispatches to another rule based
     * on method. Invoked during each rule cycle as well as when service
     * invoked to process a specific task.
     *
     * @param  context            The element on which the method was called.
     * @throws ObjectStoreException
     * @returns                   Result code of evaluation.
     */
    public Element eval(Element context,
        ListElem      args)
                    throws ObjectStoreException
    {
        // The command comes from the constructor parameters, not from args, so each instance
        // always runs the same command. Matching ignores case: "Run" and "RUN" both reach run. An
        // unknown command returns NullElem.
        String command = _parameters.getChild(0).stringValue().toLowerCase();

        log.write(LoggingId, Severity.INFORMATION, "PrinterInventory: invoking- "+command);

        if (command.equals("startup"))   return startup(context,args);
        if (command.equals("start"))     return start(context,args);
        if (command.equals("stop"))      return stop(context,args);
        // "shutdown" goes straight to stop. The shutdown method is not reached from here.
        if (command.equals("shutdown"))  return stop(context,args);
        if (command.equals("reset"))     return reset(context,args);
        if (command.equals("persist"))   return persist(context,args);
        // run receives the whole args list and reads child 0 as the task parameters.
        if (command.equals("run"))       return run(context,args);

        return NullElem.getInstance();
    }

   /**
    * Startup rule: Handle startup.
    *
    * @param  context The element on which the method was called.
    * @param  args    The parameters of the method.
    * @returns        Boolean indicating success or failure.
    */
    private Element startup(Element context,
                            ListElem args)
    {
        return start(context,args);
    }

    /**
     * Start rul: Handle start.
     *
     * @param  context The element on which the method was called.
     * @param  args    The parameters of the method.
     * @returns        boolean indicating success or failure.
     */
    private Element start(Element context,
                          ListElem args)
    {
        // Only returns TRUE, and startup delegates here, so neither one prepares any state.
        return BooleanElem.TRUE;
    }

    /**
     * Stop rule: Handle stop operation.
     *
     * @param  context The element on which the method was called.
     * @param  args    The parameters of the method.
     * @returns        NullElem.
     */
    private Element stop(Element context,
                         ListElem args)
    {
        return NullElem.getInstance();
    }

    /**
     * Shutdown rule: Handle stop operation.
     *
     * @param  context The element on which the method was called.
     * @param  args    The parameters of the method.
     * @returns        NullElem.
     */
    private Element shutdown(Element context,
                             ListElem args)
    {
        stop(context,args);
        return NullElem.getInstance();
    }

    /**
     * Reset rule: Handle reset operation.
     *
     * @param  context The element on which the method was called.
     * @param  args    The parameters of the method.
     * @returns        NullElem.
     */
    private Element reset(Element context,
                          ListElem args)
    {
        // delete the queue
        PersistentQueue.delete("PrinterInventory");

        return NullElem.getInstance();
    }

    /**
     * Persist rule: Handle persist operation.
     *
     * @param  context  The element on which the method was called.
     * @param  args     The parameters of the method.
     * @returns         NullElem.
     */
    private Element persist(Element context,
                            ListElem args)
    {
        // no action here -- the queue persists, so persist data
        // (Config parms) are all that is needed

        return NullElem.getInstance();
    }

    /**
     * Run rule: collects printer inventory from set of network printers.
     * Schedules a task to do the actual work.
     *
     * @param  context            The element on which the method was called.
     * @param  args               The parameters of the method.
     *                              [0] Task parameters, with an optional taskId
     *                              (generated if not supplied)
     * @returns                   Service feedback, or failure code.
     */
    private Element run( Element context, Element parameters )
    {
        // Write log message about what method is being invoked.
        log.write(LoggingId, Severity.INFORMATION, MsgRunMethod);

        try {
            Element       taskParameters;   /* task parameters         */
            Element       taskId;           /* taskId for this task    */
            Element       results;          /* service feedback        */

            // get the task-specific parameters for this task
            // if we want to have default attributes that we can override,
            // move the rule call to EvalParameters

            taskParameters = parameters.getChild(0);

            // writerData is fetched through Configure "Get" only when the caller did not supply
            // it, so caller-supplied data wins. It is added to the caller's taskParameters
            // element.
            if (!taskParameters.hasChild("writerData"))
            {
                Element args = new MapElem();
                args.addChild ("name", new StringElem("writerData") );
                taskParameters.addChild
                    (
                     "writerData",
                     ObjectStore.callMethod(
                                            context,
                                            "Configure",
                                            new ListElem().add("Get")
                                            .add(args)
                                            )
                     );
            }

            // Log the parameters.
            if (log.isLoggingEnabled(Severity.INFORMATION,LoggingId))
            {
                // Runs only when INFORMATION logging is enabled for this id, so the clone and
                // print are skipped otherwise.
                logWriterData(taskParameters);
            }

            // use taskId if present -- if not, generate it.
            try { taskId = taskParameters.getChild("taskId"); }

            // if no taskId supplied, create one
            catch (NoSuchElementException nse) {
                // A unique id is generated only when the caller gave no taskId.
                taskId = ObjectStore.callMethod(context, "GetUniqueId", new ListElem() );
            }

            // create the task
            PrinterInventoryTask task = new PrinterInventoryTask ( context, taskId, taskParameters );

            // prepare task for execution; send parameters needed to setup
            ListElem evalParameters = new ListElem().add(new ObjectElem(task));

            // create and dispatch task to queue service
            log.write(LoggingId, Severity.INFORMATION, MsgPrinterInventoryTask);

            // A false result from _runTask ends the run with the failure code, and no results are
            // read. A clone is returned so the shared constant is never handed out.
            if (!ObjectStore.callMethod( context, "_runTask", evalParameters ).booleanValue())
            {
                return (Element)services.Service.RC_APPLICATION_FAILURE.clone();
            }

            // get the task results
            results = task.getResults();

            // generate service feedback containing our execution results
            return services.Service.generateServiceFeedback (results);
        }

        // oops failed somewhere
        catch (ObjectStoreException ose)
        {
            // Any ObjectStoreException is logged and returned as the failure code, for example a
            // missing child 0 or a failed Configure call.
            log.write( LoggingId, Severity.ERROR, "Problem running printer inventory task.", ose );
            return (Element)services.Service.RC_APPLICATION_FAILURE.clone();
        }
    }

    /**
     * Logs writer data
     */
    private void logWriterData(Element task)
    {
        Element element = null;
        // If writerData or writerParams is missing, nothing is logged and the run continues.
        try
        {
            element = (Element)task.getChild("writerData").clone();
            Element writerParams;
            writerParams = element.getChild("writerParams");
            // userPassword is set to the mask before printing, so the logged text shows "******"
            // in its place.
            writerParams.addChild("userPassword", PASSWORD);
            log.write(LoggingId, Severity.INFORMATION, MsgRunMethod + element.print("\nwriterData"));
        }
        catch (ObjectStoreException ose) {}
    }


    /**
     * Normal constructor used when constructing the actual service element.
     *
     * @param parameters The parameters for the service.
     */
    public Service(ListElem parameters)
    {
        _parameters = parameters;
    }
}
