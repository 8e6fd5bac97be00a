package commands;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import logging.Severity;

import util.Debug;
import util.ObjectModel;
import util.io.NpaDataInputStream;

/**
 * This object handles panel alerts.  It will take the raw data and decode it and
 * put it into the alert structure.
 * 
 */
public class PanelAlertHandler extends OperationElem {
    
    /**
     * Use the Cp850 encoding (code page 850 aka DOS Latin-1 aka IBM Latin 850) by default
     */
    private static final String _DEFAULT_ENCODING = "Cp850";
    private static final StringElem _CHARACTERS = new StringElem("Characters");
    

    /**
     *  Parameters: (deviceId, alertFromProtocol)
     *  Returns: the alert, with a panelData element parsed from its raw data
     */
    public Element eval(Element env, ListElem operands) {
        // Operands: device id, then the alert whose "data" child holds the raw panel bytes.
        Element deviceId = operands.getChild(0);
        Element alert = operands.getChild(1);
        
        try {
            alert = handleAlert(alert, deviceId);
        } catch (UnknownVersionException ex) {
            Debug.DUMP("log", ex);
            ObjectModel.logWithDevice(deviceId, "commands", Severity.ERROR, "Unsupported panel version.", ex);
        }

        return alert;
    }
    
    /**
     * Returns NullElem, not the alert, when data has fewer than 3 bytes. Otherwise any failure
     * while parsing is logged and the partly filled panelData is still attached under "panelData".
     * The "lines" and "leds" lists are always present in it.
     */
    private Element handleAlert(Element alert, Element deviceId) throws UnknownVersionException {
        Element panelData = new MapElem();
        panelData.addChild("lines", new ListElem());
        panelData.addChild("leds", new ListElem());
        
        PanelAlertHandler.ParseData parseData = this.new ParseData();
        byte[] data = null;
        
        try {
            data = (byte[])alert.getChild("data").objectValue();
            if (data.length < 3) {
                return NullElem.getInstance();
            }
            
            // The three parsers read one stream in order: header, then text rows and attributes,
            // then LEDs. Each relies on the one before having consumed exactly its own bytes.
            NpaDataInputStream npaIn = new NpaDataInputStream(new ByteArrayInputStream(data), deviceId);
            getPanelInfo(deviceId, panelData, parseData, npaIn);
            parsePanelData(deviceId, panelData, parseData, npaIn);
            parseLeds(deviceId, panelData, parseData, npaIn);
        } catch (Exception ex) {
            // Just log any errors and return the partial panelData
            ObjectModel.logWithDevice(deviceId, "commands", Severity.ERROR, "Error processing panel data.", ex);
        }
        
        alert.addChild("panelData", panelData);
        return alert;
    }
    
    /**
     * Find information on how to parse the data
     * @param deviceId - the device
     * @param panelData - the panelData element to build
     * @param parseData - the ParseData obsect
     * @param npaIn - the data stream we're parsing
     * @throws UnknownVersionException - if we detect an unsupported version
     * @throws IOException - if we can't read the stream correctly
     */
    private void getPanelInfo(Element deviceId, Element panelData, ParseData parseData, NpaDataInputStream npaIn) 
            throws UnknownVersionException, IOException {
        int panelType = 0;

        // When the device has all four rop_ attributes, the stream has no header. version stays 1,
        // newFormat stays false and the text rows start at the first byte. If one attribute is
        // missing, the values read before it keep effect and the header supplies the rest.
        try {
            // See if ROP filled in the values for us
            parseData.hasTextAttrib = ObjectStore.getAttribute(deviceId, "rop_hasAttributes").intValue() == 1;
            parseData.numRows = (int)ObjectStore.getAttribute(deviceId, "rop_numRows").intValue();
            parseData.numCols = (int)ObjectStore.getAttribute(deviceId, "rop_numCols").intValue();
            parseData.numLEDs = (int)ObjectStore.getAttribute(deviceId, "rop_numLeds").intValue();
        } catch (NoSuchElementException ex) {
            /*
             * parse out header info
             */
            parseData.newFormat = true;
            // A version 1 header is 6 bytes: version (2), panelType (2), rows (1), cols (1).
            // Versions 2 to 4 insert a font byte and a 2-byte encoding id after the version, 9
            // bytes in all.
            parseData.version = npaIn.readUnsignedShort();
            switch (parseData.version) {
                case 0x0001:
                    /*
                     * Panel Html:
                     */
                    panelType = npaIn.readUnsignedShort();
                    parseData.numRows = npaIn.readUnsignedByte();
                    parseData.numCols = npaIn.readUnsignedByte();
                    break;

                case 0x0002:
                case 0x0003:
                case 0x0004:
                    /*
                     * Panel Text:
                     */

                    // Skip over font ID.
                    npaIn.readUnsignedByte();
                    int encode = npaIn.readUnsignedShort();
                    parseData.encoding = getEncoding(encode);
                    panelType = npaIn.readUnsignedShort();
                    parseData.numRows = npaIn.readUnsignedByte();
                    parseData.numCols = npaIn.readUnsignedByte();
                    break;

                default:
                    // Unknown panel version.  Can't continue
                    throw new UnknownVersionException(String.valueOf(parseData.version));
            }
        }

        // add the panel info
        panelData.addChild("panelWidth", new IntegerElem(parseData.numCols));
        panelData.addChild("panelHeight", new IntegerElem(parseData.numRows));
        panelData.addChild("panelSizeUnits", _CHARACTERS);
        // panelType stays 0 when the sizes come from rop_ attributes.
        panelData.addChild("panelType", new IntegerElem(panelType));
    }

