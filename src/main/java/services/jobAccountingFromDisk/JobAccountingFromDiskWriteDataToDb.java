package services.jobAccountingFromDisk;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import services.Service;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * <p>Title:<p>
 *  JobAccountingFromDiskWriteDataToDb<p>
 * <p>Description:<p>
 * Operation used by the job accounting from disk service to move
 * print job accounting  data into the database. Translates the
 * parameters to the service into an argument list for the
 * readJobAccountingFile method.
 *
 */
public class JobAccountingFromDiskWriteDataToDb extends OperationElem {
    private static final String DatabaseWriter =
            "_JobAccountingFromDiskWriteDataToDb";
    private static final String LoggingId =
                        "objectModel.services.jobAccountingFromDisk";
    private static final String MsgCommError = " -Communication Exception";
    private static final String MsgWriteError=
               "JobAccountingFromDiskWriteDataToDb: readJobAccountingData- ";
    private static final String MsgJobAccounting=
               "Job accounting from disk activation- ";
    private static final String MsgNewDevice =
               "Activate job accounting from disk for new device.";
    private static final String MsgBidiActive =
               "Device turned bidi active (bidi status observer removed)";

    /**
     * Implements OperationElem.eval.
     *
     * @param context Element
     * @param receivedArguments ListElem
     * @throws ObjectStoreException
     * @return Element
     */
    public Element eval(Element context, ListElem receivedArguments) throws
            ObjectStoreException {
        // Invoke functionality based upon our argument list.
        String methodName = "";
        try {
            // A missing or unreadable argument 1 leaves the name empty, which selects
            // readJobAccountingData.
            methodName = receivedArguments.getChild(1).stringValue();
        } catch (Exception ex) {
        }

        Element answer;

        if (methodName.equals("activateNewDeviceBidi")) {
            answer = activateNewDeviceBidi(receivedArguments);
        } else if (methodName.equals("bidiStatus")) {
            answer = setBidiStatus(receivedArguments);
        } else {
            answer = readJobAccountingData(receivedArguments);
        }
        return answer;
    }

    /**
     * activateNewDeviceBidi
     *
     * Activates job accounting from disk for a newly installed device.
     *
     * Arguments here are the owner data.
     * The only item of interest here is the device name
     *
     * @param ownerData ListElem
     * @return Element
     */
    private Element activateNewDeviceBidi(ListElem ownerData) {
        // Index 2 is the device path relative to "globals".
        String deviceName = ownerData.getChild(2).stringValue();
        Element device = ObjectStore.getElement(
                new StringBuffer("globals.").append(deviceName).toString());
        log.write(LoggingId,Severity.INFORMATION, MsgNewDevice);
        return activateJobAccountingFromDisk(device, true);
    }

    /**
     * setBidiStatus
     *
     * Entry point when the device observes a bidirectional change. Applies
     * the requested job accounting from disk state if bidi has become active.
     *
     * Arguments here are the owner data.
     * 0 Device
     * 1 "setBidiStatus"
     * 2 arg -- "bidiActive"
     * 3 arg -- requested activation state
     *
     * @param ownerData ListElem
     * @return Element
     */
    private Element setBidiStatus(ListElem ownerData) {
        Element answer = BooleanElem.FALSE;
        String arg = ownerData.getChild(2).stringValue();
        // Any other status returns FALSE and leaves the observer registered, waiting for a later
        // change.
        if (arg.equals("bidiActive")) {
            boolean value = ownerData.getChild(3).booleanValue();
            Element device = ownerData.getChild(0);
            answer = activateJobAccountingFromDisk(device, value);
            // Remove ourself as an observer.
            ObjectStore.callMethod(device, "removeObserver",
                                   new ListElem().add("bidiStatus").add(
                                           DatabaseWriter));
            log.write(LoggingId, Severity.INFORMATION, MsgBidiActive);
        }
        return answer;
    }

