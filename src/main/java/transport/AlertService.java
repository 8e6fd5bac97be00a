/*
 * Carries device alerts from the transport channel factory to one registered listener on a
 * dedicated daemon thread. The private constructor registers an inner Listener with
 * TransportChannelFactory. Each alert that Listener receives is appended to a queue under the
 * _sync lock, and waiting threads are woken. DispatchThread removes alerts from the front one at a
 * time and hands each to _alertListener. addDevice and removeDevice create or drop the device's
 * async channel through the same factory. One instance is built when the class loads.
 */
package transport;

import java.util.LinkedList;

import logging.Severity;
import logging.log;

import transportImpl.TransportChannelFactory;

public class AlertService {

    private static AlertService _instance = new AlertService();

    // the object with the thread to fire notifications and the communication mechanism
    // between the external call thread (Listener) and DispatchThread
    private final DispatchThread _dispatchThread; 

    private static class DispatchThread extends Thread {
        private final AlertService alertService;
        /**
         * Loops for the life of the process. An InterruptedException is printed and the thread
         * goes back to waiting, so interrupts never stop dispatch.
         */
        public void run() {

            for (;;) {
                ManagementData alertToDispatch;
                synchronized(alertService._sync) {
                    while (alertService._alertsToDispatchQueue.size() == 0) {
                        try {
                            alertService._sync.wait();
                        } catch (InterruptedException e) {
                            System.out.println(e);
                        }
                    }
                    alertToDispatch = (ManagementData)alertService._alertsToDispatchQueue.removeFirst();
                }
                // The listener is called after the lock is released, so queueAlert can keep adding
                // alerts while a slow handler runs.
                alertService._alertListener.handleAlert(alertToDispatch);
            }
        }
        DispatchThread(AlertService alertService) {
            this.alertService = alertService;
        }
    }


    private AlertServiceListener      _alertListener;

    private final Object              _sync;
    private final LinkedList _alertsToDispatchQueue;

    int _listener;

    public static AlertService getInstance() {
        return _instance;
    }

    public void registerListener(AlertServiceListener l) {
        // Only one listener is held, so each registration replaces the previous one.
        _alertListener = l;
        log.write("transport", Severity.INFORMATION,"AlertServiceListener registered with transport");
    }

    public void addDevice(DeviceData dev) {
        TransportChannelFactory.getInstance().createAsyncChannel(dev);
        log.write("transport", Severity.INFORMATION,"AlertService: device added <"+dev+">");
    }

    public void removeDevice(DeviceData dev) {
        TransportChannelFactory.getInstance().removeAsyncChannel(dev);
        log.write("transport", Severity.INFORMATION,"AlertService: device removed <"+dev+">");
    }


    public AsyncResourceInfo getAsyncResourceInfo(DeviceData dev) {
        return TransportChannelFactory.getInstance().getAsyncResourceInfo(dev);
    }

    private void queueAlert(ManagementData mmd) {
        synchronized(_sync) {
            _alertsToDispatchQueue.addLast(mmd);
            _sync.notifyAll();
        }
    }

    class Listener implements AlertServiceListener {

        public void handleAlert(ManagementData md) {
            queueAlert(md);
        }
    }


    private AlertService() {
        // The thread object is built before _sync and the queue are assigned but started only
        // after both are set, so run never sees them unset. Alerts that arrive before the start
        // simply wait in the queue.
        this._dispatchThread = new DispatchThread(this);
        this._sync =  new Object();
        this._alertsToDispatchQueue =  new LinkedList();
        TransportChannelFactory.getInstance().registerListener(this.new Listener());

        // A daemon thread does not keep the JVM alive once other threads end.
        _dispatchThread.setDaemon(true);
        _dispatchThread.setName("AlertServiceDispacher");

        _dispatchThread.start();
    }

}
