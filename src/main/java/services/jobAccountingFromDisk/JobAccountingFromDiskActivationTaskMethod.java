/*
 * Brings one device's job-accounting-from-disk nvram setting to the state requested for it, as an
 * ApplyMethodAdapter called once per device name. The constructor receives the map from device
 * name to the wanted boolean. evaluate looks the device up under globals, reads the nvram
 * variable's current value and variable information, and writes a new value only when the current
 * one differs. If the write cannot reach the device, the _JobAccountingFromDiskWriteDataToDb
 * operation is registered as a bidiStatus observer with the wanted state, and the device is still
 * recorded as successful. Each call returns a map whose state entry reports success or error, with
 * a result message on error.
 */
package services.jobAccountingFromDisk;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

import logging.Severity;
import logging.log;

import services.Service;

import transport.rules.CommunicationException;

import util.ApplyMethodAdapter;
import util.ObjectModel;
import util.Parameter;

/**
 * <p>Title:<p>
 * JobAccountingFromDiskActivationTaskMethod<p>
 * <p>Description:<p>
 * Part of the ApplyMethod task for activating (or deactivating)
 * job accounting from disk on a device through its nvram setting.
 * If the device cannot be reached, the database writer is added
 * as a setBidiStatus observer of the device.
 * The constructor receives a map of device ids to the requested
 * activation state.
 */
public class JobAccountingFromDiskActivationTaskMethod extends ApplyMethodAdapter {
    private static final String LoggingId = "objectModel.services.jobAccountingFromDisk";
    private static final String DatabaseWriter = "_JobAccountingFromDiskWriteDataToDb";
    private static final String NvramVariable = "nvram.jobAccountingFromDisk";
    private static final String ObserverAdded = "JobAccountingFromDiskActivation: Bidi observer added- ";
    private static final String Success = "JobAccountingFromDiskActivation: Successful device activation- ";
    private static final String CommError = "JobAccountingFromDiskActivation: Bidi activation state unchanged- ";
    private static final String GeneralError = "JobAccountingFromDiskActivation: General Exception- ";

    /**
     * Applies the requested activation state to one device.
     *
     * @param elem Element device id
     * @return Element result map
     */
    public Element evaluate(Element elem) {
        // The element's string value is used both as the device name under globals and as the key
        // into _deviceIdMap, so both must use the same name.
        String deviceName = elem.stringValue();
        Element retrunMap = new MapElem();
        try {
            Element device = ObjectStore.getElement(
                    new StringBuffer("globals.").append(deviceName).toString());
            // This read is outside the inner try. A failure here, including a communication
            // failure, ends in the general-error branch with no retries and no observer.
            Element response = device.getChild(
                    "getNvramVariableInfo", new ListElem().add("English").add(
                    NvramVariable)).getChild(NvramVariable);
            // Example: true gives a target of 2, so a device already reporting current 2 is only
            // marked successful; false gives 0, so a current value of 2 leads to the write below.
            boolean value = _deviceIdMap.getChild(deviceName).booleanValue();
            // Nvram value: 2 when active, 0 when inactive.
            int requestedStatus = value
                    ? 2
                    : 0;
            if (response.getChild("current").intValue() == requestedStatus) {
                setSuccessful(elem);
                retrunMap.addChild("state", Service.RC_SUCCESS_ELEM);
            } else {
                try {
                    Element nvramVar = response.getChild("variableInformation");
                    Element nvramStatus = ObjectStore.callMethod(
                            device, "setOfflineNvramVariable", new ListElem().add(
                            "").add(NvramVariable).add(nvramVar).add(value));
                    try {
                        // The returned map is only checked for a child named after the variable.
                        // If it is absent, NoSuchElementException is raised, and the write is
                        // treated as failed with no retries.
                        nvramStatus.getChild(NvramVariable);
                        setSuccessful(elem);
                        retrunMap.addChild("state", Service.RC_SUCCESS_ELEM);
                        log.write(LoggingId, Severity.INFORMATION,
                                new StringBuffer(Success).append(deviceName).
                                toString());
                    } catch (NoSuchElementException ex) {
                        setFailedNoRetries(elem);
                        retrunMap.addChild("state", Service.RC_ERROR_ELEM);
                        retrunMap.addChild("result",
                                new StringElem(new StringBuffer(CommError).
                                append(ex.
                                getMessage()).toString()));
                        ObjectModel.logWithDevice(device, LoggingId,
                                Severity.
                                ERROR, nvramStatus.print(CommError));
                    }
                } catch (CommunicationException ex) {
                    // A communication failure during the write defers the change: the database
                    // writer observes bidiStatus with the wanted state, and the device counts as
                    // successful even though nvram is unchanged. If this registration throws, the
                    // outer catch turns it into a general error.
                    ObjectStore.callMethod(device, "addObserver",
                                           new ListElem().add("bidiStatus").
                                           add(DatabaseWriter).add(value));
                    setSuccessful(elem);
                    retrunMap.addChild("state", Service.RC_SUCCESS_ELEM);
                    log.write(LoggingId, Severity.ERROR,
                            new StringBuffer(ObserverAdded).
                            append(deviceName).toString());
                }
            }
        } catch (Exception ex) {
            setFailedNoRetries(elem);
            retrunMap.addChild("state", Service.RC_ERROR_ELEM);
            retrunMap.addChild("result",
                    new StringElem(new StringBuffer(GeneralError).append(ex.
                    getMessage()).
                    toString()));
            log.write(LoggingId, Severity.ERROR, GeneralError, ex);
        }
        return retrunMap;
    }

    /**
     * This map is keyed by the same device names that evaluate receives, and each value is read as
     * a boolean.
     */
    private MapElem _deviceIdMap;

    /**
     *
     * @param deviceInfo MapElem device ids mapped to the requested state
     */
    public JobAccountingFromDiskActivationTaskMethod(MapElem deviceInfo) {
        super();
        _deviceIdMap = deviceInfo;
        setNumberOfRetries(Parameter.
                           get("services.jobAccountingFromDisk.NumberOfRetries",
                               2));
    }
}
