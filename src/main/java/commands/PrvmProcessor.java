/*
 * Builds the device-level printer-variable request from an application's Prvm request, choosing
 * the command from the request's string value: Read, Info, Write or InfoSpecial. Children whose
 * names begin with an underscore act as options (flags, language, setting, scope and per-variable
 * info) and are never sent as variables; every other child names a variable. Each variable name is
 * resolved to its numeric id through ProcessPrvm and written as consecutive numbered children
 * 0.id, 1.id and so on, plus matching 0.data children for writes. Read and Info remove from the
 * caller's request the option children they use.
 */
package commands;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import logging.Severity;

import util.ObjectModel;

/**
 * The <i>Prvm</i> - <em>Printer Variable Manager</em> - Processor operation
 * processes and builds request data.
 */
public class PrvmProcessor extends OperationElem {
    
    /**
     * Looks up variables by name, requiring the readable or writeable flag, and encodes values for
     * writes.
     */
    ProcessPrvm _processPrvm = new ProcessPrvm();

    
    /**
     * This method finds the request type in the <tt>request</tt> element and builds
     * the corresponding device request. The following request types are handled:
     * <em>Read, Info, Write, InfoSpecial</em>. For any other request type a NullElem
     * instance is returned.
     * 
     * <p>
     * The request is constructed depending on the request type: <em>Read - Prvm.Request.Read,
     * Info - Prvm.Request.Info, Write - Prvm.Request.Write, InfoSpecial - Prvm.Request.InfoSpecial</em>.
     * </p>
     * 
     * @param rt  Request's subsystem
     * @param el  An ordered list conforming to the List interface
     * 
     * @return <tt>result</tt>  An element containing data to be sent to the device
     * 
     * @exception NoSuchElementException  Thrown when a particular data attribute used for
     *    contructing the request cannot be found
     * 
     * @see core.Element
     * @see core.ListElem
     * @see core.ObjectStore
     * @see util.ObjectModel
     * 
     */
    
