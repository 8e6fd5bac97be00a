/*
 * Rewrites stored settings from the old attribute layout to the new one. migrate runs eight steps
 * in a fixed order, all inside one try block. The steps share two static lookup tables that map
 * old dotted attribute paths to new ones: customTableMigration for custom tables and
 * tableMigration for the other settings tables. Data is reached through ObjectStore: the
 * GetPersistentData rule yields the global or default user data object, and the GetAccounts rule
 * yields the accounts object, whose getUsers and getGroups lists are walked. The two print server
 * fax task and privilege names are merged into one, and a legacy image task name becomes
 * MFPFeatures.
 */
package migration.v73to74;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

import migration.Migrate;

import util.Debug;
import util.SearchAndReplace;

/**
 * Holds no instance fields; every step looks up its data from ObjectStore again, so nothing
 * carries over between steps except the two static tables.
 */
public class MVP implements Migrate
{
   /**
    * Maps an old column attribute path to a StringElem holding its new path. migrateCustomTable
    * puts the StringElem itself into the column list, while migrateTable uses its string as the
    * new column key. Paths that are not keys here pass through unchanged.
    */
   private static Hashtable customTableMigration = new Hashtable();
   static {
      customTableMigration.put(
         "PrintServer.configuration.contactLocation",
         new StringElem(
            "PrintServer.general.contactLocation"
         )
      );
      customTableMigration.put(
         "PrintServer.configuration.contactName",
         new StringElem(
            "PrintServer.general.contactName"
         )
      );
      customTableMigration.put(
         "PrintServer.configuration.jobTimeout",
         new StringElem(
            "PrintServer.general.jobTimeout"
         )
      );
      customTableMigration.put(
         "PrintServer.configuration.slpSettings.slpEnabled",
         new StringElem(
            "PrintServer.slp.active"
         )
      );
      customTableMigration.put(
         "Device.getAddresses.*.ipAddress",
         new StringElem(
            "PrintServer.tcpIp.address"
         )
      );
   }

