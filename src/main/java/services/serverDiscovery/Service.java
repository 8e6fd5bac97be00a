package services.serverDiscovery;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import device.discovery.SlpListener;

import java.io.IOException;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * Performs discovery of MV servers via SLP.  object properties:
 * SlpListener slpListener;
 */
public class Service extends OperationElem
{
    // ===================
    // Constants

    /** Logging id */
    private static final String LoggingId = "services.serverDiscovery";

    /** Strings used for logging at Severity.INFORMATION */
    private static final String MsgMethod = "ServerDiscovery: invoking- ";

    /** Strings used for logging at Severity.INFORMATION */
    private static final String MsgControlMethod = "ServerDiscovery _control: invoking- ";

    /** Strings used for logging at Severity.ERROR */
    private static final String MsgError = "Server discovery could not be started because the SlpListener could not be created.";

    /** Config paramter for the multicast port. */
    private static final String MulticastPort = "services.serverDiscovery.multicastPort";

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
     * @param  args               The rule arguments.
     * @throws ObjectStoreException
     * @returns                   Result code of evaluation.
     */
    public Element eval(Element context,
        ListElem      args)
                    throws ObjectStoreException
    {
        // The command is fixed by the constructor parameters and matched without regard to case.
        // An unknown command returns NullElem.
        String command = _parameters.getChild(0).stringValue().toLowerCase();

        log.write(LoggingId, Severity.INFORMATION, "ServerDiscovery: invoking- "+command);

        if (command.equals("startup"))    return startup(context,args);
        if (command.equals("start"))      return start(context,args);
        // startup, start and run all end here, so each of them creates a new SlpListener.
        if (command.equals("run"))        return run(context,args);
        if (command.equals("stop"))       return stop(context,args);
        if (command.equals("shutdown"))   return stop(context,args);
        if (command.equals("reset"))      return reset(context,args);
        if (command.equals("persist"))    return persist(context,args);
        if (command.equals("query"))      return query(context,args);

        return NullElem.getInstance();
    }

   /**
    * Startup rule: Handle a startup.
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
     * Start rule: Handle start by running the SLP listener.  Returns false
     * if the listener could not be created, otherwise true.
     *
     * @param  context The element on which the method was called.
     * @param  args    The parameters of the method.
     * @returns        boolean indicating success or failure.
     */
    private Element start(Element context,
                          ListElem args)
    {
        return run(context,args);
    }

    /**
     * Run rule: Create the SLP listener and store it as a property.
     *
     * @param  context The element on which the method was called.
     * @param  args    The parameters of the method.
     * @returns        boolean indicating success or failure.
     */
    private Element run(Element context,
                        ListElem args)
    {
        SlpListener slpListener;

        // The multicast port defaults to 9184 when the parameter is unset. The callback is
        // registered before the request goes out, so replies to the request arrive after
        // advertisements are accepted.
        try {
            // Create the SLP listener.
            slpListener = new SlpListener(Parameter.get(MulticastPort, 9184));
            // Register the callback for when an MV server advertises.
            slpListener.acceptMVServerAdvertisements();
            // Advertise our availability so that MV servers can find us.
            slpListener.advertiseMVServerAvailability();
            // Send out a request for any available MV servers.
            slpListener.requestMVServerServices();
            // Save the SlpListener as a property.
            context.addChild("slpListener", new ObjectElem(slpListener));
            // The property is stored only after all three calls succeed. An IOException leaves no
            // slpListener child behind.
            return BooleanElem.TRUE;
        }
        catch (IOException ioe) {
            // Log an error message and return false for fail.
            log.write(LoggingId, Severity.ERROR, MsgError);
            // Only the fixed message is logged, not the exception's detail.
            return BooleanElem.FALSE;
        }
    }

    /**
     * Stop rule: Handle stop operation and cleanup.
     *
     * @param  context The element on which the method was called.
     * @param  args    The parameters of the method.  The first parameter
     *                 is a boolean used to determine if stopping the listener
     *                 should be done.
     * @returns        NullElem.
     */
    private Element stop(Element context,
                         ListElem args)
    {
        // args[0] must be present. When it is true, the listener stops and _serviceDoneRunning is
        // signalled. When it is false, the property is only removed.
        if (args.getChild(0).booleanValue()) {
            // Stop the SLP listener.
            ((SlpListener)context.getChild("slpListener").objectValue()).stopListening();
            // Notify that the service is done running.
            ObjectStore.callMethod(context, "_serviceDoneRunning", new ListElem());
        }
        // Remove the listener so that we don't get anymore callbacks.
        context.removeChild("slpListener");
        return NullElem.getInstance();
    }

    /**
     * Shutdown rule: Handle stop operation and possible cleanup.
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
        SlpListener slpListener;
        // Needs the listener stored by a successful run. The server list is cleared, but the
        // listener keeps running.
        slpListener = (SlpListener)context.getChild("slpListener").objectValue();
        slpListener.clearMVServerList();
        return NullElem.getInstance();
    }

    /**
     * Persist rule: Handle persist operation
     *
     * @param  context  The element on which the method was called.
     * @param  args     The parameters of the method.
     * @returns         NullElem.
     */
    private Element persist(Element context,
                            ListElem args)
    {
        return NullElem.getInstance();
    }

    /**
     * Query rule: Handle query operation
     *
     * @param  context  The element on which the method was called.
     * @param  args     The parameters of the method.
     * @returns         The results of the query.
     */
    private Element query(Element context, Element args)
    {
        // Only "server list" is answered, matched without regard to case. Any other query type
        // returns NullElem. The listener must be present.
        String queryType = args.getChild(0).stringValue().toLowerCase();
        if (queryType.equals("server list")) {
            return ((SlpListener)context.getChild("slpListener").objectValue())
                .getMVServerList();
        }
        return NullElem.getInstance();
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
