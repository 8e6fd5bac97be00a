package device.discovery;

import java.util.List;

/**
 * Hand a Visitor whose device class is known to the DNS thread
 * (VisitorDnsThread), which looks up its host name when asked to and
 * then sends it on to the next Stage.
 */
class IpResolver implements Stage
{
    private boolean _done = false;

    /**
     * Where the visitor goes once its host name is known.
     */
    private Stage _nextStage;

    /**
     * Where the visitor goes once we are stopped.
     */
    private Stage _restartStage;

    /**
     * Visitors waiting for the DNS thread.
     */
    private List _visitorDnsList;

    public void next(Visitor visitor)
    {
        // Once stopped, the lookup is skipped and the visitor goes to the restart stage.
        if (_done)
        {
            _restartStage.next(visitor);
        }
        else
        {
            // the DNS thread puts the visitor back on the visitor list,
            // which runs our next stage
            visitor.setNextStage(_nextStage);
            // The next stage is set before the visitor is queued, because it is read when the
            // visitor is handed on.
            visitor.addToList(_visitorDnsList);
        }
    }

    public void stop()
    {
        // Stop is passed to the next stage, but not to the restart stage.
        _done = true;
        if (_nextStage != null)
        {
            _nextStage.stop();
        }
    }

    /**
     * @param nextStage the stage after the host name lookup
     * @param restartStage we call next() on this when stopped
     * @param visitorDnsList the list served by the DNS thread
     */
    IpResolver(Stage nextStage, Stage restartStage, List visitorDnsList)
    {
        _nextStage = nextStage;
        _restartStage = restartStage;
        _visitorDnsList = visitorDnsList;
    }
} // IpResolver
