/*
 * Removes the IP and IPX addresses of the named devices from two address property files. Both
 * files are loaded first. Each parameter names an element under globals, and that element's
 * transport addresses are dropped from the matching table. Each file is written back only if its
 * table was touched.
 */
package device.rules;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import util.Parameter;

public class RemoveAddresses extends OperationElem
{
  public Element eval( Element context, ListElem params )
  {
    // Both file names come from Parameters; the defaults are plain file names, so they resolve
    // against the working directory.
    String addressesFileName = Parameter.get("addresses.fileName",
                        "addresses.properties");

    Properties addressesTable = new Properties();
    String ipxAddressesFileName = Parameter.get("ipxAddresses.fileName",
                        "ipxAddresses.properties");

    Properties ipxAddressesTable = new Properties();

    boolean IPChanged = false;
    boolean IPXChanged = false;

    try
    {
      // A missing or unreadable file leaves its table empty and processing carries on.
      FileInputStream input = new FileInputStream(addressesFileName);
      addressesTable.load(input);
      input.close();
    }
    catch (IOException x) {}

    try
    {
      FileInputStream input = new FileInputStream(ipxAddressesFileName);
      ipxAddressesTable.load(input);
      input.close();
    }
    catch (IOException x) {}

    for (ElementIterator atIter = params.iterator(); atIter.hasNext();)
    {
      String addressType = atIter.next().stringValue();
      Element devices;

      try
      {
        // A name that does not resolve under globals is skipped.
        devices = ObjectStore.getElement("globals." + addressType);
      }
      catch (Exception ignore)
      {
        continue;
      }

      try
      {
        String address = devices.getChild("transportAddresses").getChild("IP").getChild("hostName").stringValue();
        addressesTable.remove(address);
        // The flag is set even when the key was not in the table, so the file is rewritten
        // whenever a device has an IP host name.
        IPChanged = true;
      }
      catch (Exception e) {}

      try
      {
        String address = devices.getChild("transportAddresses").getChild("IPX").getChild("ipxAddress").stringValue();

        // IPX keys store colons as underscores, so "ab:cd" becomes "ab_cd" before the lookup.
        address = address.replace(':', '_');

        ipxAddressesTable.remove(address);

        IPXChanged = true;
      }
      catch (Exception e) {}
    }

    if (IPChanged)
    {
      try
      {
        FileOutputStream output = new FileOutputStream(addressesFileName);
        addressesTable.save(output, "MarkVision Server Address List");
        output.close();
      }
      catch (IOException x)
      {
      }
    }

    // Each file is saved separately, so a device with only an IPX address leaves the IP file
    // untouched.
    if (IPXChanged)
    {
      try
      {
        FileOutputStream output = new FileOutputStream(ipxAddressesFileName);
        ipxAddressesTable.save(output, "MarkVision Server IPX Address List");
        output.close();
      }
      catch (IOException x)
      {
      }
    }

    return new StringElem("Removed Addresses...");
  }
}
