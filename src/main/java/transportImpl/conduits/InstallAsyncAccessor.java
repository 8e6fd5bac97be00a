package transportImpl.conduits;

import conduits.Accessor;
import conduits.Visitor;

/**
 * Returns a dummy key for Install Async visitors.
 */
public class InstallAsyncAccessor implements Accessor {
  public InstallAsyncAccessor() {}
  /**
   * Every visitor gets the same constant key, so all dispatch to one entry.
   */
  public Object getDispatchKey(Visitor v) { return "go to factory"; }
}
