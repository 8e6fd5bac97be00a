/*
 * Builds a nested map of a print server adapter's NetWare configuration for the device that owns
 * the evaluated element. eval fetches every needed adapter variable in one getVariable call. It
 * then copies the values under shorter keys: top-level login, search and frame-type settings, a
 * pserverMode sub-map, an rprinterMode sub-map and, for devices without an integrated port, the
 * supported notify languages. Which ports appear depends on the children of the device's "ports"
 * element: serialPort1, integratedPort1, or one or two parallel ports. assignPortBannerValues
 * turns the per-port banner flags into text labels for the pserverMode part.
 */
package device.lexPrintServer;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

import java.util.Enumeration;

import util.Convert;
import util.ObjectModel;

/**
  * Returns a Netware settings list.
  *
  */
public class NetwareSettings extends LazyEvalElem
{
 
    // LazyEvalElem - eval(Element target, ListElem args)
    public Element eval(Element self, ListElem args) 
    {
        // nwSettings holds the map returned by getVariable, keyed by the label strings below;
        // supportedLangsList is only filled on the path for devices without an integrated port.
        Element nwSettings=null;
        Element supportedLangsList=null; 
        // Every later lookup reads from the single result fetched with these labels, so any
        // variable read below has to appear in this list.
        ListElem labels=new ListElem()
            .add("adapter.netwareLoginName")
            .add("adapter.netwarePrintMode")
            .add("adapter.netwareSystemSettings")
            .add("adapter.netwareIpxFrameTypes")
            .add("adapter.netwareInitSearchRate")
            .add("adapter.netwareInitSearchCount")
            .add("adapter.netwareFinalSearchRate")
            .add("adapter.netwareNotifyLanguage")
            .add("adapter.netwareFileServer1")
            .add("adapter.netwareFileServer2")
            .add("adapter.netwareFileServer3")
            .add("adapter.netwareFileServer4")
            .add("adapter.netwareFileServer5")
            .add("adapter.netwareFileServer6")
            .add("adapter.netwareFileServer7")
            .add("adapter.netwareFileServer8")
            .add("adapter.netwareFileServer9")
            .add("adapter.netwareFileServer10")
            .add("adapter.netwareFileServer11")
            .add("adapter.netwareFileServer12")
            .add("adapter.netwareFileServer13")
            .add("adapter.netwareFileServer14")
            .add("adapter.netwareFileServer15")
            .add("adapter.netwareFileServer16")
            .add("adapter.netwarePortEnabled")
            .add("adapter.netwarePort0PollRate")
            .add("adapter.netwarePort1PollRate")
            .add("adapter.netwarePort2PollRate")
            .add("adapter.netwarePort0BannerPage")
            .add("adapter.netwarePort1BannerPage")
            .add("adapter.netwarePort2BannerPage")
            .add("adapter.netwareNdsTree")
            .add("adapter.netwareNdsContext1")
            .add("adapter.netwareNdsContext2");

        // The adapter variables belong to the device that owns self, so the lookup climbs to that
        // device before asking for them.
        Element targetDevice=ObjectModel.getDevice(self);

        nwSettings=ObjectStore.callMethod(targetDevice,"getVariable",labels);
        // familyId is read only to decide, further down, whether the ndsTree entry goes into the
        // result.
        final int familyId = targetDevice.getChild( "familyId" ).intValue();

        // begin formatting the return list
        Element returnList=new MapElem();
        returnList.addChild("loginName",nwSettings.getChild("adapter.netwareLoginName"));
        returnList.addChild("printMode",nwSettings.getChild("adapter.netwarePrintMode"));

        // broadcastSearch is optional inside the system settings element: if it is absent,
        // getChild throws NoSuchElementException and the key is left out of the result. The
        // broadcastSAPs lookup that follows has no such guard.
        try
        {
            returnList.addChild("broadcastSearch",nwSettings.getChild("adapter.netwareSystemSettings").getChild("broadcastSearch"));
        }
        catch(NoSuchElementException e)
        {
            /* for new printers broadcastSearch attribute is not going to be in netwareSystemSettings */
        }
        returnList.addChild("broadcastSAPs",nwSettings.getChild("adapter.netwareSystemSettings").getChild("broadcastSAPs"));

        returnList.addChild("initSearchRate",nwSettings.getChild("adapter.netwareInitSearchRate"));
        returnList.addChild("initSearchCount",nwSettings.getChild("adapter.netwareInitSearchCount"));
        returnList.addChild("finalSearchRate",nwSettings.getChild("adapter.netwareFinalSearchRate"));
        returnList.addChild("portsEnabled",nwSettings.getChild("adapter.netwarePortEnabled"));

        Element portsEnabledList=targetDevice.getChild("ports");
        Element frameTypes=nwSettings.getChild("adapter.netwareIpxFrameTypes");
        Element tmp=new MapElem();
        // The frame types come from self's networkType. "Ethernet", compared ignoring case,
        // selects the four Ethernet frame types; any other value selects the four Token Ring ones.
        // The result holds only one of the two groups.
        if(self.getChild("networkType").stringValue().equalsIgnoreCase("Ethernet"))
        {
            tmp.addChild("ethernet8022",frameTypes.getChild("Ethernet 802.2"));
            tmp.addChild("ethernet8023",frameTypes.getChild("Ethernet 802.3"));
            tmp.addChild("ethernetType2",frameTypes.getChild("Ethernet Type II"));
            tmp.addChild("ethernetSnap",frameTypes.getChild("Ethernet SNAP"));
        }
        else
        {
            tmp.addChild("tokenRing",frameTypes.getChild("Token Ring"));
            tmp.addChild("tokenRingSrcRouted",frameTypes.getChild("Token Ring Source Routed"));
            tmp.addChild("tokenRingSnap",frameTypes.getChild("Token Ring SNAP"));
            tmp.addChild("tokenRingSnapSrcRouted",frameTypes.getChild("Token Ring SNAP Source Routed"));
        }
        returnList.addChild("frameTypes",tmp);

        // tmp is reused here as a new map that collects the print server mode settings and is
        // stored as pserverMode.
        tmp=new MapElem();
        // a device with an integrated port has no notify language
        if(!(portsEnabledList.hasChild("integratedPort1")))
        {
            tmp.addChild("notifyLanguage",nwSettings.getChild("adapter.netwareNotifyLanguage"));
        }

        // packetBurst gets the same optional handling as broadcastSearch: the key is skipped when
        // the attribute is absent.
        try
        {
            tmp.addChild("packetBurst",nwSettings.getChild("adapter.netwareSystemSettings").getChild("packetBurst"));
        }
        catch(NoSuchElementException e)
        {
            /* for new printers packetBurst attribute is not going to be in netwareSystemSettings */
        }

        tmp.addChild("packetChecksums",nwSettings.getChild("adapter.netwareSystemSettings").getChild("packetChecksums"));
        tmp.addChild("packetSigning",nwSettings.getChild("adapter.netwareSystemSettings").getChild("packetSigning"));

        // this device family doesn't use an nds tree
        if(familyId != -16777083)
        {
           tmp.addChild("ndsTree",nwSettings.getChild("adapter.netwareNdsTree"));
        }
        // the nds context is split over two variables
        final byte[] ndsContextByteArray1 = (byte []) (nwSettings.getChild("adapter.netwareNdsContext1").objectValue());
        final byte[] ndsContextByteArray2 = (byte []) (nwSettings.getChild("adapter.netwareNdsContext2").objectValue());
        // The combined length is the sum of both parts. For example, 10 and 6 bytes give 16, with
        // the second part copied starting at index 10.
        final byte[] ndsContextByteArray = new byte [ ndsContextByteArray1.length + ndsContextByteArray2.length ];
        System.arraycopy( ndsContextByteArray1, 0, ndsContextByteArray, 0, ndsContextByteArray1.length );
        System.arraycopy( ndsContextByteArray2, 0, ndsContextByteArray, ndsContextByteArray1.length, ndsContextByteArray2.length );

        tmp.addChild("ndsContext", new StringElem( Convert.unicodeByteArrayToString( ndsContextByteArray )));

        ListElem tmpFileserverList=new ListElem();
        // i runs from 0 to 15 to read netwareFileServer1 through netwareFileServer16. Zero-length
        // names are skipped, so the list keeps only assigned servers in numeric order. For
        // example, if only servers 1 and 3 are set, the list has two items.
        for(int i=0;i<=15;i++)
        {
            String fileserverName=nwSettings.getChild("adapter.netwareFileServer"+(i+1)).stringValue();
            if(fileserverName.length()>0) tmpFileserverList.add(fileserverName);
        }
        tmp.addChild("assignedFileServers",tmpFileserverList);
        Element bannerPageList=new MapElem();
        Element portsList=new MapElem();
        ListElem tmpList=new ListElem();
        // handle alarmmasters seperately
        if(portsEnabledList.hasChild("serialPort1"))
        {
            tmpList.add("serialPort1").add("parallelPort1").add("parallelPort2");
            bannerPageList=assignPortBannerValues(nwSettings,tmpList);
            portsList.addChild(tmpList.getChild(0).stringValue(),nwSettings.getChild("adapter.netwarePort0PollRate"));
            portsList.addChild(tmpList.getChild(1).stringValue(),nwSettings.getChild("adapter.netwarePort1PollRate"));
            portsList.addChild(tmpList.getChild(2).stringValue(),nwSettings.getChild("adapter.netwarePort2PollRate"));
        }
        // determine if have integrated port
        else if(!(portsEnabledList.hasChild("integratedPort1"))) // possibility of two parallel ports
        {
            // The parallel port count is taken from the number of children of "ports": exactly two
            // gives parallelPort1 and parallelPort2, and any other count gives parallelPort1
            // alone. Position i in tmpList selects netwarePort<i>PollRate, so parallelPort2 reads
            // netwarePort1PollRate.
            if(targetDevice.getChild("ports").getNumChildren()==2) tmpList.add("parallelPort1").add("parallelPort2");
            else tmpList.add("parallelPort1");
            bannerPageList=assignPortBannerValues(nwSettings,tmpList);
            for(int i=0;i<=tmpList.getNumChildren()-1;i++)
            {
                portsList.addChild(tmpList.getChild(i).stringValue(),nwSettings.getChild("adapter.netwarePort"+i+"PollRate"));
            }
        }
        else  // integrated port
        {
            // An integrated port uses index 0, reading netwarePort0BannerPage and
            // netwarePort0PollRate.
            tmpList.add("integratedPort1");
            bannerPageList=assignPortBannerValues(nwSettings,tmpList);
            portsList.addChild(tmpList.getChild(0).stringValue(),nwSettings.getChild("adapter.netwarePort0PollRate"));
        }
        tmp.addChild("bannerPages",bannerPageList);
        tmp.addChild("pollingRates",portsList);
        returnList.addChild("pserverMode",tmp);

        // now handle rprinterMode
        tmp=new MapElem();

        Element tmpList2=new MapElem();
        // In rprinter mode, each port's assigned print server comes from the file server variables
        // in port order. For example, in the serial case parallelPort2 reads netwareFileServer3.
        // In the last branch, the second parallel port is included only when "ports" has a
        // parallelPort2 child.
        if(portsEnabledList.hasChild("serialPort1"))
        {
            tmpList2.addChild("serialPort1",nwSettings.getChild("adapter.netwareFileServer1"));
            tmpList2.addChild("parallelPort1",nwSettings.getChild("adapter.netwareFileServer2"));
            tmpList2.addChild("parallelPort2",nwSettings.getChild("adapter.netwareFileServer3"));
        }
        else if(portsEnabledList.hasChild("integratedPort1"))
        {
            tmpList2.addChild("integratedPort1",nwSettings.getChild("adapter.netwareFileServer1"));
        }
        else
        {
            tmpList2.addChild("parallelPort1",nwSettings.getChild("adapter.netwareFileServer1"));
            if(portsEnabledList.hasChild("parallelPort2"))
            {
                tmpList2.addChild("parallelPort2",nwSettings.getChild("adapter.netwareFileServer2"));
            }
        }
        tmp.addChild("assignedPrintServers",tmpList2);
        returnList.addChild("rprinterMode",tmp);
        // a device with an integrated port has no supported notify languages
        if(!(portsEnabledList.hasChild("integratedPort1")))
        {
            supportedLangsList=targetDevice.getChild("_supportedNWNotifyLanguages");
            ListElem langList=new ListElem();
            Enumeration langChildEnum=supportedLangsList.getChildren();
            while(langChildEnum.hasMoreElements())
            {
                langList.add(((Element)langChildEnum.nextElement()).stringValue());
            }
            returnList.addChild("supportedLanguages",langList);
            return returnList;
        }

        return returnList;
    }