    /**
     * Maps the header's encoding id to a Java charset name. Any unlisted id falls back to Cp850.
     */
    private String getEncoding(int encodeId) {
        String encoding;
        switch (encodeId) {
            case 5:
                encoding = "ISO8859_2";
                break;
            case 8:
                encoding = "ISO8859_9";
                break;
            case 12:
                encoding = "ISO8859_5";
                break;
            case 17:
                encoding = "SJIS";
                break;
            case 2009:
                encoding = _DEFAULT_ENCODING;
                break;
            default:
                encoding = _DEFAULT_ENCODING;
                break;
        }
        return encoding;
    }
    
    /**
     * Parse out the text lines and marker icons
     * @param deviceId - the device
     * @param panelData - the panelData element
     * @param parseData - the ParseData object
     * @param npaIn - the data stream we're parsing
     * @throws IOException - if we can't read the stream correctly
     */
    private void parsePanelData(Element deviceId, Element panelData, ParseData parseData, NpaDataInputStream npaIn) throws IOException {
        // Each row is exactly numCols bytes and rows follow one another, so 4 rows of 20 columns
        // take 80 bytes.
        ListElem encodedLines = (ListElem)panelData.getChild("lines");

        // With zero rows or columns no text is read and no lines are added.
        if ((parseData.numRows > 0) && (parseData.numCols > 0)) {
            boolean phoneFound = false;
            boolean lightningFound = false;
            boolean leftArrowFound = false; 
            boolean rightArrowFound = false;
            
            ListElem icons = new ListElem();
            for (int j = 0; j < parseData.numRows; j++) {
                // read a row
                byte[] line = new byte[parseData.numCols];
                npaIn.readFully(line);

                // Version 1 rows, which include every header-less alert, are encoded unchanged
                // with the display encoding. Versions 2 and 3 blank the icon bytes and then use
                // the display encoding. Version 4 blanks them and uses the charset from the
                // header.
                if (parseData.version != 1) {
                    if (parseData.version < 4) {
                        // Convert the icons in the byte array into spaces and log what we find
                        for (int i = 0; i < parseData.numCols; i++) {
                            // Icon bytes 0x1C to 0x1F become spaces, so each icon leaves a blank
                            // at its place in the text. Only the fact that an icon appeared is
                            // kept, not where it was or how often.
                            switch (line[i]) {
                                case 0x1C: /* phone icon */
                                    line[i] = 0x20; //change icon to :space:
                                    phoneFound = true;
                                    break;
                                case 0x1D: /* lightning bolt */
                                    line[i] = 0x20; //change icon to :space:
                                    lightningFound = true;
                                    break;
                                case 0x1E: /* left arrow */
                                    line[i] = 0x20; //change icon to :space:
                                    leftArrowFound = true;
                                    break;
                                case 0x1F: /* right arrow */
                                    line[i] = 0x20; //change icon to :space:
                                    rightArrowFound = true;
                                    break;
                            }
                        }
                        
                        // encode with the display encoding
                        ListElem params = new ListElem().add(line).add("display");
                        encodedLines.add(ObjectStore.callMethod(deviceId, "encodeString", params));
                    } else {
                        // Convert the icons in the byte array into spaces and log what we find
                        for (int i = 0; i < parseData.numCols; i++) {
                            switch (line[i]) {
                                case 0x1C: /* phone icon */
                                    line[i] = 0x20; //change icon to :space:
                                    phoneFound = true;
                                    break;
                                case 0x1D: /* lightning bolt */
                                    line[i] = 0x20; //change icon to :space:
                                    lightningFound = true;
                                    break;
                                case 0x1E: /* left arrow */
                                    line[i] = 0x20; //change icon to :space:
                                    leftArrowFound = true;
                                    break;
                                case 0x1F: /* right arrow */
                                    line[i] = 0x20; //change icon to :space:
                                    rightArrowFound = true;
                                    break;
                            }
                        }
                        // for version >= 4 use the encoding given in the header
                        ListElem params = new ListElem().add(line).add(null).add(parseData.encoding);
                        encodedLines.add(ObjectStore.callMethod(deviceId, "encodeString", params));
                    }
                } else {
                    // encode with the display encoding
                    ListElem params = new ListElem().add(line).add("display");
                    encodedLines.add(ObjectStore.callMethod(deviceId, "encodeString", params));
                }
            }

            // Icons are listed in this fixed order, not the order they appear on the panel.
            if (phoneFound) {
                icons.add(new StringElem("phone"));
            }
            if (lightningFound) {
                icons.add(new StringElem("lightning"));
            }
            if (leftArrowFound) {
                icons.add(new StringElem("leftArrow"));
            }
            if (rightArrowFound) {
                icons.add(new StringElem("rightArrow"));
            }
            
            // add the marker icons found, if any
            if (icons.getNumChildren() > 0) {
                panelData.addChild(icons, "icons");
            }
        }

        // Skip past attributes
        if (parseData.hasTextAttrib) {
            npaIn.skipBytes(parseData.numRows * parseData.numCols);
        }
        
    }