   /**
    * Same shape as customTableMigration but covering the TCP/IP, SLP, time and fax settings.
    * migrateTables uses it for every settings table whose name does not start with CustomTable.
    * Both tables are filled once in static initialisers and are only read afterwards.
    */
   private static Hashtable tableMigration = new Hashtable();
   static {
      tableMigration.put(
         "PrintServer.configuration.contactLocation",
         new StringElem(
            "PrintServer.general.contactLocation"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.contactName",
         new StringElem(
            "PrintServer.general.contactName"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.transportProtocol.tcp.enabled",
         new StringElem(
            "PrintServer.tcpIp.active"
         )
      );
      tableMigration.put(
         "Device.getAddresses.*.ipAddress",
         new StringElem(
            "PrintServer.tcpIp.address"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.transportProtocol.tcp.addressSource",
         new StringElem(
            "PrintServer.tcpIp.addressSource"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.transportProtocol.tcp.gatewayAddress",
         new StringElem(
            "PrintServer.tcpIp.gateway"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.transportProtocol.tcp.networkMask",
         new StringElem(
            "PrintServer.tcpIp.netMask"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.transportProtocol.tcp.bootpActive",
         new StringElem(
            "PrintServer.tcpIp.bootpActive"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.transportProtocol.tcp.serverAddress",
         new StringElem(
            "PrintServer.tcpIp.serverAddress"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.transportProtocol.tcp.dhcpActive",
         new StringElem(
            "PrintServer.tcpIp.dhcpActive"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.transportProtocol.tcp.ftpActive",
         new StringElem(
            "PrintServer.tcpIp.ftpActive"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.transportProtocol.tcp.rarpActive",
         new StringElem(
            "PrintServer.tcpIp.rarpActive"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.transportProtocol.tcp.winsAddress",
         new StringElem(
            "PrintServer.tcpIp.winsAddress"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.transportProtocol.tcp.winsStatus",
         new StringElem(
            "PrintServer.tcpIp.winsStatus"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.readCommunityName",
         new StringElem(
            "PrintServer.tcpIp.communityName"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.slpSettings.slpEnabled",
         new StringElem(
            "PrintServer.slp.active"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.general.countryCode",
         new StringElem(
            "PrintServer.ntp.countryCode"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.ntpSettings.enableDST",
         new StringElem(
            "PrintServer.ntp.enableDST"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.ntpSettings.timeSource",
         new StringElem(
            "PrintServer.ntp.timeSource"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.ntpSettings.timeServerName",
         new StringElem(
            "PrintServer.ntp.timeServerName"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.ntpSettings.timeServerIPAddress",
         new StringElem(
            "PrintServer.ntp.timeServerIPAddress"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.general.stationId",
         new StringElem(
            "PrintServer.fax.general.stationName"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.general.stationPhoneNumber",
         new StringElem(
            "PrintServer.fax.general.stationPhoneNum"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.general.speakerVolume",
         new StringElem(
            "PrintServer.fax.general.speakerVol"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.general.speakerMode",
         new StringElem(
            "PrintServer.fax.general.speakerMode"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.general.ringerVolume",
         new StringElem(
            "PrintServer.fax.general.ringerVolume"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.general.enableReceiveFax",
         new StringElem(
            "PrintServer.fax.general.enableReceiveFax"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.general.enableScannerFax",
         new StringElem(
            "PrintServer.fax.general.enableScannerFax"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.general.enableDriverFax",
         new StringElem(
            "PrintServer.fax.general.enableDriverFax"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.general.enableECM",
         new StringElem(
            "PrintServer.fax.general.enableECM"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.outbound.dialingMode",
         new StringElem(
            "PrintServer.fax.send.dialingMode"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.outbound.automaticRedial",
         new StringElem(
            "PrintServer.fax.send.autoRedial"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.outbound.redialFreqInMinutes",
         new StringElem(
            "PrintServer.fax.send.redialFreq"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.inbound.defaultFaxResolution",
         new StringElem(
            "PrintServer.fax.send.defaultRes"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.inbound.defaultContent",
         new StringElem(
            "PrintServer.fax.send.defaultContent"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.inbound.defaultDarkness",
         new StringElem(
            "PrintServer.fax.send.defaultDark"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.general.ringsToAnswer",
         new StringElem(
            "PrintServer.fax.recv.ringsToAnswer"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.inbound.faxStorage",
         new StringElem(
            "PrintServer.fax.recv.storage"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.inbound.autoReduction",
         new StringElem(
            "PrintServer.fax.recv.autoReduction"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.inbound.paperType",
         new StringElem(
            "PrintServer.fax.recv.paperType"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.inbound.paperSize",
         new StringElem(
            "PrintServer.fax.recv.paperSize"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.inbound.outputBin",
         new StringElem(
            "PrintServer.fax.recv.outputBin"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.outbound.logPaperType",
         new StringElem(
            "PrintServer.fax.log.paperType"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.outbound.logPaperSize",
         new StringElem(
            "PrintServer.fax.log.paperSize"
         )
      );
      tableMigration.put(
         "PrintServer.configuration.faxSettings.outbound.logOutputBin",
         new StringElem(
            "PrintServer.fax.log.outputBin"
         )
      );
   }
   /**
    * The version strings and arguments are ignored. removeTables runs before migrateTables, so the
    * dropped port panels are never rewritten. Each step catches its own ObjectStoreException
    * cases, but any other exception skips all later steps and is only passed to Debug.DUMP, so
    * nothing reaches the caller.
    */
   public void migrate(
      String id, String oldVersion, String newVersion, String arguments
   ) {
      try {
         migrateDeviceNamingScheme();
         migrateCustomTables();
         removeTables();
         migrateTables();
         migrateCustomViews();
         migrateTasks();
         migrateAccounts();
         migrateApplicationLinks();
      } catch (Exception e) {
         Debug.DUMP(e);
      }
   }

   /**
    * Adds the AppleTalk name to the display order of the device naming
    * scheme.
    */
   private void migrateDeviceNamingScheme()
   {
      // GetPersistentData with "global" gives the id of the shared data object, and getData then
      // walks the given path from it. This lookup sits outside the try, so a failure here is
      // handled only by migrate.
      String global = ObjectStore.callRule("GetPersistentData",
         new ListElem().add("global")).stringValue();
      // Appends to the displayOrder list in place with no check for an existing entry, so running
      // the step twice adds the entry twice. An ObjectStoreException from the lookup skips the
      // step.
      try {
         ((ListElem)ObjectStore.callMethod(
            global, "getData",
            new ListElem().add("Granite").add("_deviceName")
         ).getChild("displayOrder"))
            .add("AppleTalk Name")
         ;
      } catch (ObjectStoreException ignore) {}
   }

   /**
    * Rewrites each stored custom table definition under the global data using
    * customTableMigration. A store failure while walking the collection abandons the remaining
    * tables, whereas migrateCustomTable logs its own failures and lets the loop go on.
    */
   private void migrateCustomTables()
   {
      String global = ObjectStore.callRule("GetPersistentData",
         new ListElem().add("global")).stringValue();
      try {
      ElementIterator customTables = ObjectStore.callMethod(
         global, "getData",
         new ListElem().add("MarkVision").add("CustomTables")
      ).iterator();
      while (customTables.hasNext()) {
         Element next = customTables.next();
         migrateCustomTable(next, customTableMigration);
      }
      } catch (ObjectStoreException ignore) {}
   }

   /**
    * Remove the Port panels
    */
   private void removeTables()
   {
      // First pass: the SettingsTable of the default user data object, reached through the "user"
      // persistent data id.
      try {
         Element user = ObjectStore.callMethod(
            ObjectStore.callRule("GetPersistentData",
               new ListElem().add("user")
            ).stringValue(),
            "getData",
            new ListElem().add("MarkVision").add("SettingsTable")
         );
         // Each panel is removed in its own try, so a missing first panel does not stop the second
         // from being removed.
         try {
            user.removeChild("PortsPage_panels_1");
         } catch (NoSuchElementException ignore) {}
         try {
            user.removeChild("PortsPage_panels_2");
         } catch (NoSuchElementException ignore) {}
      } catch (ObjectStoreException ignore) {}
      // Second pass over every account from getUsers. Each entry's string is an object id, and its
      // settings sit under _data, then _persistentData. A store failure on one account ends the
      // loop for all remaining accounts.
      try {
         ElementIterator users = ObjectStore.callMethod(
            ObjectStore.callRule("GetAccounts",
               new ListElem()
            ).stringValue(),
            "getUsers",
            new ListElem()
         ).iterator();
         while (users.hasNext()) {
            Element user = ObjectStore.getObject(
               users.next().stringValue()
            ).getChild("_data").getChild("_persistentData")
               .getChild("MarkVision")
               .getChild("SettingsTable");
            try {
               user.removeChild("PortsPage_panels_1");
            } catch (NoSuchElementException ignore) {}
            try {
               user.removeChild("PortsPage_panels_2");
            } catch (NoSuchElementException ignore) {}
         }
      } catch (ObjectStoreException ignore) {}
   }

   /**
    * Applies the per-table rename to the default user's SettingsTable and then to each account's,
    * in the same two-pass shape as removeTables. A failure in the first pass does not prevent the
    * second.
    */
   private void migrateTables()
   {
      try {
         migrateTables(ObjectStore.callMethod(
            ObjectStore.callRule("GetPersistentData",
               new ListElem().add("user")
            ).stringValue(),
            "getData",
            new ListElem().add("MarkVision").add("SettingsTable")
         ));
      } catch (ObjectStoreException ignore) {}
      try {
         ElementIterator users = ObjectStore.callMethod(
            ObjectStore.callRule("GetAccounts",
               new ListElem()
            ).stringValue(),
            "getUsers",
            new ListElem()
         ).iterator();
         while (users.hasNext()) {
            Element user = ObjectStore.getObject(
               users.next().stringValue()
            ).getChild("_data").getChild("_persistentData")
               .getChild("MarkVision")
               .getChild("SettingsTable");
            migrateTables(user);
         }
      } catch (ObjectStoreException ignore) {}
   }

   /**
    * Picks the mapping by entry name. A table named, for example, CustomTable2 uses
    * customTableMigration, and any other name uses tableMigration. The name is read with nextName
    * before next consumes the entry, the same pattern migrateTable uses.
    */
   private void migrateTables(Element tables)
   {
      ElementIterator tableIterator = tables.iterator();
      while (tableIterator.hasNext()) {
         if (tableIterator.nextName().startsWith("CustomTable")) {
            migrateTable(tableIterator.next(), customTableMigration);
         }
         else {
            migrateTable(tableIterator.next(), tableMigration);
         }
      }
   }

   /**
    * Migrate a table to its new contents.
    *
    * @param table the table to migrate.
    * @param migrationList the new values to store in the table.
    */
   private void migrateCustomTable(Element table, Hashtable migrationList)
   {
      try {
         // Here columns is a list of column path strings. Each value found as a key is swapped for
         // the mapped StringElem and the rest are kept, so order is preserved:
         // [PrintServer.configuration.jobTimeout, X] becomes [PrintServer.general.jobTimeout, X].
         // The rebuilt list is then stored under columns.
         ListElem newColumns = new ListElem();
         ElementIterator i = table.getChild("columns").iterator();
         while (i.hasNext()) {
            Element value = i.next();
            if (migrationList.containsKey(value.stringValue()))
            {
               value = (Element) migrationList.get(value.stringValue());
            }
            newColumns.add(value);
         }
         table.addChild("columns", newColumns);
         // sortColumn holds a single path and is mapped the same way as the columns, so the sort
         // still points at a column that exists under its new name.
         Element sortColumn = table.getChild("sortColumn");
         if (migrationList.containsKey(sortColumn.stringValue())) {
            sortColumn = (Element)
               migrationList.get(sortColumn.stringValue());
         }
         table.addChild("sortColumn", sortColumn);
      } catch (ObjectStoreException e) {
         // A failure after columns has been stored leaves the new columns alongside the old
         // sortColumn. The error is logged and the caller moves on to the next table.
         log.write(
            "migration",
            Severity.ERROR,
            "Problem migrating custom table.",
            e
         );
      }
   }

   /**
    * Migrate a table to its new contents.
    *
    * @param table the table to migrate.
    * @param migrationList the new values to store in the table.
    */
   private void migrateTable(Element table, Hashtable migrationList)
   {
      try {
         // Here columns is a map keyed by column path, and only the keys are renamed; each
         // column's value element is carried over unchanged. For example, the key
         // PrintServer.configuration.transportProtocol.tcp.networkMask becomes
         // PrintServer.tcpIp.netMask.
         Element newColumns = new MapElem();
         ElementIterator i = table.getChild("columns").iterator();
         while (i.hasNext()) {
            String name = i.nextName();
            Element column = i.next();
            if (migrationList.containsKey(name))
            {
               name = ((Element) migrationList.get(name)).stringValue();
            }
            newColumns.addChild(name, column);
         }
         // The rebuilt map is stored under columns only after every key has been processed, so a
         // failure inside the loop leaves the table's columns as they were.
         table.addChild("columns", newColumns);
      } catch (ObjectStoreException e) {
         log.write(
            "migration",
            Severity.ERROR,
            "Problem migrating table.",
            e
         );
      }
   }


   /**
    * Rebuilds each custom view's tasks list. Both print server fax tasks are dropped with no
    * combined replacement, the legacy image task is renamed to MFPFeatures on its own element, and
    * every other task is kept in order.
    */
   private void migrateCustomViews()
   {
      // This lookup sits outside the try, so a failure to resolve the global data id is handled
      // only by migrate.
      String global = ObjectStore.callRule("GetPersistentData",
         new ListElem().add("global")).stringValue();
      try {
         ElementIterator customViews = ObjectStore.callMethod(
            global, "getData",
            new ListElem().add("MarkVision").add("CustomViews")
         ).iterator();
         while (customViews.hasNext()) {
            Element next = customViews.next();
            ListElem newList = new ListElem();
            boolean addNewElem = false;
            ElementIterator tasks = next.getChild("tasks").iterator();
            while (tasks.hasNext()) {
               Element task = tasks.next();
               String tason = task.getChild("task").stringValue();
               if (tason.equals("FaxSettingsPrintServerReceiveOnly") ||
                   tason.equals("FaxSettingsPrintServerSendReceive")
               ) {
                  addNewElem = true;
               } else if (tason.equals("OptraImage")) {
                  task.addChild("task", new StringElem("MFPFeatures"));
                  newList.add(task);
               } else {
                  newList.add(task);
               }
            }
            // The warning is written once per view that lost at least one fax task, not once per
            // removed task.
            if (addNewElem) {
               log.write(
                  "migration",
                  Severity.WARNING,
                  "Removing print server fax task from custom view."
               );
            }
            //Removed the FaxSettings selection and converted OptraImages
            //to MFPFeatures so add the new list to the custom view
            next.addChild("tasks", newList);
         }
      } catch (ObjectStoreException ignore) {}
   }

   /**
    * Updates HomeTask entries and the FrequentTasks list, first for the default user data object
    * and then for each account. The default user object's _persistentData is read directly, while
    * account objects go through _data first.
    */
   private void migrateTasks()
   {
      try {
         Element user = ObjectStore.getObject(
            ObjectStore.callRule("GetPersistentData",
               new ListElem().add("user")
            ).stringValue()
         ).getChild("_persistentData").getChild("MarkVision");
         migrateHomeTasks(user.getChild("HomeTask"));
         // FrequentTasks is replaced as a whole by the converted list, whereas HomeTask entries
         // are updated one by one in migrateHomeTasks. A missing HomeTask therefore also skips the
         // FrequentTasks update for that object.
         user.addChild(
            "FrequentTasks",
            generateNewTaskList(user.getChild("FrequentTasks"))
         );
      } catch (ObjectStoreException ignore) {}
      try {
         ElementIterator users = ObjectStore.callMethod(
            ObjectStore.callRule("GetAccounts",
               new ListElem()
            ).stringValue(),
            "getUsers",
            new ListElem()
         ).iterator();
         // A store failure on one account ends this loop, so later accounts keep their old task
         // names.
         while (users.hasNext()) {
            Element user = ObjectStore.getObject(
               users.next().stringValue()
            ).getChild("_data").getChild("_persistentData")
               .getChild("MarkVision");
            migrateHomeTasks(user.getChild("HomeTask"));
            user.addChild(
               "FrequentTasks",
               generateNewTaskList(user.getChild("FrequentTasks"))
            );
         }
      } catch (ObjectStoreException ignore) {}
   }

   /**
    * Copies a list of task name strings, renaming the legacy image task to MFPFeatures and folding
    * both fax task names into one FaxSettingsPrintServer entry appended at the end. For example,
    * [A, FaxSettingsPrintServerReceiveOnly, B, FaxSettingsPrintServerSendReceive] becomes [A, B,
    * FaxSettingsPrintServer]. A list with neither fax name gets no fax entry.
    */
   private Element generateNewTaskList(Element cur)
   {
      boolean addNewElem = false;
      ListElem newList = new ListElem();
      ElementIterator i = cur.iterator();
      while (i.hasNext()) {
         String elemTask = i.next().stringValue();
         if (elemTask.equals("FaxSettingsPrintServerReceiveOnly") ||
             elemTask.equals("FaxSettingsPrintServerSendReceive")
         ) {
            addNewElem = true; //combine the fax selections
         } else if (elemTask.equals("OptraImage")) {
            newList.add("MFPFeatures");
         } else {
            // An existing FaxSettingsPrintServer entry is copied here as is, so if the list also
            // held an old fax name the result contains it twice.
            newList.add(elemTask);
         }
      }
      if (addNewElem) {
         newList.add("FaxSettingsPrintServer");
      }
      return newList;
   }

   private void migrateHomeTasks(Element ht)
   {
      // Each child of HomeTask must have a tasks list, which is swapped for the converted list
      // from generateNewTaskList.
      ElementIterator i = ht.iterator();
      while (i.hasNext()) {
         Element homeTask = i.next();
         homeTask.addChild("tasks", generateNewTaskList(homeTask.getChild("tasks")));
      }
   }

   /**
    * Applies the privilege changes to every user and then every group. There is no try here: a
    * store failure reaches migrate, which then skips migrateApplicationLinks.
    */
   private void migrateAccounts()
   {
      String accounts = ObjectStore.callRule("GetAccounts", new ListElem()).stringValue();
      migrateAccounts(ObjectStore.callMethod(
         accounts, "getUsers", new ListElem()
      ));
      migrateAccounts(ObjectStore.callMethod(
         accounts, "getGroups", new ListElem()
      ));
   }

   private void migrateAccounts(Element privTargets)
   {
      // Each entry's string is the id of a user or group. A NoSuchElementException from
      // removePrivilege is ignored, so a target without that privilege just keeps going.
      ElementIterator i = privTargets.iterator();
      while (i.hasNext()) {
         String target = i.next().stringValue();
         boolean addNewElem = false;
         try {
            ObjectStore.callMethod(
               target, "removePrivilege",
               new ListElem().add("FaxSettingsPrintServerReceiveOnly")
            );
            addNewElem = true; //combine the fax selections
         } catch (NoSuchElementException ignore) {}
         try {
            ObjectStore.callMethod(
               target, "removePrivilege",
               new ListElem().add("FaxSettingsPrintServerSendReceive")
            );
            addNewElem = true;
         } catch (NoSuchElementException ignore) {}
         // If either fax privilege was removed, a single FaxSettingsPrintServer privilege is added
         // with an empty map. A target that held both still gets only one grant.
         if (addNewElem) {
            ObjectStore.callMethod(
               target, "addPrivilege",
               new ListElem().add("FaxSettingsPrintServer").add(new MapElem())
            );
         }
         // MFPFeatures is granted only when removing the legacy image privilege succeeded, because
         // both calls share one try block.
         try {
            ObjectStore.callMethod(
               target, "removePrivilege",
               new ListElem().add("OptraImage")
            );
            ObjectStore.callMethod(
               target, "addPrivilege",
               new ListElem().add("MFPFeatures").add(new MapElem())
            );
         } catch (NoSuchElementException ignore) {}
      }
   }

   /**
    * Rewrites the device address placeholder in each stored application link's command line. For
    * example, "ping $(Device.getAddresses.*.ipAddress)" becomes "ping
    * $(PrintServer.configuration.transportProtocol.tcp.ipAddress)".
    */
   private void migrateApplicationLinks()
   {
      String global = ObjectStore.callRule("GetPersistentData",
         new ListElem().add("global")).stringValue();
      try {
         ElementIterator applicationLinks = ObjectStore.callMethod(
            global, "getData",
            new ListElem().add("MarkVision").add("ApplicationLinks")
         ).iterator();
         while (applicationLinks.hasNext()) {
            Element next = applicationLinks.next();
            // The inner try lets a link without a commandLine be skipped while the remaining links
            // are still updated.
            try {
               String commandLine = SearchAndReplace.replace(
                  next.getChild("commandLine").stringValue(),
                  "$(Device.getAddresses.*.ipAddress)",
                  "$(PrintServer.configuration.transportProtocol.tcp.ipAddress)"
               );
               next.addChild(
                  "commandLine",
                  new StringElem(commandLine)
               );
            } catch (ObjectStoreException ignore) {}
         }
      } catch (ObjectStoreException ignore) {}
   }
}
