/*
 * Builds on-demand descriptions of device settings: each result is a map with a
 * variableInformation block of flags, type and size, plus option lists, bit masks or ranges. The
 * values come from the device's configuration tree, from live variable queries or from the
 * connected printer. A DynamicInfoObject is built from a parameter list whose first entry names
 * one of the nested classes. It creates that class by reflection and, on each eval, forwards the
 * context and its stored parameters to it, caching the result when enabled. The nested classes
 * share the static templates, the _keyMap name shortenings and convertToMuliSelectString.
 */
package device;

import commands.CommandElem;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import logging.Severity;

import util.ObjectModel;

/**
 * Wraps one nested setting-info class chosen by name. The command, the cache flag and the
 * parameter list are all fixed in the constructor and never reassigned afterwards, so one instance
 * evaluates the same command with the same arguments on every call.
 */
public class DynamicInfoObject extends LazyEvalElem
{
    /**
     * Ignores its own params argument: the command receives the context s together with the
     * parameter list captured by the constructor. When _cache is true, the freshly computed result
     * and s go to the inherited cacheOptionally before the result is returned; with caching off,
     * every call recomputes. An ObjectStoreException from the command passes straight out, and
     * nothing is cached in that case because caching comes after the call.
     */
    public core.Element eval(core.Element s,
                             ListElem params)
        throws ObjectStoreException
    {
        core.Element result = _command.eval(s, _params);

        if (_cache)
        {
            cacheOptionally(s, result);
        }

        return result;
    }

    /****************************************************************************
     * PRIVATE
     ****************************************************************************/

    private static String convertToMuliSelectString(String str)
    {
        // Replaces a known long input name with its short form from _keyMap; for example
        // "Multipurpose Feeder" becomes "MP Feeder". A name that is not in the map is returned as
        // given. A null name is not accepted, because Hashtable.containsKey throws
        // NullPointerException for a null key.
        if (_keyMap.containsKey(str))
        {
            str = (String)_keyMap.get(str);
        }

        return str;
    }

    /**
     * Reads the parameter list from the front. The first removeChild(0) gives the nested class
     * name, the next gives the cache flag, and whatever remains becomes the argument list for
     * every later eval. If reading the flag throws ObjectStoreException, the exception is
     * swallowed: _cache keeps its initial true and _params stays null. ObjectStoreException must
     * be unchecked, since it is thrown below with no throws clause on this constructor.
     */
    public DynamicInfoObject(ListElem params)
    {
        _commandName = params.removeChild(0).stringValue();

        try
        {
            _cache   = params.removeChild(0).booleanValue();
            _params  = params;
        }
        catch (ObjectStoreException e){}

        try
        {
            // Appends the name to the prefix held in _DIP, so "IPAddress" resolves to the binary
            // name device.DynamicInfoObject$IPAddress. The class is then created through its
            // no-argument constructor. An unknown name, a class that cannot be instantiated, or
            // one that is not an OperationElem all end in the catch below.
            _command = (OperationElem)Class.forName(_DIP +
                _commandName).newInstance();
        }
        catch (Exception e)
        {
            // Wraps any reflection or cast failure with the constructor's location. A bad command
            // name therefore fails when the object is built, not at its first eval.
            throw new ObjectStoreException("device.DynamicInfoObject()", e);
        }
    }


    /****************************************************************************
     * CHILD TYPES
     ****************************************************************************/
    private static class ProtocolActive extends LazyEvalElem
    {
        /**
         * Describes an on/off switch for one transport protocol, whose name is the first query
         * parameter. The setting is a byte-sized boolean, and writing it requires a print-server
         * reset. It starts read-only and becomes writable only when
         * configuration.transportProtocol.<name>.checkDisable is true. Any missing node on that
         * path raises core.NoSuchElementException, which is caught, so the setting stays
         * read-only.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            // Resolves the device node from the evaluation context. Here it is consulted only for
            // the writability check.
            core.Element device = ObjectModel.getDevice(s);

            Element result = new core.MapElem();

            // Built fresh rather than cloned from a template, so this setting carries only the
            // flags added below.
            Element varInfo = new core.MapElem();
            result.addChild("variableInformation", varInfo);

            varInfo.addChild("variableFlags.writeRequiresPrintServerReset", SettingConsts.YES_ELEM);
            varInfo.addChild("variableFlags.isBoolean",         SettingConsts.YES_ELEM);
            varInfo.addChild("variableFlags.readOnly",          SettingConsts.YES_ELEM);
            varInfo.addChild("commandType",                     SettingConsts.SETTING_ELEM);
            varInfo.addChild("size",                            SettingConsts.BYTE_ELEM);

            try
            {
                // Walks configuration, then transportProtocol, then the protocol named by the
                // caller, then checkDisable. The comparison with true needs checkDisable to be
                // readable as a boolean.
                if( true == device.getChild("configuration")
                                  .getChild("transportProtocol")
                                  .getChild(queryParams.getChild(0).stringValue())
                                  .getChild("checkDisable").booleanValue() )
                {
                    // Re-adds readOnly with the value NO when the protocol's checkDisable flag is
                    // set.
                    varInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
                }
            }
            catch (core.NoSuchElementException nsee) {}

            // Two fixed choices follow: index 0 shows No and stores 0, and index 1 shows Yes and
            // stores 1.
            result.addChild("0.text", SettingConsts.NO_ELEM);
            result.addChild("0.value", SettingConsts.ZERO_ELEM);

            result.addChild("1.text", SettingConsts.YES_ELEM);
            result.addChild("1.value", SettingConsts.ONE_ELEM);

            // A default of 1 selects the Yes entry; index and value coincide for this setting.
            result.addChild("default", SettingConsts.ONE_ELEM);

            return result;
        }

        ProtocolActive() {}
    }

    /**
     * Lists the device's available AppleTalk zones as suggestions for a zone-name string.
     */
    private static class AppleTalkZones extends LazyEvalElem
    {
        /**
         * Describes a free-text zone name of at most 33 characters and offers the device's
         * currently available AppleTalk zones as possibleValues. The list comes from a live
         * _getVariable query for adapter.appleTalkAvailableZones. If that query throws
         * ObjectStoreException, the failure is logged at ERROR under device.familyDependentInfo
         * and the result is returned without a possibleValues entry, so callers must allow for its
         * absence.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            Element result = new core.MapElem();

            // Starts from a clone of the print-server template, which carries only readOnly = NO,
            // and adds this setting's type and length limit to the clone.
            Element varInfo = (Element)_BASIC_PRINT_SERVER_INFO.clone();
            result.addChild("variableInformation", varInfo);

            varInfo.addChild("commandType", SettingConsts.STRING_ELEM);
            varInfo.addChild("maxLength", new core.IntegerElem(33));

            try
            {
                String settingName = "adapter.appleTalkAvailableZones";
                // _getVariable is called on the device with a one-item list holding the setting
                // name. The reply is read as a map keyed by that same name.
                Element data = ObjectStore.callMethod(device,
                                                      "_getVariable",
                                                      new core.ListElem().add(settingName));

                // The zone list is attached as returned under the requested setting name, without
                // conversion.
                result.addChild("possibleValues", data.getChild(settingName));
            }
            catch(ObjectStoreException ose)
            {
                ObjectModel.logWithDevice(
                        device,
                        "device.familyDependentInfo",
                        Severity.ERROR,
                        "Unable to query the list of AppleTalk zones.", ose);
            }

            return result;
        }

        AppleTalkZones() {}
    }

    /**
     * Reports the AppleTalk type as a string whose writability depends on an advanced-mode flag.
     */
    private static class AppleTalkType extends LazyEvalElem
    {
        /**
         * Describes the AppleTalk type as a string of up to 33 characters. Unlike the zone
         * setting, it builds its own flags. It starts read-only and becomes writable only when
         * configuration._appleTalkAdvanced is true. A missing _appleTalkAdvanced or configuration
         * node leaves it read-only. No option list is returned, only variableInformation.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            Element varInfo = new core.MapElem();
            result.addChild("variableInformation", varInfo);

            varInfo.addChild("variableFlags.readOnly", SettingConsts.YES_ELEM);
            varInfo.addChild("commandType", SettingConsts.STRING_ELEM);
            varInfo.addChild("maxLength", new core.IntegerElem(33));

            try
            {
                if( true == device.getChild("configuration").getChild("_appleTalkAdvanced").booleanValue() )
                {
                    // Re-adds readOnly with the value NO when advanced AppleTalk is enabled on the
                    // device.
                    varInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
                }
            }
            catch (core.NoSuchElementException nsee) {}

            return result;
        }

        AppleTalkType() {}
    }

    /**
     * Describes an IPv4 address setting typed as a string of digits and dots.
     */
    private static class IPAddress extends LazyEvalElem
    {
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element varInfo = new core.MapElem();
            result.addChild("variableInformation", varInfo);

            varInfo.addChild("variableFlags.writeRequiresPrintServerReset", SettingConsts.YES_ELEM);
            varInfo.addChild("variableFlags.readOnly", SettingConsts.YES_ELEM);
            varInfo.addChild("commandType",            SettingConsts.STRING_ELEM);
            varInfo.addChild("maxLength",              new core.IntegerElem(15));

            try
            {
                // Unlike ProtocolActive, the protocol name here is fixed to tcp, and queryParams
                // is not read at all.
                if( true == device.getChild("configuration").getChild("transportProtocol").getChild("tcp").getChild("checkDisable").booleanValue() )
                {
                     varInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
                }
            }
            catch (core.NoSuchElementException nsee) {}

            result.addChild("supportedCharacters", _SUPPORTED_IP_CHARS);

            return result;
        }

        IPAddress() {}
    }

    /**
     * Describes the NetWare system options as a byte mask whose available bits depend on device
     * family and firmware level.
     */
    private static class NetwareSystemSettings extends LazyEvalElem
    {
        /**
         * Each mask bit is a distinct power of two, so any combination has a unique sum. For
         * example, broadcastSAPs plus packetSigning is 1 + 128 = 129. The values 2, 4 and 8 are
         * not used by this setting.
         */
        private static final Element _BROADCAST_SAPS    = new core.IntegerElem(1);
        private static final Element _BROADCAST_SEARCH  = new core.IntegerElem(16);
        private static final Element _PACKET_BURST      = new core.IntegerElem(32);
        private static final Element _PACKET_CHECKSUMS  = new core.IntegerElem(64);
        private static final Element _PACKET_SIGNING    = new core.IntegerElem(128);

