package scheduler;

/**
 * An Action is a piece of work that needs to be done asynchronously.
 * This class will be subclassed for different types of actions.
 *
 */

public class Action
{
    private String _name;

    public Action(String name)
    {
        _name = name;
    }

    /**
     * Does nothing here. Subclasses override it with the work to run.
     */
    public void doIt()
    {
    }

    public String getName()
    {
        return _name;
    }
}
