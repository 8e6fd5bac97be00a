/*
 * Keeps, per service name, the set of devices on which an alert-based service has an observer, and
 * changes that set on request. setPrinterSelection reads a selection type and its data and records
 * the isAllActive and isNotFromDiskActive flags in the service manager's data. It also registers
 * or drops a device-factory observer for new devices and dispatches to an add or remove helper.
 * Those helpers attach or detach observers on device objects and keep the static per-service map
 * of observed ids in step. Device ids are store paths resolved under "globals.".
 */
package services.alertBasedServices;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;

import logging.Severity;
import logging.log;

import services.jobAccountingFromDisk.JobAccountingFromDisk;

import transport.rules.CommunicationException;

public class AlertBasedServices {

    /**
     * Observer name passed with every addObserver and removeObserver call, so each removal matches
     * what was added.
     */
    private static final String AlertBasedObserver = "_AlertBasedServiceObserver";
    private static final String LoggingId = "objectModel.services";
    private static final String MsgSelection = "AlertBasedService: setPrinterSelection()";

    private static final BooleanElem TRUE= BooleanElem.TRUE;
    private static final BooleanElem FALSE= BooleanElem.FALSE;

    /**
     * Maps a service name to a MapElem whose keys and values are both the observed device id.
     * getObservedDevices creates entries on demand, and they stay for the life of the class.
     */
    private static Hashtable _alertBasedServices = new Hashtable();

    /**
     * Returns the chosen helper's result, or FALSE for an unrecognized type name. "allNotFromDisk"
     * is rewritten only when isNotFromDiskAllToBeSupported is set; otherwise it reaches the final
     * branch and gives FALSE.
     */
    static Element setPrinterSelection( String service,
                                        Element args,
                                        boolean startedOnStartup,
                                        boolean isNotFromDiskAllToBeSupported,
                                        boolean reportBidiEventsAsStatus ) {
        Element data= args.getChild("data");
        String choice= data.getChild("typeName").stringValue();
        Element choiceData= data.getChild("typeData");

        // Stays false when the service data has no isAllActive child yet, as on the first
        // selection for a service.
        boolean wasAllAlreadyActiveForThisService= false;
        try {
            wasAllAlreadyActiveForThisService=
                    getServiceData( service ).getChild("isAllActive").booleanValue();
        } catch (NoSuchElementException e) {
            // Ignore
        }

        log.write( LoggingId, Severity.INFORMATION, MsgSelection );

        // Cleanup the isAllActive and isNotFromDiskActive
        if( isNotFromDiskAllToBeSupported ) {
            // "offAllFromDisk" command option support
            // and proper "all" keyword translation
            boolean isNotFromDiskActive= choice.equals("allNotFromDisk");
            if( isNotFromDiskActive ) {
                // "allNotFromDisk" observes the same devices as "all"
                choice= "all";
            }
            boolean isAllActive= choice.equals("all");

            // Dynamic "all" support so that "all" during operation can be
            // translated to "allNotFromDisk" and the reverse "offAllFromDisk" can
            // be translated back into "all"
            if( wasAllAlreadyActiveForThisService
                && choice.equals("offAllFromDisk") ) {
                // With "all" already on, "offAllFromDisk" keeps isAllActive true and sets
                // isNotFromDiskActive. The turnOffAllFromDisk call below then drops disk-capable
                // devices, and later addDevices calls skip them.
                isNotFromDiskActive= true;
                isAllActive= true;
            }

            // The flags are written before the dispatch because addDevices reads
            // isNotFromDiskActive back through getServiceData.
            getServiceData( service ).addChild(
                "isNotFromDiskActive",
                (isNotFromDiskActive?TRUE:FALSE) );

            getServiceData( service ).addChild(
                "isAllActive",
                (isAllActive?TRUE:FALSE) );

            // Observe newly created devices only when "all" is switched on,
            // and stop observing them only when it is switched off
            Element newDeviceObservationArgs
            = new ListElem().add("newDevice")
            .add("_AlertBasedServiceObserver")
            .add(service);
            // The observer is added only on an off-to-on change and removed only on an on-to-off
            // change, so a repeated "all" does not add a second device-factory observer.
            if( isAllActive && !wasAllAlreadyActiveForThisService ) {
                ObjectStore.callMethod( "deviceFactory",
                                        "addObserver",
                                        newDeviceObservationArgs);
            } else if( !isAllActive && wasAllAlreadyActiveForThisService ) {
                ObjectStore.callMethod( "deviceFactory",
                                        "removeObserver",
                                        newDeviceObservationArgs);
            }
        }

        // Prepare the result
        Element result;
        // Dispatches on the possibly rewritten choice, so "allNotFromDisk" takes the "all" path.
        if( choice.equals("all") ) {
            result= addAllDevices( service,
                                   reportBidiEventsAsStatus );
        } else if( choice.equals("none") ) {
            result= removeAllDevices( service );
        } else if( choice.equals("addDeviceIdList") ) {
            result= addDeviceIdList( service, choiceData,
                                     reportBidiEventsAsStatus  );
        } else if( choice.equals("removeDeviceIdList") ) {
            result= removeDeviceIdList( service, choiceData );
        } else if( choice.equals("absoluteDeviceIdList") ) {
            result= absoluteDeviceIdList( service, choiceData,
                                          reportBidiEventsAsStatus );
        } else if( choice.equals("offAllFromDisk") ) {
            result= turnOffAllFromDisk( service );
        } else {
            // type name unrecognized
            result= BooleanElem.FALSE;
        }

        // Stores the service's observed-devices map from the static table as isActiveMap.
        if( startedOnStartup ) {
            getServiceData( service ).addChild(
                "isActiveMap",
                getObservedDevices( service ) );
        }

        return result;
    }

