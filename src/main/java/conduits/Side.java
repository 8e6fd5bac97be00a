package conduits;

/**
 * Represents one of several possible Sides to a conduit.
 *
 */
public final class Side 
{
    /**
     * Sides are compared by identity; the private constructor keeps these three the only
     * instances.
     */
    static public final Side A = new Side("A");
    static public final Side B = new Side("B");
    static public final Side B0 = new Side("B0");

    public String toString()
    {
        // No separator, so side A prints as "conduits.SideA".
        return getClass().getName() + _name;
    }

    // -------------- Private Section    ---------------

    private Side(String name)
    {
        _name = name;
    }

    String _name;
}
