package device.rules;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import util.Parameter;

/**
  *                       <br><br>
  * External params:      (1) rule name
  *                       (2) name of the Parameter to reset
  *                       (3) new value for specified time units
  *                       (4) seconds | minutes | hours
  */

public class ChangeScheduledRuleInterval extends OperationElem
{
  /**
   * All three fields come from constructor params in order: rule name, Parameter name, units; any
   * that are missing stay null.
   */
  private String _ruleName       = null;
  private String _parameterName  = null;
  private String _units          = null;

  /**
    * This will be executed when the client creates a callable element
    * which refers to this rule.
    */

  public Element eval( Element context, ListElem params )
  {
    int interval = -1;

    try
    {
      interval = params.getChild(0).intValue();
    }
    catch (NoSuchElementException nsee)
    {
      throw new ObjectStoreException ("Unable to determine the new " + _ruleName + " interval.");
    }

    // The Parameter keeps the value in the given units; only the scheduler receives seconds.
    Parameter.set (_parameterName, interval);
    interval = convertToSeconds(interval, _units);

    // remove old scheduled rule, if it exists

    try
    {
      Element _scheduledGlobalRules = ObjectStore.getObject ("_scheduledGlobalRules");
      // The entry is read before removal so the scheduler can be handed it; when no entry exists,
      // both removal and unschedule are skipped.
      Element scheduledRule         = _scheduledGlobalRules.getChild(_ruleName);

      _scheduledGlobalRules.removeChild(_ruleName);

      ObjectStore.callRule ("Scheduler.unschedule", new ListElem().add(scheduledRule));
    }
    catch (NoSuchElementException ignore) // nothing to unschedule
    {}

    // schedule a new rule according to new interval, if necessary

    if (interval > 0)
    {
      // this implicitly assumes that the name of the rule to run is the same as the scheduled rule

      Element assIdentifier = ObjectStore.callRule ("Scheduler.schedule", new ListElem().add(_ruleName).add(interval));

      // A zero or negative interval leaves the rule unscheduled; the stored identifier is what a
      // later call unschedules.
      ObjectStore.setAttribute ("_scheduledGlobalRules", _ruleName, assIdentifier);
    }

    return NullElem.getInstance();
  }

  /**
   * Units other than hours or minutes count as seconds, e.g. 2 hours gives 7200 and 5 minutes
   * gives 300. Above 596523 hours the int product wraps.
   */
  private int convertToSeconds (int origInterval, String units)
  {
    int newInterval = origInterval;

    if (units.equalsIgnoreCase("hours"))
    {
      newInterval = newInterval * 60 * 60;
    }
    else if (units.equalsIgnoreCase ("minutes"))
    {
      newInterval = newInterval * 60;
    }

    return newInterval;
  }
  
  public ChangeScheduledRuleInterval (ListElem params)
  {
    try
    {
      _ruleName      = params.getChild(0).stringValue();
      _parameterName = params.getChild(1).stringValue();
      _units         = params.getChild(2).stringValue();
    }
    catch (Exception nsee) {}
  }
}
