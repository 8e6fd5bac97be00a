/*
 * Turns a device's printer-variable Read, Information or Write response into an application-level
 * Prvm response command. eval takes the device and the raw response from its argument list and has
 * ParsePrvm parse the response first. It then walks the numbered entries 0.id, 1.id, and so on
 * until one is missing, mapping each id to its variable entry through ProcessPrvm. Entries that
 * succeeded are formatted into the new command, and failed ones are recorded under the variable
 * name prefixed with "!". For Read and Information, the text encoding passed to the formatter
 * comes from the response itself in version 2 and is chosen from device maps in version 1.
 */
package commands;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;

import util.Format;
import util.ObjectModel;

/**
 * The <i>Prvm</i> - <em>Printer Variable Manager</em> - Handler operation
 * processes and builds response data for any Prvm operation.
 */
public class PrvmHandler extends OperationElem {
    
    /**
     * Parses the raw response before its version and numbered entries are read; one instance is
     * kept per handler and reused on every eval call.
     */
    ParsePrvm _parsePrvm = new ParsePrvm();
    /**
     * Resolves variable ids to their map entries and converts each entry's data, info or error
     * flag; every response branch uses it.
     */
    ProcessPrvm _processPrvm = new ProcessPrvm();
    
    /**
     * This method finds the response type in the <tt>response</tt> element and
     * builds the corresponding Prvm response. The following response types are
     * handled: <em>Read, Information, Write</em>. For any other response type a
     * NullElem instance is returned.
     * 
     * @param rt  Response's subsystem
     * @param el  An ordered list conforming to the List interface
     * 
     * @return <tt>newResponse</tt>  An element containing data to be sent to the 
     *    application
     * 
     * @exception NotSupportedException  If the response has an unsupported version
     * 
     * @see core.Element
     * @see core.ListElem
     * @see core.ObjectStore
     * 
     */
    public Element eval(Element rt, ListElem el){
        // The argument order is fixed: index 0 is the device and index 1 is the device response.
        Element device = el.getChild(0);
        Element response = el.getChild(1);
        boolean skipEncoding = false;
        // Optional handler data is removed from the response before processing, so it does not
        // stay among the response's children. PrvmProcessor's InfoSpecial request builds such a
        // map with skipEncoding set to true.
        if (response.hasChild("_handlerData")) {
            try {
                Element handlerData = response.removeChild("_handlerData");
                // An ObjectStoreException here is swallowed and leaves skipEncoding false.
                skipEncoding = handlerData.getChild("skipEncoding").booleanValue();
            } catch (ObjectStoreException _ose) {
                // Expected, handler data is optional
            }
        }

        // Stays NullElem when the response string matches none of the three handled types, and
        // eval then returns it unchanged.
        Element newResponse = NullElem.getInstance();
        if ("Npa.Response.LexmarkExtension.PrinterVariables.Read".equals(response.stringValue())){
            // The reply command is created first so that entries can be appended to it as the loop
            // runs.
            newResponse = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Prvm.Response.Read"));
            // Parsing runs on the same response element before the version and the numbered
            // entries are read from it.
            _parsePrvm.parsePrvmRead(device, response);
            int version = response.getChild("version").intValue();
            // Only versions 1 and 2 are handled; any other value reaches the default branch, which
            // logs and throws NotSupportedException.
            switch (version) {
                case 1:
                    try {
                        int i = 0;
                        // In version 1 the encoding is derived: the printer language is decoded
                        // and then used as the key into the device's encoding maps.
                        String prvmLanguage = Format.decodeString(response.getChild("printerLanguage").stringValue()); 
                        String encoding = null;
                        try {
                            // Encoding is chosen in this order: skipEncoding forces Cp850;
                            // otherwise an npaExtLevel of 0x0E selects the _encodingHack0x0E map,
                            // and any other level selects the _encodingHack0x0F map. For example,
                            // a device at level 0x0F with language key L uses the string stored at
                            // _encodingHack0x0F.L. Any ObjectStoreException raised while resolving
                            // falls back to Cp850.
                            if (skipEncoding) {
                                encoding = "Cp850";
                            } else if (0x0E == device.getChild("configuration").getChild("summary").getChild("npaExtLevel").intValue()) {
                                encoding = device.getChild("_encodingHack0x0E").getChild(prvmLanguage).stringValue();
                            } else {
                                encoding = device.getChild("_encodingHack0x0F").getChild(prvmLanguage).stringValue();
                            }
                        } catch (ObjectStoreException e) {
                            // mapping missing or lexmark extensions not available, fallback to default
                            encoding = "Cp850";
                        }

                        // Walks entries 0, 1, 2 and so on with no count. The loop ends only when a
                        // NoSuchElementException escapes the body, such as when i.id is absent,
                        // and the outer catch turns that into a normal exit. The same exception
                        // from the id lookup, the name or the error-flag read also ends the walk
                        // at that point.
                        while (true) {
                            int id = response.getChild(i+".id").intValue();
                            // Maps the numeric id back to the variable's map entry, whose name
                            // becomes the key in the reply.
                            Element entry = _processPrvm.findAttributeById(device, id);
                            String name = entry.getChild("name").stringValue();
                            String type = entry.getChild("type").stringValue();

                            // With an errorFlag of zero the entry's value is formatted; any
                            // nonzero flag is recorded in place of data.
                            if (response.getChild(i+".errorFlag").intValue() == 0) {
                                 try {
                                     // Formatting exceptions are caught right here, so a variable
                                     // that cannot be formatted is skipped without ending the
                                     // walk.
                                     Element data = _processPrvm.dataToPrvmFormat(device, entry, response, i, encoding);
                                     // The formatted element is cast to NonterminalElem and its
                                     // children are added to the reply.
                                     newResponse.addChildren((NonterminalElem) data);
                                 } catch (NoSuchElementException _nse) {
                                     // Expected, continue on next variable
                                 } catch (NotSupportedException _nse) {
                                     // Expected, continue on next variable
                                 }
                            } else {
                                // Failed variables appear under their name with a leading "!". For
                                // example, a variable named Speed with errorFlag 2 yields a child
                                // !Speed holding processErrorFlag's result.
                                Element flag = _processPrvm.processErrorFlag(response, i);
                                newResponse.addChild("!"+name, flag);
                            }
                            // Every entry advances i, whether it was formatted, skipped or
                            // flagged.
                            i++;
                        }
                    } catch (NoSuchElementException nse) {
                        // Expected
                    }
                    break;
                case 2:
                    try {
                        int i = 0;
                        // Version 2 takes its encoding straight from the response, so neither
                        // skipEncoding nor the device maps are consulted.
                        String encoding = response.getChild("encoding").stringValue();
                        // This is the same walk as in version 1; only the source of the encoding
                        // differs.
                        while (true) {
                            int id = response.getChild(i+".id").intValue();
                            Element entry = _processPrvm.findAttributeById(device, id);
                            String name = entry.getChild("name").stringValue();
                            String type = entry.getChild("type").stringValue();

                            if (response.getChild(i+".errorFlag").intValue() == 0) {
                                 try {
                                     Element data = _processPrvm.dataToPrvmFormat(device, entry, response, i, encoding);
                                     newResponse.addChildren((NonterminalElem) data);
                                 } catch (NoSuchElementException _nse) {
                                     // Expected exception, it should just go through this to the next variable
                                 } catch (NotSupportedException _nse) {
                                     // Expected exception, it should just go through this to the next variable
                                 }
                            } else {
                                Element flag = _processPrvm.processErrorFlag(response, i);
                                newResponse.addChild("!"+name, flag);
                        }
                            i++;
                        }
                    } catch (NoSuchElementException nse) {
                        // Expected
                    }
                    break;
                default:
                    // The unsupported version is logged against the device before the exception
                    // propagates to the caller.
                    ObjectModel.logWithDevice(device, "commands", Severity.ERROR,
                            "Received unsupported version in Printer VM Read response: " + version);
                    throw new NotSupportedException("Unsupported Printer Variable Manager version in PrvmHandler().");
            }
        }
        else if ("Npa.Response.LexmarkExtension.PrinterVariables.Information".equals(response.stringValue())){
            // Information responses follow the Read flow but reply with Prvm.Response.Info and
            // format through infoToPrvmFormat.
            newResponse = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Prvm.Response.Info"));
            _parsePrvm.parsePrvmInfo(device, response);
            int version = response.getChild("version").intValue();
            switch (version) {
                case 1:
                    try {
                        int i = 0;
                        // Encoding selection here is the same as in the Read version 1 branch,
                        // including the skipEncoding override and the Cp850 fallback.
                        String prvmLanguage = Format.decodeString(response.getChild("printerLanguage").stringValue()); 
                        String encoding = null;
                        try {
                            if (skipEncoding) {
                                encoding = "Cp850";
                            } else if (0x0E == device.getChild("configuration").getChild("summary").getChild("npaExtLevel").intValue()) {
                                encoding = device.getChild("_encodingHack0x0E").getChild(prvmLanguage).stringValue();
                            } else {
                                encoding = device.getChild("_encodingHack0x0F").getChild(prvmLanguage).stringValue();
                            }
                        } catch (ObjectStoreException e) {
                            // mapping missing or lexmark extensions not available, fallback to default
                            encoding = "Cp850";
                        }

                        while (true) {
                            int id = response.getChild(i+".id").intValue();
                            Element entry = _processPrvm.findAttributeById(device, id);
                            String name = entry.getChild("name").stringValue();
                            String type = entry.getChild("type").stringValue();


                            if (response.getChild(i+".errorFlag").intValue() == 0) {
                                 try {
                                     // Uses infoToPrvmFormat instead of dataToPrvmFormat; its
                                     // exceptions skip only this variable.
                                     Element data = _processPrvm.infoToPrvmFormat(device, entry, response, i, encoding);
                                     newResponse.addChildren((NonterminalElem) data);
                                 } catch (NoSuchElementException _nse) {
                                     // Expected exception, it should just go through this to the next variable
                                 } catch (NotSupportedException _nse) {
                                     // Expected exception, it should just go through this to the next variable
                                 }
                            } else {
                                Element flag = _processPrvm.processErrorFlag(response, i);
                                newResponse.addChild("!"+name, flag);
                            }

                            i++;
                        }
                    } catch (NoSuchElementException nse) {
                        // Expected
                    }
                    break;
                case 2:
                    try {
                        int i = 0;
                        // As in Read version 2, the response names its own encoding.
                        String encoding = response.getChild("encoding").stringValue();
                        while (true) {
                            int id = response.getChild(i+".id").intValue();
                            Element entry = _processPrvm.findAttributeById(device, id);
                            String name = entry.getChild("name").stringValue();
                            String type = entry.getChild("type").stringValue();


                            if (response.getChild(i+".errorFlag").intValue() == 0) {
                                 try {
                                     Element data = _processPrvm.infoToPrvmFormat(device, entry, response, i, encoding);
                                     newResponse.addChildren((NonterminalElem) data);
                                 } catch (NoSuchElementException _nse) {
                                     // Expected exception, it should just go through this to the next variable
                                 } catch (NotSupportedException _nse) {
                                     // Expected exception, it should just go through this to the next variable
                                 }
                            } else {
                                Element flag = _processPrvm.processErrorFlag(response, i);
                                newResponse.addChild("!"+name, flag);
                            }

                            i++;
                        }
                    } catch (NoSuchElementException nse) {
                        // Expected
                    }
                    break;
                default:
                    ObjectModel.logWithDevice(device, "commands", Severity.ERROR,
                            "Received unsupported version in Printer VM Info response: " + version);
                    throw new NotSupportedException("Unsupported Printer Variable Manager version in PrvmHandler().");
            }
        }
        else if ("Npa.Response.LexmarkExtension.PrinterVariables.Write".equals(response.stringValue())){
            // Write replies carry no values, so no encoding is resolved and versions 1 and 2 share
            // one path.
            newResponse = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Prvm.Response.Write"));
            _parsePrvm.parsePrvmWrite(device, response);
            int version = response.getChild("version").intValue();
            switch (version) {
                case 1:
                case 2:
                    try {
                        int i = 0;
                        while (true) {
                            int id = response.getChild(i+".id").intValue();
                            Element entry = _processPrvm.findAttributeById(device, id);
                            String name = entry.getChild("name").stringValue();
                            String type = entry.getChild("type").stringValue();

                            if (response.getChild(i+".errorFlag").intValue() == 0) {
                                // A successful write is acknowledged by the variable's name mapped
                                // to NullElem.
                                newResponse.addChild(name, NullElem.getInstance());
                            } else {
                                Element flag = _processPrvm.processErrorFlag(response, i);
                                // Failed writes use the same "!" name convention as reads.
                                newResponse.addChild("!"+name, flag);
                            }

                            i++;
                        }
                    } catch (NoSuchElementException nse) {
                        // Expected
                    }
                    break;
                default:
                    ObjectModel.logWithDevice(device, "commands", Severity.ERROR,
                            "Received unsupported version in Printer VM Write response: " + version);
                    throw new NotSupportedException("Unsupported Printer Variable Manager version in PrvmHandler().");
            }
        }
        return newResponse;
    }
}
