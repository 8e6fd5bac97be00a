/*
 * Base class for the work applied to each target. Subclasses implement evaluate and report each
 * outcome with setSuccessful, setFailed or setFailedNoRetries. ApplyMethod then checks
 * isSuccessful and retry to decide whether to record the target or run it again. Outcomes and
 * failure counts live in two maps keyed by the target's string value, so targets with equal
 * strings share them.
 */
package util;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.MapElem;
import core.NoSuchElementException;

import logging.Severity;
import logging.log;

import services.Service;

public abstract class ApplyMethodAdapter
{
    private static final String Retry_Exception = "ApplyMethodAdapter retry did not find target: ";
    private static final Element Incomplete_Feedback;

    static
    {
        // One shared map with an error state, used as the placeholder result of every target until
        // that target is recorded.
        Incomplete_Feedback = new MapElem();
        Incomplete_Feedback.addChild("state", Service.RC_ERROR_ELEM);
    }

    /**
     * Failures after which retry stops. With the default 1, the first setFailed raises the count
     * to 1 and retry returns false because 1 < 1 fails. With 3, the first two failures are
     * retried.
     */
    private int _nretries = 1;
    private Element _retries = new MapElem();
    private Element _success = new MapElem();

    public abstract Element evaluate(Element self);

    final public boolean isSuccessful(Element self)
    {
        return (_success.getChild(self.stringValue())).booleanValue();
    }

    final public boolean retry(Element self)
    {
        String id = self.stringValue();

        try
        {
            return (!isSuccessful(self) && ((_retries.getChild(id).intValue()) < _nretries));
        }
        catch (NoSuchElementException e)
        {
            log.write("util.applymethod", Severity.ERROR, Retry_Exception + id);
        }

        return false;
    }

    final protected void setSuccessful(Element self)
    {
        String id = self.stringValue();
        _success.addChild(id, BooleanElem.TRUE);

        return;
    }

    final protected void setFailed(Element self)
    {
        String id = self.stringValue();
        _success.addChild(id, BooleanElem.FALSE);
        int cnt = 0;

        try
        {
            cnt = _retries.getChild(id).intValue();
        }
        catch (NoSuchElementException e)
        {
	}

        _retries.addChild(id, new IntegerElem(++cnt));

        return;
    }

    final protected void setFailedNoRetries(Element self)
    {
        String id = self.stringValue();
        _success.addChild(id, BooleanElem.FALSE);
        _retries.addChild(id, new IntegerElem(_nretries));

        return;
    }

    final protected void setNumberOfRetries(int n)
    {
        _nretries = n;

        return;
    }

    public Element incompleteFeedback()
    {
        return Incomplete_Feedback;
    }
}
