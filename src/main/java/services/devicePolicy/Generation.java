/*
 * Builds a policy from the current settings of a device. It asks settingManager for the settings
 * of the requested policy type and turns them into qualified names, then selects devices from the
 * printer selection and reads the settings of the first one. Read values are normalised, mapping
 * family values back to device-specific values where the device carries a conversion table. When a
 * policyName is given, the policy is also saved through the service's Configure method.
 * Conformance reuses the device selection and normalisation helpers.
 */
package services.devicePolicy;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import java.util.Enumeration;
import java.util.Vector;

import logging.Severity;
import logging.log;

public class Generation extends OperationElem
{
    private static final String LoggingId = "services.devicePolicy";
    private static final String DevicePolicyGeneration = "generating device policy";

    public Element eval(
        Element context,
        ListElem parameters
        ) throws ObjectStoreException
    {
        Element request = parameters.removeChild(0);
        Element policyName = request.getChild("policyName");
        Element policyDescription = request.getChild("policyDescription");
        Element policyType = request.getChild("policyType");
        Element printerSelection = request.getChild("printerSelection");

        // settingInfo maps type names to maps keyed by setting name; buildSettingNameList flattens
        // it.
        Element settingInfo = ObjectStore.callMethod("settingManager","_GetPolicySettingInfoByType",new ListElem().add(policyType));
        ListElem settingNames = buildSettingNameList(settingInfo);
        MapElem deviceQuery = new MapElem();
        deviceQuery.addChild("settingType",policyType);
        deviceQuery.addChild("typeName",printerSelection.getChild("typeName"));
        deviceQuery.addChild("typeData",printerSelection.getChild("typeData"));
        // just need one device to get current settings
        Element deviceId = getDeviceIds(deviceQuery).getChild(0);
        Element device= ObjectStore.getObject(deviceId.stringValue());
        Element currentSettings = ObjectStore.callMethod(device,"getSetting",new ListElem().add(settingNames));

        MapElem policy = new MapElem();
        policy.addChild("policyType",policyType);
        policy.addChild("policyDescription",policyDescription);
        policy.addChild("settings",extractCurrentSettings(device,currentSettings));

        // A NullElem name means the policy is generated only. Otherwise Configure Set stores it,
        // assigning a policyId and setting policyName.
        if (!(policyName instanceof NullElem)) {
            MapElem configArgs = new MapElem();
            configArgs.addChild("name",policyName);
            configArgs.addChild("data",policy);
            ObjectStore.callMethod(context,"Configure",new ListElem().add("Set").add(configArgs));
        }

         if (log.isLoggingEnabled(Severity.INFORMATION,LoggingId))
         {
             log.write(LoggingId,Severity.INFORMATION,policy.print(DevicePolicyGeneration));
         }
        return policy;
    }

    /**
     * Flattens the two-level info map into "type.setting" names: { Paper = { Size, Tray } } gives
     * [ "Paper.Size", "Paper.Tray" ]. The inner next() call only advances the iterator, since just
     * the names are needed.
     */
    private ListElem buildSettingNameList(Element settingInfo)
    {
        ListElem settingNames = new ListElem();
        for(ElementIterator types = settingInfo.iterator(); types.hasNext(); ) {
            String typeName = types.nextName();
            Element type = types.next();
            for(ElementIterator settings = type.iterator(); settings.hasNext(); ) {
                settingNames.add(typeName + "." + settings.nextName());
                settings.next();
            }
        }
        return settingNames;
    }

    /**
     * Keeps the value child of each returned setting, keyed by setting name. The inner catch
     * covers a device with no _uniqueToFamilyConversion and a family value with no match; both
     * leave the value as read. The outer catch drops a setting that has no value child.
     */
    static MapElem extractCurrentSettings(Element device,Element currentSettings)
    {
        MapElem settings = new MapElem();
        for(ElementIterator iter = currentSettings.iterator(); iter.hasNext(); ) {
            String settingName = iter.nextName();
            try {
                Element setting = iter.next();
                Element value = setting.getChild("value");
                try {
                    Element uniqueToFamilyConversion = device.getChild("_uniqueToFamilyConversion");
                    if (uniqueToFamilyConversion.hasChild(settingName))
                        value = findGraniteUniqueValue(uniqueToFamilyConversion.getChild(settingName),value.intValue());
                } catch (NoSuchElementException nsee) { }
                settings.addChild(settingName,value);
            } catch (NoSuchElementException nsee) { }
        }
        return settings;
    }

    /**
     * Performs a reverse lookup in a table whose names are unique values and whose children are
     * family values, returning the first name whose family value matches, parsed as an int. For
     * example, { 7 = 2, 9 = 3 } with family value 3 gives 9. The names must be decimal integers
     * for Integer.parseInt, and no match throws NoSuchElementException.
     */
    private static Element findGraniteUniqueValue(Element conversion,int familyValue)
    {
        for(ElementIterator iter = conversion.iterator(); iter.hasNext(); ) {
            String uniqueValue = iter.nextName();
            int familyCompatibleValue = iter.next().intValue();
            if (familyCompatibleValue == familyValue)
                return new IntegerElem(Integer.parseInt(uniqueValue));
        }
        throw new NoSuchElementException("findGraniteUniqueValue: " + familyValue);
    }

    /**
     * Resolves a printer selection to device ids. "all" scans every device under
     * deviceFactory.devices and keeps, as full paths, those whose category equals settingType.
     * "deviceIdList" returns the given ids unchanged, with no category check and duplicates kept.
     * "folderList" asks each folder for its devices, and any other typeName gives an empty list.
     * settingType is consulted only for "all".
     */
    static Element getDeviceIds(Element deviceQuery)
    {
        String settingType = deviceQuery.getChild("settingType").stringValue();
        String typeName = deviceQuery.getChild("typeName").stringValue();
        Element typeData = deviceQuery.getChild("typeData");
        ListElem deviceList = new ListElem();

        if (typeName.equals("all")) {
            Element devices = ObjectStore.getAttribute("deviceFactory","devices");
            for(Enumeration names = devices.getChildNames(); names.hasMoreElements();)
            {
                String deviceId = "deviceFactory.devices." + (String)names.nextElement();
                Element device = ObjectStore.getObject(deviceId);
                String category = device.getChild("category").stringValue();
                if (category.equals(settingType))
                    deviceList.add(deviceId);
            }
            return deviceList;
        } else if (typeName.equals("deviceIdList")) {
            for(Enumeration ids = typeData.getChildren(); ids.hasMoreElements(); )
                deviceList.add(((Element)ids.nextElement()).stringValue());
            return deviceList;
        } else if (typeName.equals("folderList")) {
            Vector foundDevices = new Vector();
            for(Enumeration paths = typeData.getChildren(); paths.hasMoreElements(); )
            {
                Element folder = (Element)paths.nextElement();
                Element result = ObjectStore.callMethod(folder,"getDevices",new ListElem());
                for(Enumeration ids = result.getChildren(); ids.hasMoreElements(); )
                {
                    String id = ((Element)ids.nextElement()).stringValue();
                    // foundDevices tracks the ids already added, so an id reported by more than
                    // one folder appears once, in order of first appearance.
                    if (!foundDevices.contains(id)) {
                        foundDevices.addElement(id);
                        deviceList.add(id);
                    }
                }
            }
            return deviceList;
        } else {
            return deviceList;
        }
    }

}