    /**
     * Given parameters from a task, calls a reader on the specified device.
     *
     * Parameters used here
     *         0 Device ID
     *         1 FileReader
     *         2 file name;
     *
     * @param args ListElem
     * @return Element
     */
    private Element readJobAccountingData(ListElem args) {
        Element device = null;
        Element returnMap = new MapElem();
        try {
            // Argument 0 is a device path relative to "globals".
            device = ObjectStore.getElement(new StringBuffer("globals.").append(
                    args.getChild(0).stringValue()).toString());
            Element fileReader = args.getChild(1);
            Element fileNmArg = args.getChild(2);
            FileReader fileReaderImpl = new FileReader(device, fileReader,
                    fileNmArg.stringValue());
            try {
                String method = "_readJobAccountingFile";
                ListElem arguments = new ListElem().add(fileReaderImpl);
                // The device's file proxy reads the file into fileReaderImpl; processFile then
                // handles what was read.
                Element proxy = device.getChild("storageManagement").getChild("files");
                proxy.getChild(method, arguments);
                // Let the file reader process the file.
                fileReaderImpl.processFile();
                returnMap.addChild("state", Service.RC_SUCCESS_ELEM);
            } finally {
                // Called in finally so the reader is finished even when reading or processing
                // throws.
                fileReaderImpl.finalize();
            }
        } catch (CommunicationException ex) {
            ObjectModel.logWithDevice(device, LoggingId, Severity.INFORMATION,
                    new StringBuffer(MsgWriteError).append(MsgCommError).toString());
            returnMap.addChild("state", Service.RC_ERROR_ELEM);
            returnMap.addChild("result", new StringElem(new StringBuffer(
                    MsgWriteError).append(MsgCommError).toString()));
        } catch (Exception ex) {
            ObjectModel.logWithDevice(device, LoggingId, Severity.ERROR,
                                 MsgWriteError, ex);
            returnMap.addChild("state", Service.RC_ERROR_ELEM);
            returnMap.addChild("result", new StringElem(
                    new StringBuffer(MsgWriteError).append(ex.toString()).
                    toString()));
        }
        return returnMap;
    }

    /**
     * activateJobAccountingFromDisk
     *
     * Activates or deactivates job accounting from disk. If the device value is
     * in the desired state, nothing is changed and the call succeeds.
     *
     * The nvram value is determined by the 'active' argument. The current
     * value and the variable information are read with getNvramVariableInfo
     * on the device. If the device cannot be reached, this operation is added
     * as a setBidiStatus observer of the device.
     *
     * @param device Element
     * @param active boolean
     * @return Element
     */
    private Element activateJobAccountingFromDisk(Element device,
                                                  boolean active) {
        Element answer = BooleanElem.FALSE;
        try {
            log.write(LoggingId, Severity.INFORMATION,
                      MsgJobAccounting + (active ? "activate" : "deactivate"));
            // If the device cannot do this, FALSE is returned without touching nvram.
            if (JobAccountingFromDisk.isJobAccountingFromDiskPossible(device)) {
                try {
                    // Nvram value: 2 when active, 0 when inactive.
                    int newStatus = active
                                    ? 2
                                    : 0;
                    String nvramVar = "nvram.jobAccountingFromDisk";
                    Element data = device.getChild("getNvramVariableInfo",
                        new ListElem().add("English").add(nvramVar));
                    Element nvramValue = data.getChild(nvramVar);

                    // If the current value already matches, the answer is TRUE and nothing is
                    // written.
                    if (nvramValue.getChild("current").intValue() ==
                        newStatus) {
                        // Value is already in the correct state - skip to end.
                        answer = BooleanElem.TRUE;
                    } else {
                        ListElem args = new ListElem();
                        args.add("").add(nvramVar);
                        Element nvramMap = nvramValue.getChild("variableInformation");
                        args.add(nvramMap).add(newStatus);
                        // Set the value.
                        Element results = ObjectStore.callMethod(device,
                            "setOfflineNvramVariable", args);
                        // The write counts as successful only if the result contains the variable.
                        answer = results.hasChild(nvramVar)
                                 ? BooleanElem.TRUE
                                 : BooleanElem.FALSE;
                    }
                } catch (ObjectStoreException ex) {
                    // Missing element from device.
                }
            }
        } catch (CommunicationException ex) {
            // Unable to update the value now; retry when bidi status changes.
            ObjectStore.callMethod(device, "addObserver",
                    new ListElem().add("bidiStatus").add(DatabaseWriter).add(
                            active));
            // TRUE means the change is deferred until bidi status changes, not that nvram was
            // written.
            answer = BooleanElem.TRUE;
        }
        return answer;
    }

    public JobAccountingFromDiskWriteDataToDb() {
    }
}
