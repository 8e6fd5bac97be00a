package services.jobAccountingFromDisk;

import commands.ExtendedAlertHandler;

import core.Element;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import logging.Severity;
import logging.log;

import services.alertBasedServices.ServiceObserver;

import util.ObjectModel;
import util.Parameter;
import util.io.NpaDataInputStream;

/**
 * <p>Title:<p>
 * FileReader<p>
 * <p>Description:<p>
 * Reads the job accounting file of one device's disk and hands its job
 * records to the database writer.
 * <p>
 * JobAccountingFromDiskWriteDataToDb passes the reader to the device
 * method storageManagement.files._readJobAccountingFile, which arrives
 * there as an ObjectElem holding a java.io.OutputStream: the device writes
 * the bytes of its job accounting file into it, in as many pieces as it
 * likes.  The bytes are spooled to a local file in the directory
 * directories.dataDir, named after the file name given to the constructor
 * (the task id).  processFile() then reads the spooled file and
 * finalize() deletes it.
 * <p>
 * Record format (nothing in the server shows the layout of the disk
 * file, so this is a choice): the file is a series of job records, each
 * a UINT16 big-endian length followed by that many bytes of an NPA job
 * accounting container, i.e. exactly the record an extended job
 * accounting alert carries.  Each record is parsed with
 * ExtendedAlertHandler.jobAccounting(device, stream) (so with the
 * device's _containerParseDataJobAccounting; a record without a time
 * gets the current time) and written with
 * ServiceObserver.writeJobAccounting(device, job, "_DatabaseWriter",
 * writerParams, true), which maps it through
 * databaseMapper.JobAccounting._DatabaseWriter to the RAWJA* tables, tags
 * the rows with DATA_SOURCE "&lt;version.dataSource&gt;, Disk" and queues
 * them on the persistent queue "JobAccountingFromDisk" through the
 * _DatabaseWriter rule.  The file ends at a record boundary; an
 * incomplete last record is logged and dropped.
 */
public class FileReader extends OutputStream {
    private static final String LoggingId =
            "objectModel.services.jobAccountingFromDisk";
    private static final String WriterName = "_DatabaseWriter";
    private static final String SpoolPrefix = "JobAccountingFromDisk_";
    private static final String SpoolSuffix = ".tmp";
    private static final String MsgNoData =
            "JobAccountingFromDisk FileReader: no job accounting data from the device.";
    private static final String MsgTruncated =
            "JobAccountingFromDisk FileReader: incomplete last job record dropped.";
    private static final String MsgProcessed =
            "JobAccountingFromDisk FileReader: job records read- ";
    private static final String MsgNotDeleted =
            "JobAccountingFromDisk FileReader: could not delete spool file- ";

    private Element _device;
    private Element _writerParams;
    private String _fileName;
    private File _spoolFile;
    /**
     * Null before the first write and after close(); it is reopened in append mode as needed.
     */
    private OutputStream _spool;

    /**
     * @param device Element the device whose file is read
     * @param writerParams Element the database writer parameters
     * @param fileName String name for the local copy of the file
     */
    public FileReader(Element device, Element writerParams, String fileName) {
        super();
        _device = device;
        _writerParams = writerParams;
        _fileName = fileName;
    }

    /**
     * Appends one byte of the device's file.
     *
     * @param b int
     * @throws IOException
     */
    public synchronized void write(int b) throws IOException {
        openSpool().write(b);
    }

    /**
     * Appends bytes of the device's file.
     *
     * @param b byte[]
     * @param off int
     * @param len int
     * @throws IOException
     */
    public synchronized void write(byte[] b, int off, int len) throws
            IOException {
        openSpool().write(b, off, len);
    }

    /**
     * @throws IOException
     */
    public synchronized void flush() throws IOException {
        if (_spool != null) {
            _spool.flush();
        }
    }

    /**
     * Ends the data from the device.
     *
     * @throws IOException
     */
    public synchronized void close() throws IOException {
        if (_spool != null) {
            try {
                _spool.close();
            } finally {
                _spool = null;
            }
        }
    }

