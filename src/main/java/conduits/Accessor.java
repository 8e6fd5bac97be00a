package conduits;

/**
 * Extracts the key a Mux uses to choose a B Side for a Visitor.
 */
public interface Accessor
{
  /**
   * Called for each Visitor. The key picks among the Mux's B Sides.
   */
  Object getDispatchKey(Visitor visitor);
}
