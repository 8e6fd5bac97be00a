package services.jobAccountingFromDisk;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

import services.ServiceProgressPassThrough;
import services.ServiceTask;

import util.ApplyMethod;
import util.Parameter;

/**
 * <p>Title:<p>
 * JobAccountingFromDiskTask<p>
 * <p>Description:<p>
 * Derivative of ServiceTask which does the work of
 * collecting job accounting data from disk start and end jobs.
 *
 */
public class JobAccountingFromDiskTask extends ServiceTask {
    private static final String DatabaseWriter =
            "_JobAccountingFromDiskWriteDataToDb";
    private static final String MaxConcurrentTasks =
            "services.jobAccountingFromDisk.maxConcurrentPrinters";
    private static final String ObserverContainer = "_observers";
    private static final String LoggingId =
            "objectModel.services.jobAccountingFromDisk";
    private static final String MsgStartPending =
            "JobAccountingFromDiskTask start pending";
    private static final String MsgExecuting =
            "JobAccountingFromDiskTask executing";
    private static final String MsgStopPending =
            "JobAccountingFromDiskTask ending execution";
    private static final String MsgStopped =
            "JobAccountingFromDiskTask ended execution";

    private boolean _stopped = false;
    private int _maxTasks = 0;
    private util.ApplyMethod _applyMethod;
    /**
     * This container is "<context name>._observedIds". Each running task adds one child named by
     * its task id.
     */
    private String _observedContainer; ///< Container path for write activity.

    private String _writerName;
    private Element _writerParm;
    private Element _deviceIdList;

    private Element _taskResults = NullElem.getInstance();


    /**
     * Implements ServiceTask.runServiceTask.
     */
    public void runServiceTask() {
        log.write(LoggingId, Severity.INFORMATION, MsgExecuting);
        // For example, a context named "svc" and task id "7" give "svc._observedIds.7" and
        // "_observers.7".
        String parentPath = new StringBuffer().append(_observedContainer).append(
                ".").append(
                getId()).toString();
        String observerPath = new StringBuffer(ObserverContainer).append(".").
                              append(getId()).toString();

        try {
            // Both objects are keyed by task id so concurrent tasks do not share them. They must
            // exist before addObserver links them.
            ObjectStore.setAttribute(ObserverContainer, getId(),
                                     new ServiceProgressPassThrough(_context));
            ObjectStore.setAttribute(_observedContainer, getId(),
                                     ObjectStore.instantiate("Object", null));

            // Start observing changes to the write activity container.
            ObjectStore.callMethod(parentPath, "addObserver",
                                   new ListElem().add("progress").add(
                    observerPath));

            Element lTaskId = new StringElem(getId());
            Element lRetParam = NullElem.getInstance(); // No return parameters

            JobAccountingFromDiskTaskMethod lJaTaskMethod = new
                    JobAccountingFromDiskTaskMethod(_writerName, _writerParm,
                    lTaskId);
            // parentPath, the object being observed for progress, is also handed to ApplyMethod.
            _applyMethod = new ApplyMethod(lTaskId,
                                           lJaTaskMethod, _deviceIdList,
                                           lRetParam, new StringElem(parentPath));
            // At most this many devices are processed at once. The parameter defaults to "1".
            _applyMethod.setConcurrentTaskLimit(_maxTasks);

            // Blocks until every device is done. If it throws, the results stay NullElem.
            _taskResults = _applyMethod.startSynchronousExecution();
        } finally {
            // Deregister observer on write activity and clean up.
            ObjectStore.callMethod(parentPath, "removeObserver",
                                   new ListElem().add("progress").
                                   add(observerPath));
            ObjectStore.getObject(_observedContainer).removeChild(getId());
            ObjectStore.getObject(ObserverContainer).removeChild(getId());

            // Let the service know if we stopped or not.
            if (_stopped) {
                ObjectStore.callMethod(_context, "_taskStopped",
                                       new ListElem().add(getId()));
            } else {
                ObjectStore.callMethod(_context, "_taskComplete",
                                       new ListElem().add(getId()));
            }
        }
        log.write(LoggingId, Severity.INFORMATION, MsgStopped);
    }

    /**
     * Implements ServiceTask.stopServiceTask.
     */
    public void stopServiceTask() {
        log.write(LoggingId, Severity.INFORMATION, MsgStopPending);
        // The flag is set before stopping, so the finally block in runServiceTask reports a stop
        // rather than a completion.
        _stopped = true;
        try {
            ApplyMethod.stopTask(getId());
        } catch (ObjectStoreException ex) {
            // If the stop fails it is only logged. The flag stays set, so the task still reports
            // stopped.
            log.write(LoggingId, Severity.WARNING,
                      (new StringBuffer("Problem stopping JobAccountingFromDisk task: ")
                       .append(getId())).toString());
        }
    }

    /**
     * Implements ServiceTask.getResults()
     * @return Element
     */
    public Element getResults() {
        return _taskResults;
    }

