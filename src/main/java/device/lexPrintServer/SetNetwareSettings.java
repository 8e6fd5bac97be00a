/*
 * Translates a presentation-side map of NetWare settings into device variable writes on a print
 * server. eval walks the top-level keys, and the nested pserverMode and rprinterMode maps, and
 * appends alternating variable-name and value entries to one list. System settings are gathered
 * into a separate map and appended at the end as one entry. Where port names must be mapped to
 * numbered device variables, the device's port layout decides the index: serial plus parallel, a
 * single integrated port, or two parallel ports. The batch is written with one setVariable call,
 * followed by an NVRAM update and, when any non-system setting was included, a protocol reset.
 * setBannerPageVariable edits a banner page variable read from the device and appends it to the
 * same list.
 */
package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;
import core.Task;

import java.util.Arrays;
import java.util.Enumeration;

import util.Convert;
import util.ObjectModel;

/**
 * This method sets the netware settings from presentation into the printserver.
 */
public class SetNetwareSettings extends OperationElem
{
   /**
    * Shared values written into banner page variables by setBannerPageVariable for its "Banner
    * Page Enabled" and "Postscript Banner Page" fields.
    */
   private static final Element _YES = new StringElem("Yes");
   private static final Element _NO = new StringElem("No");

   /**
    * @param self
    *           Element from which the Device is resolved.
    * @param args
    *           The first child holds the netware settings to apply.
    * @return NullElem.
    */
   public Element eval(Element self, ListElem args)
   {
      // Every read and write below goes through this device element, not through self. The one
      // exception is networkType, which is read from self.
      Element device = ObjectModel.getDevice(self);
      // Only the child names of settings decide what is written. Keys that match no branch below
      // are ignored without error.
      Element settings = args.getChild(0);
      // Entries alternate between name and value, e.g. ["adapter.netwareLoginName", v1,
      // "adapter.netwarePrintMode", v2], and are sent to setVariable as one batch.
      ListElem setArgs = new ListElem();
      // Set to 1 by any non-system setting. After the NVRAM update it triggers a protocol reset.
      int resetProtocol = 0;
      // The device's "ports" child is fetched lazily, at most once per eval. Four branches share
      // it: notifyLanguage, pollingRates, bannerPages and assignedPrintServers.
      int portsChecked = 0;
      Element ports = null;
      // Created on the first system setting. It stays null when there are none, so no
      // adapter.netwareSystemSettings entry is sent at all.
      Element verifyEVs = null;
      /* note if any protocol related settings have been changed so that
       * the protocol is reset afterwards.
       */
      int familyId = device.getChild("familyId").intValue();
      // Keys are matched with equalsIgnoreCase, so "LoginName" and "loginName" take the same
      // branch.
      Enumeration e = settings.getChildNames();
      while(e.hasMoreElements())
      {
         String key = (String) e.nextElement();
         if (key.equalsIgnoreCase("loginName"))
         { 
            setArgs.add("adapter.netwareLoginName");
            setArgs.add(settings.getChild("loginName"));
            resetProtocol = 1;  // not a system setting
         } // if
         else if (key.equalsIgnoreCase("printMode"))
         { 
            setArgs.add("adapter.netwarePrintMode");
            setArgs.add(settings.getChild("printMode"));
            resetProtocol = 1;  // not a system setting
         } // else if
         else if (key.equalsIgnoreCase("broadcastSearch"))
         { 
            // broadcastSearch goes into the system settings map rather than setArgs, and it does
            // not set resetProtocol.
            if (verifyEVs == null)
               verifyEVs = new MapElem();
            verifyEVs.addChild("broadcastSearch", settings.getChild("broadcastSearch"));
           
         } // else if
         else if (key.equalsIgnoreCase("broadcastSAPs"))
         { 
            if (verifyEVs == null)
               verifyEVs = new MapElem();
            // Added to the same shared system settings map as broadcastSearch.
            verifyEVs.addChild("broadcastSAPs", settings.getChild("broadcastSAPs"));
         } // else if
         else if (key.equalsIgnoreCase("initSearchRate"))
         { 
            setArgs.add("adapter.netwareInitSearchRate");
            setArgs.add(settings.getChild("initSearchRate"));
            resetProtocol = 1;  // not a system setting
            
         } // else if
         else if (key.equalsIgnoreCase("initSearchCount"))
         { 
            setArgs.add("adapter.netwareInitSearchCount");
            setArgs.add(settings.getChild("initSearchCount"));
            resetProtocol = 1;  // not a system setting
         } // else if
         else if (key.equalsIgnoreCase("finalSearchRate"))
         {
            setArgs.add("adapter.netwareFinalSearchRate");
            setArgs.add(settings.getChild("finalSearchRate"));
            resetProtocol = 1;  // not a system setting
         } // else if
         else if (key.equalsIgnoreCase("portsEnabled"))
         {
            // Written directly without setting resetProtocol. setBannerPageVariable also reads
            // portsEnabled from settings to fill each banner variable's "Port Enabled" field.
            setArgs.add("adapter.netwarePortEnabled");
            setArgs.add(settings.getChild("portsEnabled"));
         } // else if
         else if (key.equalsIgnoreCase("frameTypes"))
         {
            // frameTypes maps presentation names such as ethernet8022 to values. Each value is
            // copied into the device's own frame type variable under the device's field name.
            Element frameEVs = settings.getChild("frameTypes");
            // The current variable is read first, so frame types not named in frameTypes keep
            // their device values when the whole variable is written back.
            Element ipxEVs = ObjectStore.callMethod(device, "getVariable", 
               new ListElem().add("adapter.netwareIpxFrameTypes")).getChild("adapter.netwareIpxFrameTypes");
            // would be more efficient to set only what changed
            Enumeration e2 = frameEVs.getChildNames();
            // Any networkType other than Ethernet, compared case-insensitively, is handled as
            // token ring. A frame name from the other family is then ignored.
            if (self.getChild("networkType").stringValue().equalsIgnoreCase("Ethernet"))
            {
               while(e2.hasMoreElements())
               {
                  String ethernetType = (String) e2.nextElement();
                  if (ethernetType.equalsIgnoreCase("ethernet8022"))
                  {
                     // Example: a frameTypes child "ethernet8022" becomes the field "Ethernet
                     // 802.2" of the IPX frame types variable.
                     ipxEVs.setChild("Ethernet 802.2", frameEVs.getChild("ethernet8022"));
                  } // if
                  else if (ethernetType.equalsIgnoreCase("ethernet8023"))
                  {
                     ipxEVs.setChild("Ethernet 802.3", frameEVs.getChild("ethernet8023"));
                  } // else if
                  else if (ethernetType.equalsIgnoreCase("ethernetType2"))
                  {
                     ipxEVs.setChild("Ethernet Type II", frameEVs.getChild("ethernetType2"));
                  } // else if
                  else if (ethernetType.equalsIgnoreCase("ethernetSnap"))
                  { 
                     ipxEVs.setChild("Ethernet SNAP", frameEVs.getChild("ethernetSnap"));
                  } // else if
               } // while
            } // if
            else // token ring network
            {
               while(e2.hasMoreElements())
               {
                  String trFrame = (String) e2.nextElement();
                  if (trFrame.equalsIgnoreCase("tokenRing"))
                  {
                     ipxEVs.setChild("Token Ring", frameEVs.getChild("tokenRing"));
                  } // if
                  else if (trFrame.equalsIgnoreCase("tokenRingSrcRouted"))
                  {
                     ipxEVs.setChild("Token Ring Source Routed", frameEVs.getChild("tokenRingSrcRouted"));
                  } // else if
                  else if (trFrame.equalsIgnoreCase("tokenRingSnap"))
                  { 
                     ipxEVs.setChild("Token Ring SNAP", frameEVs.getChild("tokenRingSnap"));
                  } // else if
                  else if (trFrame.equalsIgnoreCase("tokenRingSnapSrcRouted"))
                  {
                     ipxEVs.setChild("Token Ring SNAP Source Routed", frameEVs.getChild("tokenRingSnapSrcRouted"));
                  } // else if
               } // while
            } // else
            // The variable is written and resetProtocol is set even when frameTypes held no
            // recognized names. In that case the values just read from the device are written
            // back.
            setArgs.add("adapter.netwareIpxFrameTypes");
            setArgs.add(ipxEVs);
            resetProtocol = 1;  // not a system setting
         } // else if
         else if (key.equalsIgnoreCase("pserverMode"))
         {
            // pserverMode is a nested map whose children are dispatched like the top-level keys,
            // sharing setArgs, verifyEVs and the lazily fetched ports.
            Element pserverEVs = settings.getChild("pserverMode");
            Enumeration enum2 = pserverEVs.getChildNames();
            while(enum2.hasMoreElements())
            {
               String key2 = (String) enum2.nextElement();
               if (key2.equalsIgnoreCase("notifyLanguage"))
               {
                  // The ports child is fetched lazily here, the same way in each of the four
                  // port-dependent branches.
                  if (portsChecked == 0)
                  {
                     ports = device.getChild("ports");
                     portsChecked = 1;
                  } // if
                  // The language is written only when the device has no integratedPort1 and the
                  // value is a child name of _supportedNWNotifyLanguages. Otherwise it is dropped
                  // and nothing is reported.
                  if (!ports.hasChild("integratedPort1"))
                  {
                     // if it is integrated network, the notification language
                     // must be automatically set
                     if (device.getChild("_supportedNWNotifyLanguages").hasChild(pserverEVs.getChild(
                        "notifyLanguage").stringValue()))
                     {
                        Element notifyLang = pserverEVs.getChild("notifyLanguage");
                        setArgs.add("adapter.netwareNotifyLanguage");
                        setArgs.add(notifyLang);
                     } // if
                  } // if
               } // if
               else if (key2.equalsIgnoreCase("packetBurst"))
               { 
                  // packetBurst, packetChecksums and packetSigning all go into the system settings
                  // map and do not set resetProtocol.
                  if (verifyEVs == null)
                     verifyEVs = new MapElem();
                  verifyEVs.addChild("packetBurst", pserverEVs.getChild("packetBurst"));
              } // else if
               else if (key2.equalsIgnoreCase("packetChecksums"))
               {
                  if (verifyEVs == null)
                     verifyEVs = new MapElem();
                  verifyEVs.addChild("packetChecksums", pserverEVs.getChild("packetChecksums"));
               } // else if
               else if (key2.equalsIgnoreCase("packetSigning"))
               {
                  if (verifyEVs == null)
                     verifyEVs = new MapElem();
                  verifyEVs.addChild("packetSigning", pserverEVs.getChild("packetSigning"));
               } // else if
               else if (key2.equalsIgnoreCase("ndsTree"))
               {
                  // For this one familyId, continue skips to the next pserverMode key, so neither
                  // ndsTree nor resetProtocol is written.
                  if (familyId == -16777083) // this family does not use NDS Tree
                     continue;
                  setArgs.add("adapter.netwareNdsTree");
                  setArgs.add(pserverEVs.getChild("ndsTree"));
                  resetProtocol = 1;  // not a system setting.
               } // else if
               else if (key2.equalsIgnoreCase("ndsContext"))
               {
                  // The context string is converted to Unicode bytes with a length argument of 510
                  // and split into two 255-byte chunks. Bytes 0 to 254 go to Context1 and bytes
                  // 255 to 509 go to Context2.
                  String multiLineUnicodeString = pserverEVs.getChild("ndsContext").stringValue();
                  byte[] nvramBytes = Convert.stringToUnicodeByteArray(multiLineUnicodeString, 510 /* 2*255 */);
                  byte[] chunk1 = new byte[255];
                  byte[] chunk2 = new byte[255];
                  Arrays.fill(chunk1, (byte)0);
                  Arrays.fill(chunk2, (byte)0);
                  System.arraycopy(nvramBytes, 0, chunk1, 0, chunk1.length);
                  // This copy reads bytes 255 to 509 of nvramBytes, so that array must hold at
                  // least 510 bytes.
                  System.arraycopy(nvramBytes, chunk1.length, chunk2, 0, chunk2.length);
                  setArgs.add("adapter.netwareNdsContext1");
                  setArgs.add(chunk1);
                  setArgs.add("adapter.netwareNdsContext2");
                  setArgs.add(chunk2);
                  resetProtocol = 1;  // not a system setting.
               } // else if
               else if (key2.equalsIgnoreCase("assignedFileServers"))
               {
                  // The list's order fixes the slots: the child at index i is written to
                  // adapter.netwareFileServer(i+1).
                  ListElem fileServers = (ListElem)pserverEVs.getChild("assignedFileServers");
                  int servers = fileServers.getNumChildren();
                  // Example: with 3 servers, FileServer1 to FileServer3 receive them, and the loop
                  // below then clears FileServer4 to FileServer16.
                  for(int i=0; i<=servers-1; i++)
                  {
                     setArgs.add("adapter.netwareFileServer" + (i+1));
                     setArgs.add(fileServers.getChild(i));
                  } // for
                  // There are 16 slots in all. Slots past the list length are written with "" so
                  // that servers removed in the presentation are cleared on the device. This
                  // branch does not set resetProtocol.
                  if (servers < 16)
                  {
                     // reset all servers that were previously set but
                     // have been deleted
                     for(int i=servers; i<=15; i++)
                     {
                        setArgs.add("adapter.netwareFileServer" + (i+1));
                        setArgs.add(""); 
                     } // for     
                  } // if               
               } // else if
               else if (key2.equalsIgnoreCase("pollingRates"))
               {
                  Element pollingEVs = pserverEVs.getChild("pollingRates");
                  Enumeration e3 = pollingEVs.getChildNames();
                  if (portsChecked == 0)
                  {
                     ports = device.getChild("ports");
                     portsChecked = 1;
                  } // if
                  // The port layout picks the poll-rate index. With serialPort1, serial is port 0
                  // and the parallel ports are 1 and 2. With integratedPort1, that port is port 0.
                  // Otherwise the two parallel ports are 0 and 1. So parallelPort1 maps to Port1
                  // on a serial box but to Port0 on the others.
                  if (ports.hasChild("serialPort1"))
                  {
                     while(e3.hasMoreElements())
                     {
                        String tmpKey = (String) e3.nextElement();
                        if (tmpKey.equalsIgnoreCase("serialPort1"))
                        {
                           setArgs.add("adapter.netwarePort0PollRate");
                           setArgs.add(pollingEVs.getChild("serialPort1"));
                        } // if
                        else if (tmpKey.equalsIgnoreCase("parallelPort1"))
                        {
                           setArgs.add("adapter.netwarePort1PollRate");
                           setArgs.add(pollingEVs.getChild("parallelPort1"));
                        } // else if
                        else if (tmpKey.equalsIgnoreCase("parallelPort2"))
                        {
                           setArgs.add("adapter.netwarePort2PollRate");
                           setArgs.add(pollingEVs.getChild("parallelPort2"));
                        } // else if
                     } // while
                  } // if
                  else if (ports.hasChild("integratedPort1"))
                  {
                     while(e3.hasMoreElements())
                     {
                        String tmpKey = (String) e3.nextElement();
                        if (tmpKey.equalsIgnoreCase("integratedPort1"))
                        {
                           setArgs.add("adapter.netwarePort0PollRate");
                           setArgs.add(pollingEVs.getChild("integratedPort1"));
                        } // if
                     } // while
                  } // else if
                  else // 2 parallel ports
                  {
                     while(e3.hasMoreElements())
                     {
                        String tmpKey = (String) e3.nextElement();
                        if (tmpKey.equalsIgnoreCase("parallelPort1"))
                        {
                           setArgs.add("adapter.netwarePort0PollRate");
                           setArgs.add(pollingEVs.getChild("parallelPort1"));
                        } // if
                        else if (tmpKey.equalsIgnoreCase("parallelPort2"))
                        {
                           setArgs.add("adapter.netwarePort1PollRate");
                           setArgs.add(pollingEVs.getChild("parallelPort2"));
                        } // else if
                     } // while
                  } // else
               } // else if
               else if (key2.equalsIgnoreCase("bannerPages"))
               {
                  // Banner pages use the same port-to-index mapping as polling rates, applied to
                  // the adapter.netwarePortNBannerPage variables.
                  Element bannerEVs = pserverEVs.getChild("bannerPages");
                  Enumeration e4 = bannerEVs.getChildNames();
                  Element bannerVar;
                  if (portsChecked == 0)
                  {
                     ports = device.getChild("ports");
                     portsChecked = 1;
                  } // if
                  if (ports.hasChild("serialPort1"))
                  {
                     while(e4.hasMoreElements())
                     {
                        String tmpKey = (String) e4.nextElement();
                        if (tmpKey.equalsIgnoreCase("serialPort1"))
                        {
                           // The current banner variable is read from the device so fields left
                           // untouched keep their values. setBannerPageVariable edits it and
                           // appends it to setArgs.
                           bannerVar = ObjectStore.callMethod(device, "getVariable", 
                              new ListElem().add("adapter.netwarePort0BannerPage")).getChild(
                              "adapter.netwarePort0BannerPage");
                           setBannerPageVariable(bannerVar, settings, "serialPort1", 0, setArgs);
                        } // if
                        else if (tmpKey.equalsIgnoreCase("parallelPort1"))
                        {
                           bannerVar = ObjectStore.callMethod(device, "getVariable", 
                              new ListElem().add("adapter.netwarePort1BannerPage")).getChild(
                              "adapter.netwarePort1BannerPage");
                           setBannerPageVariable(bannerVar, settings, "parallelPort1", 1, setArgs);
                        } // else if
                        else if (tmpKey.equalsIgnoreCase("parallelPort2"))
                        {
                           bannerVar = ObjectStore.callMethod(device, "getVariable", 
                              new ListElem().add("adapter.netwarePort2BannerPage")).getChild(
                              "adapter.netwarePort2BannerPage");
                           setBannerPageVariable(bannerVar, settings, "parallelPort2", 2, setArgs);
                        } // else if
                     } // while
                  } // if
                  else if (ports.hasChild("integratedPort1"))
                  {
                     while(e4.hasMoreElements())
                     {
                        String tmpKey = (String) e4.nextElement();
                        if (tmpKey.equalsIgnoreCase("integratedPort1"))
                        {
                           bannerVar = ObjectStore.callMethod(device, "getVariable", 
                              new ListElem().add("adapter.netwarePort0BannerPage")).getChild(
                              "adapter.netwarePort0BannerPage");
                           setBannerPageVariable(bannerVar, settings, "integratedPort1", 0, setArgs);
                        } // if
                     } // while
                  } // else if
                  else // 2 parallel ports
                  {
                     while(e4.hasMoreElements())
                     {
                        String tmpKey = (String) e4.nextElement();
                        if (tmpKey.equalsIgnoreCase("parallelPort1"))
                        {
                           bannerVar = ObjectStore.callMethod(device, "getVariable", 
                              new ListElem().add("adapter.netwarePort0BannerPage")).getChild(
                              "adapter.netwarePort0BannerPage");
                           setBannerPageVariable(bannerVar, settings, "parallelPort1", 0, setArgs);
                        } // if
                        else if (tmpKey.equalsIgnoreCase("parallelPort2"))
                        {
                           bannerVar = ObjectStore.callMethod(device, "getVariable", 
                              new ListElem().add("adapter.netwarePort1BannerPage")).getChild(
                              "adapter.netwarePort1BannerPage");
                           setBannerPageVariable(bannerVar, settings, "parallelPort2", 1, setArgs);
                        } // else if              
                     } // while
                  } // else
               } // else if
            } // while
         } // else if
         else if (key.equalsIgnoreCase("rprinterMode"))
         {
            // Only assignedPrintServers is handled under rprinterMode. Other child names are
            // ignored.
            Element rpEVs = settings.getChild("rprinterMode");
            Enumeration enum2 = rpEVs.getChildNames();
            while(enum2.hasMoreElements())
            {
               String key2 = (String) enum2.nextElement();
               if (key2.equalsIgnoreCase("assignedPrintServers"))
               {
                  Element servers = rpEVs.getChild("assignedPrintServers");
                  if (portsChecked == 0)
                  {
                     ports = device.getChild("ports");
                     portsChecked = 1;
                  } // if
                  Enumeration e3 = servers.getChildNames();
                  // Ports map onto FileServer slots by layout: serial, parallel 1 and parallel 2
                  // go to slots 1 to 3; an integrated port goes to slot 1; two parallel ports go
                  // to slots 1 and 2. These are the same variables that pserverMode's
                  // assignedFileServers writes. Unlike that branch, slots not named here are not
                  // cleared.
                  if (ports.hasChild("serialPort1"))
                  {
                     while(e3.hasMoreElements())
                     {
                        String tmpKey = (String) e3.nextElement();
                        if (tmpKey.equalsIgnoreCase("serialPort1"))
                        {
                           setArgs.add("adapter.netwareFileServer1");
                           setArgs.add(servers.getChild("serialPort1"));
                        } // if
                        else if (tmpKey.equalsIgnoreCase("parallelPort1"))
                        {
                           setArgs.add("adapter.netwareFileServer2");
                           setArgs.add(servers.getChild("parallelPort1"));
                        } // else if
                        else if (tmpKey.equalsIgnoreCase("parallelPort2"))
                        {
                           setArgs.add("adapter.netwareFileServer3");
                           setArgs.add(servers.getChild("parallelPort2"));
                        } // else if
                     } // while
                  } // if
                  else if (ports.hasChild("integratedPort1"))
                  {
                     // note there is only one netware port.
                     while(e3.hasMoreElements())
                     {
                        String tmpKey = (String) e3.nextElement();
                        if (tmpKey.equalsIgnoreCase("integratedPort1"))
                        {
                           setArgs.add("adapter.netwareFileServer1");
                           setArgs.add(servers.getChild("integratedPort1"));
                        } // if
                     } // while
                  } // else if
                  else // 2 parallel ports
                  {
                     while(e3.hasMoreElements())
                     {
                        String tmpKey = (String) e3.nextElement();
                        if (tmpKey.equalsIgnoreCase("parallelPort1"))
                        {
                           setArgs.add("adapter.netwareFileServer1");
                           setArgs.add(servers.getChild("parallelPort1"));
                        } // if
                        else if (tmpKey.equalsIgnoreCase("parallelPort2"))
                        {
                           setArgs.add("adapter.netwareFileServer2");
                           setArgs.add(servers.getChild("parallelPort2"));
                        } // else if
                     } // while
                  } // else
               } // if 
            } // while
         } // else if
      } // while
      // System settings are appended after everything else as a single map value under one
      // variable name.
      if (verifyEVs != null)
      {
         setArgs.add("adapter.netwareSystemSettings");
         setArgs.add(verifyEVs);
      } // if
      // When no recognized key produced an entry, nothing is sent: there is no sleep, no NVRAM
      // update and no reset.
      if (setArgs.getNumChildren() > 0)
      {
         // The order is fixed: the settings batch first, then the NVRAM update, then the optional
         // protocol reset, with a sleep of 2000 before each later write.
         ObjectStore.callMethod(device, "setVariable", setArgs);
         // now update nvram
         Task.getCurrentTask().sleep(2000);
         // setArgs is replaced by a new one-pair list, so the NVRAM update is sent on its own and
         // not with the settings.
         setArgs = new ListElem().add("adapter.netwareUpdateNVRAM").add(1);
         ObjectStore.callMethod(device, "setVariable", setArgs);
         // A reset follows only when a non-system setting was included. A batch holding only
         // system settings, portsEnabled or file servers skips it.
         if (resetProtocol != 0)
         {
            Task.getCurrentTask().sleep(2000);
            setArgs = new ListElem().add("adapter.netwareProtocolReset").add(1);
            ObjectStore.callMethod(device, "setVariable", setArgs);
         } // if
      } // if
      // NullElem is returned whichever settings were applied, including when none were.
      return NullElem.getInstance();
   } // eval()