        /**
         * Builds a byte-sized bit mask whose options are not mutually exclusive; writing it needs
         * an NVRAM update and a protocol reset. broadcastSAPs, packetChecksums and packetSigning
         * are added once the family checks complete. broadcastSearch and packetBurst depend on the
         * family id, the _codeLevelScheme capability and the firmware code level. A missing
         * required node is logged as a WARNING and the maps built so far are returned, so a
         * partial option list is possible.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = (Element)_BASIC_PRINT_SERVER_INFO.clone();
            result.addChild("variableInformation", variableInfo);

            variableInfo.addChild("commandType", SettingConsts.MASK_ELEM);
            variableInfo.addChild("size", SettingConsts.BYTE_ELEM);
            variableInfo.addChild("maskFlags.mutuallyExclusive", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.YES_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresProtocolReset", SettingConsts.YES_ELEM);

            // possibleValues maps option names to bit values, and defaults maps the same names to
            // YES or NO. Both maps are attached to result now and filled afterwards, so even an
            // early failure returns them attached.
            core.Element possibleValues = new core.MapElem();
            core.Element defaults       = new core.MapElem();

            result.addChild("possibleValues", possibleValues);
            result.addChild("default", defaults);

            try
            {
                // Determine printer family by family id.
                int  familyId = device.getChild("familyId").intValue();
                // The code level is parsed before the family check. Every family, including the
                // excluded one, must therefore report configuration.codeLevel; otherwise the catch
                // below fires and none of the common options are added.
                core.Element codeLevel = getCodeLevel(device.getChild("configuration").getChild("codeLevel").stringValue());

                // For the family id equal to this constant, neither broadcastSearch nor
                // packetBurst is offered. Every other family goes through the scheme and
                // code-level checks.
                if (familyId != 0xFF000085)
                {
                    // Code level scheme defaults to 1 when the capability is missing.
                    int codeLevelScheme = 1;
                    // A device without capabilities._codeLevelScheme keeps scheme 1 and falls
                    // through to the code-level comparison.
                    try // try to get code level scheme.
                    {
                        codeLevelScheme = device.getChild("capabilities").
                                                     getChild("_codeLevelScheme").
                                                     intValue();
                    }
                    catch (core.NoSuchElementException nsee) {}

                    // Check found code level scheme first.
                    if (codeLevelScheme >= 2)
                    {
                        // Scheme 2 or higher offers both optional bits without looking at branch
                        // or build.
                        possibleValues.addChild("broadcastSearch", _BROADCAST_SEARCH);
                        defaults.addChild("broadcastSearch", SettingConsts.NO_ELEM);

                        possibleValues.addChild("packetBurst", _PACKET_BURST);
                        defaults.addChild("packetBurst", SettingConsts.NO_ELEM);
                    }
                    else if (codeLevel.getChild("branch").intValue() >= 4)
                    {
                        // Branch 4 is decided by build: 14 or more offers both bits, 12 or 13
                        // offers packetBurst only, and below 12 offers neither. For example, code
                        // level "1.4.13" yields packetBurst alone, while "1.5.0" takes the
                        // branch-above-4 path and yields both. Branches below 4 add nothing in
                        // this block.
                        if (codeLevel.getChild("branch").intValue() == 4)
                        {
                            if (codeLevel.getChild("build").intValue() >= 14)
                            {
                                possibleValues.addChild("broadcastSearch", _BROADCAST_SEARCH);
                                defaults.addChild("broadcastSearch", SettingConsts.NO_ELEM);

                                possibleValues.addChild("packetBurst", _PACKET_BURST);
                                defaults.addChild("packetBurst", SettingConsts.NO_ELEM);
                            }
                            else if (codeLevel.getChild("build").intValue() >= 12)
                            {
                                possibleValues.addChild("packetBurst", _PACKET_BURST);
                                defaults.addChild("packetBurst", SettingConsts.NO_ELEM);
                            }
                        }
                        else
                        {
                            // Any branch above 4 offers both bits regardless of build.
                            possibleValues.addChild("broadcastSearch", _BROADCAST_SEARCH);
                            defaults.addChild("broadcastSearch", SettingConsts.NO_ELEM);

                            possibleValues.addChild("packetBurst", _PACKET_BURST);
                            defaults.addChild("packetBurst", SettingConsts.NO_ELEM);
                        }
                    }
                }

                // Values common to all families
                possibleValues.addChild("broadcastSAPs", _BROADCAST_SAPS);
                // broadcastSAPs is the only option whose default is YES; every other bit defaults
                // to NO.
                defaults.addChild("broadcastSAPs", SettingConsts.YES_ELEM);

                possibleValues.addChild("packetChecksums", _PACKET_CHECKSUMS);
                defaults.addChild("packetChecksums", SettingConsts.NO_ELEM);

                possibleValues.addChild("packetSigning", _PACKET_SIGNING);
                defaults.addChild("packetSigning", SettingConsts.NO_ELEM);
            }
            catch (NoSuchElementException nsee)
            {
                // The log names this setting so a partial mask can be traced to the device that
                // lacked the node.
                ObjectModel.logWithDevice(
                        device,
                        "device.familyDependentInfo",
                        Severity.WARNING,
                        "Unable to completely initialize the family dependent information for " +
                            "NetwareSystemSettings.", nsee);
            }

            return result;
        }

        /**
         * Splits a dotted code level such as "2.4.13" into model 2, branch 4 and build 13; only
         * the first three tokens are read. A non-numeric part throws NumberFormatException. Fewer
         * than three parts make StringTokenizer.nextToken throw java.util.NoSuchElementException.
         * Neither is the core exception caught in eval, so both propagate out of it.
         */
        private core.Element getCodeLevel(String codeLevelString)
        {
             core.Element result = new core.MapElem();

             StringTokenizer strTok = new StringTokenizer(codeLevelString, ".");

             result.addChild("model",  new core.IntegerElem(Integer.parseInt(strTok.nextToken())));
             result.addChild("branch", new core.IntegerElem(Integer.parseInt(strTok.nextToken())));
             result.addChild("build",  new core.IntegerElem(Integer.parseInt(strTok.nextToken())));

             return result;
        }

        NetwareSystemSettings() {}
    }

    /**
     * Describes the IPX frame types the adapter may use, chosen by the network medium.
     */
    private static class IpxFrameTypes extends LazyEvalElem
    {
        /**
         * The four Token Ring variants use bits 1 to 8 and the four Ethernet variants use bits 16
         * to 128. Only one of the two groups is offered in a single eval.
         */
        private static final Element _TOKENRING            = new core.IntegerElem(1);
        private static final Element _TOKENRING_SR         = new core.IntegerElem(2);
        private static final Element _TOKENRING_SNAP       = new core.IntegerElem(4);
        private static final Element _TOKENRING_SNAP_SR    = new core.IntegerElem(8);
        private static final Element _ETHERNET_8022        = new core.IntegerElem(16);
        private static final Element _ETHERNET_8023        = new core.IntegerElem(32);
        private static final Element _ETHERNET_II          = new core.IntegerElem(64);
        private static final Element _ETHERNET_SNAP        = new core.IntegerElem(128);