    /**
     * Collects every device under globals.deviceFactory.devices whose capabilities contain the
     * service name with its first letter lowercased ("PrinterAlerts" becomes "printerAlerts"). An
     * empty service name makes substring throw. Ids take the "deviceFactory.devices.<name>" form.
     */
    private static Element addAllDevices( String service,
                                          boolean reportBidiEventsAsStatus ) {
        String serviceName=
            service.substring(0,1).toLowerCase()+ service.substring(1);

        ListElem list= new ListElem();
        Element devices= ObjectStore.getElement("globals.deviceFactory.devices");
        ElementIterator iter= devices.iterator();
        while( iter.hasNext() ) {
            String id= "deviceFactory.devices."+ iter.nextName();
            Element device= iter.next();
            if( device.getChild("capabilities").hasChild(serviceName) ) {
                list.add(id);
            }
        }
        return addDevices( service,
                           list.getChildren(),
                           reportBidiEventsAsStatus );
    }

    /**
     * Detaches every device currently recorded for the service.
     */
    private static Element removeAllDevices( String service ) {
        return removeDevices( service,
                              getObservedDevices(service)
                              .getChildren() );
    }

    private static Element addDeviceIdList( String service,
                                            Element list,
                                            boolean reportBidiEventsAsStatus ) {
        return addDevices( service,
                           list.getChildren(),
                           reportBidiEventsAsStatus );
    }

    private static Element removeDeviceIdList( String service,
                                               Element list ) {
        return removeDevices( service,
                              list.getChildren() );
    }

    /**
     * Makes the observed set match idList. With observed {A, B} and a request of [B, C], A is
     * removed, C is added and B is untouched. Only the add result is returned, and addDevices
     * skips a repeated id once it has been recorded.
     */
    private static Element absoluteDeviceIdList( String service,
                                                 Element idList,
                                                 boolean reportBidiEventsAsStatus ) {
        // absoluteDeviceIdList
        MapElem observedDevices= getObservedDevices(service);
        // The clone starts with every observed id; requested ids are struck from it, leaving the
        // ones to drop.
        MapElem removeList= (MapElem)observedDevices.clone();
        ListElem addList= new ListElem();
        ElementIterator iter= idList.iterator();
        while( iter.hasNext() ) {
            String id= iter.next().stringValue();
            if( observedDevices.hasChild(id) ) {
                removeList.removeChild(id);
            } else {
                addList.add(id);
            }
        }
        removeDevices( service, removeList.getChildren() );
        return addDevices( service,
                           addList.getChildren(),
                           reportBidiEventsAsStatus );

    }

    /**
     * Detaches observed devices that report job accounting from disk as possible. A device whose
     * check throws CommunicationException stays observed. The result always comes from
     * removeDevices.
     */
    private static Element turnOffAllFromDisk( String service ) {
        // remove the list of devices that support jobAccountingFromDisk
        Enumeration id= getObservedDevices(service)
                        .getChildren();
        ListElem jobAccountingFromDiskDevices= new ListElem();
        while( id.hasMoreElements() ) {
            String devId=((Element)id.nextElement()).stringValue();
            Element dev= ObjectStore.getElement("globals."+ devId);
            try {
                if( JobAccountingFromDisk.isJobAccountingFromDiskPossible(dev) ) {
                    jobAccountingFromDiskDevices.add(devId);
                }
            } catch( CommunicationException ce ) {
                // Ignore
            }
        }
        return removeDevices( service,
                              jobAccountingFromDiskDevices.getChildren() );
    }