   /**
    * Reads the banner type for port from settings, not from the bannerPages element being
    * iterated, so the path pserverMode, then bannerPages, then port must exist in settings.
    */
   private void setBannerPageVariable(Element bannerVar, Element settings,
      String port, int varPort, ListElem args)
   {
      String bannerType = settings.getChild("pserverMode").getChild("bannerPages").getChild(port).stringValue();
      // Matching is case-insensitive. "No Banner" sets only the enabled field to No and leaves
      // "Postscript Banner Page" as it was on the device.
      if (bannerType.equalsIgnoreCase("No Banner"))
      {
         bannerVar.setChild("Banner Page Enabled", _NO);
      } // if
      else if (bannerType.equalsIgnoreCase("Postscript Banner"))
      {
         bannerVar.setChild("Banner Page Enabled", _YES);
         bannerVar.setChild("Postscript Banner Page", _YES);
      } // else if
      else
      {
         // Any string other than the two named types, including an empty one, enables a
         // non-PostScript banner.
         bannerVar.setChild("Banner Page Enabled", _YES);
         bannerVar.setChild("Postscript Banner Page", _NO);
      } // else
      // "Port Enabled" is copied only when portsEnabled holds an entry under the same port name.
      // Otherwise the device's current value is kept.
      if (settings.hasChild("portsEnabled"))
      {
         Element ports = settings.getChild("portsEnabled");
         if (ports.hasChild(port))
         {
            Element portEnabled = ports.getChild(port);
            bannerVar.setChild("Port Enabled", portEnabled);
         } // if
      } // if
      // varPort supplies the index in the variable name, e.g. 2 gives
      // adapter.netwarePort2BannerPage. That name matches the variable the caller read for that
      // port.
      args.add("adapter.netwarePort" + varPort + "BannerPage");
      args.add(bannerVar);
   } // setBannerPageVariable()
} // class SetNetwareSettings