    /**
      * returns MapElem of assigned banner values for each enabled port
      *
      */
    private Element assignPortBannerValues(Element labels, ListElem ports)
    {
        // The labels argument is the settings map fetched in eval, not the label list. Every call
        // in eval passes at most three ports, matching the Port0 to Port2 banner variables that
        // were fetched.
        Element returnMap=new MapElem();
        for(int i=0;i<=ports.getNumChildren()-1;i++)
        {
            // A port whose "Banner Page Enabled" flag is false maps to "No Banner". If the flag is
            // true, "Postscript Banner Page" set to true gives "Postscript Banner" and otherwise
            // "ASCII Banner". The key is the port name at the same position i.
            if(labels.getChild("adapter.netwarePort"+i+"BannerPage").getChild("Banner Page Enabled").booleanValue())
            {
                if(labels.getChild("adapter.netwarePort"+i+"BannerPage").getChild("Postscript Banner Page").booleanValue())
                {
                    returnMap.addChild(ports.getChild(i).stringValue(),new StringElem("Postscript Banner"));
                }
                else // ascii banner page
                {
                     returnMap.addChild(ports.getChild(i).stringValue(),new StringElem("ASCII Banner"));
                }
            }
            else // no banner page enabled
            {
                returnMap.addChild(ports.getChild(i).stringValue(),new StringElem("No Banner"));
            }
        }
        return returnMap;
    }
}