        /**
         * Builds a byte-sized, non-exclusive mask of IPX frame types that match the adapter's
         * network type. Writing it needs an NVRAM update and a protocol reset. Every offered type
         * defaults to YES, so enabling all four Ethernet types gives 16 + 32 + 64 + 128 = 240. If
         * configuration or networkType is missing, the failure is logged as a WARNING and the
         * result keeps empty possibleValues and default maps.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = (Element)_BASIC_PRINT_SERVER_INFO.clone();
            result.addChild("variableInformation", variableInfo);

            variableInfo.addChild("commandType", SettingConsts.MASK_ELEM);
            variableInfo.addChild("size", SettingConsts.BYTE_ELEM);
            variableInfo.addChild("maskFlags.mutuallyExclusive", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.YES_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresProtocolReset", SettingConsts.YES_ELEM);

            core.Element possibleValues = new core.MapElem();
            core.Element defaults       = new core.MapElem();

            result.addChild("possibleValues", possibleValues);
            result.addChild("default", defaults);

            try
            {
                core.Element config = device.getChild("configuration");
                // Compared with equalsIgnoreCase, so "ETHERNET" matches but any longer or
                // different string selects the Token Ring branch.
                if (config.getChild("networkType").stringValue().equalsIgnoreCase("Ethernet"))
                {
                    possibleValues.addChild("Ethernet 802.2", _ETHERNET_8022);
                    possibleValues.addChild("Ethernet 802.3", _ETHERNET_8023);
                    possibleValues.addChild("Ethernet Type II", _ETHERNET_II);
                    possibleValues.addChild("Ethernet SNAP", _ETHERNET_SNAP);

                    defaults.addChild("Ethernet 802.2", SettingConsts.YES_ELEM);
                    defaults.addChild("Ethernet 802.3", SettingConsts.YES_ELEM);
                    defaults.addChild("Ethernet Type II", SettingConsts.YES_ELEM);
                    defaults.addChild("Ethernet SNAP", SettingConsts.YES_ELEM);
                }
                else
                {
                    // Token Ring types take the low four bits; enabling all of them gives 1 + 2 +
                    // 4 + 8 = 15.
                    possibleValues.addChild("Token Ring", _TOKENRING);
                    possibleValues.addChild("Token Ring Source Routed", _TOKENRING_SR);
                    possibleValues.addChild("Token Ring SNAP", _TOKENRING_SNAP);
                    possibleValues.addChild("Token Ring SNAP Source Routed", _TOKENRING_SNAP_SR);

                    defaults.addChild("Token Ring", SettingConsts.YES_ELEM);
                    defaults.addChild("Token Ring Source Routed", SettingConsts.YES_ELEM);
                    defaults.addChild("Token Ring SNAP", SettingConsts.YES_ELEM);
                    defaults.addChild("Token Ring SNAP Source Routed", SettingConsts.YES_ELEM);
                }
            }
            catch (NoSuchElementException nsee)
            {
                ObjectModel.logWithDevice(
                        device,
                        "device.familyDependentInfo",
                        Severity.WARNING,
                        "Unable to completely initialize the family dependent information for " +
                            "NetwareSystemSettings.", nsee);
            }

            return result;
        }

        IpxFrameTypes() {}
    }

    /**
     * Describes the first parallel port's timeout as a range whose upper end is read live from the
     * device.
     */
    private static class ParallelPort1Timeout extends LazyEvalElem
    {
        /**
         * Describes a word-sized, unsigned range-with-choices setting: start 0, increment 1,
         * default 90, and end taken from the value child of adapter.port.par1.maxTimeout. Unlike
         * the AppleTalk zone query, a failing _getVariable call is not caught here, so its
         * ObjectStoreException leaves eval. If the device reports 255, the range offered is 0 to
         * 255 in steps of 1.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);

            core.Element result = new core.MapElem();
            core.Element variableInfo = (Element)_BASIC_PRINT_SERVER_INFO.clone();
            result.addChild("variableInformation", variableInfo);

            variableInfo.addChild("commandType", SettingConsts.RANGE_COMBO_ELEM);
            variableInfo.addChild("size", SettingConsts.WORD_ELEM);
            variableInfo.addChild("rangeFlags.isSigned", SettingConsts.NO_ELEM);
            variableInfo.addChild("rangeFlags.defaultValueIsRange", SettingConsts.YES_ELEM);
            variableInfo.addChild("rangeFlags.currentValueIsRange", SettingConsts.RANGE_COMBO_ELEM);

            String settingName = "adapter.port.par1.maxTimeout";
            Element data = ObjectStore.callMethod(device,
                                                  "_getVariable",
                                                  new core.ListElem().add(settingName));

            // The reply is keyed by the requested setting name, and its value child becomes the
            // range end below.
            core.Element currentElem = data.getChild(settingName);

            result.addChild("start", SettingConsts.ZERO_ELEM);
            result.addChild("end", currentElem.getChild("value"));
            result.addChild("increment", SettingConsts.ONE_ELEM);
            result.addChild("default", new core.IntegerElem(90));

            return result;
        }

        ParallelPort1Timeout() {}
    }

    /**
     * Same timeout range as the first parallel port, but for the second parallel port.
     */
    private static class ParallelPort2Timeout extends LazyEvalElem
    {
        /**
         * Builds the same structure as ParallelPort1Timeout. The only difference is that the upper
         * bound comes from adapter.port.par2.maxTimeout, so a device without that variable makes
         * the uncaught query fail.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);

            core.Element result = new core.MapElem();
            core.Element variableInfo = (Element)_BASIC_PRINT_SERVER_INFO.clone();
            result.addChild("variableInformation", variableInfo);

            variableInfo.addChild("commandType", SettingConsts.RANGE_COMBO_ELEM);
            variableInfo.addChild("size", SettingConsts.WORD_ELEM);
            variableInfo.addChild("rangeFlags.isSigned", SettingConsts.NO_ELEM);
            variableInfo.addChild("rangeFlags.defaultValueIsRange", SettingConsts.YES_ELEM);
            variableInfo.addChild("rangeFlags.currentValueIsRange", SettingConsts.RANGE_COMBO_ELEM);

            String settingName = "adapter.port.par2.maxTimeout";
            Element data = ObjectStore.callMethod(device,
                                                  "_getVariable",
                                                  new core.ListElem().add(settingName));

            core.Element currentElem = data.getChild(settingName);

            result.addChild("start", SettingConsts.ZERO_ELEM);
            result.addChild("end", currentElem.getChild("value"));
            result.addChild("increment", SettingConsts.ONE_ELEM);
            result.addChild("default", new core.IntegerElem(90));

            return result;
        }

        ParallelPort2Timeout() {}
    }

    /**
     * Same timeout range description, applied to the first serial port.
     */
    private static class SerialPort1Timeout extends LazyEvalElem
    {
        /**
         * Identical to the parallel-port versions except that the upper bound is read from
         * adapter.port.ser1.maxTimeout. Start 0, increment 1 and default 90 stay fixed.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();
            core.Element variableInfo = (Element)_BASIC_PRINT_SERVER_INFO.clone();

            result.addChild("variableInformation", variableInfo);

            variableInfo.addChild("commandType", SettingConsts.RANGE_COMBO_ELEM);
            variableInfo.addChild("size", SettingConsts.WORD_ELEM);
            variableInfo.addChild("rangeFlags.isSigned", SettingConsts.NO_ELEM);
            variableInfo.addChild("rangeFlags.defaultValueIsRange", SettingConsts.YES_ELEM);
            variableInfo.addChild("rangeFlags.currentValueIsRange", SettingConsts.RANGE_COMBO_ELEM);

            String settingName = "adapter.port.ser1.maxTimeout";
            Element data = ObjectStore.callMethod(device,
                                                  "_getVariable",
                                                  new core.ListElem().add(settingName));

            core.Element currentElem = data.getChild(settingName);

            result.addChild("start", SettingConsts.ZERO_ELEM);
            result.addChild("end", currentElem.getChild("value"));
            result.addChild("increment", SettingConsts.ONE_ELEM);
            result.addChild("default", new core.IntegerElem(90));

            return result;
        }

        SerialPort1Timeout() {}
    }

    /**
     * Describes which ports NetWare printing may use, as a bit mask shaped by the port layout.
     */
    private static class NetwarePortEnabled extends LazyEvalElem
    {
        /**
         * Builds a byte-sized, non-exclusive mask in which every offered port is enabled by
         * default; writing it needs an NVRAM update. The layout under device.ports is checked in
         * this order: serialPort1, then integratedPort1, then parallel only. A missing ports node
         * is not caught here, so its core.NoSuchElementException leaves eval.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = (Element)_BASIC_PRINT_SERVER_INFO.clone();
            result.addChild("variableInformation", variableInfo);

            variableInfo.addChild("commandType", SettingConsts.MASK_ELEM);
            variableInfo.addChild("size", SettingConsts.BYTE_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.YES_ELEM);
            variableInfo.addChild("maskFlags.mutuallyExclusive", SettingConsts.NO_ELEM);

            core.Element possibleValues = new core.MapElem();
            core.Element defaults       = new core.MapElem();

            Element ports = device.getChild("ports");

            // A layout with serialPort1 assigns serial 1, parallelPort1 2 and parallelPort2 4, and
            // lists all three. A mask of 1 + 2 + 4 = 7 then enables every port.
            if (ports.hasChild("serialPort1"))
            {
                possibleValues.addChild("serialPort1", new core.IntegerElem(1));
                defaults.addChild("serialPort1", SettingConsts.YES_ELEM);

                possibleValues.addChild("parallelPort1", new core.IntegerElem(2));
                defaults.addChild("parallelPort1", SettingConsts.YES_ELEM);
                possibleValues.addChild("parallelPort2", new core.IntegerElem(4));
                defaults.addChild("parallelPort2", SettingConsts.YES_ELEM);
            }
            else if (ports.hasChild("integratedPort1"))
            {
                // The integrated port is offered alone with bit 1. This branch is reached only
                // when no serialPort1 exists.
                possibleValues.addChild("integratedPort1", new core.IntegerElem(1));
                defaults.addChild("integratedPort1", SettingConsts.YES_ELEM);
            }
            else
            {
                // Parallel-only layouts give parallelPort1 bit 1, so the same port has value 1
                // here but 2 in the serial layout.
                possibleValues.addChild("parallelPort1", new core.IntegerElem(1));
                defaults.addChild("parallelPort1", SettingConsts.YES_ELEM);

                // Check parallel port two.
                if (ports.hasChild("parallelPort2"))
                {
                    // A second parallel port, when present, takes bit 2, giving a full mask of 3.
                    possibleValues.addChild("parallelPort2", new core.IntegerElem(2));
                    defaults.addChild("parallelPort2", SettingConsts.YES_ELEM);
                }
            }

            result.addChild("possibleValues", possibleValues);
            result.addChild("default", defaults);

            return result;
        }

        NetwarePortEnabled() {}
    }

    /**
     * Offers the printer's supported display languages as a choice list.
     */
    private static class DisplayLanguage extends LazyEvalElem
    {
        /**
         * Each child of configuration.summary.supportedLanguages.id supplies its name as N.text
         * and its id as N.value, numbered from 0 in iteration order. The first entry is the
         * default. With no languages, only variableInformation and default 0 are present. Flags
         * come from a clone of the five-flag printer template, with a byte size.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();
            core.Element variableInfo = (Element)_BASIC_PRINTER_INFO.clone();
            result.addChild("variableInformation", variableInfo);

            variableInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
            variableInfo.addChild("size", SettingConsts.BYTE_ELEM);

            // Every node on this path must exist; a missing one is not caught here and leaves
            // eval.
            core.Element supportedLanguages = device.getChild("configuration").getChild("summary").getChild("supportedLanguages").getChild("id");

            core.ElementIterator langIter = supportedLanguages.iterator();
            core.Element langElem;

            int count = 0;

            while (langIter.hasNext())
            {
                langElem = langIter.next();

                result.addChild(count + ".text", langElem.getChild("name"));
                result.addChild(count + ".value", langElem.getChild("id"));

                count++;
            }

            result.addChild("default", SettingConsts.ZERO_ELEM);

            return result;
        }

        DisplayLanguage() {}
    }

    /**
     * Return the supported input sources.
     */
    private static class PaperSource extends LazyEvalElem
    {
        /**
         * Lists every input from configuration.inputs.id as numbered text/value pairs, with names
         * shortened through convertToMuliSelectString and the input's own id as the value. The
         * default is the index of the input whose shortened name equals "Tray 1", ignoring case,
         * or index 0 if none does. If several match, the last one wins, because each match
         * overwrites defaultSource. For inputs [Multipurpose Feeder, Tray 1] the result is 0 = MP
         * Feeder, 1 = Tray 1, and default 1.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();
            core.Element variableInfo = (Element)_BASIC_PRINTER_INFO.clone();
            result.addChild("variableInformation", variableInfo);

            variableInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
            variableInfo.addChild("size", SettingConsts.BYTE_ELEM);

            core.Element inputs = device.getChild("configuration").getChild("inputs").getChild("id");

            core.ElementIterator inputsIter = inputs.iterator();
            core.Element inputElem;

            int count = 0;

            // Set Tray 1 as the default.
            int defaultSource = 0;
            while (inputsIter.hasNext())
            {
                inputElem = inputsIter.next();
                // Shortening happens before the Tray 1 test, so the comparison and the displayed
                // text use the same name.
                String name = convertToMuliSelectString(inputElem.getChild("name").stringValue());

                if (name.equalsIgnoreCase("Tray 1"))
                {
                    defaultSource = count;
                }

                result.addChild(count + ".text", new StringElem(name));
                result.addChild(count + ".value", inputElem.getChild("id"));

                count++;
            }

            result.addChild("default", new IntegerElem(defaultSource));

            return result;
        }

        PaperSource() {}
    }

    /**
     * Return the supported separator sources.
     */
    private static class SeparatorSrc extends LazyEvalElem
    {
        /**
         * Produces exactly the same result as PaperSource for the same device: the same inputs,
         * the same shortened names, the device ids as values, and the same Tray 1 default rule.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();
            core.Element variableInfo = (Element)_BASIC_PRINTER_INFO.clone();
            result.addChild("variableInformation", variableInfo);

            variableInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
            variableInfo.addChild("size", SettingConsts.BYTE_ELEM);

            core.Element inputs = device.getChild("configuration").getChild("inputs").getChild("id");

            core.ElementIterator inputsIter = inputs.iterator();
            core.Element inputElem;

            int count = 0;

            // Set Tray 1 as the default.
            int defaultSource = 0;
            while (inputsIter.hasNext())
            {
                inputElem = inputsIter.next();
                String name = convertToMuliSelectString(inputElem.getChild("name").stringValue());

                if (name.equalsIgnoreCase("Tray 1"))
                {
                    defaultSource = count;
                }

                result.addChild(count + ".text", new StringElem(name));
                result.addChild(count + ".value", inputElem.getChild("id"));

                count++;
            }

            result.addChild("default", new IntegerElem(defaultSource));

            return result;
        }

        SeparatorSrc() {}
    }

    /**
     * Separator source list with fixed values for four known trays instead of device ids.
     */
    private static class SeparatorSrc_Cyclone extends LazyEvalElem
    {
        /**
         * Lists only four recognised inputs, each with a fixed value: Tray 1 = 1, Tray 2 = 2, Tray
         * 3 = 5 and MP Feeder = 7. Names are shortened first, so an input reported as
         * "Multipurpose Feeder" counts as MP Feeder. For inputs [Tray 1, Manual Envelope Feeder,
         * Tray 2] the result is 0 = Tray 1/1 and 1 = Tray 2/2, with default 0; the envelope feeder
         * shortens to "Manual Env" and is dropped.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();
            core.Element variableInfo = (Element)_BASIC_PRINTER_INFO.clone();
            result.addChild("variableInformation", variableInfo);

            variableInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
            variableInfo.addChild("size", SettingConsts.BYTE_ELEM);

            core.Element inputs = device.getChild("configuration").getChild("inputs").getChild("id");

            core.ElementIterator inputsIter = inputs.iterator();
            core.Element inputElem;

            int count = 0;

            // Set Tray 1 as the default.
            int defaultSource = 0;
            while (inputsIter.hasNext())
            {
                inputElem = inputsIter.next();
                String name = convertToMuliSelectString(inputElem.getChild("name").stringValue());

                core.Element value = null;

                // Only a Tray 1 match moves the default. If Tray 1 is absent, the default stays at
                // index 0, whichever tray that is.
                if (name.equalsIgnoreCase("Tray 1"))
                {
                    defaultSource = count;
                    value = new IntegerElem(1);
                }
                else if (name.equalsIgnoreCase("Tray 2"))
                {
                    value = new IntegerElem(2);
                }
                else if (name.equalsIgnoreCase("Tray 3"))
                {
                    value = new IntegerElem(5);
                }
                else if (name.equalsIgnoreCase("MP Feeder"))
                {
                    value = new IntegerElem(7);
                }
                else
                {
                    // Skipping here, before the text/value pair and the increment, means
                    // unrecognised inputs leave no gap in the numbering.
                    continue;
                }

                result.addChild(count + ".text", new StringElem(name));
                result.addChild(count + ".value", value);

                count++;
            }

            result.addChild("default", new IntegerElem(defaultSource));

            return result;
        }

        SeparatorSrc_Cyclone() {}
    }

    /**
     * Describes the auto-redial count as a range whose upper limit depends on the firmware code
     * level.
     */
    private static class AutoRedial extends LazyEvalElem
    {
        /**
         * Describes a dword range-with-choices setting whose writes need an NVRAM update. It has a
         * special choice 0 labelled Disabled with value 0, then a range from 1 in steps of 1 with
         * default 5. The upper bound depends on the second dotted part of configuration.codeLevel:
         * 18 or more gives 9, anything lower gives 14. For "3.20.1" the minor part is 20, so the
         * end is 9; for "3.17.0" the end is 14.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = new core.MapElem();
            result.addChild("variableInformation", variableInfo);
            variableInfo.addChild("rangeFlags.isSigned", SettingConsts.NO_ELEM);
            variableInfo.addChild("rangeFlags.defaultValueIsRange", SettingConsts.YES_ELEM);
            variableInfo.addChild("variableFlags.isBoolean", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.noInfoReturned", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.YES_ELEM);
            variableInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
            variableInfo.addChild("commandType", SettingConsts.RANGE_COMBO_ELEM);
            variableInfo.addChild("size", SettingConsts.DWORD_ELEM);

            result.addChild("0.text", SettingConsts.DISABLED_ELEM);
            result.addChild("0.value", SettingConsts.ZERO_ELEM);
            result.addChild("start", SettingConsts.ONE_ELEM);
            result.addChild("default", new IntegerElem(5));
            result.addChild("increment", SettingConsts.ONE_ELEM);

            String codeLevelString = device.getChild("configuration").getChild("codeLevel").stringValue();
            StringTokenizer strTok = new StringTokenizer(codeLevelString, ".");

            // Skip the major part of the code level.
            Integer.parseInt(strTok.nextToken());
            // The major part is parsed only to advance the tokenizer and its value is discarded,
            // yet it must still be numeric. A code level with fewer than two parts makes nextToken
            // throw out of eval.
            int minor = Integer.parseInt(strTok.nextToken());

            if(minor >= 18)
            {
                result.addChild("end", new IntegerElem(9));
            }
            else
            {
                result.addChild("end", new IntegerElem(14));
            }

            return result;
        }

        AutoRedial() {}
    }

    /**
     * MFP Fax settings
     */
    private static class FaxPaperType extends LazyEvalElem
    {
        /**
         * Plain Paper is the preferred default. An input whose name contains Tray 1 is the
         * fallback when no Plain Paper entry is listed.
         */
        private static String _DEFAULT_PAPERTYPE = new String("Plain Paper");
        private static String _DEFAULT_TRAY = new String("Tray 1");

