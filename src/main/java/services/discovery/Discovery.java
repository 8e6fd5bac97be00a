package services.discovery;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.StringElem;

import device.discovery.ObjectPool;
import device.discovery.ObjectPoolCreate;
import device.discovery.Visitor;
import device.discovery.VisitorDnsThread;
import device.discovery.VisitorThread;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import logging.log;

import util.Debug;

/** The <b>Discovery</b> class provides helper methods used
 * by the discovery service and the Discovery Task.
 * <p>
 * They persist discovered addresses to property files, restore them
 * as discovery configurations, create the objects needed for discovery
 * and adjust a discovery configuration.
 */
public class Discovery
{
/** Saves the ip addresses of the discovered printers to a file.  The file's
 * location is specified in the parameter "addresses.fileName"; the default
 * value if it is unspecified is "addresses.properties".
 * <p>
 * The saved data can be read back by the method restoreIpAddresses.
 *
 * @param eventList Not used
 */
  static void saveIpAddresses( Element eventList )
  {
    // The existing file is loaded first. Hosts no longer in the device list keep their entries,
    // and current hosts overwrite theirs by host name.
    String fileName = util.Parameter.get("addresses.fileName",
                                         "addresses.properties");
    Properties props = new Properties();
    try {
      FileInputStream in = new FileInputStream( fileName );
      props.load( in );
      in.close();
    }
    catch (IOException ex) {
      // A missing or unreadable file only logs a warning. Saving goes on with whatever was loaded.
      Debug.TRACE(LoggingId, fileName + " could not be opened for reading.");
      log.write(LoggingId, 
                logging.Severity.WARNING, fileName + 
                " could not be opened for reading.");
      
    }
    Element devList = ObjectStore.getAttribute( "deviceFactory", "devices" );
    ElementIterator iter = devList.iterator();
    while (iter.hasNext()) {
      Element element = iter.next();
      // A device lacking an SNMP address, an IP transport address, a host name or a category is
      // skipped without notice.
      try {
        Element address = element.getChild( 
          "getAddress", new ListElem().add("SNMP"));
        Element transportAddresses = 
          element.getChild("transportAddresses");
        Element ipAddress = 
          transportAddresses.getChild("IP");
        Element hostname = ipAddress.getChild("hostName");
        // The value is "read,write,category", e.g. "public,private,Printer". restoreIpAddresses
        // splits it on commas in this order.
        props.put( hostname.stringValue(), 
          address.getChild("readCommunityName").stringValue() + "," +
          address.getChild("writeCommunityName").stringValue() + "," +
          element.getChild("category").stringValue());
      }
      catch (Exception ex) {
      }
    }
    try {
      // The whole file is rewritten with the merged set.
      FileOutputStream out = new FileOutputStream( fileName );
      props.save( out, "MarkVision Server IP Address List" );
      out.close();
    }
    catch (IOException ex) {
      Debug.TRACE( LoggingId, fileName + 
        " could not be opened for writing.  IP addresses will not be persisted." );
      log.write(LoggingId, logging.Severity.ERROR, fileName + 
        " could not be opened for writing.  IP addresses " +
        "will not be persisted.");
    }
  }

/** Saves the ipx addresses of the discovered printers to a file.  The file's
 * location is specified in the parameter "ipxAddresses.fileName"; the default
 * value if it is unspecified is "ipxAddresses.properties".
 * <p>
 * The saved data can be read back by the method restoreIpxAddresses.
 *
 * @param eventList Not used
 */
  
