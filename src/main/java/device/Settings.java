/*
 * Reads, describes and writes device settings named category.name by looking each name up in the
 * device's _settings tree, whose entry says whether the value lives in a plain variable, an NVRAM
 * variable or behind an object-store command. The constructor picks a nested command class by name
 * through reflection and eval forwards to it: GetSetting batches reads into one device call per
 * interface, GetSettingInfo builds choice descriptions and gets current values by calling
 * getSetting back through the object store, AreTranslationsAvailable reports a flag, and
 * SetSetting batches writes under a per-device semaphore. Settings split over several variables or
 * kept as bits of a shared variable are split on write and rebuilt on read, and device language
 * names are turned into English names through a shared table. Each command returns early when the
 * device's menuedOpPanel capability is false.
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.SemaphoreElem;
import core.StringElem;
import core.Task;

import device.lexPrintServer.ProtocolStateChange;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.Convert;
import util.ObjectModel;
import util.Variable;

public class Settings extends OperationElem {
    // object store data interfaces
    private static final String VAR_INTERFACE_NAME = "variable";
    /**
     * The value of a setting's _dataInterface entry picks its read and write path: this name and
     * VAR_INTERFACE_NAME select the batched variable calls, the literal "objectStore" selects a
     * per-setting command, and any other value is only logged and the setting skipped.
     */
    private static final String NVRAM_VAR_INTERFACE_NAME = "nvramVariable";
    // supported command types
    private interface SettingsCommand {
        // evaluate the command with the settings tree to get the value
        public Element eval(Element deviceRef, ListElem parameters) throws ObjectStoreException;
    }
    // device profile specific names
    private static final String SETTING_STR = "setting";
    /**
     * Language used when a read or info request carries no second parameter; SetSetting also
     * passes it when it fetches NVRAM setting info on its own.
     */
    private static String _defaultLanguage = "English";
    /**
     * Maps a language name as the device reports it to the English name given to callers.
     * GetSetting rewrites the general.language text with it and GetSettingInfo rewrites each
     * choice text of that setting; a string that is not a key passes through unchanged.
     */
    private static Hashtable convertLang = new Hashtable();
    
    // Alternates to be used for language names.
    static {
        // Keys are matched with Hashtable equals lookup, so a device string must equal a key
        // exactly, e.g. Deutsch becomes German; an unlisted language is left as the device sent
        // it.
        convertLang.put("English", new StringElem("English"));
        convertLang.put("Deutsch", new StringElem("German"));
        convertLang.put("Italiano", new StringElem("Italian"));
        convertLang.put("Dansk", new StringElem("Danish"));
        convertLang.put("Norsk", new StringElem("Norwegian"));
        convertLang.put("Nederlands", new StringElem("Dutch"));
        convertLang.put("Svenska", new StringElem("Swedish"));
        convertLang.put("Japanese", new StringElem("Japanese (Shift-JIS)"));
        convertLang.put("Suomi", new StringElem("Finnish"));
        convertLang.put("Polski", new StringElem("Polish"));
        convertLang.put("Magyar", new StringElem("Hungarian"));
        convertLang.put("Français", new StringElem("French"));
        convertLang.put("Español", new StringElem("Spanish"));
        convertLang.put("Português", new StringElem("Brazilian Portuguese"));
        convertLang.put("ÉÒßß¬¿®", new StringElem("Russian"));
        convertLang.put("Türkçe", new StringElem("Turkish"));
        convertLang.put("\u00bce\u00fetina", new StringElem("Czech"));

        // A second group of keys maps to the same English names as entries above, so either form a
        // device reports converts to one result.
        convertLang.put("Fran‡ais", new StringElem("French"));
        convertLang.put("Espa¤ol", new StringElem("Spanish"));
        convertLang.put("Portugu\u02c6s", new StringElem("Brazilian Portuguese"));
        convertLang.put("\ufffd\u00e3\u00e1\u00e1\u00aa\u00a8\u00a9", new StringElem("Russian"));
        convertLang.put("T\ufffdrk\u2021e", new StringElem("Turkish"));
        convertLang.put("\u00ace\u00e7tina", new StringElem("Czech"));
    }      
    
    /**
     * Result codes placed in a response map in place of a value. SetSetting uses all four, and
     * populateReturnCode picks among them from the device's error flags; the same shared instances
     * are added to many responses.
     */
    public static StringElem _SETTING_NOT_SUPPORTED = new StringElem("SETTING_NOT_SUPPORTED");
    public static StringElem _DATA_ERROR = new StringElem("DATA_ERROR");
    public static StringElem _OFFLINE_REQUIRED = new StringElem("OFFLINE_REQUIRED");
    public static StringElem _READ_ONLY = new StringElem("READ_ONLY");
    
    /**
     * The command chosen by the constructor; it is set once, and a failed lookup throws instead of
     * leaving it null.
     */
    private SettingsCommand _settingsCommand;

    /**
     * Forwards unchanged, so what deviceRef and parameters must hold is whatever the chosen
     * command's eval expects.
     */
    public Element eval(Element deviceRef, ListElem parameters) throws ObjectStoreException {
        return _settingsCommand.eval(deviceRef, parameters);
    }
    
    /**
     * Gives every requested setting the same response code, e.g. entries for a.b and c.d with
     * _OFFLINE_REQUIRED yield {a.b: OFFLINE_REQUIRED, c.d: OFFLINE_REQUIRED}. Each entry of
     * settings needs a setting child, as SetSetting's input has; a repeated name ends up as one
     * key.
     */
    private static Element generateErrorResponse(Element settings, Element response) {
        Element errors = new MapElem();
        ElementIterator settingsIterator = settings.iterator();
        while (settingsIterator.hasNext()) {
            errors.addChild(settingsIterator.next().getChild(SETTING_STR).stringValue(), response);
        }
        return errors;
    }
    
    /**
     * Finds a setting's description by splitting the name at its first dot: finishing.resolutionX
     * looks up child finishing and then child resolutionX, so the name must contain a dot. Returns
     * null when either lookup fails or when the optional _isPresent entry, evaluated with
     * deviceRef as its single parameter, is false; every caller treats null as not supported.
     */
    private static Element determineSupport(Element deviceRef, Element settingsTree, String setting) {
        String category = setting.substring(0, setting.indexOf('.'));
        String cleanSetting = setting.substring(setting.indexOf('.') + 1);
        try {
            Element info = settingsTree.getChild(category).getChild(cleanSetting);
            // _isPresent lets a description depend on the device; a description without that entry
            // always counts as present.
            if (info.hasChild("_isPresent") 
                    && !info.getChild("_isPresent", new ListElem().add(deviceRef)).booleanValue()) {
                return null;
            }
            return info;
        } catch (NoSuchElementException nsee) {
            return null;
        }
    }
        
    /**
     * The first parameter names a nested class, so GetSetting yields device.Settings$GetSetting.
     * An unknown name, or a class that does not implement SettingsCommand and so fails the cast,
     * is caught and rethrown as ObjectStoreException.
     */
    public Settings(ListElem parameters) {
        String commandType = parameters.getChild(0).stringValue();
        try {
            _settingsCommand = (SettingsCommand) Class.forName("device.Settings$" + commandType).newInstance();
        } catch(Exception e) {
            throw new ObjectStoreException("Settings.init()", e);
        }
    }
    
    /**
     * Reads current values. Variable and NVRAM settings are gathered so each of those interfaces
     * is read with one device call, after which the replies are filed under setting names;
     * object-store settings are read one at a time.
     */
    private static class GetSetting implements SettingsCommand {
        // value defines for nvram settings and pseudo variables
        private static final Element _300_DPI = new MapElem();
        private static final Element _600_DPI = new MapElem();
        private static final Element _1200_IQ = new MapElem();

        /**
         * Color correction codes: 7, 2 and 1 come straight from the primary variable, 3 and 99
         * stand for primary 0 with secondary 0 and 1, and 98 for a secondary of 2.
         */
        private static final Element _CC_AUTO = new MapElem();
        private static final Element _CC_CYMK = new MapElem();
        private static final Element _CC_RGB = new MapElem();
        private static final Element _CC_BW = new MapElem();
        private static final Element _CC_DISPLAY = new MapElem();
        private static final Element _CC_VIVID = new MapElem();
        
        /**
         * Shared results for one bit of a masked variable: value 1 when the bit is set, 0 when it
         * is not.
         */
        private static final Element _MASK_BIT_SET = new MapElem();
        private static final Element _MASK_BIT_NOT_SET = new MapElem();
      
        static {
            _300_DPI.addChild("commandType", SettingConsts.SETTING_ELEM);
            _300_DPI.addChild("value", SettingConsts.ZERO_ELEM);
            _600_DPI.addChild("commandType", SettingConsts.SETTING_ELEM);
            _600_DPI.addChild("value", SettingConsts.ONE_ELEM);
            _1200_IQ.addChild("commandType", SettingConsts.SETTING_ELEM);
            _1200_IQ.addChild("value", new IntegerElem(2));
        
            _CC_AUTO.addChild("commandType", SettingConsts.SETTING_ELEM);
            _CC_AUTO.addChild("value", new IntegerElem(7));
            _CC_CYMK.addChild("commandType", SettingConsts.SETTING_ELEM);
            _CC_CYMK.addChild("value", new IntegerElem(3));
            _CC_RGB.addChild("commandType", SettingConsts.SETTING_ELEM);
            _CC_RGB.addChild("value", new IntegerElem(99));
            _CC_BW.addChild("commandType", SettingConsts.SETTING_ELEM);
            _CC_BW.addChild("value", new IntegerElem(98));
            _CC_DISPLAY.addChild("commandType", SettingConsts.SETTING_ELEM);
            _CC_DISPLAY.addChild("value", SettingConsts.ONE_ELEM);
            _CC_VIVID.addChild("commandType", SettingConsts.SETTING_ELEM);
            _CC_VIVID.addChild("value", new IntegerElem(2));

            _MASK_BIT_SET.addChild("commandType", SettingConsts.SETTING_ELEM);
            _MASK_BIT_SET.addChild("value", SettingConsts.ONE_ELEM);
            _MASK_BIT_NOT_SET.addChild("commandType", SettingConsts.SETTING_ELEM);
            _MASK_BIT_NOT_SET.addChild("value", SettingConsts.ZERO_ELEM);
        }
        
        /**
         * Expects parameters[0] to be a list of setting names and an optional parameters[1]
         * language string. Unsupported or unreadable settings are left out of the returned map, so
         * callers must treat a missing key as no value; an empty map also results when the device
         * has no menued operator panel.
         */
        public Element eval(Element deviceRef, ListElem parameters) {
            if (parameters == null || parameters.getChild(0).getNumChildren() == 0) {
                throw new NoSuchElementException("No settings specified.");
            }
            ListElem settings = (ListElem) parameters.getChild(0);
            String language;
            try {
                // A missing second parameter falls back to _defaultLanguage; the language only
                // matters for the NVRAM read, where it is sent as the first list element.
                language = parameters.getChild(1).stringValue();
            } catch (NoSuchElementException nsee) {
                language = _defaultLanguage;
            }
            // These are created lazily, so a list still null after the loop means no setting used
            // that interface and its device call is skipped. varKeys and nvramKeys map each
            // variable name to the setting that asked for it and are handed to
            // Variable.reorganizeData.
            ListElem vars = null;
            Hashtable varKeys = null;
            ListElem nvramVars = null;
            Hashtable nvramKeys = null;
            MapElem specialVars = null;
            MapElem maskVars = null;
            Element deviceElem = ObjectModel.getDevice(deviceRef);
            Element responses = new MapElem();
            
            // check if we support menued options panel
            try {
            // The exception thrown here only jumps to the catch, which returns the still-empty
            // response map.
            if (!deviceElem.getChild("capabilities").getChild("menuedOpPanel").booleanValue()) throw new ObjectStoreException();
            } catch (ObjectStoreException ose) { return responses; }
            
            // start analyzing the requested settings elements
            try {
                // The _settings tree is read from deviceRef itself, while the presence checks and
                // every device call use deviceElem from ObjectModel.getDevice.
                Element settingsTree = deviceRef.getChild("_settings");
                for (int i = 0; i < settings.getNumChildren(); i++) {
                    String setting = settings.getChild(i).stringValue();
                    Element info = determineSupport(deviceElem, settingsTree, setting);
                    if (info != null) {
                        String interfaceName = info.getChild("_dataInterface").stringValue();
                        if (interfaceName.equals(VAR_INTERFACE_NAME)) {
                            // vars and varKeys are created together, and specialVars and maskVars
                            // likewise below, so each pair is either both null or both set.
                            if (vars == null) {
                                vars = new ListElem();
                                varKeys = new Hashtable();
                            }
                            boolean isSpecial;
                            try {
                                // _isSpecial is optional and defaults to false; only special
                                // settings go through getSpecialVariables, which may read several
                                // variables for one setting or share one variable among several
                                // settings.
                                isSpecial = info.getChild("_isSpecial").booleanValue();
                            } catch (NoSuchElementException nsee) {
                                isSpecial = false;
                            }
                            if (isSpecial) {
                                // special case - need to handle either split data or bit masks
                                if (specialVars == null) {
                                 specialVars = new MapElem();
                                 maskVars = new MapElem();   
                                }
                                getSpecialVariables(deviceElem, specialVars, maskVars, vars, varKeys, setting, info);
                            } else {
                                // normal case - reading one variable for the setting
                                Element nameElem = info.getChild("variableName");
                                vars.add(nameElem);
                                // If two settings name the same variable, the later one replaces
                                // the earlier mapping in varKeys while the name is queued twice.
                                varKeys.put(nameElem.stringValue(), setting);
                            }
                        } else if (interfaceName.equals(NVRAM_VAR_INTERFACE_NAME)) {
                            if (nvramVars == null) {
                                nvramVars = new ListElem();
                                // The language goes first in the NVRAM list, ahead of every
                                // variable name, so it is added only when the list is created.
                                nvramVars.add(language);
                                nvramKeys = new Hashtable();
                            }
                            // NVRAM data variable
                            Element nameElem = info.getChild("variableName");
                            nvramVars.add(nameElem);
                            nvramKeys.put(nameElem.stringValue(), setting);
                        } else if (interfaceName.equals("objectStore")) {
                            ListElem getParams;
                            try {
                                getParams = (ListElem) info.getChild("_getParams").clone();
                            } catch (NoSuchElementException nsee) {
                                getParams = new ListElem();
                            }
                            try {
                                Element data = new MapElem();
                                // The object-store result is wrapped in the same {value,
                                // commandType} shape the variable replies use, with commandType
                                // copied from the description's _commandType.
                                data.addChild("value", ObjectStore.evalElement(deviceElem, info.getChild("getCommand").stringValue(), getParams));
                                data.addChild("commandType", info.getChild("_commandType"));
                                responses.addChild(setting, data);
                            } catch (CommunicationException ce) {
                                throw ce;
                            } catch (ObjectStoreException ose) {
                                ObjectModel.logWithDevice(deviceElem, "device.settings.read", Severity.INFORMATION, "Problem reading ObjectStore-based setting = " + setting, ose);                            
                            }
                        } else {
                            // An unknown interface name is logged and that setting gets no entry.
                            log.write("device.settings.read", Severity.ERROR, "Unknown setting data interface=" + interfaceName);
                        }
                    }
                }
                if (vars != null) {
                    // One call reads every queued variable. The reply is keyed by variable name;
                    // entries whose names start with ! are removed below, as in the write path
                    // where such entries carry errorFlags.
                    Element data = ObjectStore.callMethod(deviceElem, "_getVariable", vars);
                    if (specialVars != null) {
                        // Must run before reorganizeData, because it replaces the raw part
                        // variables in data with entries already keyed by setting name.
                        parseSpecialResponseData(deviceElem, data, specialVars, maskVars);
                    }
                    Enumeration e = data.getChildNames();
                    while (e.hasMoreElements()) {
                        String name = (String)e.nextElement();
                        // Failed reads are dropped rather than reported, so a setting whose
                        // variable failed is simply absent from the result.
                        if (name.startsWith("!")) {
                            data.removeChild(name);
                        }
                    }
                    // A reply with every entry removed adds nothing, and reorganizeData is not
                    // called.
                    if (data.getNumChildren() != 0) {
                        responses.addChildren((NonterminalElem)Variable.reorganizeData(data, varKeys));
                    }
                }
                if (nvramVars != null) {
                    Element data = ObjectStore.callMethod(deviceElem, "getNvramVariable", nvramVars);
                    Enumeration e = data.getChildNames();
                    while (e.hasMoreElements()) {
                        String name = (String)e.nextElement();
                        if (name.startsWith("!")) {
                            data.removeChild(name);
                        }
                    }
                    if (data.getNumChildren() != 0) {
                        responses.addChildren((NonterminalElem)Variable.reorganizeData(data, nvramKeys));
                    }
                    try{
                        // general.language comes back as a map with a text child; a text found in
                        // convertLang is replaced by its English name. If that setting was not
                        // requested or has no text, getChild throws and the step is skipped; it
                        // only runs when some NVRAM setting was read.
                        Element langElement = responses.getChild("general.language").getChild("text");
                        if( convertLang.containsKey(langElement.stringValue()) )
                        {
                            Element lang = (Element)convertLang.get(langElement.stringValue());
                            responses.getChild("general.language").addChild("text", lang);
                        }
                    }catch(NoSuchElementException nsee) {
                    }
                    
                }
            } catch (Exception e) {
                // Any other failure is logged and whatever responses were gathered so far are
                // returned, so a partial map is possible.
                ObjectModel.logWithDevice(deviceElem, "device.settings.read", Severity.ERROR, "Caught Exception:",e);
            }
            return responses;
        }    
        
        /**
         * Queues the variables behind one special setting and records in specialVars or maskVars
         * what parseSpecialResponseData needs to rebuild it. The named cases add no varKeys
         * entries because the parser writes their results under the setting name itself; the last
         * branch handles bit masks and plain variables.
         */
        private void getSpecialVariables(Element deviceRef, Element specialVars, Element maskVars, ListElem vars, Hashtable varKeys, String setting, Element info) {
            if (setting.equals("netware.pServer.ndsContext")) {
                //*** protocols.Netware
                specialVars.addChild(setting, info);
                Element nameElem1 = info.getChild("_0_variable");
                Element nameElem2 = info.getChild("_1_variable");
                vars.add(nameElem1).add(nameElem2);
            } else if (setting.equals("netware.rPrinter.assignPS.par1Port") || setting.equals("netware.rPrinter.assignPS.par2Port")) {
                //*** protocols.Netware.[netwarePS].psConfig
                specialVars.addChild(setting, info);
                // Which of two variables holds the port value depends on whether the device lists
                // a serialPort1 port; parseSpecialResponseData makes the same test, and both must
                // agree or its removeChild fails.
                if (!deviceRef.getChild("ports").hasChild("serialPort1")) {
                    Element nameElem = info.getChild("_0_variable");
                    vars.add(nameElem);
                } else {
                    Element nameElem = info.getChild("_1_variable");
                    vars.add(nameElem);
                }
            } else if (setting.equals("finishing.resolutionX")) {
                //*** finishing.quality
                specialVars.addChild(setting, info);
                // Resolution is rebuilt from three variables read in _0, _1, _2 order: horizontal
                // resolution, vertical resolution and quality.
                Element nameElem1 = info.getChild("_0_variable");
                Element nameElem2 = info.getChild("_1_variable");
                Element nameElem3 = info.getChild("_2_variable");
                vars.add(nameElem1).add(nameElem2).add(nameElem3);
            } else if (setting.equals("finishing.colorCorrection")) {
                //*** finishing.colorCorrection
                specialVars.addChild(setting, info);
                Element nameElem1 = info.getChild("_0_variable");
                Element nameElem2 = info.getChild("_1_variable");
                vars.add(nameElem1).add(nameElem2);
            } else if (setting.equals("fax.recv.outputBin") || setting.equals("fax.log.outputBin")) {
                //*** fax.recv.outputBin, fax.log.outputBin
                specialVars.addChild(setting, info);
                // The fax bin settings read a single variable but stay special so the parser can
                // check the value against the connected printer's outputs.
                Element nameElem = info.getChild("variableName");
                vars.add(nameElem);
            } else if (setting.equals("appleTalk.address")) {
                //*** protocols.appleTalk.address
                specialVars.addChild(setting, info);
                Element nameElem1 = info.getChild("_0_variable");
                Element nameElem2 = info.getChild("_1_variable");
                vars.add(nameElem1).add(nameElem2);
            } else if (setting.equals("ntp.currentTime")) {
                //*** administration.ntp.currentTime
                specialVars.addChild(setting, info);
                // Only _0_variable is read for the current time, while SetSetting writes
                // _1_variable.
                Element nameElem = info.getChild("_0_variable");
                vars.add(nameElem);
            } else {
                try {
                    // bit masks for Netware children
                    Element partialMask = info.getChild("_partialMask");
                    String name = info.getChild("variableName").stringValue();
                    try {
                        maskVars.getChild(name).getChild("settings").addChild(setting, partialMask);
                    } catch (NoSuchElementException nsee4) {
                        Element maskElem = new MapElem();
                        Element settingsElem = new MapElem();
                        settingsElem.addChild(setting, partialMask);
                        maskElem.addChild("settings", settingsElem);
                        maskVars.addChild(name, maskElem);
                        vars.add(name);
                    }
                } catch (NoSuchElementException nsee) {
                    // No _partialMask: the setting reads its variable the plain way, with a
                    // varKeys entry.
                    Element nameElem = info.getChild("variableName");
                    vars.add(nameElem);
                    varKeys.put(nameElem.stringValue(), setting);
                }
            }
        }

        /**
         * Replaces the raw part variables in data with one entry per special setting, then expands
         * each masked variable into one 0-or-1 entry per setting. Each branch pairs nextName with
         * one next() call that yields that setting's info; a NoSuchElementException in one setting
         * is logged, that setting is left out and later ones are still handled.
         */
        private void parseSpecialResponseData(Element deviceRef, Element data, Element specialVars, Element maskVars) {
            ElementIterator i = specialVars.iterator();
            while (i.hasNext()) {
                String setting = i.nextName();
                if (setting.equals("netware.pServer.ndsContext")) {
                    try {
                        Element info = i.next();
                        Element nameElem1 = info.getChild("_0_variable");
   
                        // Both parts are removed from data so they never reach reorganizeData;
                        // their bytes are joined in _0, _1 order and decoded as one string by
                        // Convert.unicodeByteArrayToString, matching the 255 plus 255 byte split
                        // done in SetSetting.
                        byte[] rawData1 = (byte[]) data.removeChild(nameElem1.stringValue()).getChild("value").objectValue();
                        Element nameElem2 = info.getChild("_1_variable");
                        byte[] rawData2 = (byte[]) data.removeChild(nameElem2.stringValue()).getChild("value").objectValue();
                        
                        byte[] byteRep = new byte[rawData1.length + rawData2.length];
                        System.arraycopy(rawData1, 0, byteRep, 0, rawData1.length);
                        System.arraycopy(rawData2, 0, byteRep, rawData1.length, rawData2.length);
                        Element tree = new MapElem();
                        tree.addChild("commandType", new StringElem("String"));
                        tree.addChild("value", new StringElem(Convert.unicodeByteArrayToString(byteRep)));
                        data.addChild(setting, tree);
                    } catch (NoSuchElementException nsee) {
                        log.write("device.settings.read", Severity.ERROR, "Unable to parse the NDS context data.", nsee);
                    }
                } else if (setting.equals("netware.rPrinter.assignPS.par1Port") || setting.equals("netware.rPrinter.assignPS.par2Port")) {
                    try {
                        Element info = i.next();
                        Element result;
                        if (!deviceRef.getChild("ports").hasChild("serialPort1")) {
                            Element nameElem = info.getChild("_0_variable");
                            result = data.removeChild(nameElem.stringValue());
                        } else {
                            Element nameElem = info.getChild("_1_variable");
                            result = data.removeChild(nameElem.stringValue());
                        }
                        data.addChild(setting, result);
                    } catch (NoSuchElementException nsee) {
                        log.write("device.settings.read", Severity.ERROR, "Unable to parse the assigned print server data.", nsee);
                    }
                } else if (setting.equals("finishing.resolutionX")) {
                    try {
                        // Starts at 300 DPI (value 0) and changes only when horizontal resolution
                        // is 600: quality 0 gives 600 DPI (value 1) and any other quality gives
                        // value 2. E.g. x 600 with quality 3 gives 2, while x 300 gives 0 whatever
                        // the quality. The vertical value is read only so it is removed from data.
                        Element resolution = _300_DPI;
                        Element info = i.next();
                        Element nameElem1 = info.getChild("_0_variable");
                        int resolutionx = data.removeChild(nameElem1.stringValue()).getChild("value").intValue();
                        Element nameElem2 = info.getChild("_1_variable");
                        int resolutiony = data.removeChild(nameElem2.stringValue()).getChild("value").intValue();
                        Element nameElem3 = info.getChild("_2_variable");
                        int quality = data.removeChild(nameElem3.stringValue()).getChild("value").intValue();
                        if (resolutionx == 600) {
                            if (quality == 0) {
                                resolution = _600_DPI;
                            } else {
                                resolution = _1200_IQ;
                            }
                        }
                        data.addChild("finishing.resolutionX", resolution);
                    } catch (NoSuchElementException nsee) {
                        log.write("device.settings.read", Severity.ERROR, "Unable to parse the resolution data.", nsee);
                    }
                } else if (setting.equals("finishing.colorCorrection")) {
                    try {
                        Element info = i.next();
                        Element nameElem1 = info.getChild("_0_variable");
                        int primary = data.removeChild(nameElem1.stringValue()).getChild("value").intValue();
                        Element nameElem2 = info.getChild("_1_variable");
                        int secondary = data.removeChild(nameElem2.stringValue()).getChild("value").intValue();
                        Element result;
                        // The tests run in order, so primary 7, 2 or 1 wins over any secondary.
                        // E.g. (0,2) gives 98, (0,1) gives 99 and (0,0) gives 3, while (5,0)
                        // matches nothing, is logged, and the setting is left out.
                        if (primary == 7) {
                            result = _CC_AUTO;
                        } else if (primary == 2) {
                            result = _CC_VIVID;
                        } else if (primary == 1) {
                            result = _CC_DISPLAY;
                        } else if (secondary == 2) {
                            result = _CC_BW;
                        } else if (primary == 0 && secondary == 0) {
                            result = _CC_CYMK;
                        } else if (primary == 0 && secondary == 1) {
                            result = _CC_RGB;
                        } else {
                            throw new NoSuchElementException("Unknown color correction values: " + primary + ", " + secondary);
                        }
                        data.addChild("finishing.colorCorrection", result);
                    } catch (NoSuchElementException nsee) {
                        log.write("device.settings.read", Severity.ERROR, "Unable to parse the color correction data.", nsee);
                    }
                } else if (setting.equals("fax.recv.outputBin") || setting.equals("fax.log.outputBin")) {
                    try {
                        Element info = i.next();
                        // The connected printer's outputs are looked up both by id and by name to
                        // decide whether the stored bin exists.
                        Element printerInfo = ObjectStore.callMethod(deviceRef, "_getConnectedPrinter", new ListElem());
                        Element nameElem = info.getChild("variableName");
                        Element result = data.removeChild(nameElem.stringValue());
                        // When the stored value is not one of the printer's output ids, it is
                        // replaced by the id of the output named Standard Bin, or failing that by
                        // the id of the first entry under id. The new value is written into the
                        // removed reply element before it is re-added under the setting name.
                        if (!printerInfo.getChild("configuration").getChild("outputs").getChild("id").hasChild(result.getChild("value").stringValue())) {
                            try {
                                int standardId = printerInfo.getChild("configuration").getChild("outputs").getChild("name").getChild("Standard Bin").getChild("id").intValue();
                                result.addChild("value", new IntegerElem(standardId));
                            } catch (NoSuchElementException nsee3) {
                                log.write("device.settings.read", Severity.INFORMATION, "No Standard Bin found.", nsee3);
                                int standardId = printerInfo.getChild("configuration").getChild("outputs").getChild("id").iterator().next().getChild("id").intValue();
                                result.addChild("value", new IntegerElem(standardId));
                            }
                        }
                        data.addChild(setting, result);
                    } catch (NoSuchElementException nsee) {
                        log.write("device.settings.read", Severity.ERROR, "Unable to parse the outputBin data.", nsee);
                    }
                } else if (setting.equals("appleTalk.address")) {
                    try {
                        Element info = i.next();
                        Element nameElem1 = info.getChild("_0_variable");
                        String middleOctets = data.removeChild(nameElem1.stringValue()).getChild("value").stringValue();
                        Element nameElem2 = info.getChild("_1_variable");
                        String lastOctet = data.removeChild(nameElem2.stringValue()).getChild("value").stringValue();
                        // The two parts are joined with a dot, e.g. 12 and 34 give 12.34, and
                        // returned as a String-typed value.
                        String result = new StringBuffer().append(middleOctets).append(".").append(lastOctet).toString();
                        Element tree = new MapElem();
                        tree.addChild("commandType", new StringElem("String"));
                        tree.addChild("value", new StringElem(result));
                        data.addChild(setting, tree);
                    } catch (NoSuchElementException nsee) {
                        log.write("device.settings.read", Severity.ERROR, "Unable to parse the AppleTalk Address.", nsee);
                    }
                } else if (setting.equals("ntp.currentTime")) {
                    try {
                        Element info = i.next();
                        Element nameElem = info.getChild("_0_variable");
                        Element res = data.removeChild(nameElem.stringValue());
                        data.addChild(setting, res);
                    } catch (NoSuchElementException nsee) {
                        log.write("device.settings.read", Severity.ERROR, "Unable to parse the NTP current time.", nsee);
                    }
                } else {
                    // A name with no case here is logged; next() only moves the iterator past its
                    // info.
                    log.write("device.settings.read", Severity.WARNING, "Unknown setting special case=" + setting);
                    // just throw away the info
                    i.next();
                }
            }
            // Each masked variable is removed from data and its value read as a map of named bits;
            // each setting recorded for it gets _MASK_BIT_SET or _MASK_BIT_NOT_SET from the bit
            // named by its _partialMask. A NoSuchElementException for one variable is logged and
            // its remaining settings are left out.
            i = maskVars.iterator();
            while (i.hasNext()) {
                String name = i.nextName();
                try {
                    Element maskElem = i.next();
                    // dealing with Netware bit masks... look up each setting's bit in the variable's value
                    Element bits = data.removeChild(name).getChild("value");
                    ElementIterator j = maskElem.getChild("settings").iterator();
                    while (j.hasNext()) {
                        String setting = j.nextName();
                        if (bits.getChild(j.next().stringValue()).booleanValue()) {
                            // set
                            data.addChild(setting, _MASK_BIT_SET);
                        } else {
                            // not set
                            data.addChild(setting, _MASK_BIT_NOT_SET);
                        }
                    }
                } catch (NoSuchElementException nsee) {
                    log.write("device.settings.read", Severity.ERROR, "Unable to parse the mask data.", nsee);
                }
            }
        }    

        GetSetting() {}
    } // end GetSetting class
    
    /**
     * Returns per-setting descriptions holding choices, ranges and the current value. Unlike
     * GetSetting it makes device calls setting by setting, and for special and object-store
     * settings it fetches the current value by calling getSetting through the object store.
     */
    private static class GetSettingInfo implements SettingsCommand {
        public Element eval(Element deviceRef, ListElem parameters) {
            if (parameters == null || parameters.getChild(0).getNumChildren() == 0) {
                throw new NoSuchElementException("No settings specified.");
            }
            ListElem settings = (ListElem) parameters.getChild(0);
            String language;
            try {
                language = parameters.getChild(1).stringValue();
            } catch (NoSuchElementException nsee) {
                language = _defaultLanguage;
            }
            Element deviceElem = ObjectModel.getDevice(deviceRef);
            Element responses = new MapElem();
            
            // check if we support menued options panel
            try {
            if (!deviceElem.getChild("capabilities").getChild("menuedOpPanel").booleanValue()) throw new ObjectStoreException();
            } catch (ObjectStoreException ose) { return responses; }
            
            // start analyzing the requested settings elements
            try {
                Element settingsTree = deviceRef.getChild("_settings");
                for (int i = 0; i < settings.getNumChildren(); i++) {
                    String setting = settings.getChild(i).stringValue();
                    Element info = determineSupport(deviceElem, settingsTree, setting);
                    if (info != null) {
                        String interfaceName = info.getChild("_dataInterface").stringValue();
                        if (interfaceName.equals(VAR_INTERFACE_NAME)) {
                            boolean isSpecial;
                            try {
                                isSpecial = info.getChild("_isSpecial").booleanValue();
                            } catch (NoSuchElementException nsee) {
                                isSpecial = false;
                            }
                            if (isSpecial) {
                                // special case - need to handle either split data or bit masks
                                responses.addChild(setting, getSpecialVariableInfo(deviceElem, setting, info));
                            } else {
                                // normal case - reading info of one variable for the setting
                                String name = info.getChild("variableName").stringValue();
                                // getVariableInfo answers keyed by variable name; a reply without
                                // that key leaves the setting out.
                                Element varInfo = ObjectStore.callMethod(deviceElem, "getVariableInfo", new ListElem().add(name));
                                if (varInfo.hasChild(name)) {
                                    responses.addChild(setting, varInfo.getChild(name));
                                }
                            }
                        } else if (interfaceName.equals(NVRAM_VAR_INTERFACE_NAME)) {
                            // nvram data variable
                            String name = info.getChild("variableName").stringValue();
                            // The language goes before the variable name, as in GetSetting's NVRAM
                            // read.
                            Element varInfo = ObjectStore.callMethod(deviceElem, "getNvramVariableInfo", new ListElem().add(language).add(name));
                            if (varInfo.hasChild(name)) {
                                // parseNvramVariableInfo drops blank choices and may return null,
                                // which also leaves the setting out.
                                varInfo = parseNvramVariableInfo(setting, varInfo.getChild(name));
                                if (varInfo != null) {
                                    responses.addChild(setting, varInfo);
                                }
                            }
                        } else if (interfaceName.equals("objectStore")) {
                            ListElem infoParams;
                            try {   
                                infoParams = (ListElem) info.getChild("_infoParams").clone();
                            } catch (NoSuchElementException nsee) {
                                infoParams = new ListElem();
                            }
                            try {
                                // The description from infoCommand is combined by
                                // GetVariableInfo.addToInfoBlock with the setting's current value
                                // from a one-setting getSetting call, whose single parameter is a
                                // list holding the list of names.
                                Element infoTree = (Element) ObjectStore.evalElement(deviceElem, info.getChild("infoCommand").stringValue(), infoParams).clone();
                                ListElem settingList = new ListElem().add(setting);
                                responses.addChild(setting, GetVariableInfo.addToInfoBlock(ObjectStore.callMethod(deviceElem, "getSetting", new ListElem().add(settingList)).getChild(setting), infoTree));
                            } catch (CommunicationException ce) {
                                throw ce;
                            } catch (ObjectStoreException ose) {
                                ObjectModel.logWithDevice(deviceElem, "device.settings.info", Severity.INFORMATION, "Problem reading ObjectStore-based setting = " + setting, ose);                            
                            }
                        } else {
                            log.write("device.settings.info", Severity.ERROR, "Unknown setting data interface=" + interfaceName);
                        }
                    }
                }
            } catch (Exception e) {
                ObjectModel.logWithDevice(deviceElem, "device.settings.info", Severity.ERROR, "Caught Exception:",e);
            }
            return responses;
        }

        /**
         * Compacts an NVRAM choice list in place, removing choices whose text is empty and
         * renumbering the rest from 0 while keeping default and current on the same choices.
         * Returns null when default or current points at a blank choice; an index of -1 marks a
         * value that is not an index and is never adjusted.
         */
        private Element parseNvramVariableInfo(String setting, Element varInfo) {
            int defaultIndex = -1;
            int currentIndex = -1;
            boolean hasDefaultAndCurrentIndexes = false;
            boolean hasChangedIndexes = false;
            // For the Setting type both default and current are choice indexes; for RangeCombo
            // each is an index only when its ValueIsRange flag is true, otherwise it stays -1.
            String variableFamilyType = varInfo.getChild("variableInformation").getChild("commandType").stringValue();
            if (variableFamilyType.equals("Setting")) {
                hasDefaultAndCurrentIndexes = true;
                defaultIndex = varInfo.getChild("default").intValue();
                currentIndex = varInfo.getChild("current").intValue();
            } else if (variableFamilyType.equals("RangeCombo")) {
                if (varInfo.getChild("variableInformation").getChild("rangeFlags.defaultValueIsRange").booleanValue()) {
                    hasDefaultAndCurrentIndexes = true;
                    defaultIndex = varInfo.getChild("default").intValue();
                }            
                if (varInfo.getChild("variableInformation").getChild("rangeFlags.currentValueIsRange").booleanValue()) {
                    hasDefaultAndCurrentIndexes = true;
                    currentIndex = varInfo.getChild("current").intValue();
                }            
            }
            try {
                int inputIndex = 0;
                int outputIndex = 0;
                // The loop ends only when removeChild throws NoSuchElementException for a missing
                // N.text or N.value, which leads to the write-back in the catch.
                while (true) {
                    Element textElem = varInfo.removeChild(inputIndex + ".text");
                    Element valueElem = varInfo.removeChild(inputIndex + ".value");
                    inputIndex++;
                    // A kept choice moves from inputIndex to outputIndex; e.g. texts A, blank, B
                    // at 0, 1, 2 become A at 0 and B at 1.
                    if (textElem.stringValue().length() > 0) {
                        varInfo.addChild(outputIndex + ".text", textElem);
                        varInfo.addChild(outputIndex + ".value", valueElem);
                        outputIndex++;
                    } else {
                        if (hasDefaultAndCurrentIndexes) {
                            // outputIndex is where the blank would have landed. An index equal to
                            // it points at the blank, so the setting is dropped; a larger index
                            // shifts down by one. E.g. with A, blank, B and default 2, the blank
                            // at output 1 makes default 1, which is where B ends up; a default of
                            // 1 would instead drop the setting.
                            if (defaultIndex == outputIndex) {
                                // that's not supported... throw it out
                                throw new NotSupportedException("default offset is set to a blank so throw out setting: " + setting);
                            } else if (defaultIndex > outputIndex) {
                                defaultIndex--;
                                hasChangedIndexes = true;
                            }
                            if (currentIndex == outputIndex) {
                                // that's not supported... throw it out
                                throw new NotSupportedException("current offset is set to a blank so throw out setting: " + setting);
                            } else if (currentIndex > outputIndex) {
                                currentIndex--;
                                hasChangedIndexes = true;
                            }
                        }
                    }
                }
            } catch (NoSuchElementException nsee) {
                // Indexes are written back only when a blank came before them, under the same type
                // and flag tests used to read them.
                if (hasChangedIndexes) {
                    if (variableFamilyType.equals("Setting")) {
                        varInfo.addChild("default", new IntegerElem(defaultIndex));
                        varInfo.addChild("current", new IntegerElem(currentIndex));
                    } else if (variableFamilyType.equals("RangeCombo")) {
                        if (varInfo.getChild("variableInformation").getChild("rangeFlags.defaultValueIsRange").booleanValue()) {
                            varInfo.addChild("default", new IntegerElem(defaultIndex));
                        }            
                        if (varInfo.getChild("variableInformation").getChild("rangeFlags.currentValueIsRange").booleanValue()) {
                            varInfo.addChild("current", new IntegerElem(currentIndex));
                        }            
                    }
                }
                // For general.language each remaining choice text that is a key of convertLang is
                // replaced by its English name, walking 0.text upward until a missing index
                // throws.
                if (setting.equals("general.language")) {
                    try{
                        int i = 0;
                        while(true){
                         Element texElem = varInfo.getChild(i + ".text");
                         if( convertLang.containsKey(texElem.stringValue()) )
                          {
                           Element lang = (Element)convertLang.get(texElem.stringValue());
                           varInfo.addChild(i + ".text", lang);
                          }
                         i++;
                        }
                    }catch(NoSuchElementException nsee2) {
                     }
                }
                return varInfo;
            } catch (NotSupportedException nse) {
                return null;
            }
        }

        /**
         * Builds a special setting's description, mostly by taking a stored _pseudoVarInfo or one
         * part variable's info and adding as current the value getSetting returns for the setting.
         * Resolution, color correction and mask settings pass that value through
         * GetVariableInfo.convertToOffset before storing it.
         */
        private Element getSpecialVariableInfo(Element deviceElem, String setting, Element info) {
            Element responses = new MapElem();
            Element varInfo;
            if (setting.equals("netware.pServer.ndsContext")) {
                //*** protocols.Netware
                varInfo = info.getChild("_pseudoVarInfo");
                ListElem settingList = new ListElem().add(setting);
                Element currentVar = ObjectStore.callMethod(deviceElem, "getSetting", new ListElem().add(settingList)).getChild(setting);
                currentVar = currentVar.getChild("value");
                varInfo.addChild("current", currentVar);
            } else if (setting.equals("netware.rPrinter.assignPS.par1Port") || setting.equals("netware.rPrinter.assignPS.par2Port")) {
                //*** protocols.Netware.[netwarePS].psConfig
                varInfo = GetVariableInfo.lookupFamilyDependentInformation(deviceElem, info.getChild("_0_variable").stringValue());
                ListElem settingList = new ListElem().add(setting);
                Element currentVar = ObjectStore.callMethod(deviceElem, "getSetting", new ListElem().add(settingList)).getChild(setting);
                currentVar = currentVar.getChild("value");
                varInfo.addChild("current", currentVar);
            } else if (setting.equals("finishing.resolutionX")) {
                //*** finishing.quality
                varInfo = info.getChild("_pseudoVarInfo");
                ListElem settingList = new ListElem().add(setting);
                Element currentVar = ObjectStore.callMethod(deviceElem, "getSetting", new ListElem().add(settingList)).getChild(setting);
                currentVar = currentVar.getChild("value");
                currentVar = GetVariableInfo.convertToOffset(varInfo, currentVar);
                varInfo.addChild("current", currentVar);
            } else if (setting.equals("finishing.colorCorrection")) {
                //*** finishing.colorCorrection
                varInfo = info.getChild("_pseudoVarInfo");
                ListElem settingList = new ListElem().add(setting);
                Element currentVar = ObjectStore.callMethod(deviceElem, "getSetting", new ListElem().add(settingList)).getChild(setting);
                currentVar = currentVar.getChild("value");
                currentVar = GetVariableInfo.convertToOffset(varInfo, currentVar);
                varInfo.addChild("current", currentVar);
            } else if (setting.equals("fax.recv.outputBin") || setting.equals("fax.log.outputBin")) {
                //*** fax.recv.outputBin, fax.log.outputBin
                String name = info.getChild("variableName").stringValue();
                varInfo = ObjectStore.callMethod(deviceElem, "getVariableInfo", new ListElem().add(name)).getChild(name);
                // Checks that the reported current index has an N.value choice; getChild throws
                // when it does not, and only then is current recalculated.
                try {
                    varInfo.getChild(varInfo.getChild("current").stringValue() + ".value");
                } catch (NoSuchElementException nsee) {
                    // If the current value isn't there, give the standard bin, if not, the first id.
                    Element printerInfo = ObjectStore.callMethod(deviceElem, "_getConnectedPrinter", new ListElem());
                    // counter is the number of output ids the printer reports and bounds the scan
                    // of the choice list; the scan sets current to the choice whose value equals
                    // the Standard Bin id or, without one, the first output's id. A later match
                    // overwrites an earlier one, and with no match current is left as it was.
                    int counter = printerInfo.getChild("configuration").getChild("outputs").getChild("id").getNumChildren();
                    int standardBinId;
                    try {
                        standardBinId = printerInfo.getChild("configuration").getChild("outputs").getChild("name").getChild("Standard Bin").getChild("id").intValue();
                    } catch (NoSuchElementException nsee3) {
                        log.write("device.settings.read", Severity.INFORMATION, "No Standard Bin found.", nsee3);
                        standardBinId = printerInfo.getChild("configuration").getChild("outputs").getChild("id").iterator().next().getChild("id").intValue();
                    }
                    for (int i = 0; i < counter; i++) {
                        if (varInfo.getChild(i + ".value").intValue() == standardBinId) {
                            // This is the match.                                          
                            varInfo.addChild("current", new IntegerElem(i));       
                        }
                    }
                    // Returns from inside the catch; when the current index was valid, varInfo
                    // reaches the common return unchanged.
                    return varInfo;
                }
            } else if (setting.equals("appleTalk.address")) {
                //*** protocols.appleTalk.address
                varInfo = info.getChild("_pseudoVarInfo");
                ListElem settingList = new ListElem().add(setting);
                Element currentVar = ObjectStore.callMethod(deviceElem, "getSetting", new ListElem().add(settingList)).getChild(setting);
                currentVar = currentVar.getChild("value");
                varInfo.addChild("current", currentVar);
            } else if (setting.equals("ntp.currentTime")) {
                //*** administration.ntp.currentTime
                varInfo = GetVariableInfo.lookupFamilyDependentInformation(deviceElem, info.getChild("_0_variable").stringValue());
                ListElem settingList = new ListElem().add(setting);
                Element currentVar = ObjectStore.callMethod(deviceElem, "getSetting", new ListElem().add(settingList)).getChild(setting);
                currentVar = currentVar.getChild("value");
                varInfo.addChild("current", currentVar);
            } else {
                try {
                    // bit masks for Netware children
                    String mask = info.getChild("_partialMask").stringValue();
                    varInfo = info.getChild("_pseudoVarInfo");
                    ListElem settingList = new ListElem().add(setting);
                    Element currentVar = ObjectStore.callMethod(deviceElem, "getSetting", new ListElem().add(settingList)).getChild(setting);
                    currentVar = currentVar.getChild("value");
                    currentVar = GetVariableInfo.convertToOffset(varInfo, currentVar);
                    varInfo.addChild("current", currentVar);
                } catch (NoSuchElementException nsee4) {
                    // not a mask: use the variable's own info
                    String name = info.getChild("variableName").stringValue();
                    varInfo = ObjectStore.callMethod(deviceElem, "getVariableInfo", new ListElem().add(name)).getChild(name);
                }
            }
            return varInfo;
        }    

        GetSettingInfo() {}
    } // end GetSettingInfo class
    
    /**
     * Reports, for each requested setting, its description's _translationsAvailable entry or FALSE
     * when it has none. Here parameters is itself the list of setting names rather than a list
     * inside parameters[0].
     */
    private static class AreTranslationsAvailable implements SettingsCommand {
        public Element eval(Element deviceRef, ListElem parameters) {
            if (parameters == null || parameters.getNumChildren() == 0) {
                throw new NoSuchElementException("No settings specified.");
            }
            Element deviceElem = ObjectModel.getDevice(deviceRef);
            Element settingsTree = deviceRef.getChild("_settings");
            Element responses = new MapElem();
            ListElem settings = parameters;
            
            // check if we support menued options panel
            try {
                if (!deviceElem.getChild("capabilities").getChild("menuedOpPanel").booleanValue()) throw new ObjectStoreException();
            } catch (ObjectStoreException ose) {
                // Without a menued panel every requested name, supported or not, gets FALSE.
                for (int i = 0; i < settings.getNumChildren(); i++) {
                    responses.addChild(settings.getChild(i).stringValue(), BooleanElem.FALSE);
                }
                return responses;
            }
            
            // start analyzing the requested settings elements
            for (int i = 0; i < settings.getNumChildren(); i++) {
                String setting = settings.getChild(i).stringValue();
                Element info = determineSupport(deviceElem, settingsTree, setting);
                // Unsupported settings get no entry at all, unlike the no-panel case above.
                if (info != null) {
                    try {
                        responses.addChild(setting, info.getChild("_translationsAvailable"));
                    } catch (NoSuchElementException nsee) {
                        responses.addChild(setting, BooleanElem.FALSE);
                    }
                }
            }
            return responses;
        }    

        AreTranslationsAvailable() {}
    } // end AreTranslationsAvailable class        
    
    /**
     * Writes settings. Each input entry carries setting, value and an optional info; writes are
     * queued per interface, sent in one offline call each, and followed by the NVRAM update,
     * protocol reset, device reset or name refresh that the variables' flags ask for, all while
     * holding a per-device semaphore.
     */
    private static class SetSetting implements SettingsCommand {
        /**
         * Added to each batched write list at index 0 just before its offline set call.
         */
        static StringElem _blankString = new StringElem("");
        
        public Element eval(Element deviceRef, ListElem parameters) {
            try {
                if (parameters == null || parameters.getChild(0).getNumChildren() == 0) {
                    throw new NoSuchElementException("No settings specified.");
                }
            } catch (NoSuchElementException nsee) { throw nsee; }
            
            // object store variable naming
            ListElem vars = null;
            Hashtable varKeys = null;
            ListElem nvramVars = null;
            Hashtable nvramKeys = null;
            Element trueNvramUpdates = null;
            Element trueProtocolUpdates = null;
            // A map used as a set of cache names, so a cache named by several settings is deleted
            // once after the loop.
            Element cachesToDelete = new MapElem();
            boolean special = false;
            // refreshName is overwritten by every setting that carries _refreshName, so the last
            // such setting decides; resetDevice only ever goes from false to true.
            boolean refreshName = false;
            boolean resetDevice = false;
            MapElem specialVars = null;
            MapElem maskVars = null;
            Element deviceElem = ObjectModel.getDevice(deviceRef);
            Element responses = new MapElem();
            ListElem settings = (ListElem) parameters.getChild(0);
            
            // check if we support menued options panel
            try {
            // Without a menued panel every requested setting is answered with
            // SETTING_NOT_SUPPORTED and nothing is written or locked.
            if (!deviceElem.getChild("capabilities").getChild("menuedOpPanel").booleanValue()) throw new ObjectStoreException();
            } catch (ObjectStoreException ose) { return generateErrorResponse(settings, _SETTING_NOT_SUPPORTED); }
            
            // Create the setting semaphore  if it doesn't already exist
            if( false == deviceElem.hasChild("_settingSemaphore") )
            {
                // Created with a count of 1 the first time this device is written and kept on the
                // device element; the acquire below and the release in finally both go through it.
                deviceElem.addChild("_settingSemaphore" , new SemaphoreElem(1) );
            }
            
            // start setting the requested settings elements
            try {
                // Acquired inside the try so the release in finally runs on every path after it;
                // the whole batch, up to the reset step, runs while it is held.
                ObjectStore.callMethod(deviceElem, "_settingSemaphore", new ListElem().add("acquire"));
                Element settingsTree = deviceRef.getChild("_settings");
                for (int i = 0; i < settings.getNumChildren(); i++) {
                    // Unlike the read commands, each input entry is a map whose setting child
                    // holds the name.
                    String setting = settings.getChild(i).getChild(SETTING_STR).stringValue();
                    Element info = determineSupport(deviceElem, settingsTree, setting);
                    if (info == null) {
                        // setting not supported
                        responses.addChild(setting, _SETTING_NOT_SUPPORTED);
                    } else {
                        String interfaceName = info.getChild("_dataInterface").stringValue();
                        try {
                            // _deleteCache and _refreshName are optional and are collected for
                            // every supported setting, even one whose write is later refused.
                            cachesToDelete.addChild(info.getChild("_deleteCache").stringValue(), NullElem.getInstance());
                        } catch (NoSuchElementException nsee) {
                        }
                        try {
                            refreshName = info.getChild("_refreshName").booleanValue();
                        } catch (NoSuchElementException nsee) {
                        }
                        if (interfaceName.equals(VAR_INTERFACE_NAME)) {
                            if (vars == null) {
                                vars = new ListElem();
                                varKeys = new Hashtable();
                            }
                            // check nvram updates
                            Element varInfo;
                            try {
                                // The caller may send the variable's info with the value;
                                // otherwise a getSettingInfo call for this one setting supplies
                                // its variableInformation. Without either the write cannot be
                                // formed and the setting is reported as not supported.
                                varInfo = settings.getChild(i).getChild("info");
                            } catch (NoSuchElementException nsee4) {
                                ListElem settingList = new ListElem().add(setting);
                                Element objInfo = ObjectStore.callMethod(deviceElem, "getSettingInfo", new ListElem().add(settingList));
                                try {
                                    varInfo = objInfo.getChild(setting).getChild("variableInformation");
                                } catch (NoSuchElementException nsee5) {
                                    varInfo = null;
                                }
                            }
                            if (varInfo != null) {
                                // Flags in varInfo decide the follow-up steps: an NVRAM update
                                // variable, a protocol reset variable, and whether the device is
                                // reset.
                                trueNvramUpdates = checkNvramUpdate(trueNvramUpdates, info, varInfo);
                                trueProtocolUpdates = checkProtocolReset(trueProtocolUpdates, info, varInfo);
                                if (!resetDevice) {
                                    resetDevice = shouldResetDevice(varInfo);
                                }
                                boolean isSpecial;
                                try {
                                    isSpecial = info.getChild("_isSpecial").booleanValue();
                                } catch (NoSuchElementException nsee) {
                                    isSpecial = false;
                                }
                                if (isSpecial) {
                                    // special case - need to handle either split data or bit masks
                                    special = true;
                                    if (specialVars == null) {
                                        specialVars = new MapElem();
                                        maskVars = new MapElem();
                                    }
                                    setSpecialVariables(deviceElem, specialVars, maskVars, vars, varKeys, varInfo, setting, info, settings.getChild(i).getChild("value"), responses);
                                } else {
                                    // normal case - writing one variable for the setting
                                    Element nameElem = info.getChild("variableName");
                                    // Each variable write takes three list entries in order: name,
                                    // info, value.
                                    vars.add(nameElem).add(varInfo).add(settings.getChild(i).getChild("value"));
                                    varKeys.put(nameElem.stringValue(), setting);  
                                }
                            } else {
                                // can't do the write operation because we don't have info to form the variable tree
                                responses.addChild(setting, _SETTING_NOT_SUPPORTED);
                            }
                        } else if (interfaceName.equals(NVRAM_VAR_INTERFACE_NAME)) {
                            if (nvramVars == null) {
                                nvramVars = new ListElem();
                                nvramKeys = new Hashtable();
                            }
                            // check nvram updates
                            Element varInfo;
                            try {
                                varInfo = settings.getChild(i).getChild("info");
                            } catch (NoSuchElementException nsee6) {
                                ListElem settingList = new ListElem().add(setting);
                                // For NVRAM settings the info request also carries
                                // _defaultLanguage as its second parameter.
                                Element objInfo = ObjectStore.callMethod(deviceElem, "getSettingInfo", new ListElem().add(settingList).add(_defaultLanguage));
                                try {
                                    varInfo = objInfo.getChild(setting).getChild("variableInformation");
                                } catch (NoSuchElementException nsee7) {
                                    varInfo = null;
                                }
                            }
                            if (varInfo != null) {
                                // NVRAM data variable
                                Element nameElem = info.getChild("variableName");
                                nvramVars.add(nameElem.stringValue()).add(varInfo).add(settings.getChild(i).getChild("value"));
                                nvramKeys.put(nameElem.stringValue(), setting);  
                            } else {
                                // can't do the write operation because we don't have info to pare the tree
                                responses.addChild(setting, _SETTING_NOT_SUPPORTED);
                            }
                        } else if (interfaceName.equals("objectStore")) {
                            // check nvram updates
                            Element varInfo;
                            try {
                                varInfo = settings.getChild(i).getChild("info");
                            } catch (NoSuchElementException nsee8) {
                                ListElem settingList = new ListElem().add(setting);
                                Element objInfo = ObjectStore.callMethod(deviceElem, "getSettingInfo", new ListElem().add(settingList));
                                try {
                                    varInfo = objInfo.getChild(setting).getChild("variableInformation");
                                } catch (NoSuchElementException nsee9) {
                                    varInfo = null;
                                }
                            }
                            if (varInfo != null) {
                                if (!resetDevice) {
                                    resetDevice = shouldResetDevice(varInfo);
                                }
                                ListElem setParams;
                                try {   
                                    // The new value is appended after any stored _setParams, so
                                    // setCommand receives it as its last parameter.
                                    setParams = (ListElem) info.getChild("_setParams").clone();
                                } catch (NoSuchElementException nsee) {
                                    setParams = new ListElem();
                                }
                                setParams.add(settings.getChild(i).getChild("value"));
                                try {
                                    Element resp = ObjectStore.evalElement(deviceElem, info.getChild("setCommand").stringValue(), setParams);
                                    // A reply equal in data to the description's
                                    // _setCommandFailure marks the write as DATA_ERROR; any other
                                    // reply counts as success and adds no entry.
                                    if (resp.isDataEqual(info.getChild("_setCommandFailure"))) {
                                        responses.addChild(setting, _DATA_ERROR);
                                    }
                                } catch (CommunicationException ce) {
                                    throw ce;
                                } catch (ObjectStoreException ose) {
                                    ObjectModel.logWithDevice(deviceElem, "device.settings.write", Severity.INFORMATION, "Problem writing ObjectStore-based setting = " + setting, ose);
                                    responses.addChild(setting, _SETTING_NOT_SUPPORTED);
                                }
                            } else {
                                // can't do the write operation because we don't have info to pare the tree
                                responses.addChild(setting, _SETTING_NOT_SUPPORTED);
                            }
                        } else {
                            log.write("device.settings.write", Severity.ERROR, "Unknown setting data interface=" + interfaceName);
                        }
                    }
                }
                // Caches are cleared after the loop but before any device write is sent.
                ObjectModel.deleteCache(deviceElem, cachesToDelete);
                Element resp = null;
                // NVRAM writes are sent before plain variable writes, each batch in one offline
                // set call; entries the reply lacks are given a code by populateReturnCode, and
                // reorganizeData with nvramKeys files the codes under setting names.
                if (nvramVars != null && nvramVars.getNumChildren() > 0) {
                    // do NVRAM write operation
                    // If required - the variables in the set must be offline...
                    nvramVars.addChild(0, _blankString);
                    resp = ObjectStore.callMethod(deviceElem, "setOfflineNvramVariable", nvramVars);
                    // errorResponse stays null until the first missing entry, so a fully accepted
                    // batch adds nothing to responses.
                    Element errorResponse = null;
                    for (int i = 0; i < nvramVars.getNumChildren(); i += 3) {
                        String name = nvramVars.getChild(i).stringValue();
                        if (!resp.hasChild(name)) {
                            errorResponse = populateReturnCode(errorResponse, resp, name);
                        }
                    }
                    if (errorResponse !=  null) {
                        responses.addChildren((NonterminalElem)Variable.reorganizeData(errorResponse, nvramKeys));
                    }
                }
                if (vars != null && vars.getNumChildren() > 0) {
                    // do proper write operation
                    vars.addChild(0, _blankString);
                    resp = ObjectStore.callMethod(deviceElem, "setOfflineVariable", vars);
                    Element errorResponse = null;
                    for (int i = 0; i < vars.getNumChildren(); i += 3) {
                        String name = vars.getChild(i).stringValue();
                        if (!resp.hasChild(name)) {
                            errorResponse = populateReturnCode(errorResponse, resp, name);
                        }
                    }
                    if (errorResponse !=  null) {
                        // Errors of split and masked settings are first moved from variable names
                        // to setting names, since those settings have no varKeys entry.
                        if (special) {
                            parseSpecialResponseData(errorResponse, specialVars, maskVars);
                        }
                        responses.addChildren((NonterminalElem)Variable.reorganizeData(errorResponse, varKeys));
                    }
                }
                // Each collected NVRAM update variable is written with setVariable, a failure
                // being ignored so the rest still run, and a fixed sleep of 500 follows.
                if (trueNvramUpdates != null) {
                    ElementIterator keys = trueNvramUpdates.iterator();
                    while (keys.hasNext()) {
                        try {
                        // Each key is a variable name and its child the value to write.
                        ObjectStore.callMethod(deviceElem, "setVariable", new ListElem().add(keys.nextName()).add(keys.next()));
                        } catch (Exception e) {
                        }
                    }
                    Task.getCurrentTask().sleep(500L);
                }
                // Protocol reset variables are skipped when a device reset is due, since that
                // reset comes right after.
                if (trueProtocolUpdates != null && !resetDevice) {
                    ElementIterator keys = trueProtocolUpdates.iterator();
                    while (keys.hasNext()) {
                        try {
                        ObjectStore.callMethod(deviceElem, "setVariable", new ListElem().add(keys.nextName()).add(keys.next()));
                        } catch (Exception e) {
                        }
                    }
                }
                // A device reset takes precedence; the name refresh runs only when no reset was
                // needed.
                if (resetDevice) {
                    ObjectStore.callMethod(deviceElem, "reset", new ListElem());
                } else if (refreshName) {
                    ObjectStore.callMethod(deviceElem, "refreshName", new ListElem());
                }
            } catch (Exception e) {
                // Any failure in the batch, even after some writes went through, replaces the
                // whole response with OFFLINE_REQUIRED for every requested setting.
                ObjectModel.logWithDevice(deviceElem, "device.settings.write", Severity.ERROR, "Caught Exception:",e);
                return generateErrorResponse(settings, _OFFLINE_REQUIRED);
            } finally {
                 // Runs on every exit after the try starts, including the early return in the
                 // catch.
                 ObjectStore.callMethod(deviceElem, "_settingSemaphore", new ListElem().add("release"));
            }
            return responses;
        }    
        
        /**
         * Adds info's _nvramUpdateName with _nvramUpdateValue, or 1 when no value is given, once
         * varInfo's writeRequiresNvramUpdate flag is true; a missing flag adds nothing. Keys are
         * variable names, so two settings naming the same update variable give one entry.
         */
        private Element checkNvramUpdate(Element trueNvramUpdates, Element info, Element varInfo) {
            try {
                if (varInfo.getChild("variableFlags.writeRequiresNvramUpdate").booleanValue()) {
                    if (trueNvramUpdates == null) {
                        trueNvramUpdates = new MapElem();
                    }
                    try {
                        trueNvramUpdates.addChild(info.getChild("_nvramUpdateName").stringValue(), info.getChild("_nvramUpdateValue"));
                    } catch (NoSuchElementException nsee) {
                        trueNvramUpdates.addChild(info.getChild("_nvramUpdateName").stringValue(), SettingConsts.ONE_ELEM);
                    }
                }
            } catch (NoSuchElementException nsee) {
            }
            return trueNvramUpdates;
        }
        
        /**
         * True when writeRequiresPrintServerReset or writeRequiresPrinterReset is true; a missing
         * flag counts as false.
         */
        private boolean shouldResetDevice(Element varInfo) {
            boolean resetDevice = false;
            try {
                if (varInfo.getChild("variableFlags.writeRequiresPrintServerReset").booleanValue()) {
                    resetDevice = true;
                }
            } catch (NoSuchElementException nsee) {
            }
            try {
                if (varInfo.getChild("variableFlags.writeRequiresPrinterReset").booleanValue()) {
                    resetDevice = true;
                }
            } catch (NoSuchElementException nsee) {
            }
            return resetDevice;            
        }
        
        /**
         * Same pattern as checkNvramUpdate, driven by writeRequiresProtocolReset with
         * _protocolResetName and _protocolResetValue.
         */
        private Element checkProtocolReset(Element trueProtocolUpdates, Element info, Element varInfo) {
            try {
                if (varInfo.getChild("variableFlags.writeRequiresProtocolReset").booleanValue()) {
                    if (trueProtocolUpdates == null) {
                        trueProtocolUpdates = new MapElem();
                    }
                    try {
                        trueProtocolUpdates.addChild(info.getChild("_protocolResetName").stringValue(), info.getChild("_protocolResetValue"));
                    } catch (NoSuchElementException nsee) {
                        trueProtocolUpdates.addChild(info.getChild("_protocolResetName").stringValue(), SettingConsts.ONE_ELEM);
                    }
                }
            } catch (NoSuchElementException nsee) {
            }
            return trueProtocolUpdates;
        }

        /**
         * Maps a failed write to a code from the reply's !name entry: invalidId gives
         * SETTING_NOT_SUPPORTED, offlineRequired OFFLINE_REQUIRED and readOnly READ_ONLY, tested
         * in that order so the first true flag wins. E.g. offlineRequired and readOnly both true
         * give OFFLINE_REQUIRED; no true flag, or no !name entry, gives DATA_ERROR, and a missing
         * flag is passed over like a false one.
         */
        private Element populateReturnCode(Element errorResponse, Element resp, String name) {
            if (errorResponse == null) {
                    errorResponse = new MapElem();
            }
            if (resp.hasChild(new StringBuffer().append("!").append(name).toString())) {
                Element errors = resp.getChild(new StringBuffer().append("!").append(name).toString());
                try {
                    if (errors.getChild("errorFlags.invalidId").booleanValue()) {
                        errorResponse.addChild(name, _SETTING_NOT_SUPPORTED);
                        return errorResponse;
                    }
                } catch (NoSuchElementException nsee) {
                }
                try {
                    if (errors.getChild("errorFlags.offlineRequired").booleanValue()) {
                        errorResponse.addChild(name, _OFFLINE_REQUIRED);
                        return errorResponse;
                    }
                } catch (NoSuchElementException nsee) {
                }
                try {
                    if (errors.getChild("errorFlags.readOnly").booleanValue()) {
                        errorResponse.addChild(name, _READ_ONLY);
                        return errorResponse;
                    }
                } catch (NoSuchElementException nsee) {
                }
                errorResponse.addChild(name, _DATA_ERROR);
            } else {
                errorResponse.addChild(name, _DATA_ERROR);
            }
            return errorResponse;
        } 
        
        /**
         * Queues one special setting as name, info, value triplets in varList, taking each part
         * variable's info from GetVariableInfo.lookupFamilyDependentInformation rather than the
         * setting's varInfo. Split settings are recorded in specialVars so
         * parseSpecialResponseData can report their errors; an ObjectStoreException while
         * preparing one becomes DATA_ERROR for that setting only.
         */
        private void setSpecialVariables(Element deviceRef, Element specialVars, Element maskVars, ListElem varList, Hashtable varListKeys, Element varInfo, String setting, Element info, Element settingValue, Element responses) {
            if (setting.equals("netware.pServer.ndsContext")) {
                try {
                    //*** protocols.Netware
                    specialVars.addChild(setting, info);
                    // The string is converted with 510 as the second argument and split into two
                    // 255-byte halves, bytes 0 to 254 for _0_variable and 255 to 509 for
                    // _1_variable, so the copies need byteRep to hold at least 510 bytes.
                    // GetSetting joins the halves back in the same order.
                    byte[] byteRep = Convert.stringToUnicodeByteArray(settingValue.stringValue(), 510);
                    byte[] rep1 = new byte[255];
                    byte[] rep2 = new byte[255];
                    Arrays.fill(rep1, (byte) 0);
                    Arrays.fill(rep2, (byte) 0);
                    System.arraycopy(byteRep, 0, rep1, 0, rep1.length);
                    System.arraycopy(byteRep, rep1.length, rep2, 0, rep2.length);
                    Element nameElem1 = info.getChild("_0_variable");
                    Element nameElem2 = info.getChild("_1_variable");
                    varList.add(nameElem1).add(GetVariableInfo.lookupFamilyDependentInformation(deviceRef, nameElem1.stringValue()).getChild("variableInformation")).add(rep1).add(nameElem2).add(GetVariableInfo.lookupFamilyDependentInformation(deviceRef, nameElem2.stringValue()).getChild("variableInformation")).add(rep2);                
                } catch (ObjectStoreException ose) {
                    responses.addChild(setting, _DATA_ERROR);
                    log.write("device.settings.write", Severity.ERROR, "Unable to parse the NDS context data.", ose);
                }
            } else if (setting.equals("netware.rPrinter.assignPS.par1Port") || setting.equals("netware.rPrinter.assignPS.par2Port")) {
                try {
                    //*** protocols.Netware.[netwarePS].psConfig
                    specialVars.addChild(setting, info);
                    Element nameElem;
                    Element nameElem2 = null;
                    // Same serialPort1 test as the read path, so the port value is written to the
                    // variable it is read from.
                    if (!deviceRef.getChild("ports").hasChild("serialPort1")) {
                        nameElem = info.getChild("_0_variable");
                    } else {
                        nameElem = info.getChild("_1_variable");
                    }
                    varList.add(nameElem).add(GetVariableInfo.lookupFamilyDependentInformation(deviceRef, nameElem.stringValue()).getChild("variableInformation")).add(settingValue);                
                } catch (ObjectStoreException ose) {
                    responses.addChild(setting, _DATA_ERROR);
                    log.write("device.settings.write", Severity.ERROR, "Unable to parse the assigned print server data.", ose);
                }
            } else if (setting.equals("finishing.resolutionX")) {
                try {
                    //*** finishing.quality
                    specialVars.addChild(setting, info);
                    Element nameElem1 = info.getChild("_0_variable");
                    Element nameElem2 = info.getChild("_1_variable");
                    Element nameElem3 = info.getChild("_2_variable");
                    // Inverts GetSetting's resolution code: 0 writes 300 to both resolution
                    // variables with quality 0, 2 writes 600 with quality 1, and any other code
                    // such as 1 writes 600 with quality 0. Reading 600 with quality 1 back yields
                    // 2, so the three codes round-trip.
                    int dpiValue = settingValue.intValue();
                    Element dpiV = new IntegerElem(600);
                    Element qualityV = SettingConsts.ZERO_ELEM;
                    if (dpiValue == 0) {
                        dpiV = new IntegerElem(300);
                        qualityV = SettingConsts.ZERO_ELEM;
                    } else if (dpiValue == 2) {
                        dpiV = new IntegerElem(600);
                        qualityV = SettingConsts.ONE_ELEM;
                    }
                    varList.add(nameElem1).add(GetVariableInfo.lookupFamilyDependentInformation(deviceRef, nameElem1.stringValue()).getChild("variableInformation")).add(dpiV);
                    varList.add(nameElem2).add(GetVariableInfo.lookupFamilyDependentInformation(deviceRef, nameElem2.stringValue()).getChild("variableInformation")).add(dpiV);
                    varList.add(nameElem3).add(GetVariableInfo.lookupFamilyDependentInformation(deviceRef, nameElem3.stringValue()).getChild("variableInformation")).add(qualityV);
                } catch (ObjectStoreException ose) {
                    responses.addChild(setting, _DATA_ERROR);
                    log.write("device.settings.write", Severity.ERROR, "Unable to parse the resolution data.", ose);
                }
            } else if (setting.equals("finishing.colorCorrection")) {
                try {
                    //*** finishing.colorCorrection
                    specialVars.addChild(setting, info);
                    Element nameElem1 = info.getChild("_0_variable");
                    Element nameElem2 = info.getChild("_1_variable");
                    // Inverts the color correction codes: 3, 99 and 98 become primary 0 with
                    // secondary 0, 1 and 2; any other code is written as the primary with
                    // secondary 0, e.g. 7 becomes (7, 0), which GetSetting reads back as 7.
                    int value = settingValue.intValue();
                    Element primaryV;
                    Element secondaryV;
                    if (value == 3) {
                        primaryV = SettingConsts.ZERO_ELEM;
                        secondaryV = SettingConsts.ZERO_ELEM;
                    } else if (value == 99) {
                        primaryV = SettingConsts.ZERO_ELEM;
                        secondaryV = SettingConsts.ONE_ELEM;
                    } else if (value == 98) {
                        primaryV = SettingConsts.ZERO_ELEM;
                        secondaryV = new IntegerElem(2);
                    } else {
                        primaryV = settingValue;
                        secondaryV = SettingConsts.ZERO_ELEM;
                    }
                    varList.add(nameElem1).add(GetVariableInfo.lookupFamilyDependentInformation(deviceRef, nameElem1.stringValue()).getChild("variableInformation")).add(primaryV);
                    varList.add(nameElem2).add(GetVariableInfo.lookupFamilyDependentInformation(deviceRef, nameElem2.stringValue()).getChild("variableInformation")).add(secondaryV);
                } catch (ObjectStoreException ose) {
                    responses.addChild(setting, _DATA_ERROR);
                    log.write("device.settings.write", Severity.ERROR, "Unable to parse the color correction data.", ose);
                }
            } else if (setting.equals("tcpIp.communityName")) {
                // Before the plain variable write is queued, the same value is stored as both read
                // and write community name in the object store's address list and discovery
                // parameters, ahead of setOfflineVariable being called.
                updateObjectStoreReadWriteCommunityNames(deviceRef, settingValue);
                Element nameElem = info.getChild("variableName");
                varList.add(nameElem).add(varInfo).add(settingValue);
                varListKeys.put(nameElem.stringValue(), setting);  
            } else if (setting.equals("ntp.currentTime")) {
                try {
                    //*** administration.ntp.currentTime
                    specialVars.addChild(setting, info);
                    // The current time is written through _1_variable, while GetSetting reads
                    // _0_variable; parseSpecialResponseData scans _0, _1 and onward, so an error
                    // on either is reported under the setting.
                    Element nameElem = info.getChild("_1_variable");
                    varList.add(nameElem).add(GetVariableInfo.lookupFamilyDependentInformation(deviceRef, nameElem.stringValue()).getChild("variableInformation")).add(settingValue);                
                } catch (ObjectStoreException ose) {
                    responses.addChild(setting, _DATA_ERROR);
                    log.write("device.settings.write", Severity.ERROR, "Unable to parse the NTP current time data.", ose);
                }
            } else {
                try {
                    // A _transportProtocol entry makes the write also disable that protocol
                    // through ProtocolStateChange, when the new value equals
                    // _disableWhenWritingValue or for any value when that entry is missing; the
                    // variable is then written normally. Without _transportProtocol the mask and
                    // plain paths below apply.
                    String transportProtocol = info.getChild("_transportProtocol").stringValue();
                    boolean disableTransportProtocol = false;
                    try {
                        if(settingValue.intValue() == info.getChild("_disableWhenWritingValue").intValue()) {
                            disableTransportProtocol = true;
                        }
                    } catch (NoSuchElementException nsee) {
                        disableTransportProtocol = true;
                    }
                    if (disableTransportProtocol) {
                        ProtocolStateChange.disableTransportProtocol(deviceRef, transportProtocol);
                    }
                    Element nameElem = info.getChild("variableName");
                    varList.add(nameElem).add(varInfo).add(settingValue);
                    varListKeys.put(nameElem.stringValue(), setting);  
                } catch (NoSuchElementException nsee) {
                    try {
                        // bit masks for Netware children
                        Element partialMask = info.getChild("_partialMask");
                        String name = info.getChild("variableName").stringValue();
                        try {
                            Element maskElem = maskVars.getChild(name);
                            Element settingsElem = maskElem.getChild("settings");
                            Element data = maskElem.getChild("_dataReference");
                            if (settingValue.intValue() != 0) {
                                data.addChild(partialMask.stringValue(), SettingConsts.YES_ELEM);
                            } else {
                                data.addChild(partialMask.stringValue(), SettingConsts.NO_ELEM);
                            }
                            settingsElem.addChild(setting, partialMask);
                        } catch (NoSuchElementException nsee2) {
                            Element maskElem = new MapElem();
                            Element settingsElem = new MapElem();
                            Element data = new MapElem();
                            settingsElem.addChild(setting, partialMask);
                            maskElem.addChild("settings", settingsElem);
                            maskVars.addChild(name, maskElem);
                            maskElem.addChild("_dataReference", data);
                            if (settingValue.intValue() != 0) {
                                data.addChild(partialMask.stringValue(), SettingConsts.YES_ELEM);
                            } else {
                                data.addChild(partialMask.stringValue(), SettingConsts.NO_ELEM);
                            }
                            varList.add(name).add(GetVariableInfo.lookupFamilyDependentInformation(deviceRef, name).getChild("variableInformation")).add(data);                
                        }
                    } catch (NoSuchElementException nsee3) {
                        // No mask: a plain one-variable write keyed in varListKeys.
                        Element nameElem = info.getChild("variableName");
                        varList.add(nameElem).add(varInfo).add(settingValue);
                        varListKeys.put(nameElem.stringValue(), setting);  
                    }
                }                
            }
        }
        
        /**
         * Moves write errors from part-variable names to setting names. For a split setting it
         * scans _0_variable, _1_variable and onward until a missing one throws; the first part
         * found in data gives the setting's entry and later parts are dropped. Each masked
         * variable's error is copied to every setting sharing it.
         */
        private void parseSpecialResponseData(Element data, Element specialVars, Element maskVars) {
            // report the result of split variables under their setting name
            ElementIterator i = specialVars.iterator();
            while (i.hasNext()) {
                String setting = i.nextName();
                try {
                    Element info = i.next();
                    int counter = 0;
                    boolean removed = false;
                    while (true) {
                        Element nameElem = info.getChild("_" + counter + "_variable");
                        if (data.hasChild(nameElem.stringValue())) {
                            Element res = data.removeChild(nameElem.stringValue());
                            if (!removed) {
                                data.addChild(setting, res);
                                removed = true;
                            }
                        }
                        counter++;
                    }
                } catch (NoSuchElementException nsee) {
                }
            }
            i = maskVars.iterator();
            while (i.hasNext()) {
                String var = i.nextName();
                Element maskElem = i.next();
                // dealing with Netware bit masks... report the variable's result for each masked setting
                if (data.hasChild(var)) {
                    Element res = data.removeChild(var);
                    ElementIterator j = maskElem.getChild("settings").iterator();
                    while (j.hasNext()) {
                        String setting = j.nextName();
                        data.addChild(setting, res);
                        j.next();
                    }
                }
            }
        }
        
        /**
         * Stores the new name as both read and write community in each SNMP entry of the addresses
         * list, in the Properties under _discoveryParameters, and in every Properties under
         * _discoveryParametersBackup.
         */
        private void updateObjectStoreReadWriteCommunityNames(Element deviceRef, Element settingValue) {
            updateAddressList(deviceRef.getChild("addresses"), settingValue);
            String readWriteCommunity = settingValue.stringValue();
            Properties discoveryParams = (Properties) deviceRef.getChild("_discoveryParameters").objectValue();
            discoveryParams.setProperty("readCommunityName", readWriteCommunity);
            discoveryParams.setProperty("writeCommunityName", readWriteCommunity);
            ElementIterator backupAddresses = deviceRef.getChild("_discoveryParametersBackup").iterator();
            while (backupAddresses.hasNext()) {
                Properties backupDiscoveryParams = (Properties) backupAddresses.next().objectValue();
                backupDiscoveryParams.setProperty("readCommunityName", readWriteCommunity);
                backupDiscoveryParams.setProperty("writeCommunityName", readWriteCommunity);
            }
        }
        
        /**
         * Walks addresses by index from 0 until getChild throws NoSuchElementException; entries
         * with another managementProtocol are left alone.
         */
        private void updateAddressList(Element addresses, Element settingValue) {
            try {
                int count = 0;
                while (true) {
                    Element addressElem = addresses.getChild(count);
                    String addressType = addressElem.getChild("managementProtocol").stringValue();
                    if (addressType.equals("SNMP")) {
                        addressElem.addChild("readCommunityName", settingValue);
                        addressElem.addChild("writeCommunityName", settingValue);
                    }
                    count++;
                }
            } catch (NoSuchElementException nsee) {
            }
        }

        SetSetting() {}
    } // end SetSetting class
}