        /**
         * Holds the only paper types the fax list can offer. Lookups use the exact, case-sensitive
         * formType string as the key.
         */
        private static Hashtable _paperTypeMap = new Hashtable();

        static
        {
            // The codes run 0 to 7, skip 8, continue from 9 to 13, and the six custom types use
            // 128 to 133.
            _paperTypeMap.put("Plain Paper", new Integer(0));
            _paperTypeMap.put("Colored Paper", new Integer(1));
            _paperTypeMap.put("Transparency", new Integer(2));
            _paperTypeMap.put("Card Stock", new Integer(3));
            _paperTypeMap.put("Labels", new Integer(4));
            _paperTypeMap.put("Letterhead", new Integer(5));
            _paperTypeMap.put("Preprinted", new Integer(6));
            _paperTypeMap.put("Bond", new Integer(7));
            _paperTypeMap.put("Coated Paper", new Integer(9));
            _paperTypeMap.put("Glossy Paper", new Integer(10));
            _paperTypeMap.put("Iron On", new Integer(11));
            _paperTypeMap.put("Photo Paper", new Integer(12));
            _paperTypeMap.put("Greeting Card", new Integer(13));
            _paperTypeMap.put("Custom Type 1", new Integer(128));
            _paperTypeMap.put("Custom Type 2", new Integer(129));
            _paperTypeMap.put("Custom Type 3", new Integer(130));
            _paperTypeMap.put("Custom Type 4", new Integer(131));
            _paperTypeMap.put("Custom Type 5", new Integer(132));
            _paperTypeMap.put("Custom Type 6", new Integer(133));
        }

        /**
         * Offers the distinct known paper types loaded in the connected printer's inputs, each
         * with its code from _paperTypeMap. The printer comes from the device's
         * _getConnectedPrinter method. When that returns null, the problem is logged at ERROR and
         * ObjectStoreException is thrown, so no partial result is returned. Inputs whose formType
         * is unknown or already listed are skipped without advancing the index.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = new core.MapElem();
            result.addChild("variableInformation", variableInfo);
            variableInfo.addChild("variableFlags.isBoolean", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.noInfoReturned", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.YES_ELEM);
            variableInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
            variableInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
            variableInfo.addChild("size", SettingConsts.DWORD_ELEM);

            // _getConnectedPrinter is called on the device with an empty argument list. A null
            // answer leads to the else branch below.
            Element connectedPrinter = (Element)(ObjectStore.callMethod(device, "_getConnectedPrinter", new core.ListElem()));

            if (connectedPrinter != null)
            {
                // tempMap works as a set of paper types already listed; only its keys are checked.
                // A type held by several trays therefore appears once, at the position of its
                // first tray.
                Hashtable tempMap = new Hashtable();

                // Starts at -1 and stays there when no listed type is Plain Paper and no listed
                // input's name contains Tray 1. That -1 is then reported as the default.
                int defaultSource = -1;

                int count = 0;

                Element inputs = connectedPrinter.getChild("configuration").getChild("inputs");
                Element availableInputs = inputs.getChild("id");

                // Build the list of InputGroups
                ElementIterator inputIter = availableInputs.iterator();
                Element   inputElement;

                while (inputIter.hasNext())
                {
                    inputElement = inputIter.next();
                    try
                    {
                        String paperType = inputElement.getChild("formType").stringValue();
                        // Both conditions must hold. A repeated or unmapped type skips the input
                        // entirely, including the default checks below.
                        if (!tempMap.containsKey(paperType) && _paperTypeMap.containsKey(paperType))
                        {
                            tempMap.put(paperType, (Integer)_paperTypeMap.get(paperType));
                            result.addChild(count + ".text", new StringElem(paperType));
                            result.addChild(count + ".value", new IntegerElem(((Integer)_paperTypeMap.get(paperType)).intValue()));

                            // Check for the default PaperType - Plain Paper
                            if (paperType.equalsIgnoreCase(_DEFAULT_PAPERTYPE))
                            {
                                // A Plain Paper entry takes the default even if a Tray 1 entry was
                                // chosen earlier.
                                defaultSource = count;
                            }
                            // If the default paper type is not found, use the tray name Tray 1
                            else if (inputElement.getChild("name").stringValue().indexOf(_DEFAULT_TRAY) >= 0 &&
                                                                                            defaultSource == -1)
                            {
                                // The tray-name fallback applies only while no default is set, so
                                // it picks the first qualifying entry. The name test is a
                                // case-sensitive substring search.
                                defaultSource = count;
                            }
                            count++;
                        }
                    }
                    catch (ObjectStoreException ose)
                    {
                        // A read failure on one input is logged with that input's name, and the
                        // loop continues with the next input.
                        ObjectModel.logWithDevice(
                                device,
                                "device.familyDependentInfo",
                                Severity.ERROR, "Unable to determine input paper type: " + inputElement.getChild("name").stringValue(), ose);
                    }
                }
                // Example: Tray 1 = Labels, Tray 2 = Plain Paper and Tray 3 = Labels give 0 =
                // Labels/4 (default 0 via Tray 1) and 1 = Plain Paper/0 (default becomes 1). Tray
                // 3 is skipped as a repeat, so the default ends at 1.
                result.addChild("default", new IntegerElem(defaultSource));
            }
            else
            {
                ObjectModel.logWithDevice(
                        device,
                        "device.familyDependentInfo",
                        Severity.ERROR, "FaxPaperType(): No connected printer found.");
                // Throws after logging, so evaluation fails instead of returning only
                // variableInformation.
                throw new ObjectStoreException("No connected printer found");
            }
            return result;
        }

        FaxPaperType() {}
    }

    /**
     * Fax paper-size list built from the connected printer's loaded sizes.
     */
    private static class FaxPaperSize extends LazyEvalElem
    {
        private static String _DEFAULT_PAPERSIZE = new String("Letter");
        private static String _DEFAULT_TRAY = new String("Tray 1");