  static void saveIpxAddresses( Element eventList )
  {
    String fileName = util.Parameter.get( "ipxAddresses.fileName", 
      "ipxAddresses.properties" );
    Properties props = new Properties();
    try {
      FileInputStream in = new FileInputStream( fileName );
      props.load( in );
      in.close();
    }
    catch (IOException ex) {
      Debug.TRACE( LoggingId, fileName + " could not be opened for reading." );
      log.write(LoggingId, logging.Severity.WARNING, fileName + 
              " could not be opened for reading." );
    }
    Element devList = ObjectStore.getAttribute( "deviceFactory", "devices" );
    ElementIterator iter = devList.iterator();
    while (iter.hasNext()) {
      Element element = iter.next();
      try {
        Element transportAddresses = element.getChild("transportAddresses");
        Element ipxAddress = transportAddresses.getChild("IPX");
        ipxAddress = ipxAddress.getChild("ipxAddress");
        String realAddress = ipxAddress.stringValue();
        // Keys are stored with '_' in place of ':'. restoreIpxAddresses turns them back.
        realAddress = realAddress.replace( ':', '_' );
        // Only the key carries data. The value is always empty.
        props.put( realAddress, "" );
      }
      catch (Exception ex) {
      }
    }
    try {
      FileOutputStream out = new FileOutputStream( fileName );
      props.save( out, "MarkVision Server IPX Address List" );
      out.close();
    }
    catch (IOException ex) {
      Debug.TRACE( LoggingId, fileName + 
        " could not be opened for writing.  IPX addresses will not be persisted." );
      log.write(LoggingId, 
                logging.Severity.ERROR, fileName + 
        " could not be opened for writing.  IPX addresses " +
        "will not be persisted.");
    }
  }

/** Restores the IP address information saved by saveIpAddresses into
 * a Map compatible with the discovery configuration.
 *
 * @return A Map containing the discovery data, or null if no printer
 * or print server was saved.
 */
  public static MapElem restoreIpAddresses( Element args )
  {
    String fileName = util.Parameter.get( "addresses.fileName", 
      "addresses.properties" );
    Properties props = new Properties();
    // If the file is missing, props stays empty and the method returns null.
    try {
      FileInputStream in = new FileInputStream( fileName );
      props.load( in );
    }
    catch (IOException ex) {
    }

    boolean hasPrintServer = false;
    boolean hasPrinter = false;

    ListElem ipAddressList = new ListElem();
    Enumeration names = props.propertyNames();
    while (names.hasMoreElements()) {
      String host = (String)names.nextElement();
      String prop = props.getProperty( host );
      StringTokenizer tok = new StringTokenizer( prop, "," );
      MapElem ipAddr = new MapElem();
      // A value with fewer than three fields still adds the address with the fields read so far.
      // For example, "public,private" adds both community names but sets no category flag.
      try {
        ipAddr.addChild("address", new StringElem(host) );
        ipAddr.addChild("readCommunityName",
          new StringElem(tok.nextToken()) );
        ipAddr.addChild("writeCommunityName",
          new StringElem(tok.nextToken()) );
       
        String category = tok.nextToken(); // category string
        if ( category.equals( "PrintServer" ) )
          hasPrintServer = true;
        else if ( category.equals( "Printer" ) )
          hasPrinter = true;
      }
      catch (NoSuchElementException ex) {
      }
      ipAddressList.add(ipAddr);
    }
    // If no entry has category "PrintServer" or "Printer", null is returned and every address read
    // is dropped.
    if (!hasPrintServer && !hasPrinter)
      return null;
    ListElem methods = new ListElem();
    methods.add("IP Unicast");
    ListElem adapterTypes = new ListElem();
    // The adapter types apply to all addresses together. Both categories present give ["Lexmark",
    // "Generic SNMP"].
    if (hasPrintServer)
      adapterTypes.add("Lexmark");
    if (hasPrinter)
      adapterTypes.add("Generic SNMP");
    MapElem ipMap = new MapElem();
    ipMap.addChild("include addresses", ipAddressList);
    ipMap.addChild("adapter types", adapterTypes);
    ipMap.addChild("methods", methods);
    return ipMap;
  }

/** Restores the IPX address information saved by saveIpxAddresses into
 * a Map compatible with the discovery configuration.
 *
 * @return A Map containing the discovery data, or null if no address was saved.
 */
  public static MapElem restoreIpxAddresses( Element args )
  {
    String fileName = util.Parameter.get( "ipxAddresses.fileName", 
      "ipxAddresses.properties" );
    Properties props = new Properties();
    ListElem ipxAddressList = new ListElem();
    try {
      FileInputStream in = new FileInputStream( fileName );
      props.load( in );
    }
    catch (IOException ex) {
    }

    Enumeration names = props.propertyNames();
    while (names.hasMoreElements()) {
      String ipxAddress = (String)names.nextElement();
      // This reverses the ':' to '_' replacement made by saveIpxAddresses.
      ipxAddress = ipxAddress.replace( '_', ':' );
      MapElem ipxAddr = new MapElem();
      ipxAddr.addChild( "address", new StringElem(ipxAddress) );
           
      ipxAddressList.add(ipxAddr);
    }
    // An empty or missing file gives null.
    if (ipxAddressList.getNumChildren() > 0) {
      ListElem methods = new ListElem();
      methods.add("IPX Broadcast");
      MapElem ipxMap = new MapElem();
      ipxMap.addChild("include addresses", ipxAddressList);
      ipxMap.addChild("methods", methods);
      return ipxMap;
    }
    else {
      return null;
    }
  }

/** Creates the objects needed for discovery (visitor lists, visitor threads
  * and visitor pool) in the service data, unless they already exist.
  *
  * @param serviceData The discovery service data element
  */
  static void createDiscoveryObjects(Element serviceData)
{

/** Create visitor list object */
          if (!serviceData.hasChild("_visitorList")) {
            // Each object is created only if absent. Every DiscoveryTask on the same service data
            // therefore shares one set of lists, threads and pool.
            serviceData.addChild("_visitorList", 
              new core.ObjectElem( new ArrayList() ));
          }
          // Start the visitor thread if not already started
          if (!serviceData.hasChild("_visitorThread")) {
            // The thread is handed the list stored above, so the list must exist first.
            List visitorList = (List)serviceData.getChild("_visitorList").objectValue();
            Thread thread = 
              new VisitorThread( "Visitor", visitorList );
            // The thread is recorded before start, so a later call never starts a second one.
            serviceData.addChild( "_visitorThread", 
                new core.ObjectElem(thread) );
            thread.start();
          }

/** Create visitor (DNS) list object */
          if (!serviceData.hasChild("_visitorDnsList")) {
            serviceData.addChild( "_visitorDnsList", 
              new core.ObjectElem( new ArrayList() ));
          }
          // Start the visitor dns thread if not already started
          if (!serviceData.hasChild("_visitorDnsThread")) {
            // The DNS thread takes both lists, so _visitorList must be created before this block.
            List visitorDnsList = (List)serviceData.getChild("_visitorDnsList").objectValue();
            List visitorList = (List)serviceData.getChild("_visitorList").objectValue();
            // Defaults to true. Any value other than "true" (ignoring case) gives false.
            boolean useHostName = 
              (
                Boolean.valueOf(util.Parameter.get(
                  "device.discovery.IP.useHostName", "true")).booleanValue()
              );
            Thread thread = 
              new VisitorDnsThread( "VisitorDns", 
                visitorDnsList, visitorList, useHostName );
            serviceData.addChild( "_visitorDnsThread", 
              new core.ObjectElem(thread) );
            thread.start();
          }

/** Create visitor pool */

          if (!serviceData.hasChild("_visitorPool")) {
            int minSize = 0;
            int maxSize = 0;
            // Each object the pool creates is a new Visitor.
            ObjectPoolCreate factory = new ObjectPoolCreate() {
              { init(); }

              public Object createObject() {
                Visitor visitor = new Visitor();
                return visitor;
              }

              private final void init() { ; }
            };
            ObjectPool visitorPool = 
              new ObjectPool( minSize, maxSize, factory);
            serviceData.addChild( "_visitorPool", 
              new core.ObjectElem( visitorPool ));
          }
}

/** Returns a copy of the discovery configuration with its IP methods
  * adjusted for SLP-only or non-SLP discovery.
  *
  * @param configuration The discovery configuration
  * @param slpOnly True if SLP only discovery is to be done, false if IP is also needed
  *
  * @return The changed (if necessary) <code>MapElem</code> configuration object.
  */
  static MapElem modifyConfiguration(MapElem configuration,
      boolean slpOnly)
{
    String slpMethod = "SLP Listen";
            
    MapElem newConfiguration = (MapElem) configuration.clone();
    // If IP or its methods list is missing, the IP handling is skipped, but IPX is still removed
    // for slpOnly.
    try {
      // If slpOnly is true and SLP is not in the method list,
      // then add it.  If slpOnly is false, then remove
      // SLP from the method list if it is there.
      
      boolean removed = false;
      Element ipElem = 
        newConfiguration.getChild("IP");
      ListElem oldMethodList = 
        (ListElem)ipElem.getChild("methods");
      
      // For slpOnly = true, ["IP Unicast", "SLP Listen"] becomes ["SLP Listen"]. For slpOnly =
      // false, ["SLP Listen"] becomes [] and IP is removed.
      for (int i = 0; i < oldMethodList.getNumChildren(); i++) {
        if (oldMethodList.getChild(i).stringValue().equals(slpMethod)) {
            removed = true;
            // If SLP_LISTEN is a method, but slpOnly is false,
            // remove it from the list
            
            if (slpOnly == false) {
                oldMethodList.removeChild(i);
                // This steps back so the entry shifted into slot i is checked next.
                i--;
            }
        }
        else {
            if (slpOnly == true) {
              oldMethodList.removeChild(i);
              i--;
            }
        }
      }
      
      // If slpOnly is true and there was not previously
      // an SLP method, add SLP to the methods
              
      if (slpOnly == true && removed == false) {
              // For slpOnly = true, ["IP Unicast"] is emptied above and then becomes ["SLP
              // Listen"].
              oldMethodList.add(slpMethod);
      }
      
      // An empty method list drops the whole IP entry.
      if (oldMethodList.getNumChildren() == 0) {
        newConfiguration.removeChild("IP");
      }
      
    }
    catch (core.NoSuchElementException ex) {
    }
    
    // remove the IPX methods child if this is a SLP only discovery task
    
    if (newConfiguration.hasChild("IPX") && slpOnly == true) {
      newConfiguration.removeChild("IPX");
    }
  
  return newConfiguration;
  }

/** Name of this class */
  private static final String LoggingId = "services.discovery";
}
