/*
 * Runs named control commands against a process-wide registry of services. The registry is held in
 * static fields shared by every instance: a Properties table mapping each service name to its
 * object-store reference, and an ordered list of names. Starting loads the table from
 * Services.properties and strips underscore directives, with "_order" seeding the ordered list. It
 * then makes sure each ordered service has a persistent data map, asks the store to reschedule,
 * and launches each one. Stop, persist and reset walk the same ordered list, so a name that
 * appears only in the table gets a cached "_name" but is never started, stopped or reset.
 */
package services;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.PersistentElem;
import core.StringElem;
import core.Task;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import util.Format;

public class ServiceManager extends OperationElem
{
   /**
    * Read through the system class loader on every start; if the resource is missing, the load
    * fails inside loadRegisteredServices and the failure is only logged.
    */
   private static final String SERVICE_PROPERTIES = "Services.properties";
   /** _registeredServices maps service names to their object store references. */
   private static final Properties _registeredServices = new Properties();
   /** _registeredServicesOrder holds a list of names of the contents of the _registeredServices */         
   private static final ListElem _registeredServicesOrder = new ListElem();

   /**
    * Holds the id returned by the Discovery reschedule in testScheduleDiscovery;
    * testUnscheduleDiscovery later reads it.
    */
   private static Element _testDiscoveryId;
   /**
    * Holds the id returned by the Flash reschedule in testScheduleFlash; testUnscheduleFlash later
    * reads it.
    */
   private static Element _testFlashId;

   /**
    * The first child names the command that eval runs, so a given instance always performs the
    * same command.
    */
   private ListElem _parameters;

   /**
    * Arguments are taken from the front of args with removeChild(0), so args is emptied as it is
    * read. An unknown command is logged and returns a text message instead of throwing.
    */
   public Element eval(Element self, ListElem args)
     throws ObjectStoreException
   {
      Element result;
      String command = _parameters.getChild(0).stringValue();

      // "Start" and "startServices" both run startServices; "Start" returns a text message instead
      // of its boolean.
      if (command.equals("Start")) {
         startServices();
         result = new StringElem("ServiceManager Started...");
      }
      else if (command.equals("Stop")) {
         stopServices();
         result = new StringElem("ServiceManager Stopped...");
      }
      else if (command.equals("RegisterService")) {
         // Java evaluates arguments left to right, so the first removal is the name and the second
         // is the properties; args ["Discovery","ref"] registers Discovery with reference "ref".
         result = registerService(args.removeChild(0).stringValue(),
                                  args.removeChild(0).stringValue());
      }
      else if (command.equals("UnregisterService")) {
         result = unregisterService(args.removeChild(0).stringValue());
      }
      else if (command.equals("GetService")) {
         result = getService(args.removeChild(0).stringValue());
      }
      else if (command.equals("GetServiceReference")) {
         result = getServiceReference(args.removeChild(0).stringValue());
      }
      else if (command.equals("ListServices")) {
         result = listServices();
      }
      else if (command.equals("startRegisteredService")) {
         result = startRegisteredService(args.removeChild(0).stringValue());
      }
      else if (command.equals("startServices")) {
         result = startServices();
      }
      else if (command.equals("stopServices")) {
         result = stopServices();
      }
      else if (command.equals("persistServices")) {
         // All of args is passed on, and its first child is forwarded to each service's Control
         // "persist" call.
         result = persistServices(args);
      }
      else if (command.equals("resetServices")) {
         result = resetServices();
      }
      else if (command.equals("resetService")) {
         result = resetService(args.removeChild(0).stringValue());
      }
      else if (command.equals("GetServiceData")) {
         result = getPersistentData(args.removeChild(0).stringValue());
      }
      else if (command.equals("setServiceData")) {
         // The first removal is the service name and the second is the data element stored for it.
         setPersistentData(args.removeChild(0).stringValue(), args.removeChild(0));
         result = NullElem.getInstance();
      }
      else if (command.equals("Snapshot")) {
         // The first child of args must wrap a PrintWriter, which snapshot writes to.
         this.snapshot(args);
         result = NullElem.getInstance();
      }
      else {
         log.write("services", Severity.WARNING, "ServiceManager: " + command + " not Implemented.");
         result = new StringElem("ServiceManager: " + command + " not Implemented.");
      }
      return result;
   }