        private static Hashtable _paperSizeMap = new Hashtable();

        static
        {
            // Size codes are fixed numbers per name. An input size that does not match one of
            // these keys exactly, including case, is never offered.
            _paperSizeMap.put("Letter", new Integer(1));
            _paperSizeMap.put("Tabloid", new Integer(2));
            _paperSizeMap.put("Legal", new Integer(7));
            _paperSizeMap.put("Executive", new Integer(9));
            _paperSizeMap.put("A2", new Integer(20));
            _paperSizeMap.put("A3", new Integer(21));
            _paperSizeMap.put("A4", new Integer(22));
            _paperSizeMap.put("A5", new Integer(23));
            _paperSizeMap.put("A6", new Integer(24));
            _paperSizeMap.put("A7", new Integer(25));
            _paperSizeMap.put("B3", new Integer(51));
            _paperSizeMap.put("B4", new Integer(52));
            _paperSizeMap.put("B5", new Integer(53));
            _paperSizeMap.put("B6", new Integer(54));
            _paperSizeMap.put("C4", new Integer(68));
            _paperSizeMap.put("C5", new Integer(69));
            _paperSizeMap.put("C6", new Integer(70));
            _paperSizeMap.put("Hagaki", new Integer(96));
            _paperSizeMap.put("JIS B4", new Integer(116));
            _paperSizeMap.put("JIS B5", new Integer(117));
            _paperSizeMap.put("A3+", new Integer(224));
            _paperSizeMap.put("Folio", new Integer(230));
            _paperSizeMap.put("Statement", new Integer(231));
            _paperSizeMap.put("Other", new Integer(254));
        }

        /**
         * Follows the fax paper-type logic but reads formSize. It lists distinct known sizes from
         * the connected printer's inputs, coded through _paperSizeMap. Letter is preferred as the
         * default, the first input whose name contains Tray 1 is the fallback, and the default is
         * -1 when neither appears. A missing connected printer is logged at ERROR and raised as
         * ObjectStoreException.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = new core.MapElem();
            result.addChild("variableInformation", variableInfo);
            variableInfo.addChild("variableFlags.isBoolean", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.noInfoReturned", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.YES_ELEM);
            variableInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
            variableInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
            variableInfo.addChild("size", SettingConsts.DWORD_ELEM);


            Element connectedPrinter = (Element)(ObjectStore.callMethod(device, "_getConnectedPrinter", new core.ListElem()));
            if (connectedPrinter != null)
            {
                Hashtable tempMap = new Hashtable();
                int defaultSource = -1;
                int count = 0;

                Element inputs = connectedPrinter.getChild("configuration").getChild("inputs");
                Element availableInputs = inputs.getChild("id");

                // Build the list of InputGroups
                ElementIterator inputIter = availableInputs.iterator();
                Element inputElement;

                while (inputIter.hasNext())
                {
                    inputElement = inputIter.next();
                    try
                    {
                        String paperSize = inputElement.getChild("formSize").stringValue();

                        // Example: inputs Tray 1 = A4 and Tray 2 = Letter give 0 = A4/22 and 1 =
                        // Letter/1. Tray 1 sets the default to 0 first, then Letter overrides it
                        // to 1.
                        if (!tempMap.containsKey(paperSize) && _paperSizeMap.containsKey(paperSize))
                        {
                            tempMap.put(paperSize, (Integer)_paperSizeMap.get(paperSize));
                            result.addChild(count + ".text", new StringElem(paperSize));
                            result.addChild(count + ".value", new IntegerElem(((Integer)_paperSizeMap.get(paperSize)).intValue()));

                            // Check for the default PaperSize - Letter
                            if (paperSize.equalsIgnoreCase(_DEFAULT_PAPERSIZE))
                            {
                                defaultSource = count;
                            }
                            // If the default paper size is not found, use the tray name Tray 1
                            else if (inputElement.getChild("name").stringValue().indexOf(_DEFAULT_TRAY) >= 0 &&
                                                                                            defaultSource == -1)
                            {
                                defaultSource = count;
                            }
                            count++;
                        }
                    }
                    catch (ObjectStoreException ose)
                    {
                        ObjectModel.logWithDevice(
                                device,
                                "device.familyDependentInfo",
                                Severity.ERROR, "Unable to determine input paper size: " + inputElement.getChild("name").stringValue(), ose);
                    }
                }
                result.addChild("default", new IntegerElem(defaultSource));
            }
            else
            {
                ObjectModel.logWithDevice(
                        device,
                        "device.familyDependentInfo",
                        Severity.ERROR, "FaxPaperSize(): No connected printer found.");
                throw new ObjectStoreException("No connected printer found");
            }
            return result;
        }

        FaxPaperSize() {}
    }

    /**
     * Fax output-bin list taken from the connected printer's outputs.
     */
    private static class FaxOutputBin extends LazyEvalElem
    {
        private static String _DEFAULT_OUTPUT = new String("Standard Bin");

        /**
         * Lists every output of the connected printer, found under configuration.outputs.id, with
         * its name as text and its integer id as value. No duplicate or name filtering is applied.
         * The default is the index of the output named Standard Bin, ignoring case, or 0 when
         * there is none. A missing connected printer is logged and raised as ObjectStoreException.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = new core.MapElem();
            result.addChild("variableInformation", variableInfo);
            variableInfo.addChild("variableFlags.isBoolean", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.noInfoReturned", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.YES_ELEM);
            variableInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
            variableInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
            variableInfo.addChild("size", SettingConsts.DWORD_ELEM);

            Element connectedPrinter = (Element)(ObjectStore.callMethod(device, "_getConnectedPrinter", new core.ListElem()));
            if (connectedPrinter != null)
            {
                int defaultSource = 0;
                int count = 0;

                Element outputs = connectedPrinter.getChild("configuration").getChild("outputs");
                Element availableOutputs = outputs.getChild("id");

                // Build the list of OutputGroups
                ElementIterator outputIter = availableOutputs.iterator();
                Element   outputElement;

                while (outputIter.hasNext())
                {
                    outputElement = outputIter.next();

                    String output = outputElement.getChild("name").stringValue();
                    result.addChild(count + ".text", new StringElem(output));
                    // The output id is copied unchanged as the value, unlike the Macon bin list,
                    // which shifts it down by one.
                    result.addChild(count + ".value", new IntegerElem(outputElement.getChild("id").intValue()));

                    // Set Standard bin as the default
                    if (output.equalsIgnoreCase(_DEFAULT_OUTPUT))
                    {
                        defaultSource = count;
                    }

                    count++;
                }
                result.addChild("default", new IntegerElem(defaultSource));
            }
            else
            {
                ObjectModel.logWithDevice(
                        device,
                        "device.familyDependentInfo",
                        Severity.ERROR, "FaxOutputBin(): No connected printer found.");
                throw new ObjectStoreException("No connected printer found");
            }
            return result;
        }

        FaxOutputBin() {}
    }

    /**
     * MFP Macon Settings
     */
    private static class MaconOriginalSize extends LazyEvalElem
    {
        /**
         * Maps each key the scanner may report to a display text and a value. Several keys differ
         * from their display text; for example, PHOTO4x6 is shown as "Photo 4x6". The struct
         * elements are created once, and the same instances go into every result.
         */
        private static Hashtable _originalSizes = new Hashtable();
        static
        {
            _originalSizes.put("Other",            new OriginalSizeStruct("Other",            0));
            _originalSizes.put("Letter",           new OriginalSizeStruct("Letter",           1));
            _originalSizes.put("Executive",        new OriginalSizeStruct("Executive",        4));
            _originalSizes.put("Legal",            new OriginalSizeStruct("Legal",            6));
            _originalSizes.put("Tabloid",          new OriginalSizeStruct("Tabloid",          7));
            _originalSizes.put("A3",               new OriginalSizeStruct("A3",               8));
            _originalSizes.put("A4",               new OriginalSizeStruct("A4",               9));
            _originalSizes.put("A5",               new OriginalSizeStruct("A5",               10));
            _originalSizes.put("B4",               new OriginalSizeStruct("B4",               11));
            _originalSizes.put("B5",               new OriginalSizeStruct("B5",               12));
            _originalSizes.put("Folio",            new OriginalSizeStruct("Folio",            13));
            _originalSizes.put("Statement",        new OriginalSizeStruct("Statement",        14));
            _originalSizes.put("PHOTO3x5",         new OriginalSizeStruct("Photo 3x5",        15));
            _originalSizes.put("PHOTO4x6",         new OriginalSizeStruct("Photo 4x6",        16));
            _originalSizes.put("BUSINESSCARD",     new OriginalSizeStruct("Business Card",    17));
            _originalSizes.put("Auto_Size",        new OriginalSizeStruct("Auto Size Sense",  18));
        }

        /**
         * Keys listed here are dropped before lookup, even though _originalSizes can resolve them.
         * Only the key is tested; the NullElem value is never read.
         */
        private static Element _excludeList = new MapElem();
        static
        {
            _excludeList.addChild("PHOTO3x5",     NullElem.getInstance());
            _excludeList.addChild("PHOTO4x6",     NullElem.getInstance());
            _excludeList.addChild("BUSINESSCARD", NullElem.getInstance());
        }

