package device;

import core.Element;
import core.ElementAlreadyExistsException;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.OperationElem;

import java.util.Enumeration;

/**
 * Adds one address to the device's "addresses" list, unless an equivalent address is already
 * there.
 */
public class AddAddress extends OperationElem {

  public Element eval(Element deviceElem, ListElem args) {

    ListElem addresses = (ListElem)deviceElem.getChild("addresses");

    try {
      // Get the new address that is being added to the device
      Element addrToAdd = args.removeChild(0);
      try {

        Enumeration eEmies = addresses.getChildren();
        while (eEmies.hasMoreElements()) {
          Element foo = (Element)eEmies.nextElement();

          // An entry with a different number of children never counts as equal, so only entries of
          // the same size are compared field by field.
          if (foo.getNumChildren() == addrToAdd.getNumChildren()) {

            try {
              // transportAddress is compared through its own "equals" child. The other fields use
              // Element equals.
              if (foo.getChild("relativeDestination").equals(
                  addrToAdd.getChild("relativeDestination")) &&
                  foo.getChild("primaryDeviceReference").equals(
                  addrToAdd.getChild("primaryDeviceReference")) &&
                  foo.getChild("managementProtocol").equals(
                  addrToAdd.getChild("managementProtocol")) &&
                  foo.getChild("deviceProtocol").equals(
                  addrToAdd.getChild("deviceProtocol")) &&
                  foo.getChild("transportProtocol").equals(
                  addrToAdd.getChild("transportProtocol")) &&
                  foo.getChild("transportAddress").getChild("equals",
                  new ListElem().add(addrToAdd.getChild(
                  "transportAddress"))).booleanValue()) {

                // If the existing entry has a tunneledDevice, that must match too. A different
                // tunneledDevice makes the two addresses distinct, so the scan continues.
                if (foo.hasChild("tunneledDevice")) {

                  if (!foo.getChild("tunneledDevice").equals(
                    addrToAdd.getChild("tunneledDevice"))) {

                    continue;

                  } else {  // the addresses are the same

                    throw new ElementAlreadyExistsException();

                  }

                } else {  // tunneledDevice not present

                  throw new ElementAlreadyExistsException();

                }

              } // end fixed fields equality test

            } catch (NoSuchElementException e3) {
                /* a field is missing in either foo or addrToAdd.
                   This address is not equivalent.
                   Continue to next iteration.  */
            }

          } // case of same number of children

        } // while

        /* now that program flow gets to here, we know that none of the
           current addresses matches the address that is being added. */

        addresses.add(addrToAdd);

      } catch (ElementAlreadyExistsException e) {
        // The address is already present; nothing to add.

      }

    } catch (NoSuchElementException e) {
      // No address was given; nothing to add.

    }

    // Returns the null element in every case: added, duplicate or no address given.
    return NullElem.getInstance();

  }

}