    /**
     * Parse the led block
     * @param deviceId - the device
     * @param panelData - the panelData element
     * @param parseData - the ParseData object
     * @param npaIn - the data stream we're parsing
     * @throws IOException - if bad data in stream
     */
    private void parseLeds(Element deviceId, Element panelData, ParseData parseData, NpaDataInputStream npaIn) throws IOException {
        ListElem ledStatus = (ListElem)panelData.getChild("leds");
        
        //now parse LEDs
        int bytesPerLED = 1;
        // Without a header, the LED count comes from rop_numLeds and each LED is a single state
        // byte. With a header, the count is one byte in the stream and each LED takes 13 bytes:
        // state (2), blink count (2), on time (4), off time (4), location (1).
        if (parseData.newFormat) {
            parseData.numLEDs = npaIn.readUnsignedByte();
            bytesPerLED = 2;
        }

        for (int j = 0; j < parseData.numLEDs; j++) {
            Element ledE = new MapElem();
            byte[] b = new byte[bytesPerLED];
            npaIn.readFully(b);
            String ledstate = "";
            // The state comes from the last byte read, which is the second byte in the header
            // format. An unlisted value gives an empty state.
            switch (b[b.length -1]) {
                case 0x00: /* Off */
                    ledstate = "Off";
                    break;
                case 0x01: /* On */
                    ledstate = "On";
                    break;
                case 0x02: /* Blink */
                    ledstate = "Blink";
                    break;
                case 0x03: /* Alternate */
                    ledstate = "Alternate";
                    break;
                case 0x04: /* BlinkBoth */
                    ledstate = "BlinkBoth";
                    break;
            }

            ledE.addChild(new StringElem(ledstate), "state");
            
            if (parseData.newFormat) {
                int blinkCnt = npaIn.readUnsignedShort();
                ledE.addChild(new IntegerElem(blinkCnt), "blinkCount");
                
                long onMillis = npaIn.readUnsignedInt();
                ledE.addChild(new NumberElem(new Long(onMillis)), "onDuration");
                
                long offMillis = npaIn.readUnsignedInt();
                ledE.addChild(new NumberElem(new Long(offMillis)), "offDuration");

                String location = "";
                // Location 0 is left and 1 is right. Any other value gives an empty function.
                switch (npaIn.readUnsignedByte()) {
                    case 0x00: /* left */
                        location = "left";
                        break;
                    case 0x01: /* right */
                        location = "right";
                        break;
                }
                ledE.addChild(new StringElem(location), "function");
            }
            
            ledStatus.add(ledE);
        }
    }
   
    /**
     * Utility class for holding information about the alert data that we need
     */
    private class ParseData {
        /**
         * These defaults describe the header-less case: version 1, one byte per LED, and an
         * attribute block present.
         */
        public int version = 1;
        public int numRows = 0;
        public int numCols = 0;
        public int numLEDs = 0;
        public boolean newFormat = false;
        public boolean hasTextAttrib = true;
        public String encoding = "";
    }
}
