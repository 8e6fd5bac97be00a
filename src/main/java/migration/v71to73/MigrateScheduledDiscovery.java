/*
 * Merges every scheduled discovery into a single full discovery job. migrate collects the IP and
 * IPX include addresses of all Discovery schedules through addToIncludeList and unschedules each
 * schedule. It then adds saved addresses not already covered, configures the discovery service
 * with the merged lists, persists them, and schedules one full discovery. When no address is
 * found, nothing is configured or scheduled, but all old schedules have still been removed.
 */
package migration.v71to73;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.StringElem;

import device.discovery.CompositeIpAddressProducer;
import device.discovery.CompositeIpxAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import migration.Migrate;

import services.discovery.Discovery;

import util.Debug;

public class MigrateScheduledDiscovery implements Migrate
{
  public MigrateScheduledDiscovery()
  {
  }

  public void migrate( String input, String output,
                       String type, String extra )
  {
    try {
      ObjectStore.callMethod(
        "serviceManager","RegisterService",
         new ListElem().add("Discovery")
                       .add("discoveryService") );

      // num counts recurring (not "Once") schedules and active keeps the last one seen; together
      // they decide which schedule the new job uses.
      int num = 0;
      Element active = null;

      ListElem ip = new ListElem();
      ListElem ipx = new ListElem();

      Element schedules =
        ObjectStore.callMethod
                    ( "serviceManager", "ListSchedule",
                      new ListElem().add( "Discovery" ) );

      // The loop unschedules entries, so it walks a clone of the listing.
      schedules = (Element)schedules.clone();

      ElementIterator it = schedules.iterator();
      while( it.hasNext() ) {
        Element entry = it.next();

        addToIncludeList( ip, "IP", entry );
        addToIncludeList( ipx, "IPX", entry );

        if( !entry.getChild("schedule").getChild("frequency").stringValue().equals( "Once" ) ) {
          active = entry;
          num++;
        }

        ObjectStore.callMethod
                  ( "serviceManager", "UnscheduleService",
                    new ListElem().add( "Discovery" )
                                  .add( entry.getChild("scheduleId") ) );
      }

      // add the saved ip addresses
      Element addrs = Discovery.restoreIpAddresses( null );
      if( addrs != null ) {
        // Built from the schedule addresses gathered so far, so saved addresses are checked for
        // overlap against those.
        CompositeIpAddressProducer p = new CompositeIpAddressProducer( ip );

        it = addrs.getChild("include addresses").iterator(); 

        while( it.hasNext() ) {
          Element e = it.next();
          try
          {
            // The stored address is resolved to a numeric host address, so a host name and its IP
            // compare as the same entry.
            String ipAddr = InetAddress.getByName
              (e.getChild("address")
               .stringValue()).getHostAddress();
            
            if ( !p.contains(ipAddr) )
            {
              ip.add( e );
            }
          }
          catch ( UnknownHostException err )
          {
            // An address that cannot be resolved is kept rather than dropped.
            ip.add( e );
          }
        }
      }

      // add the saved ipx addresses
      Element ipxAddrs = Discovery.restoreIpxAddresses( null );
      if( ipxAddrs != null ) {
        CompositeIpxAddress p = new CompositeIpxAddress( ipx, false );
        it = ipxAddrs.getChild("include addresses").iterator();
        while( it.hasNext() ) {
          Element e = it.next();

          // IPX addresses are compared as stored, with no lookup.
          if( !p.contains(e.getChild("address").stringValue()) ) {
            ipx.add( e );
          }
        }
      }

      Element params = new MapElem();
      MapElem data = new MapElem();

      // build the ip discovery parameters
      if( ip.getNumChildren() > 0 ) {
        Element ipParams = new MapElem();
        ipParams.addChild( "adapter types", new ListElem()
                                     .add( "Lexmark" )
                                     .add( "Generic SNMP" ) );

        ipParams.addChild( "methods", new ListElem()
                                     .add( "IP Unicast" )
                                     .add( "SLP Multicast" )
                                     .add( "SLP Listen" ) );

        ipParams.addChild("include addresses", ip);

        data.addChild("IP", ipParams);
      }

      // build the ipx discovery parameters
      if( ipx.getNumChildren() > 0 ) {

        Element ipxParams = new MapElem();
        ipxParams.addChild("methods", new ListElem().add("IPX Broadcast"));

        ipxParams.addChild("include addresses", ipx);

        data.addChild("IPX", ipxParams );
      }

      if( data.getNumChildren() > 0 ) {
        params.addChild("data", data);

        // The service is started for the Configure Set call and stopped after it, then its
        // persistent data is saved.
        ObjectStore.callMethod
            ( "discoveryService", "Control", new ListElem().add("start") );

        ObjectStore.callMethod
            ( "discoveryService", "Configure", new ListElem().add("Set")
                                                             .add(params) );

        ObjectStore.callMethod
            ( "discoveryService", "Control", new ListElem().add("stop") );

        // save this data to cfg file
        ObjectStore.callMethod
            ( "serviceManager._persistentData.Discovery", new ListElem().add( "persist" ) );

        // schedule a full discovery: reuse the schedule if there was exactly one
        // recurring discovery, otherwise run daily at 1:00 AM
        if( num == 1 ) {
          // For example, one weekly schedule plus two "Once" schedules gives num 1, and the weekly
          // schedule is reused; two weekly schedules give num 2 and fall back to the daily 1:00 AM
          // default.
          params = active.getChild("schedule");
        } else {
          params = new MapElem();
          params.addChild("days", new ListElem());
          params.addChild("frequency", new StringElem("Daily.1"));
          params.addChild("time", new StringElem("1:00 AM"));
          params.addChild("date", new StringElem(DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(Calendar.getInstance().getTime())) );
        }

        MapElem dParams = new MapElem();
        // The new job's parameters only request a full run; the merged addresses are not passed
        // here but were set through Configure above.
        dParams.addChild("type", new StringElem("full"));

        ObjectStore.callMethod
          ( "serviceManager", "ScheduleService",
            new ListElem().add("Discovery")
                          .add(params)
                          .add(dParams) );
      }

      ObjectStore.callMethod(
        "serviceManager","UnregisterService",
         new ListElem().add("Discovery") );
    } catch(Exception ex) {
      Debug.DUMP( ex );
    }
  }

  private void addToIncludeList(ListElem list, String type, Element element)
  {
    // skip entries that have no parameters/data/[IP|IPX] value;
    // otherwise add each include address not already in the list
    if( element.getChild("parameters").getChild("data").hasChild(type)) {
        ElementIterator it = element.getChild("parameters")
                                    .getChild("data")
                                    .getChild(type)
                                    .getChild("include addresses").iterator();

        while ( it.hasNext() ) {
          Element e = it.next();
          // found here means "not yet in the list": it stays true until an existing entry equals
          // e, which also ends the inner loop. For example, list [A, B] and e = B ends with found
          // false, so B is not added twice.
          boolean found = true;
          ElementIterator eit = list.iterator();
          while (eit.hasNext() && found )
          {
             found = eit.next().equals(e) ? false : true;
          }
          if ( found )
            list.add( e );
        }
    }
  }
}
