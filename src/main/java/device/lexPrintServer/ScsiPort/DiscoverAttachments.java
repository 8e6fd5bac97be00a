package device.lexPrintServer.ScsiPort;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

/**
  * Dummy rule. **TODO** Implement correct functionality for handling bidi
  * transports (e.g. polling).
  */

public class DiscoverAttachments extends OperationElem
{
    /**
      * This will be executed when the client creates a callable element
      * which refers to this rule.
      */

  public Element eval( Element context, ListElem params )
  {
      // Always returns the shared null element; context and params are never read.
      return NullElem.getInstance();
  }
}