   //
   // PRIVATE METHODS
   //
   private Element registerService(String name, String properties) {

      // Appends to the order list without checking for duplicates, so registering a name twice
      // lists it twice.
      addRegisteredService(name, properties);

      // A failed lookup signals that there is no persistent entry yet, so an empty map is created;
      // existing data is left unchanged.
      try {
         ServiceManager.getPersistentData(name);
      }
      catch(ObjectStoreException oe) {
         ServiceManager.setPersistentData(name, new MapElem());
      }

      // Add the service name
      ServiceManager.getService(name).addChild("_name", new StringElem(name));

      log.write("services", Severity.INFORMATION, "serviceManager.registerService: "+ name +" " + properties);
      return BooleanElem.TRUE;
   }

   /**
    * Removes the name from the table and the order list only; the service is not stopped and its
    * persistent data is kept.
    */
   private Element unregisterService(String name) {
      removeRegisteredService(name);
      log.write("services", Severity.INFORMATION, "serviceManager.unregisterService: "+ name);
      return BooleanElem.TRUE;
   }

   /**
    * Resolves the name to its reference string, then to the store object that the reference names.
    */
   private static Element getService(String name) {
      return ObjectStore.getAttribute(getRegisteredService(name));
   }

   private static Element getServiceReference(String name) {
      return new StringElem(getRegisteredService(name));
   }

   /**
    * Order matters: the registry is loaded first, persistent maps exist before any service runs,
    * schedules are restored, and then each service is launched.
    */
   private Element startServices() {
      log.write("services", Severity.INFORMATION, "serviceManager.startServices");
      ServiceManager.loadRegisteredServices();
      reregisterServices();
      ObjectStore.callMethod("serviceManager", "_rescheduleServices", new ListElem());
      startRegisteredServices();

      return BooleanElem.TRUE;
   }
   private Element stopServices() {
      log.write("services", Severity.INFORMATION, "serviceManager.stopServices");
      stopRegisteredServices();

      return BooleanElem.TRUE;
   }

   private Element persistServices(ListElem args) {
      log.write("services", Severity.INFORMATION, "serviceManager.persistServices");
      persistRegisteredServices(args);

      return BooleanElem.TRUE;
   }

   /**
    * Schedules are removed before the registry and all persistent data are cleared. The registry
    * is then reloaded so that every listed service can be reset.
    */
   private Element resetServices() {
      log.write("services", Severity.INFORMATION, "serviceManager.resetServices");
      ///////////////////////////////////////////////////////////////////////
      // We want to shutdown all executing schedules
      ///////////////////////////////////////////////////////////////////////
      ObjectStore.callMethod("serviceManager", "_unscheduleServices", new ListElem());

      unregisterServices();
      ServiceManager.deletePersistentData();
      ServiceManager.loadRegisteredServices();
      resetRegisteredServices();

      return BooleanElem.TRUE;
   }

   /**
    * Calls the service's "_reset" and then drops its persistent entry. An ObjectStoreException at
    * either step returns FALSE; if "_reset" fails, the data is kept.
    */
   private Element resetService(String serviceName) {
      Element result;

      try {
         log.write("services", Severity.INFORMATION, "serviceManager.resetService: " + serviceName);
         ObjectStore.callMethod(ServiceManager.getService(serviceName), "_reset", null);
         ServiceManager.deletePersistentData(serviceName);
         result = BooleanElem.TRUE;
      }
      catch(ObjectStoreException e) {
         result = BooleanElem.FALSE;
      }

      return result;
   }

   /**
    * Returns the live static order list itself, so a caller that iterates it sees later
    * registrations and removals.
    */
   private Element listServices() {
      return ServiceManager.getRegisteredServices();
   }

   //
   // PRIVATE STATIC METHODS
   //
   private static void addToListElement(Element root, String childName, Element value) {
      try {
         ListElem children = (ListElem)root.getChild(childName);
         children.add(value);
      }
      catch(ObjectStoreException oe) {
         ListElem children = new ListElem();
         children.add(value);

         root.addChild(childName, children);
      }
   }

   /**
    * Gives every ordered service an empty persistent map if it has none, without overwriting
    * existing data.
    */
   private void reregisterServices() {
      ElementIterator iterator = ((ListElem)listServices()).iterator();
      while (iterator.hasNext()) {
         String name = iterator.next().stringValue();
         try {
            ServiceManager.getPersistentData(name);
         }
         catch(ObjectStoreException oe) {
            ServiceManager.setPersistentData(name, new MapElem());
         }
      }
   }

   private void unregisterServices() {
      ElementIterator iterator = ((ListElem)listServices()).iterator();
      while (iterator.hasNext()) {
         unregisterService(iterator.next().stringValue());
      }
   }

