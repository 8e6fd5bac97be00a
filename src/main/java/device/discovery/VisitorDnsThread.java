package device.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import logging.Severity;
import logging.log;

public class VisitorDnsThread extends Thread
{
    /**
     * visitorDnsList is a list of Visitors that need DNS resolution.
     */
    List _visitorDnsList;

    /**
     * visitorList is a list of Visitor objects that need
     * to be sent out to devices.
     */
    List _visitorList;

    /**
     * we don't do reverse DNS by default
     */
    boolean _doReverseDns = false;

    public void run()
    {
        try
        {
            while (true)
            {
                Thread.yield();
                Visitor visitor;
                synchronized (_visitorDnsList)
                {
                    // Interrupts are ignored and the wait simply resumes. The loop rechecks the
                    // list after every wake.
                    while (_visitorDnsList.isEmpty())
                    {
                        try
                        {
                            _visitorDnsList.wait();
                        }
                        catch (InterruptedException e)
                        {

                        }
                    } // while(_visitorDnsList.isEmpty())

                    // Taken off under the lock, but resolved outside it, so other threads can keep
                    // adding while a lookup blocks.
                    visitor = (Visitor) _visitorDnsList.remove(0);
                } // synchronized
                resolve(visitor);
            }
        }
        catch (Exception e)
        {
            // Any exception ends the loop and the thread. It is logged once.
            log.write("device.discovery.dns", Severity.ERROR,
                new StringBuffer("VisitorDnsThread.run() 2 caught ")
                .append(e).toString());
        }
} // run

    private void resolve(Visitor visitor)
    {
        String hostAddress = visitor.getHostAddress();
        String hostName = visitor.getHostName();
        // A forward lookup runs only when there is no address. A visitor that already has one gets
        // a reverse lookup, and only when that is enabled.
        if (hostAddress == null)
        {
            // first look up the IP address
            try
            {
                visitor.setHostAddress(InetAddress.getByName(hostName)
                        .getHostAddress());
            }
            catch (UnknownHostException e)
            {
                log.write("device.discovery.dns", Severity.ERROR, new StringBuffer().append(
                        "VisitorDnsThread.run() could not resolve ").append(
                        hostName).append(", discarding").toString());

                // nowhere to go
                visitor.setNextStage(visitor.getRestartStage());
                // The unresolved visitor returns to the visitor list, rerouted to its restart
                // stage, with its try count untouched.
                visitor.addToList(_visitorList);
                return;
            }
        }
        else if (_doReverseDns)
        {
            // we have an IP address, so look up the DNS name
            try
            {
                String canonicalHostName = InetAddress.getByName(hostAddress).getHostName();
                // getHostName returns the literal address when no name is found. That case is
                // handled like a failed lookup.
                if (canonicalHostName.equals(hostAddress))
                {
                    // the canonical name for an IP address is the IP 
                    // address; force UnknownHostException
                    throw new UnknownHostException();
                }
                visitor.setHostName(canonicalHostName);
            }
            catch (UnknownHostException e)
            {
                // also reached when the lookup only returned the address
                log.write("device.discovery.dns", Severity.INFORMATION,
                        new StringBuffer().append(
                                "VisitorDnsThread.run() could not reverse-resolve ")
                                .append(hostAddress).toString());
            }
        }

        // success!!!
        visitor.resetTries();
        // Also reached after a failed reverse lookup: the name is optional, and the visitor goes
        // on with its address.
        visitor.addToList(_visitorList);
    }

    public VisitorDnsThread(String name, List visitorDnsList, List visitorList, boolean doReverseDns)
    {
        super(name);
        _visitorDnsList = visitorDnsList;
        _visitorList = visitorList;
        _doReverseDns = doReverseDns;
    }
}
