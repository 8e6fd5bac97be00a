/*
 * Entry point for the device policy service's lifecycle and run requests. The command name comes
 * from the parameter list given to the constructor and is compared in lower case. The run command
 * dispatches a sub-method to the service's _applyPolicy, _generatePolicy or _checkConformance
 * method with the request data. Start reports success without checks, reset clears every stored
 * policy, and stop and persist only return NullElem.
 */
package services.devicePolicy;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

public class Service extends OperationElem
{
    private static final String LoggingId = "services.devicePolicy";
    private static final String MsgMethod = "DevicePolicy: invoking- ";
    private static final String MsgRunMethod = "DevicePolicy: invoking run submethod-";

    private ListElem _parameters;

    public Element eval(
        Element context,
        ListElem parameters
        ) throws ObjectStoreException
    {
        // The command is read from the constructor's _parameters and lowercased, so "Start" and
        // "start" both match. The eval parameters are passed on to the chosen handler.
        String method = _parameters.getChild(0).stringValue().toLowerCase();
        log.write(LoggingId, Severity.INFORMATION, MsgMethod + method);
        if (method.equals("startup"))           // Private method
            return startup(context, parameters);
        if (method.equals("start"))             // Required
            return start(context, parameters);
        if (method.equals("stop"))              // Required
            return stop(context, parameters);
        if (method.equals("shutdown"))          // Required
            return stop(context, parameters);
        if (method.equals("reset"))             // Required
            return reset(context, parameters);
        if (method.equals("persist"))           // Required
            return persist(context, parameters);
        if (method.equals("run"))         // Required
            return run(context, parameters);

        return NullElem.getInstance();
    }



    private Element startup(Element context, ListElem parameters)
    {
        // TODO: Verify configuration here.
        return start(context, parameters);
    }

    // required method
    private Element start(Element context, ListElem parameters)
    {
        // Returns TRUE unconditionally; startup also ends here.
        return BooleanElem.TRUE;
    }

    // required method
    private Element stop(Element context, ListElem parameters)
    {
        return NullElem.getInstance();
    }

    // required method
    private Element shutdown(Element context, ListElem parameters)
    {
        stop(context, parameters);
        return NullElem.getInstance();
    }

    // required method
    private Element reset(Element context, ListElem parameters)
    {
        // Removes every policy stored in the service data. The policy id counter in persistent
        // data is left as it is.
        services.Service.getServiceData(context).removeChildren();
        return NullElem.getInstance();
    }

    private Element persist(Element context, ListElem parameters)
    {
        return NullElem.getInstance();
    }

    // required method
    private Element run(Element context, ListElem arguments)
    {
        // The first argument is itself a list whose first child is the sub-method name and whose
        // optional second child is the request data, null when absent.
        Element requestMethod = arguments.removeChild(0);
        String subMethodName = requestMethod.removeChild(0).stringValue();
        Element data = null;
        try {
            data = requestMethod.getChild(0);
        } catch (NoSuchElementException nsee) {
            data = null;
        }
        log.write(LoggingId, Severity.INFORMATION, MsgRunMethod + subMethodName);

        // Sub-method names are case-sensitive, unlike the command names in eval.
        if (subMethodName.equals("ApplyPolicy"))
            return createDevicePolicyTask(context,"_applyPolicy", data);
        if (subMethodName.equals("GeneratePolicy"))
            return createDevicePolicyTask(context,"_generatePolicy", data);
        if (subMethodName.equals("CheckConformance"))
            return createDevicePolicyTask(context,"_checkConformance", data);

        // An unknown sub-method gets a clone of the shared failure code rather than the constant
        // itself.
        return (Element)services.Service.RC_APPLICATION_FAILURE.clone();
    }

    private Element createDevicePolicyTask(Element context,String method,Element args)
    {
        // hand the request to the service method that creates and runs the task
        return ObjectStore.callMethod(context,method,new ListElem().add(args));
    }

    // Constructor for the service
    public Service(ListElem parameters)
    {
        // Holds the command list that eval dispatches on.
        _parameters = parameters;
    }
}