        /**
         * Offers the original sizes the scanner reports, queried live through
         * querySupportedScannerSizes, as numbered text/value pairs with values from
         * _originalSizes. When more than one size is reported, Auto_Size is appended after the
         * last one. For reported [Letter, A4, PHOTO4x6] the list grows to four entries and
         * PHOTO4x6 is excluded. The result is 0 = Letter/1, 1 = A4/9 and 2 = Auto Size Sense/18.
         * Failures inside the query propagate unchanged.
         */
        public core.Element eval(core.Element s, ListElem queryParams)
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = new core.MapElem();
            result.addChild("variableInformation", variableInfo);
            variableInfo.addChild("variableFlags.isBoolean",            SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.noInfoReturned",       SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.readOnly",             SettingConsts.NO_ELEM);
            variableInfo.addChild("commandType",                        SettingConsts.SETTING_ELEM);
            variableInfo.addChild("size",                               SettingConsts.DWORD_ELEM);

            Element supportedOriginalSizes = querySupportedScannerSizes(device);

            int numSupported = supportedOriginalSizes.getNumChildren();
            // A single reported size gets no Auto_Size choice. Two or more sizes get it at
            // position numSupported, one past the last reported entry.
            if (numSupported > 1)
            {
                supportedOriginalSizes.addChild(numSupported, new StringElem("Auto_Size"));
            }

            core.ElementIterator originalSizes = supportedOriginalSizes.iterator();

            int count = 0;
            while (originalSizes.hasNext())
            {
                String origSize = originalSizes.next().stringValue();

                // Excluded keys are skipped before count advances, so they leave no gap in the
                // numbering.
                if ( _excludeList.hasChild(origSize) )
                    continue;

                if (_originalSizes.containsKey(origSize))
                {
                    OriginalSizeStruct struct = (OriginalSizeStruct)_originalSizes.get(origSize);
                    // The shown text is the struct's display text, which may differ from the key;
                    // for example, BUSINESSCARD maps to Business Card.
                    result.addChild(count + ".text", struct.getText());
                    result.addChild(count + ".value", struct.getValue());
                }
                else
                {
                    // An unmapped key is logged at ERROR and gets no text or value pair.
                    ObjectModel.logWithDevice(
                            device,
                            "device.familyDependentInfo",
                            Severity.ERROR, "MaconOriginalSize(): Unable to resolve key: " + origSize);
                }

                count++;
            }

            return result;
        }

        /**
         * Asks the scanner for its supportedPaperSizes attribute. The commands object's newCommand
         * creates a command of type Xml.Request.getAttribute, which is given objName scanner and
         * attribName supportedPaperSizes, then sent to the device through sendCommand. The data
         * child of the reply is the list of size keys, which eval then appends to directly. No
         * exception is caught here.
         */
        private Element querySupportedScannerSizes(Element device)
        {
            // Build command to send to scanner
            CommandElem cmd = (CommandElem)ObjectStore.callMethod("commands",
                                                                  "newCommand",
                                                                  new ListElem().add("Xml.Request.getAttribute"));

            cmd.setAttribute("objName", "scanner");
            cmd.setAttribute("attribName", "supportedPaperSizes");

            // Send to scanner and rip out data
            Element result = ObjectStore.callMethod("commands",
                                                    "sendCommand",
                                                    new ListElem().
                                                       add(device).
                                                       add(cmd));

            return result.getChild("data");
        }

        MaconOriginalSize() {}

        /**
         * Pairs a display text with a numeric value. Both are wrapped as elements once, at
         * construction, so eval can add them to results without building new elements.
         */
        private static class OriginalSizeStruct
        {
            private StringElem text;
            private IntegerElem value;

            public StringElem getText()
            {
                return this.text;
            }

            public IntegerElem getValue()
            {
                return this.value;
            }

            public OriginalSizeStruct(String textString, int valueInt)
            {
                this.text = new StringElem(textString);
                this.value = new IntegerElem(valueInt);
            }
        }
    }

    /**
     * Paper-type list for Macon settings, using codes that differ from the fax table.
     */
    private static class MaconPaperType extends LazyEvalElem
    {
        private static String _DEFAULT_PAPERTYPE = new String("Plain Paper");
        private static String _DEFAULT_TRAY = new String("Tray 1");

        private static Hashtable _paperTypeMap = new Hashtable();

        static
        {
            // Codes differ from the fax table: Transparency is 1, Card Stock 3, Letterhead 4,
            // Labels 6, and the custom types run 13 to 18. There is no Iron On or Greeting Card
            // entry, so those types are never offered here.
            _paperTypeMap.put("Plain Paper",   new Integer(0));
            _paperTypeMap.put("Colored Paper", new Integer(9));
            _paperTypeMap.put("Transparency",  new Integer(1));
            _paperTypeMap.put("Card Stock",    new Integer(3));
            _paperTypeMap.put("Labels",        new Integer(6));
            _paperTypeMap.put("Letterhead",    new Integer(4));
            _paperTypeMap.put("Preprinted",    new Integer(8));
            _paperTypeMap.put("Bond",          new Integer(7));
            _paperTypeMap.put("Coated Paper",  new Integer(10));
            _paperTypeMap.put("Glossy Paper",  new Integer(11));
            _paperTypeMap.put("Photo Paper",   new Integer(12));
            _paperTypeMap.put("Custom Type 1", new Integer(13));
            _paperTypeMap.put("Custom Type 2", new Integer(14));
            _paperTypeMap.put("Custom Type 3", new Integer(15));
            _paperTypeMap.put("Custom Type 4", new Integer(16));
            _paperTypeMap.put("Custom Type 5", new Integer(17));
            _paperTypeMap.put("Custom Type 6", new Integer(18));
        }

        /**
         * Follows the same steps as the fax paper-type list: distinct known types from the
         * connected printer's inputs, Plain Paper preferred as the default, and the first Tray 1
         * input as the fallback, or -1 if neither appears. It uses the Macon codes in
         * _paperTypeMap and marks writes as not needing an NVRAM update. Labels is 6 here but 4 in
         * the fax table, so the two maps must stay separate.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = new core.MapElem();
            result.addChild("variableInformation", variableInfo);
            variableInfo.addChild("variableFlags.isBoolean", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.noInfoReturned", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
            variableInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
            variableInfo.addChild("size", SettingConsts.DWORD_ELEM);

            Element connectedPrinter = (Element)(ObjectStore.callMethod(device, "_getConnectedPrinter", new core.ListElem()));

            if (connectedPrinter != null)
            {
                Hashtable tempMap = new Hashtable();

                int defaultSource = -1;

                int count = 0;

                Element inputs = connectedPrinter.getChild("configuration").getChild("inputs");
                Element availableInputs = inputs.getChild("id");

                // Build the list of InputGroups
                ElementIterator inputIter = availableInputs.iterator();
                Element   inputElement;

                while (inputIter.hasNext())
                {
                    inputElement = inputIter.next();
                    try
                    {
                        String paperType = inputElement.getChild("formType").stringValue();
                        // Only the first input carrying a given type is listed, and an unmapped
                        // type is passed over without using an index.
                        if (!tempMap.containsKey(paperType) && _paperTypeMap.containsKey(paperType))
                        {
                            tempMap.put(paperType, (Integer)_paperTypeMap.get(paperType));
                            result.addChild(count + ".text", new StringElem(paperType));
                            result.addChild(count + ".value", new IntegerElem(((Integer)_paperTypeMap.get(paperType)).intValue()));

                            // Check for the default PaperType - Plain Paper
                            if (paperType.equalsIgnoreCase(_DEFAULT_PAPERTYPE))
                            {
                                defaultSource = count;
                            }
                            // If the default paper type is not found, use the tray name Tray 1
                            else if (inputElement.getChild("name").stringValue().indexOf(_DEFAULT_TRAY) >= 0 &&
                               defaultSource == -1)
                            {
                                defaultSource = count;
                            }
                            count++;
                        }
                    }
                    catch (ObjectStoreException ose)
                    {
                        ObjectModel.logWithDevice(
                                device,
                                "device.familyDependentInfo",
                                Severity.ERROR, "Unable to determine input paper type: " + inputElement.getChild("name").stringValue(), ose);
                    }
                }
                result.addChild("default", new IntegerElem(defaultSource));
            }
            else
            {
                ObjectModel.logWithDevice(
                        device,
                        "device.familyDependentInfo",
                        Severity.ERROR, "MaconPaperType(): No connected printer found.");
                throw new ObjectStoreException("No connected printer found");
            }
            return result;
        }

        MaconPaperType() {}
    }

    /**
     * Paper-size list for Macon settings, with an optional auto-match choice in copy mode.
     */
    private static class MaconPaperSize extends LazyEvalElem
    {
        private static String _DEFAULT_PAPERSIZE = new String("Letter");
        private static String _DEFAULT_TRAY = new String("Tray 1");

        private static Hashtable _paperSizeMap = new Hashtable();

        static
        {
            // The copy-mode branch below reads the Auto Size Match code from this table. An input
            // reporting that formSize would also be listed like any other size.
            _paperSizeMap.put("Auto Size Match", new Integer(18));
            _paperSizeMap.put("Letter", new Integer(1));
            _paperSizeMap.put("Tabloid", new Integer(7));
            _paperSizeMap.put("Legal", new Integer(6));
            _paperSizeMap.put("Executive", new Integer(4));
            _paperSizeMap.put("A3", new Integer(8));
            _paperSizeMap.put("A4", new Integer(9));
            _paperSizeMap.put("A5", new Integer(10));
            _paperSizeMap.put("B4", new Integer(11));
            _paperSizeMap.put("B5", new Integer(12));
            _paperSizeMap.put("Folio", new Integer(13));
            _paperSizeMap.put("Statement", new Integer(14));
            _paperSizeMap.put("Other", new Integer(0));
        }