    public Element eval(Element rt, ListElem el){
        // The argument order is index 0 device, index 1 application request, index 2 target.
        Element device = el.getChild(0);
        Element request = el.getChild(1);
        String target = el.getChild(2).stringValue();

        // Returned as NullElem when the request string matches none of the four handled types.
        Element result = NullElem.getInstance();
        if ("Prvm.Request.Read".equals(request.stringValue())){
            int i = 0;
            result = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Npa.Request.LexmarkExtension.PrinterVariables.Read"));

            try {
                // The option is copied first and removed only if the copy succeeded; a missing
                // _flags leaves the request untouched and the default RequestText is used.
                result.addChild("flags", request.getChild("_flags"));
                request.removeChild("_flags");
            } catch (NoSuchElementException nse) {
                // Default Flags
                result.addChild("flags", new StringElem("RequestText"));
            }

            Element prvmLanguage = null;

            try {
                // The language name defaults to English when the request gives none.
                prvmLanguage = request.getChild("_prvmLanguage");
                request.removeChild("_prvmLanguage");
            } catch (NoSuchElementException nse) {
                // Default prvmLanguage
                prvmLanguage = new StringElem("English");
            }

            try {
                // The name is turned into the device's numeric language id at
                // configuration.summary.supportedLanguages.name.<name>.id; for example, a
                // _prvmLanguage of French uses the id stored under name.French. If that lookup
                // fails, a warning is logged and the English id is used.
                prvmLanguage = device.getChild("configuration").getChild("summary").getChild("supportedLanguages").getChild("name").getChild(prvmLanguage.stringValue()).getChild("id");
                result.addChild("printerLanguage", prvmLanguage);
            } catch (NoSuchElementException nse) {
                ObjectModel.logWithDevice(device, "commands", Severity.WARNING,
                        "Exception determining whether " + prvmLanguage.stringValue() + " is a supported language...using English.", nse);
                // Default printerLanguage
                result.addChild("printerLanguage", device.getChild("configuration").getChild("summary").getChild("supportedLanguages").getChild("name").getChild("English").getChild("id"));
            }

            try {
                // The setting defaults to Default when _setting is absent.
                result.addChild("setting", request.getChild("_setting"));
                request.removeChild("_setting");
            } catch (NoSuchElementException nse) {
                // Default values
                result.addChild("setting", new StringElem("Default"));
            }

            // Underscore children are skipped, and a name the readable lookup rejects is skipped
            // without using up an index, so the ids stay dense. For example, children A, _x,
            // unknown and B give 0.id for A and 1.id for B.
            ElementIterator iter = request.iterator();
            while (iter.hasNext()) {
                String id;
                try {
                    id = iter.nextName();
                    if (!id.startsWith("_")) {
                        Element entry = _processPrvm.findAttributeByName(device, id, ProcessXmlvm.IS_READABLE);
                        result.addChild(i+".id", entry.getChild("id"));
                        ++i;
                    }
                } catch (NoSuchElementException nse) {}
                // Runs after every name, including skipped and rejected ones, so the walk always
                // moves forward.
                iter.next();
            }
            return result;
        }

        else if ("Prvm.Request.Info".equals(request.stringValue())){
            int i = 0;
            // Info mirrors Read but sends an Information command and a scope option in place of
            // setting.
            result = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Npa.Request.LexmarkExtension.PrinterVariables.Information"));

            try {
                result.addChild("flags", request.getChild("_flags"));
                request.removeChild("_flags");
            } catch (NoSuchElementException nse) {
                // Default Flags
                result.addChild("flags", new StringElem("RequestText"));
            }

            Element prvmLanguage = null;

            try {
                prvmLanguage = request.getChild("_prvmLanguage");
                request.removeChild("_prvmLanguage");
            } catch (NoSuchElementException nse) {
                // Default prvmLanguage
                prvmLanguage = new StringElem("English");
            }

            try {
                prvmLanguage = device.getChild("configuration").getChild("summary").getChild("supportedLanguages").getChild("name").getChild(prvmLanguage.stringValue()).getChild("id");
                result.addChild("printerLanguage", prvmLanguage);
            } catch (NoSuchElementException nse) {
                ObjectModel.logWithDevice(device, "commands", Severity.WARNING,
                        "Exception determining whether " + prvmLanguage.stringValue() + " is a supported language...using English.", nse);
                // Default printerLanguage
                result.addChild("printerLanguage", device.getChild("configuration").getChild("summary").getChild("supportedLanguages").getChild("name").getChild("English").getChild("id"));
            }

            try {
                // The scope defaults to AllPossible when _scope is absent.
                result.addChild("scope", request.getChild("_scope"));
                request.removeChild("_scope");
            } catch (NoSuchElementException nse) {
                // Default scope
                result.addChild("scope", new StringElem("AllPossible"));
            }

            ElementIterator iter = request.iterator();
            while (iter.hasNext()) {
                String id;
                try {
                    id = iter.nextName();
                    if (!id.startsWith("_")) {
                        // Info lookups also require the readable flag.
                        Element entry = _processPrvm.findAttributeByName(device, id, ProcessXmlvm.IS_READABLE);
                        result.addChild(i+".id", entry.getChild("id"));
                        ++i;
                    }
                } catch (NoSuchElementException nse) {}
                iter.next();
            }
            return result;
        }

        else if ("Prvm.Request.Write".equals(request.stringValue())){
            int i = 0;
            result = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Npa.Request.LexmarkExtension.PrinterVariables.Write"));

            // Write removes nothing from the request; _info_<name> children stay in place and are
            // read per variable.
            ElementIterator iter = request.iterator();
            while (iter.hasNext()) {
                String id = null;
                Element value = null;
                try {
                    id = iter.nextName();
                    // The value is taken before the underscore check, so the continue below still
                    // advances the iterator.
                    value = iter.next();
                    
                    if (id.startsWith("_")) {
                        continue;
                    }
                    
                    Element entry = null;
                    Element prvmInfo = null;
                    try {
                        // Only variables carrying the writeable flag are accepted.
                        entry = _processPrvm.findAttributeByName(device, id, ProcessXmlvm.IS_WRITEABLE);

                        // Check for user to have provided an info map for this attribute
                        try {
                            // An optional _info_<name> map, such as _info_Speed for Speed, is
                            // passed to the encoder; it stays null when absent.
                            prvmInfo = request.getChild("_info_"+id);
                        } catch(NoSuchElementException nse) {
                            // Expected, continue on
                        }

                    } catch(NoSuchElementException se) {
                        // Rejected variables are logged and the exception is rethrown to the outer
                        // catch, which drops the variable without advancing i.
                        ObjectModel.logWithDevice(device, "commands", Severity.WARNING,
                                "Variable " + id + " is unknown or not writeable...omitted from write request.", se);
                        throw se;
                    }
                    // Id and data share the index i, so 0.id pairs with 0.data.
                    Element data = _processPrvm.prvmFormatToData(device, entry, prvmInfo, value);
                    result.addChild(i+".id", entry.getChild("id"));
                    result.addChild(i+".data", data);
                    ++i;
                } 
                catch (NoSuchElementException nse) {}
            }

            return result;
        }

        else if ("Prvm.Request.InfoSpecial".equals(request.stringValue())){
            int i = 0;
            // InfoSpecial sends the same Information command as Info but with every option fixed;
            // underscore children in the request are skipped rather than read.
            result = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Npa.Request.LexmarkExtension.PrinterVariables.Information"));

            Element handlerData = new MapElem();
            // When PrvmHandler finds this flag in a response's _handlerData, it forces Cp850 for
            // version 1 replies instead of looking up the device maps.
            handlerData.addChild("skipEncoding", BooleanElem.TRUE);
            result.addChild("_handlerData", handlerData); // add to response

            // Default Flags
            result.addChild("flags", new StringElem("RequestText"));

            // Fixed printer language id 0
            result.addChild("printerLanguage", new IntegerElem(0));

            // Default scope
            result.addChild("scope", new StringElem("ValidOnly"));

            // The variable walk is the same as in Read, including skipping names the readable
            // lookup rejects.
            ElementIterator iter = request.iterator();
            while (iter.hasNext()) {
                String id;
                try {
                    id = iter.nextName();
                    if (!id.startsWith("_")) {
                        Element entry = _processPrvm.findAttributeByName(device, id, ProcessXmlvm.IS_READABLE);
                        result.addChild(i+".id", entry.getChild("id"));
                        ++i;
                    }
                } catch (NoSuchElementException nse) {}
                iter.next();
            }
            return result;
        }

       return result;
    }
 
}