   /**
    * Starts one Task per ordered name; each Task calls the
    * "serviceManager._startRegisteredService" operation with that name as its only argument.
    */
   private void startRegisteredServices() {
      ElementIterator iterator = ((ListElem)listServices()).iterator();
      while (iterator.hasNext()) {
         String name = iterator.next().stringValue();
         Task someStartms = new Task("serviceManager._startRegisteredService", (ListElem)(new ListElem()).add(name));
         someStartms.start();
      }
   }

   /**
    * Any exception from "_systemStartup" is logged and the service is unregistered, so later stop,
    * persist and reset passes skip it; the result is then FALSE.
    */
   private Element startRegisteredService(String name) {
      try {
         return ObjectStore.callMethod(ServiceManager.getService(name), "_systemStartup", null);
      }
      catch(Exception _systemStartup) {
         log.write("services", Severity.ERROR, name + " service not started ", _systemStartup);
         unregisterService(name);
      }

      return BooleanElem.FALSE;
   }

   /**
    * A failure in one service's "_systemShutdown" is logged and the loop moves on to the rest.
    */
   private void stopRegisteredServices() {
      ElementIterator iterator = ((ListElem)listServices()).iterator();
      while (iterator.hasNext()) {
         String name = iterator.next().stringValue();
         try {
            ObjectStore.callMethod(ServiceManager.getService(name), "_systemShutdown", null);
         }
         catch(Exception _systemShutdown) {
            log.write("services", Severity.WARNING, name + " service not stopped", _systemShutdown);
         }
      }
   }

   /**
    * Sends each service the Control arguments ["persist", args[0]]; failures are logged one
    * service at a time.
    */
   private void persistRegisteredServices(ListElem args) {
      ElementIterator iterator = ((ListElem)listServices()).iterator();
      while (iterator.hasNext()) {
         String name = iterator.next().stringValue();
         try {
            ObjectStore.callMethod(ServiceManager.getService(name), "Control", new ListElem().add("persist").add(args.getChild(0)));
         }
         catch(Exception oe) {
            log.write("services", Severity.WARNING, name + " service not persisted", oe);
         }
      }
   }

   private void resetRegisteredServices() {
      ElementIterator iterator = ((ListElem)listServices()).iterator();
      while (iterator.hasNext()) {
         String name = iterator.next().stringValue();
         try {
            resetService(name);
         }
         catch(Exception e) {
            log.write("services", Severity.WARNING, name + " service not reset", e);
         }
      }
   }


   //
   // STATIC METHODS
   //
   public static Element getPersistentData() {
      return ObjectStore.getAttribute("serviceManager", "_persistentData");
   }

   public static Element getPersistentData(String serviceName) {
      return ServiceManager.getPersistentData().getChild(serviceName);
   }

   /**
    * Wraps the data in a PersistentElem and replaces any entry that already has the same name.
    */
   private static void setPersistentData(String serviceName, Element data) {
      Element persistentData = ServiceManager.getPersistentData();
      persistentData.addChild(serviceName, new PersistentElem(data));

      // Access the element so we will write the change now...
      persistentData.getChild(serviceName);
   }

   private static void removePersistentData(String serviceName) {
      ServiceManager.getPersistentData().removeChild(serviceName);
   }

   /**
    * Removes the whole "_persistentData" attribute, with every service's entry in it.
    */
   private static void deletePersistentData() {
      ObjectStore.getAttribute("serviceManager").removeChild("_persistentData");
   }

   private static void deletePersistentData(String serviceName) {
      ServiceManager.removePersistentData(serviceName);
   }

   public static ListElem getRegisteredServices() {
      return _registeredServicesOrder;
   }

   /**
    * Returns null for a name that is not in the table (Properties.get).
    */
   public static String getRegisteredService(String name) {
      return (String)_registeredServices.get(name);
   }

   private static void addRegisteredService(String name, String properties) {
      _registeredServices.put(name, properties);
      _registeredServicesOrder.add(name);
   }

   /**
    * nth tracks the list position, so only the first matching entry is removed.
    */
   private static void removeRegisteredService(String name) {
      _registeredServices.remove(name);
      int nth = 0;
      ElementIterator iterator = _registeredServicesOrder.iterator();
      while (iterator.hasNext()) {
         if (name.equals(iterator.next().stringValue())) {
            _registeredServicesOrder.removeChild(nth);
            break;
         }
         nth++;
      }
   }