        /**
         * Lists distinct known paper sizes from the connected printer's inputs, as the fax size
         * list does, but with the Macon codes and no NVRAM flag. Letter is the preferred default,
         * the first Tray 1 input is the fallback, and -1 means neither was found. A missing
         * connected printer is logged and raised as ObjectStoreException.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = new core.MapElem();
            result.addChild("variableInformation", variableInfo);
            variableInfo.addChild("variableFlags.isBoolean", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.noInfoReturned", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
            variableInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
            variableInfo.addChild("size", SettingConsts.DWORD_ELEM);

            Element connectedPrinter = (Element)(ObjectStore.callMethod(device, "_getConnectedPrinter", new core.ListElem()));
            if (connectedPrinter != null)
            {
                Hashtable tempMap = new Hashtable();
                int defaultSource = -1;
                int count = 0;

                Element inputs = connectedPrinter.getChild("configuration").getChild("inputs");
                Element availableInputs = inputs.getChild("id");

                // Build the list of InputGroups
                ElementIterator inputIter = availableInputs.iterator();
                Element inputElement;

                while (inputIter.hasNext())
                {
                    inputElement = inputIter.next();
                    try
                    {
                        String paperSize = inputElement.getChild("formSize").stringValue();

                        if (!tempMap.containsKey(paperSize) && _paperSizeMap.containsKey(paperSize))
                        {
                            tempMap.put(paperSize, (Integer)_paperSizeMap.get(paperSize));
                            result.addChild(count + ".text", new StringElem(paperSize));
                            result.addChild(count + ".value", new IntegerElem(((Integer)_paperSizeMap.get(paperSize)).intValue()));

                            // Check for the default PaperSize - Letter
                            if (paperSize.equalsIgnoreCase(_DEFAULT_PAPERSIZE))
                            {
                                defaultSource = count;
                            }
                            // If the default paper size is not found, use the tray name Tray 1
                            else if (inputElement.getChild("name").stringValue().indexOf(_DEFAULT_TRAY) >= 0 &&
                               defaultSource == -1)
                            {
                                defaultSource = count;
                            }
                            count++;
                        }
                    }
                    catch (ObjectStoreException ose)
                    {
                        ObjectModel.logWithDevice(
                                device,
                                "device.familyDependentInfo",
                                Severity.ERROR, "Unable to determine input paper size: " + inputElement.getChild("name").stringValue(), ose);
                    }
                }
                // The copy choice needs a non-null queryParams whose first entry is exactly Copy,
                // with at least two sizes listed. For two sizes (count 2), the extra pair lands at
                // 2.text and 2.value with value 18. The default is still chosen only among the
                // real sizes.
                if ((queryParams != null) && (queryParams.getNumChildren() > 0))
                {
                    if ("Copy".equals(queryParams.getChild(0).stringValue()))
                    {
                        if (count > 1)
                        {
                            result.addChild(count + ".text", new StringElem("Auto Size Match"));
                            result.addChild(count + ".value", new IntegerElem(((Integer)_paperSizeMap.get("Auto Size Match")).intValue()));
                        }
                    }
                }
                result.addChild("default", new IntegerElem(defaultSource));
            }
            else
            {
                ObjectModel.logWithDevice(
                        device,
                        "device.familyDependentInfo",
                        Severity.ERROR,
                        "MaconPaperSize(): No connected printer found.");

                throw new ObjectStoreException("No connected printer found");
            }
            return result;
        }

        MaconPaperSize() {}
    }

    /**
     * Macon output-bin list whose values are zero-based.
     */
    private static class MaconOutputBin extends LazyEvalElem
    {
        private static String _DEFAULT_OUTPUT = new String("Standard Bin");

        /**
         * Lists the connected printer's outputs like the fax bin list, but each value is the
         * output id minus one. An output with id 1 gets value 0, and id 3 gets 2. The default is
         * the Standard Bin index, or 0 when there is none. variableInformation carries no NVRAM
         * flag for this setting.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = new core.MapElem();
            result.addChild("variableInformation", variableInfo);
            variableInfo.addChild("variableFlags.isBoolean", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.noInfoReturned", SettingConsts.NO_ELEM);
            variableInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
            variableInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
            variableInfo.addChild("size", SettingConsts.DWORD_ELEM);

            Element connectedPrinter = (Element)(ObjectStore.callMethod(device, "_getConnectedPrinter", new core.ListElem()));
            if (connectedPrinter != null)
            {
                int defaultSource = 0;
                int count = 0;

                Element outputs = connectedPrinter.getChild("configuration").getChild("outputs");
                Element availableOutputs = outputs.getChild("id");

                // Build the list of OutputGroups
                ElementIterator outputIter = availableOutputs.iterator();
                Element   outputElement;

                while (outputIter.hasNext())
                {
                    outputElement = outputIter.next();

                    String output = outputElement.getChild("name").stringValue();
                    result.addChild(count + ".text", new StringElem(output));
                    // The shift by one applies to the value only; the text and the default index
                    // are unaffected.
                    result.addChild(count + ".value", new IntegerElem(outputElement.getChild("id").intValue()-1));

                    // Set Standard bin as the default
                    if (output.equalsIgnoreCase(_DEFAULT_OUTPUT))
                    {
                        defaultSource = count;
                    }
                    count++;
                }
                result.addChild("default", new IntegerElem(defaultSource));
            }
            else
            {
                ObjectModel.logWithDevice(
                        device,
                        "device.familyDependentInfo",
                        Severity.ERROR,
                        "MaconOutputBin(): No connected printer found.");

                throw new ObjectStoreException("No connected printer found");
            }
            return result;
        }

        MaconOutputBin() {}
    }

    /**
     * Builds the country-code choice list from names and region groups the device reports as
     * enabled.
     */
    private static class CountryCode extends LazyEvalElem
    {
        private static Hashtable _countryCodeValues = new Hashtable();
        static
        {
            // Codes run from 1 to 47, one per name. A name absent from this table cannot be
            // offered and is logged when the device reports it.
            _countryCodeValues.put("US/Can Atl", new Integer(1));
            _countryCodeValues.put("US/Can Eastern", new Integer(2));
            _countryCodeValues.put("US/Can Central", new Integer(3));
            _countryCodeValues.put("US/Can Mountain", new Integer(4));
            _countryCodeValues.put("US/Can Pacific", new Integer(5));
            _countryCodeValues.put("US Alaska", new Integer(6));
            _countryCodeValues.put("US Hawaii", new Integer(7));
            _countryCodeValues.put("Can Newfoundland", new Integer(8));
            _countryCodeValues.put("GMT", new Integer(9));
            _countryCodeValues.put("Central Europe", new Integer(10));
            _countryCodeValues.put("Eastern Europe", new Integer(11));
            _countryCodeValues.put("Aus Eastern", new Integer(12));
            _countryCodeValues.put("Aus Central", new Integer(13));
            _countryCodeValues.put("Aus Western", new Integer(14));
            _countryCodeValues.put("South Africa", new Integer(15));
            _countryCodeValues.put("Tijuana", new Integer(16));
            _countryCodeValues.put("Brasilia, Braz.", new Integer(17));
            _countryCodeValues.put("Mid-Atlantic", new Integer(18));
            _countryCodeValues.put("Azores", new Integer(19));
            _countryCodeValues.put("Cape Verde Is.", new Integer(20));
            _countryCodeValues.put("Ireland", new Integer(21));
            _countryCodeValues.put("London", new Integer(22));
            _countryCodeValues.put("Amsterdam", new Integer(23));
            _countryCodeValues.put("Berlin", new Integer(24));
            _countryCodeValues.put("Bern", new Integer(25));
            _countryCodeValues.put("Brussels", new Integer(26));
            _countryCodeValues.put("Lisbon", new Integer(27));
            _countryCodeValues.put("Madrid", new Integer(28));
            _countryCodeValues.put("Paris", new Integer(29));
            _countryCodeValues.put("Prague", new Integer(30));
            _countryCodeValues.put("Rome", new Integer(31));
            _countryCodeValues.put("Stockholm", new Integer(32));
            _countryCodeValues.put("Vienna", new Integer(33));
            _countryCodeValues.put("Warsaw", new Integer(34));
            _countryCodeValues.put("Cairo", new Integer(35));
            _countryCodeValues.put("Helsinki", new Integer(36));
            _countryCodeValues.put("Athens", new Integer(37));
            _countryCodeValues.put("Istanbul", new Integer(38));
            _countryCodeValues.put("Israel", new Integer(39));
            _countryCodeValues.put("Moscow", new Integer(40));
            _countryCodeValues.put("Tehran, Iran", new Integer(41));
            _countryCodeValues.put("Beijing, China", new Integer(42));
            _countryCodeValues.put("Urumqi", new Integer(43));
            _countryCodeValues.put("Adelaide, Aus.", new Integer(44));
            _countryCodeValues.put("Melbourne, Aus.", new Integer(45));
            _countryCodeValues.put("Hobart", new Integer(46));
            _countryCodeValues.put("New Zealand", new Integer(47));
        }

        /**
         * Members of the USA-Canada group, in the order they are numbered in the result. The same
         * holds for the two groups below.
         */
        private static ArrayList _usaCodes = new ArrayList(8);

        static
        {
            _usaCodes.add("US/Can Atl");
            _usaCodes.add("US/Can Eastern");
            _usaCodes.add("US/Can Central");
            _usaCodes.add("US/Can Mountain");
            _usaCodes.add("US/Can Pacific");
            _usaCodes.add("US Alaska");
            _usaCodes.add("US Hawaii");
            _usaCodes.add("Can Newfoundland");
        }

        private static ArrayList _europeCodes = new ArrayList(3);

        static
        {
            _europeCodes.add("GMT");
            _europeCodes.add("Central Europe");
            _europeCodes.add("Eastern Europe");
        }

        private static ArrayList _australiaCodes = new ArrayList(3);

        static
        {
            _australiaCodes.add("Aus Eastern");
            _australiaCodes.add("Aus Central");
            _australiaCodes.add("Aus Western");
        }

        /**
         * Links each region key tested in eval to its member list.
         */
        private static Hashtable _countryGroups = new Hashtable();

        static
        {
            _countryGroups.put("USA-Canada", _usaCodes);
            _countryGroups.put("Europe", _europeCodes);
            _countryGroups.put("Australia", _australiaCodes);
        }

