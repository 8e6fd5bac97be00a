package device.lexPrintServer;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NullElem;

/**
 * 
 * This class has not been implemented.
 * 
 */
public class Status extends LazyEvalElem
{
   /**
    * @param self
    *           The current Device
    * @param args
    *           No arguments are required of this method.
    * @return Always NullElem.
    */
   public Element eval(Element self, ListElem args)
   {
      // Reads neither self nor args and has no side effects.
      return NullElem.getInstance();
   } // eval()
} // Status