    /**
     * Skips ids already recorded. Returns FALSE if any id is missing from the store but still
     * processes the rest; a device skipped by the disk policy leaves the result unchanged.
     */
    private static Element addDevices( String service,
                                       Enumeration newDevIds,
                                       boolean reportBidiEventsAsStatus ) {
        BooleanElem result= BooleanElem.TRUE;
        String serviceName=
            service.substring(0,1).toLowerCase()+ service.substring(1);
        MapElem observedDevices= getObservedDevices(service);

        boolean isNotFromDiskActive= false;
        try {
            isNotFromDiskActive= getServiceData(service)
                                 .getChild("isNotFromDiskActive")
                                 .booleanValue();
        } catch( NoSuchElementException nsee ) {
            // ignore
        }

        while( newDevIds.hasMoreElements() ) {
            String devId=((Element)newDevIds.nextElement()).stringValue();
            if( !observedDevices.hasChild(devId) ) {
                try {
                    Element dev= ObjectStore.getElement("globals."+devId);
                    try {
                        // When the not-from-disk policy is on, a disk-capable device is passed
                        // over without being recorded, so any later add checks it again.
                        if( isNotFromDiskActive
                            && JobAccountingFromDisk
                               .isJobAccountingFromDiskPossible(dev) ) {
                            // jobAccountingFromDisk is supported so don't support
                            // the "allNotFromDisk" printer impression policy
                            continue;
                        }

                        // The id is recorded only after addObserver returns, so an exception here
                        // leaves it out of the map.
                        ObjectStore.callMethod( dev,
                                                "addObserver",
                                                (new ListElem())
                                                .add(serviceName)
                                                .add(AlertBasedObserver) );
                        observedDevices.addChild(devId,new StringElem(devId));

                        // stop here as the observation was connected.
                    } catch( CommunicationException ce ) {
                        // Observe the bidi status instead
                        // if requested
                        if( reportBidiEventsAsStatus ) {
                            // After a CommunicationException, the device gets a bidiStatus
                            // observer with arguments [true, devId] instead. It is not recorded in
                            // the map, so a later add for the same id tries the service observer
                            // again.
                            ListElem bidiEventReporterArgs= (new ListElem())
                                                            .add(true)
                                                            .add(devId);
                            ObjectStore.callMethod(
                                dev,
                                "addObserver",
                                (new ListElem())
                                .add("bidiStatus")
                                .add(AlertBasedObserver)
                                .add(bidiEventReporterArgs) );
                        }
                    }
                } catch( NoSuchElementException nsee ) {
                    // A missing device makes the whole call return FALSE, but the loop goes on
                    // with the next id.
                    result= BooleanElem.FALSE;
                }
            }
        }
        return result;
    }

    /**
     * Tries to remove both the service observer and the bidiStatus observer from each device,
     * ignoring any exception from either call. Always returns TRUE.
     */
    private static Element removeDevices( String service,
                                          Enumeration devIds ) {
        String serviceName=
            service.substring(0,1).toLowerCase()+ service.substring(1);
        MapElem observedDevices= getObservedDevices(service);
        while( devIds.hasMoreElements() ) {
            String devId=((Element)devIds.nextElement()).stringValue();
            try {
                ObjectStore.callMethod( ObjectStore.getElement("globals."+devId),
                                        "removeObserver",
                                        (new ListElem())
                                        .add(serviceName)
                                        .add(AlertBasedObserver) );
            } catch( Exception e ) {
                // ignore
            }
            try {
                ObjectStore.callMethod( ObjectStore.getElement("globals."+devId),
                                        "removeObserver",
                                        (new ListElem())
                                        .add("bidiStatus")
                                        .add(AlertBasedObserver) );
            } catch( Exception e ) {
                // ignore
            }
            // The id is dropped from the map whether or not either removal succeeded.
            observedDevices.removeChild(devId);
        }
        return BooleanElem.TRUE;
    }

    /**
     * Creates and stores an empty map on the first request for a service, so callers never get
     * null and their changes land in the stored map.
     */
    private static MapElem getObservedDevices(String service) {
        MapElem activeDevices= (MapElem)(_alertBasedServices.get(service));
        if( activeDevices == null ) {
            // No devices are observed for a service seen for the first time
            activeDevices= new MapElem();
            _alertBasedServices.put(service,activeDevices);
        }
        return activeDevices;
    }

    /**
     * Fetches the service's data element through the service manager's GetServiceData method;
     * callers read and add flags on the returned element.
     */
    private static Element getServiceData( String service ) {
        return ObjectStore
               .callMethod( "serviceManager",
                            "GetServiceData",
                            (new ListElem()).add(service) );
    }

}