        /**
         * Builds the choice list for the country-code setting named by the first query parameter.
         * If the device reports that setting, its value child is a map of names to booleans. Each
         * enabled name is added, and an enabled region key is replaced by all its member names.
         * Entry 0 is Not Set with value 0, and it is the default. If the device does not report
         * the setting, the description is copied from the settingManager's PrintServer
         * ntp.countryCode info.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            // queryParams must hold at least the setting name. The name is used both to query the
            // device and to find the answer in the reply.
            String settingName = queryParams.getChild(0).stringValue();
            core.Element result = new core.MapElem();

            core.Element variableInfo = new core.MapElem();
            result.addChild("variableInformation", variableInfo);

            Element data = ObjectStore.callMethod(device, "_getVariable", new core.ListElem().add(settingName));

            if( data.hasChild(settingName) )
            {
                Element ntpObject = data.getChild(settingName).getChild("value");

                // The device reports the supported codes, so build the possible values from them
                variableInfo.addChild("variableFlags.isBoolean", SettingConsts.NO_ELEM);
                variableInfo.addChild("variableFlags.noInfoReturned", SettingConsts.NO_ELEM);
                variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.YES_ELEM);
                variableInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
                variableInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
                variableInfo.addChild("size", SettingConsts.WORD_ELEM);

                // keyCount is the next free index. It advances only after a value is stored, so a
                // rejected name's slot is reused.
                int keyCount = 0;

                // Add a default not set value
                result.addChild("default", new IntegerElem(keyCount));
                result.addChild(keyCount + ".text", new StringElem("Not Set"));
                result.addChild(keyCount + ".value", new IntegerElem(keyCount));

                keyCount++;

                // Names are visited in the order getChildNames yields them, so the numbering
                // follows the device's map, not the code table.
                Enumeration keyList = ntpObject.getChildNames();

                while (keyList.hasMoreElements())
                {
                    String key = (String)keyList.nextElement();

                    // Skip keys that are not enabled
                    if (!ntpObject.getChild(key).booleanValue())
                    {
                        // Disabled names are skipped without using an index.
                        continue;
                    }

                    // Example: if Europe is visited before an enabled Warsaw, the result is 0 =
                    // Not Set/0, 1 = GMT/9, 2 = Central Europe/10, 3 = Eastern Europe/11 and 4 =
                    // Warsaw/34.
                    if(key.equalsIgnoreCase("USA-Canada") ||
                       key.equalsIgnoreCase("Europe")     ||
                       key.equalsIgnoreCase("Australia"))
                    {
                        // Add all codes in group to result
                        ArrayList group = (ArrayList) _countryGroups.get(key);

                        int groupSize = group.size();
                        for (int j = 0; j < groupSize; j++)
                        {
                            String code = (String)group.get(j);
                            result.addChild(keyCount + ".text", new StringElem(code));
                            try
                            {
                                // For an unknown name, the lookup yields null, and calling
                                // intValue on it throws NullPointerException. The handler logs a
                                // warning and removes the text just written, leaving keyCount on
                                // the same slot for the next name.
                                result.addChild(keyCount + ".value",
                                                new IntegerElem(((Integer) _countryCodeValues.get(code)).intValue()));

                                keyCount++;
                            }
                            catch(NullPointerException npe)
                            {
                                ObjectModel.logWithDevice(device,
                                                          "device.familyDependentInfo",
                                                          Severity.WARNING,
                                                          code + " is an invalid code and will not be added");

                                result.removeChild(keyCount + ".text");
                            }
                        }
                    }
                    else
                    {
                        // Single names take the same path as group members, including the
                        // NullPointerException handling for names missing from the code table.
                        result.addChild(keyCount + ".text", new StringElem(key));

                        try
                        {
                            result.addChild(keyCount + ".value",
                                            new IntegerElem(((Integer) _countryCodeValues.get(key)).intValue()));

                            keyCount++;
                        }
                        catch(NullPointerException npe)
                        {
                            ObjectModel.logWithDevice(device,
                                                      "device.familyDependentInfo",
                                                      Severity.WARNING,
                                                      key + " is an invalid code and will not be added");

                            result.removeChild(keyCount + ".text");
                        }
                    }
                }
            }
            else
            {
                // Not reported by the device, so query the setting manager
                result = (Element)(ObjectStore.callMethod("settingManager",
                                                          "GetSettingInfoByType",
                                                          new core.ListElem().add("PrintServer")).
                                   getChild("ntp").
                                   getChild("countryCode")).clone();

                // Both removals share one try. If _policyApplicable is absent,
                // NoSuchElementException is ignored, and familyDependent is then not removed
                // either.
                try {
                    result.getChild("variableInformation").removeChild("_policyApplicable");
                    result.getChild("variableInformation").removeChild("familyDependent");
                }
                catch (NoSuchElementException nsee) {}
            }

            return result;
        }

        CountryCode() {}
    }

    /**
     * MFP Serial Settings
     */
    private static class SerialAttachmentType extends LazyEvalElem
    {
        /**
         * Shared variableInformation for a writable, byte-sized choice. The same map instance is
         * placed in every result instead of a clone.
         */
        private static Element _VARIABLE_INFO = new MapElem();

        static
        {
            _VARIABLE_INFO.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
            _VARIABLE_INFO.addChild("commandType", SettingConsts.SETTING_ELEM);
            _VARIABLE_INFO.addChild("size", SettingConsts.BYTE_ELEM);
        }

        /**
         * Offers what can be attached to the serial port. Printer, with value 1, is always index 0
         * and the default. Fax Modem (value 2) follows when configuration._receiveOnlyFaxSupported
         * is true, then Power Control Box (value 3) when configuration._powerBoxSupported is true.
         * A missing flag counts as false. A device with only the power box yields 0 = Printer/1
         * and 1 = Power Control Box/3.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            Element result = new core.MapElem();

            result.addChild("variableInformation", _VARIABLE_INFO);

            int count = 0;

          // Printer is always listed, with id 1.
            result.addChild(count + ".text", new StringElem("Printer"));
            result.addChild(count + ".value", new IntegerElem(1));
            result.addChild("default", new IntegerElem(count));
            count++;
            // A missing configuration node is not caught here and leaves eval.
            Element configuration = device.getChild("configuration");

          // Look for fax or the power control box
            boolean showFax = false, showPcb = false;
            try
            {
                showFax = configuration.getChild("_receiveOnlyFaxSupported").booleanValue();
            }
            catch (core.NoSuchElementException nsee) {}
            if (showFax)
            {
            // Fax modem has id 2.
                result.addChild(count + ".text", new StringElem("Fax Modem"));
                result.addChild(count + ".value", new IntegerElem(2));
                count++;
            }

            try
            {
                showPcb = configuration.getChild("_powerBoxSupported").booleanValue();
            }
            catch (core.NoSuchElementException nsee) {}
            if (showPcb)
            {
            // Power control box has id 3.
                result.addChild(count + ".text", new StringElem("Power Control Box"));
                result.addChild(count + ".value", new IntegerElem(3));
                count++;
            }


            return result;
        }

        SerialAttachmentType() {}
    }

    /**
     * MFP utility settings
     */
    private static class CurrentTime extends LazyEvalElem
    {
        /**
         * Only space, dash, colon and digits may be typed into the time value.
         */
        private static final Element _SUPPORTED_CHARS = new StringElem(" -:0123456789");

        /**
         * Describes the current time as a string of at most 16 characters from the supported set;
         * writing it needs an NVRAM update and a protocol reset. It is writable only when the
         * device answers a _getVariable query for adapter.ntp.setTime and the reply has a child of
         * that name. If either step throws ObjectStoreException, the setting is reported
         * read-only.
         */
        public core.Element eval(core.Element s, ListElem queryParams) throws ObjectStoreException
        {
            core.Element device = ObjectModel.getDevice(s);
            core.Element result = new core.MapElem();

            core.Element variableInfo = new core.MapElem();
            variableInfo.addChild("variableFlags.writeRequiresNvramUpdate", SettingConsts.YES_ELEM);
            variableInfo.addChild("variableFlags.writeRequiresProtocolReset", SettingConsts.YES_ELEM);
            variableInfo.addChild("commandType", SettingConsts.STRING_ELEM);

            variableInfo.addChild("maxLength", new core.IntegerElem(16));
            result.addChild("variableInformation", variableInfo);

            result.addChild("supportedCharacters", _SUPPORTED_CHARS);

            boolean ntpSupported = false;

            // check to see if the NTP devicelet exists
            try
            {
                String name = "adapter.ntp.setTime";
                Element data = ObjectStore.callMethod(device, "_getVariable", new core.ListElem().add(name));

                // Looked up only so that a failure here stops the try before ntpSupported becomes
                // true. The queried value itself is discarded.
                data.getChild(name);
                ntpSupported = true;
            }
            catch (ObjectStoreException ose) {}

            if (ntpSupported)
            {
                // NTP devicelet found, so the value can be set
                variableInfo.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
            }
            else
            {
                // no NTP devicelet, so cannot set value
                variableInfo.addChild("variableFlags.readOnly", SettingConsts.YES_ELEM);
            }

            return result;
        }

        CurrentTime() {}
    }

    /****************************************************************************
     * DATA
     ****************************************************************************/

    private static final Element _SUPPORTED_IP_CHARS       = new StringElem(".0123456789");
    /**
     * Base flags for printer settings: readOnly, isBoolean, noInfoReturned, remoteOfflineRequired
     * and writeWillResetPrinter, all NO. The display-language and input-list types clone it before
     * adding their own keys.
     */
    private static final Element _BASIC_PRINTER_INFO       = new core.MapElem();
    /**
     * Base for print-server settings, holding only readOnly = NO. Several types clone it and add
     * their type, size and reset flags.
     */
    private static final Element _BASIC_PRINT_SERVER_INFO  = new core.MapElem();

    /**
     * Maps long input names reported by printers to the shorter labels shown in lists;
     * convertToMuliSelectString reads it.
     */
    private static Hashtable _keyMap = new Hashtable();
    /**
     * Fills the templates and the name map once, when the outer class initialises; nested eval
     * methods read them later.
     */
    static
    {
        _BASIC_PRINTER_INFO.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);
        _BASIC_PRINTER_INFO.addChild("variableFlags.isBoolean", SettingConsts.NO_ELEM);
        _BASIC_PRINTER_INFO.addChild("variableFlags.noInfoReturned", SettingConsts.NO_ELEM);
        _BASIC_PRINTER_INFO.addChild("variableFlags.remoteOfflineRequired", SettingConsts.NO_ELEM);
        _BASIC_PRINTER_INFO.addChild("variableFlags.writeWillResetPrinter", SettingConsts.NO_ELEM);

        _BASIC_PRINT_SERVER_INFO.addChild("variableFlags.readOnly", SettingConsts.NO_ELEM);

        _keyMap.put("Multipurpose Feeder",   "MP Feeder");
        _keyMap.put("Manual Envelope Feeder", "Manual Env");
        _keyMap.put("Manual Paper Feeder",    "Manual Paper");
    }

    // Prefix of the nested command class names, resolved by reflection.
    private static final String _DIP = "device.DynamicInfoObject$";


    /****************************************************************************
     * INTERNAL
     ****************************************************************************/
    private OperationElem _command;
    /**
     * Nested class name given at construction; it is combined with the reflection prefix to load
     * the command.
     */
    private String        _commandName;
    /**
     * Decides whether eval passes results to cacheOptionally. It stays true unless the constructor
     * reads false as the second parameter, including when that read fails.
     */
    private boolean       _cache  = true;
    /**
     * Parameters left after the name and cache flag were taken. They are passed to every command
     * eval, and the field is null if the cache flag could not be read.
     */
    private ListElem      _params;
}
