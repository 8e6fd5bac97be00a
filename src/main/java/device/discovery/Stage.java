/*
 * Pipeline step that passes a Visitor onward and halts on stop.
 */
package device.discovery;

public interface Stage
{
    public void next(Visitor visitor) throws ProductionCompleteException;

    public void stop();
} // Stage
