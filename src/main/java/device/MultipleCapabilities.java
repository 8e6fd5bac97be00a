package device;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStoreException;

import java.util.StringTokenizer;

import util.ObjectModel;

// Utility to check that multiple capabilities are all true
public class MultipleCapabilities extends LazyEvalElem {
   /**
    * Each child is a dot-separated path under the device's capabilities. "print.duplex" reads
    * capabilities, then print, then duplex.
    */
   private ListElem _capabilities = null;

   public Element eval(Element ths, ListElem args)
      throws ObjectStoreException
   {

      Element device = ObjectModel.getDevice(ths);
      String queryName = getName();
      try {

         boolean bCheck = true;

         // for each capability of interest, get and check the return value
         ElementIterator i = _capabilities.iterator();
         // Checking stops at the first false capability. An empty list gives TRUE.
         while (i.hasNext() && bCheck) {

            // get the return element
            Element returnElement = device.getChild("capabilities");

            // drill down the tree to the correct element
            StringTokenizer tokenizer = new StringTokenizer(i.next().stringValue(), ".", false);
            while (tokenizer.hasMoreTokens()) {
               returnElement = returnElement.getChild(tokenizer.nextToken());
            }

            if( returnElement.booleanValue() == false ) {
               bCheck = false;
            }
         }

         if( bCheck ) {
            // The result is stored on ths under this element's own name and then returned from
            // there.
            ths.addChild(queryName, BooleanElem.TRUE);
         } else {
            ths.addChild(queryName, BooleanElem.FALSE);
         }
      }
      catch (Exception e) {
         // Any failure, including a missing path, stores a no-such-element exception element
         // instead of FALSE.
         ths.addChild(queryName, ExceptionElem.getNoSuchElementException());
      }

      return ths.getChild(queryName);
   }

   public MultipleCapabilities(ListElem args) {
      super();
      _capabilities = args;
   }
}