    /**
     * Parses the job records received from the device and writes them
     * to the database writer.
     *
     * @throws IOException if the spooled file cannot be read
     */
    public synchronized void processFile() throws IOException {
        // Closes first so that buffered bytes reach the file before it is read.
        close();
        // _spoolFile stays null when the device never wrote anything.
        if (_spoolFile == null || _spoolFile.length() == 0) {
            ObjectModel.logWithDevice(_device, LoggingId, Severity.INFORMATION,
                                      MsgNoData);
            return;
        }
        int records = 0;
        int written = 0;
        NpaDataInputStream in = new NpaDataInputStream(new BufferedInputStream(
                new FileInputStream(_spoolFile)), _device);
        try {
            // Peeks ahead so that a file ending exactly on a record boundary ends the loop without
            // an EOFException.
            while (!isAtEnd(in)) {
                Element job;
                try {
                    job = ExtendedAlertHandler.jobAccounting(_device, in);
                } catch (EOFException ex) {
                    ObjectModel.logWithDevice(_device, LoggingId,
                                              Severity.WARNING, MsgTruncated);
                    break;
                }
                records++;
                // records counts every parsed record, while written counts only those that
                // writeJobAccounting reported as written.
                if (ServiceObserver.writeJobAccounting(_device, job, WriterName,
                        _writerParams, true)) {
                    written++;
                }
            }
        } finally {
            in.close();
        }
        ObjectModel.logWithDevice(_device, LoggingId, Severity.INFORMATION,
                                  new StringBuffer(MsgProcessed).append(records).
                                  append(", written: ").append(written).
                                  toString());
    }

    /**
     * Releases the local copy of the file.  Called when the reader is
     * done with; does nothing the second time.
     */
    public void finalize() {
        try {
            // The stream is closed before the delete, because an open stream can keep the file
            // from being deleted on some platforms.
            close();
        } catch (IOException ex) {
            // Deleted below anyway.
        }
        synchronized (this) {
            if (_spoolFile != null) {
                // A failed delete of a file that no longer exists is not reported.
                if (!_spoolFile.delete() && _spoolFile.exists()) {
                    log.write(LoggingId, Severity.WARNING,
                              new StringBuffer(MsgNotDeleted).append(
                              _spoolFile.getPath()).toString());
                }
                // Cleared so that a second call does nothing.
                _spoolFile = null;
            }
        }
    }

    /**
     * The stream into which the device's bytes go; made on the first write.
     */
    private OutputStream openSpool() throws IOException {
        if (_spool == null) {
            if (_spoolFile == null) {
                // Defaults to the current directory.
                File dir = new File(Parameter.get("directories.dataDir", "."));
                dir.mkdirs();
                // createTempFile adds a unique part, so two readers with the same fileName never
                // share a file. For example, "task/7" gives the prefix
                // "JobAccountingFromDisk_task_7_".
                _spoolFile = File.createTempFile(SpoolPrefix +
                        safeName(_fileName) + "_", SpoolSuffix, dir);
            }
            // Append mode, so reopening after close() keeps the earlier bytes.
            _spool = new BufferedOutputStream(new FileOutputStream(
                    _spoolFile.getPath(), true));
        }
        return _spool;
    }

    /**
     * Whether the stream has no more bytes.
     */
    private static boolean isAtEnd(NpaDataInputStream in) throws IOException {
        // Reads one byte and puts it back, so the record parser still sees it.
        in.mark(1);
        boolean atEnd = in.read() < 0;
        in.reset();
        return atEnd;
    }

    /**
     * The file name with anything but letters, digits, '-' and '_'
     * replaced by '_'.
     */
    private static String safeName(String name) {
        StringBuffer safe = new StringBuffer();
        // A null name gives "", so the prefix is "JobAccountingFromDisk__".
        for (int i = 0; name != null && i < name.length(); i++) {
            char c = name.charAt(i);
            safe.append(Character.isLetterOrDigit(c) || c == '-' || c == '_'
                        ? c
                        : '_');
        }
        return safe.toString();
    }
}