    /**
     * getAllDevices
     *
     * returns a list of paths (as Strings) to the
     * printers in globals that can be traced for
     * job accounting from disk.
     *
     * @return Element
     */
    private Element getAllDevices() {
        ListElem lRet = new ListElem();
        Element devices = ObjectStore.getElement("globals.deviceFactory.devices");
        ElementIterator deviceIt = devices.iterator();
        while (deviceIt.hasNext()) {
            // Paths are built without the "globals." prefix. Readers of these ids add it back.
            String name = "deviceFactory.devices." + deviceIt.nextName();
            Element device = deviceIt.next();
            String category = device.getChild("category").stringValue();
            // Only printers that pass verifyCapability are listed. Other devices are skipped
            // silently.
            if (category.equals("Printer")) {
                if (verifyCapability(device)) {
                    lRet.add(name);
                }
            }
        }
        return lRet;
    }

    /**
     * getFolderDevices
     *
     * Given a list of folder paths, returns a list of paths (as Strings)
     * to the printers in those folders that can be traced for
     * job accounting from disk, each listed once.
     *
     * @param folders Element
     * @return Element
     */
    private Element getFolderDevices(Element folders) {
        // Used as a set, so a device found in several folders is listed once, at its first
        // position.
        Hashtable added = new Hashtable();
        ListElem lRet = new ListElem();
        ElementIterator folderList = folders.iterator();
        while (folderList.hasNext()) {
            String folderPath = folderList.next().stringValue();
            // An error from getDevices is not caught here and ends the constructor.
            Element devList = ObjectStore.callMethod(folderPath, "getDevices",
                    new ListElem());
            ElementIterator devIt = devList.iterator();
            while (devIt.hasNext()) {
                Element device = null;
                String devPath = devIt.next().stringValue();
                try {
                    device = ObjectStore.getObject(devPath);
                    String category = device.getChild("category").stringValue();
                    if (category.equals("Printer")) {
                        if (verifyCapability(device)) {
                            if (!added.containsKey(devPath)) {
                                added.put(devPath, NullElem.getInstance());
                                lRet.add(devPath);
                            }
                        }
                    }
                } catch (ObjectStoreException ex) {
                    log.write(LoggingId, Severity.ERROR,
                            (new StringBuffer(
                    "Problem starting job accounting from disk for device: ")).
                            append(devPath).toString());
                }
            }
        }
        return lRet;
    }

    /**
     * verifyCapability
     * Checks that the device supports Job Accounting From Disk.
     *
     * @param device Element
     * @return boolean
     */
    public static boolean verifyCapability(Element device) {
        // Only the presence of both children is checked; their values are ignored. This method is
        // also called by JobAccountingFromDiskTaskMethod to recheck each device when it is
        // processed.
        boolean lRet = false;
        try {
            device.getChild("capabilities").getChild("storageManagement").
                    getChild("Disk").getChild("jobAccounting");
            device.getChild("configuration").getChild("options").getChild(
                    "name").getChild("Disk");
            lRet = true;
        } catch (ObjectStoreException ex) {
            lRet = false;
        }
        return lRet;
    }

    /**
     * ctor
     * @param context Element
     * @param taskId Element
     * @param parameters Element
     * @throws ObjectStoreException
     */
    public JobAccountingFromDiskTask(Element context, Element taskId,
                                     Element parameters) throws
            ObjectStoreException {
        super(context, taskId.stringValue());
        Element lWriterData = parameters.getChild("writerData");
        Element lPrinterSelection = parameters.getChild("printerSelection");
        String lTypeName =
                lPrinterSelection.getChild("typeName").stringValue();
        // Copies are kept, so later changes to the caller's parameters do not reach this task.
        Element typeData = (Element)lPrinterSelection.getChild("typeData").clone();

        _writerName = lWriterData.getChild("writerName").stringValue();
        _writerParm = (Element)lWriterData.getChild("writerParams").clone();
        // A non-numeric parameter value throws NumberFormatException out of the constructor.
        _maxTasks = Integer.parseInt(Parameter.get(MaxConcurrentTasks, "1"));

        // Container path used to observe write activity.
        _observedContainer = new StringBuffer().append(ObjectStore.getName(
                _context)).append("._observedIds").toString();

        // The generic database writer name is replaced by this service's own writer operation.
        if (_writerName.equals("_DatabaseWriter")) {
            _writerName = DatabaseWriter;
        }

        // The device list is built once, here, so devices added afterwards are not included in
        // this task.
        if (lTypeName.equals("all")) {
            // Get a list of all the devices in globals that can be traced for
            // job accounting from disk.
            _deviceIdList = getAllDevices();
        } else if (lTypeName.equals("folderList")) {
        // Get a list of all the devices in the folders that can be traced for
        // job accounting from disk.
            _deviceIdList = getFolderDevices(typeData);
        } else if (lTypeName.equals("deviceIdList")) {
            // An explicit list is used unfiltered. Each id is checked for capability when it is
            // processed.
            _deviceIdList = typeData;
        } else {
            // An unknown selection type rejects the task.
            throw new ObjectStoreException();
        }
        log.write(LoggingId, Severity.INFORMATION, MsgStartPending);
    }
}