   /**
    * Properties.load adds to the existing table without clearing it, so earlier registerService
    * entries survive a reload. Any exception, including a missing resource, is logged, and the
    * directive and caching steps are then skipped.
    */
   private static void loadRegisteredServices() {
      try {
         _registeredServices.load(ClassLoader.getSystemResourceAsStream(SERVICE_PROPERTIES));

         // Let's look for any directives such as _order
         processServicesDirectives();

         // Let's cache all the well known services names into the service handle
         cacheWellKnownServiceNames();
      }
      catch(Exception e) {
         log.write("services", Severity.ERROR, "Could not load registered services from " + SERVICE_PROPERTIES);
      }
   }

   /**
    * Enumerates a clone, so removing keys from the live table does not disturb the enumeration.
    * Every key that starts with "_" is removed. "_order" is matched case-insensitively, so
    * "_ORDER" is processed too.
    */
   private static void processServicesDirectives() {
      String propertyName;
      Properties registeredServiceWithoutDirectives = (Properties)_registeredServices.clone();
      Enumeration keys = registeredServiceWithoutDirectives.propertyNames();
      while(keys.hasMoreElements()) {
         propertyName = (String)keys.nextElement();

         if (propertyName.startsWith("_")) {

            if ("_order".equals(propertyName.toLowerCase()))
               processServicesOrder(_registeredServices.getProperty(propertyName));

            _registeredServices.remove(propertyName);
         }
      }
   }

   /**
    * Covers every remaining table entry, including names absent from the order list, and stores
    * "_name" on each service handle.
    */
   private static void cacheWellKnownServiceNames() {
      String propertyName;
      Properties registeredServices = (Properties)_registeredServices.clone();
      Enumeration keys = registeredServices.propertyNames();
      while(keys.hasMoreElements()) {
         propertyName = (String)keys.nextElement();
         Element serviceHandle = ServiceManager.getService(propertyName);

         // Add the service name
         serviceHandle.addChild("_name", new StringElem(propertyName));
      }
   }

   /**
    * Splits on commas and trims; "_order=Discovery, Flash,Discovery" appends Discovery and then
    * Flash once each, after any names already listed. Exceptions are swallowed.
    */
   private static void processServicesOrder(String order) {
      try {
         StringTokenizer tokens = new StringTokenizer(order, ",");
         while(tokens.hasMoreTokens()) {
            String service = tokens.nextToken().trim();
            if (!isOrderedService(service))
               _registeredServicesOrder.add(service);
         }
      }
      catch(Exception e) {}
   }

   /**
    * A linear scan by string equality over the ordered names.
    */
   private static boolean isOrderedService(String name) {
      ElementIterator iterator = _registeredServicesOrder.iterator();
      while (iterator.hasNext()) {
         if (name.equals(iterator.next().stringValue()))
            return true;
      }
      return false;
   }

   //
   // Private Operations
   //

   private void snapshot(ListElem args) {
      ListElem emptyArgList = new ListElem();
      // Throws ClassCastException unless the first argument wraps a PrintWriter.
      PrintWriter writer = (PrintWriter)args.getChild(0).objectValue();

      writer.println();
      // The service list, handles and schedules are fetched through "serviceManager" store
      // operations, not through the static fields.
      Element services = ObjectStore.callMethod("serviceManager", "ListServices", emptyArgList);
      ElementIterator serviceIterator = services.iterator();
      while (serviceIterator.hasNext()) {
         String serviceName = serviceIterator.next().stringValue();
         Element service = ObjectStore.callMethod("serviceManager", "GetService", new ListElem().add(serviceName));
         String status = ObjectStore.callMethod(service, "Status", new ListElem().add("get")).stringValue();
         // Each service line is the name and a colon, padded with spaces by Format.pad, followed
         // by the status text from Status "get".
         writer.println(Format.pad(serviceName + ":", ' ', 25, false) + "  " + status);

         Element tasks = ObjectStore.callMethod(service, "Status", new ListElem().add("getTasks"));
         ElementIterator taskIterator = tasks.iterator();
         while (taskIterator.hasNext()) {
            // Each task line prints the task's name from nextName and its value from next.
            writer.println("      task " + Format.pad(taskIterator.nextName() + ":", ' ', 26, false) + "  " + taskIterator.next().stringValue());
         }

         Element schedules = ObjectStore.callMethod("serviceManager", "ListSchedule", new ListElem().add(serviceName));
         ElementIterator scheduleIterator = schedules.iterator();
         while (scheduleIterator.hasNext()) {
            writer.println("    Schedule(" + scheduleIterator.nextIndex() + "):");
            Element currentSchedule = scheduleIterator.next();
            // If a schedule lacks one of these attributes, the exception is swallowed and only the
            // lines written before it remain.
            try {
               writer.println("      status  : " + ObjectStore.getAttribute(currentSchedule, "schedule.status").stringValue());
               writer.println("      next run: " + ObjectStore.getAttribute(currentSchedule, "schedule.nextRun").stringValue());
               writer.println("      last run: " + ObjectStore.getAttribute(currentSchedule, "lastRun.startTime").stringValue());
               writer.println("      state   : " + ObjectStore.getAttribute(currentSchedule, "lastRun.state").stringValue());
            }
            catch(Exception e) {
            }
         }
         writer.println();
      }
   }

