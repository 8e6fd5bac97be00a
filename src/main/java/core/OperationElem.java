package core;

/**
 * A base class for rules and methods: Java code placed in the store.
 * eval(self, args) runs it, with self the object it was reached from.
 * Created by the SydaVel parser from a Java class name, with a
 * (ListElem) constructor or none.
 */
public abstract class OperationElem extends TerminalElem
{
    /**
     * Subclasses need a no-argument or a (ListElem) constructor to be created from the store.
     */
    public OperationElem()
    {
        super();
    }
}
