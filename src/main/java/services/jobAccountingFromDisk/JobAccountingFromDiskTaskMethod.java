/*
 * Runs the configured writer for one device per call, as the worker that JobAccountingFromDiskTask
 * hands to ApplyMethod over its device list. Each call loads the device object by its path and
 * rechecks disk job accounting support with JobAccountingFromDiskTask.verifyCapability. It then
 * invokes the writer with the device path, the shared writer parameters and the task id. A missing
 * or unsupported device, or an unexpected exception, is marked with setFailedNoRetries. Only an
 * ObjectStoreException from the writer uses plain setFailed.
 */
package services.jobAccountingFromDisk;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import logging.Severity;
import logging.log;

import services.Service;

import util.ApplyMethodAdapter;
import util.Parameter;

/**
 * <p>Title:<p>
 * JobAccountingFromDisk Task Method<p>
 * <p>Description:<p>
 * ApplyMethod worker for JobAccountingFromDisk. This class is constructed with
 * the name of the writer that it will call. It calls the writer, passing
 * the device id, the writer parameters and the task id, and returns the
 * writer's result.
 * The method parameter is the device ID of the target printer.
 *
 */
public class JobAccountingFromDiskTaskMethod extends ApplyMethodAdapter {
    private static final String LoggingId =
            "objectModel.services.jobAccountingFromDisk";
    private static final String Success =
            "JobAccountingFromDiskTaskMethod: Successful JobAccounting from disk- ";
    private static final String GeneralError =
            "JobAccountingFromDiskTaskMethod: General Exception- ";
    private static final String ObjectStoreError =
            "JobAccountingFromDiskTaskMethod: Object Store Exception- ";

    /**
     * Calls the writer for one device.
     * @param elem Element
     * @return Element
     */
    public Element evaluate(Element elem) {
        // The id string is used as an ObjectStore path as-is and is also passed on to the writer.
        String deviceIdStr = elem.stringValue();
        Element returnMap = new MapElem();
        try {
            Element device = ObjectStore.getObject(deviceIdStr);
            // The check is repeated here because a deviceIdList selection reaches this point
            // without the printer and capability filtering that the all and folderList selections
            // apply.
            if (JobAccountingFromDiskTask.verifyCapability(device)) {
                try {
                    // The writer reads these arguments by position: device id, writer parameters,
                    // task id.
                    ListElem arguments = new ListElem().add(deviceIdStr).add(
                            _writerParm).add(_taskId);
                    // The writer's returned map replaces the empty one and is passed back
                    // unchanged. setSuccessful is recorded whenever the call returns, whatever
                    // state that map holds.
                    returnMap = ObjectStore.callMethod(_writerName, arguments);
                    setSuccessful(elem);
                    log.write(LoggingId, Severity.INFORMATION, new StringBuffer(Success).append(deviceIdStr).toString());
                } catch (ObjectStoreException ex) {
                    // Because callMethod threw, returnMap is still the fresh empty map, so the
                    // error entries land there.
                    setFailed(elem);
                    returnMap.addChild("state", Service.RC_ERROR_ELEM);
                    returnMap.addChild("result", new StringElem(new StringBuffer(ObjectStoreError).append(ex.getMessage()).toString()));
                    log.write(LoggingId, Severity.ERROR, ObjectStoreError, ex);
                } catch (Exception ex) {
                    setFailedNoRetries(elem);
                    returnMap.addChild("state", Service.RC_ERROR_ELEM);
                    returnMap.addChild("result", new StringElem(new StringBuffer(GeneralError).append(ex.getMessage()).toString()));
                    log.write(LoggingId, Severity.ERROR, GeneralError, ex);
                }
            } else {
                setFailedNoRetries(elem);
                returnMap.addChild("state", Service.RC_ERROR_ELEM);
                returnMap.addChild("result", new StringElem(new StringBuffer().append("The specified device, ").append(deviceIdStr).append(", does not support Job Accounting From Disk.").toString()));
                log.write(LoggingId, Severity.WARNING, new StringBuffer().append("The specified device, ").append(deviceIdStr).append(", does not support Job Accounting From Disk.").toString());
            }
        } catch (ObjectStoreException ex) {
            // Reached when getObject fails. verifyCapability returns false rather than throwing,
            // and the nested catches take the writer's errors.
            setFailedNoRetries(elem);
            returnMap.addChild("state", Service.RC_ERROR_ELEM);
            returnMap.addChild("result", new StringElem(new StringBuffer().append("The specified device, ").append(deviceIdStr).append(", is no longer in the ObjectStore.").toString()));
            log.write(LoggingId, Severity.WARNING, new StringBuffer().append("The specified device, ").append(deviceIdStr).append(", is no longer in the ObjectStore.").toString());
        }
        return returnMap;
    }

    private String _writerName;
    /**
     * The same element is passed to every device's writer call.
     */
    private Element _writerParm;
    private Element _taskId;

    /**
     *
     * @param writerName String
     * @param writerParmMap Element
     * @param taskId Element
     */
    public JobAccountingFromDiskTaskMethod(String writerName,
                                           Element writerParmMap,
                                           Element taskId) {
        super();
        _writerName = writerName;
        _writerParm = writerParmMap;
        _taskId = taskId;
        setNumberOfRetries(Parameter.
                get("services.jobAccountingFromDisk.NumberOfRetries", 2));
    }
}