   /**
    * Builds a one-time and a daily schedule map and hands one to each scheduling helper.
    */
   private void testSchedule() {
      Element onceSchedule = new MapElem();
      onceSchedule.addChild("frequency", new StringElem("once"));
      onceSchedule.addChild("time", new StringElem("6:45:30 PM"));
      onceSchedule.addChild("date", new StringElem("11/13/00"));

      Element dailySchedule = new MapElem();
      dailySchedule.addChild("frequency", new StringElem("daily"));
      dailySchedule.addChild("time", new StringElem("4:02:30 PM"));

      testScheduleDiscovery(onceSchedule);
      testScheduleFlash(dailySchedule);
   }

   private void testUnschedule() {
      testUnscheduleDiscovery();
      testUnscheduleFlash();
   }

   private void testScheduleDiscovery(Element schedule) {
      Element data           = new MapElem();
      Element ipCreds        = new MapElem();
      Element ipAddress      = new MapElem();
      Element ipxAddress     = new MapElem();

      ipCreds.addChild("readCommunityName", new StringElem("public"));
      ipCreds.addChild("writeCommunityName", new StringElem("public"));
      ipCreds.addChild("address", new StringElem("203.0.113.0/24"));

      ipAddress.addChild("methods", new ListElem().add("IP Unicast"));
      ipAddress.addChild("adapter types", new ListElem().add("Lexmark").add("Generic Snmp"));
      ipAddress.addChild("include addresses", new ListElem().add(ipCreds));

      data.addChild("IP", ipAddress);

      ipxAddress.addChild("address", new StringElem("00000000"));

      ipAddress = new MapElem();
      ipAddress.addChild("methods", new ListElem().add("IPX Broadcast"));
      ipAddress.addChild("include addresses", new ListElem().add(ipxAddress));

      data.addChild("IPX", ipAddress);

      Element payload = new MapElem();
      payload.addChild("data", data);
      payload.addChild("taskId", new StringElem("12345678"));

      // Schedules, then immediately reschedules with the same schedule and payload; the id kept is
      // the one returned by the reschedule.
      ServiceManager._testDiscoveryId = ObjectStore.callMethod("serviceManager", "ScheduleService", new ListElem().add("Discovery").add(schedule).add(payload));
      ServiceManager._testDiscoveryId = ObjectStore.callMethod("serviceManager", "RescheduleService", new ListElem().add("Discovery").add(ServiceManager._testDiscoveryId).add(schedule).add(payload));
   }

   private void testUnscheduleDiscovery() {
      ObjectStore.callMethod("serviceManager", "UnscheduleService", new ListElem().add("Discovery").add(ServiceManager._testDiscoveryId));
   }

   private void testScheduleFlash(Element schedule) {
      Element flashData = new MapElem();

      flashData.addChild("flashFileName", new StringElem("./PrintServerUpdates/1_10_17.psh"));
      flashData.addChild("deviceList", new ListElem().add("deviceFactory.devices.ps0020000CCEF4"));

      ServiceManager._testFlashId = ObjectStore.callMethod("serviceManager", "ScheduleService", new ListElem().add("Flash").add(schedule).add(new ListElem().add(flashData)));
      // The reschedule payload lists flashData twice, while the first schedule used it once.
      ServiceManager._testFlashId = ObjectStore.callMethod("serviceManager", "RescheduleService", new ListElem().add("Flash").add(ServiceManager._testFlashId).add(schedule).add(new ListElem().add(flashData).add(flashData)));
   }

   private void testUnscheduleFlash() {
      ObjectStore.callMethod("serviceManager", "UnscheduleService", new ListElem().add("Flash").add(ServiceManager._testFlashId));
   }

   // Constructor
   public ServiceManager(ListElem parameters) {
      // Stored as given; eval reads its first child on every call.
      _parameters = parameters;
   }
}
