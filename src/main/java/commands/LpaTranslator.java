package commands;

import core.Element;
import core.MapElem;
import core.StringElem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import transport.ManagementData;

import transportImpl.LpaManagementData;

import util.Compare;
import util.Convert;

public class LpaTranslator implements Translator {

    private Command _command;
    
    /**
     * Translate our Lpa command into data. The translated data is sent on to 
     * LPA.<p>
     *
     * @param command   The command to translate.
     * @param data      The the <CODE>ManagementData</CODE> object that data can
     * be added 
     * @param context   An object that is used to add context to an error case.
     *
     * @exception Exception - Thrown if the command is not a supported Lpa command.
     *
     * @return The data is returned.
     */
    public ManagementData translateCommand(Command command, 
                    ManagementData data, Object context) throws Exception {
        // Kept on the instance because translateData builds the response name from it.
        // translateCommand must therefore run first on this instance.
        _command = command;
        // The three query variants write their text with the platform default charset, then a zero
        // byte. The .Ina and plain variants also add a 248 byte. The other listed commands add
        // nothing. Anything else is rejected.
        if ("Lpa.Request.QueryLpaParameters.Ena".equals(_command.getCommand())) {
            ((LpaManagementData)data).writeByteArray("Query LPA Parameters".getBytes());
            ((LpaManagementData)data).writeByte((byte)0);
        } else if ("Lpa.Request.QueryLpaParameters.Ina".equals(_command.getCommand())) {
            ((LpaManagementData)data).writeByteArray("Query LPA Parameters".getBytes());
            ((LpaManagementData)data).writeByte((byte)0);
            ((LpaManagementData)data).writeByte((byte)248);
        } else if ("Lpa.Request.QueryLpaParameters".equals(_command.getCommand())) {
            ((LpaManagementData)data).writeByteArray("Query LPA Parameters".getBytes());
            ((LpaManagementData)data).writeByte((byte)0);
            ((LpaManagementData)data).writeByte((byte)248);
        } else if ("Lpa.Request.QueryLpaStatus".equals(_command.getCommand()) ||
                   "Lpa.Request.Flash.Open".equals(_command.getCommand()) ||
                   "Lpa.Request.Flash.Write".equals(_command.getCommand()) ||
                   "Lpa.Request.Flash.Close".equals(_command.getCommand()) ||
                   "Lpa.Request.SetLanguage".equals(_command.getCommand()) ||
                   "Lpa.Request.Laa.Write".equals(_command.getCommand()) ||
                   "Lpa.Request.Laa.Read".equals(_command.getCommand()) ||
                   "Lpa.Request.SetPrintMode".equals(_command.getCommand()) ||
                   "Lpa.Request.SetAdapterLoginName".equals(_command.getCommand()) ||
                   "Lpa.Request.SetPreferredServerName".equals(_command.getCommand()) ||
                   "Lpa.Request.SetDataMode".equals(_command.getCommand()) ||
                   "Lpa.Request.SerialPortParameters.Write".equals(_command.getCommand()) ||
                   "Lpa.Request.ParallelPortParameters.Write".equals(_command.getCommand()) ||
                   "Lpa.Request.PollingEnable.Ena".equals(_command.getCommand()) ||
                   "Lpa.Request.PollingEnable.Ina".equals(_command.getCommand()) ||
                   "Lpa.Request.ResetProtocol".equals(_command.getCommand()) ||
                   "Lpa.Request.ResetPrintServer".equals(_command.getCommand()) ||
                   "Lpa.Request.UpdateNvram".equals(_command.getCommand())) {

        } else {
            throw new Exception("translateCommand: Invalid Lpa command: " + _command.getCommand());
        }

        return data;
    }

    /**
     * Translate the data into a command. The translated command is returned by 
     * the transport.<p>
     *
     * @param command   The command that the data can be addeded to.
     * @param data      The the <CODE>ManagementData</CODE> object that data can
     * be extracted from
     * @param context   An object that is used to add context to an error case.
     *
     * @return The command is returned. 
     */
    public Command translateData(Command command, ManagementData data, 
                                 Object context) {
        Command returnCommand = command;

        // append the response value to the command
        command.setCommand("Lpa.Response." + getCommandName());

          byte packet[] = ((LpaManagementData)data).getPacket();

        if ("Lpa.Response.QueryLpaParameters.Ina".equals(command.getCommand())) {
            // Check if the command is from MarkNet Xle
            byte[] rapLpaString = Convert.hexStringToByteArray("4C504120524150544F5220506172616D657465727300");
            byte mknTestBytes[] = new byte[22];
            // A packet shorter than 22 bytes throws here, and nothing in this method catches it.
            System.arraycopy(packet, 0, mknTestBytes, 0, 22);
            if ((Compare.compareByteArray(mknTestBytes, rapLpaString))) {
                returnCommand = translateQueryLpaParametersRaptor(command, data, context);
            } else {
                returnCommand = translateQueryLpaParameters(command, data, context);
            }
        }
        return returnCommand;
    }

    private Command translateQueryLpaParametersRaptor(Command command, 
                                        ManagementData data, Object context) {
        int tmpInt;

        try {
            command.setAttribute("Adapter Name", "MarkNet XLe");

            ((LpaManagementData)data).skipBytes(23);
            byte[] tmpByteArray = new byte[6];
            ((LpaManagementData)data).readByteArray(tmpByteArray, 0, 6);
            command.setAttribute("Machine Address", Convert.byteArrayToHexString(tmpByteArray, 0, 6));
            
            ((LpaManagementData)data).skipBytes(47);
            // Bit 0x08 selects native mode. Native mode masks the port configuration down to bit 2
            // alone.
            boolean nativeMode = (((((LpaManagementData)data).readByte() & 0x08) == 0x08) ? true : false);
            /* Get the port configuration first */
        	byte portConfig = ((LpaManagementData)data).readByte();
        	int numPorts = 0;
        	if (nativeMode) {
                portConfig &= 4;
            }
            // Bit 0 is the serial port and every other set bit is a parallel port. Ports are
            // numbered consecutively from 0, whatever their bit position. For example, 0x05 gives
            // 0 SERIAL and 1 PARALLEL, but in native mode only 0 PARALLEL.
            for (int tmpI = 0; tmpI < 8; tmpI++) {
                /* check to see which ports are present */
                if ((portConfig & (1 << tmpI)) != 0) {
                    if (tmpI == 0) {
                        command.setAttribute(numPorts + ".Port Type", "SERIAL");
                        Element portStatus = new MapElem();
                        portStatus.addChild("NPAP Supported", new StringElem("Unknown"));
                        portStatus.addChild("NPAP Active", new StringElem("Unknown"));
                        ((Element)command).addChild(numPorts + ".Port Status", portStatus);
                    } else {
                        command.setAttribute(numPorts + ".Port Type", "PARALLEL");
                        Element portStatus = new MapElem();
                        portStatus.addChild("NPAP Supported", new StringElem("Unknown"));
                        portStatus.addChild("NPAP Active", new StringElem("Unknown"));
                        ((Element)command).addChild(numPorts + ".Port Status", portStatus);
                    }
                    ++numPorts;
                }
            }
            command.setAttribute("Number Of Ports", Integer.toString(numPorts));

            ((LpaManagementData)data).skipBytes(1);

            byte[] tmpByteArrayVer = new byte[3];
            ((LpaManagementData)data).readByteArray(tmpByteArrayVer, 0, 3);
            // Bytes append as signed ints, so a byte of 0xC8 prints as -56.
            command.setAttribute("Code Level", (new StringBuffer().append(tmpByteArrayVer[0])).append(".").append(tmpByteArrayVer[1]).append(".").append(tmpByteArrayVer[2]).toString());
			
            tmpInt = ((LpaManagementData)data).readByte();
            // Only the value 1 means Token-Ring. Every other value reports Ethernet.
            if (tmpInt == 1)
                command.setAttribute("Adapter Type", "Token-Ring");
            else
                command.setAttribute("Adapter Type", "Ethernet");

            ((LpaManagementData)data).skipBytes(1);
            byte[] uaaByteArray = new byte[6];
            ((LpaManagementData)data).readByteArray(uaaByteArray, 0, 6);
            command.setAttribute("UAA", Convert.byteArrayToHexString(uaaByteArray, 0, 6));
        } catch (Exception e) {}
		
        // Any failure keeps the attributes that were set before it.
        return command;
    } // translateQueryLpaParametersRaptor()

    private Command translateQueryLpaParameters(Command command, ManagementData data, Object context) {
        /* This method handles the translation of QueryLpaParameters for 
         * MarkNet XL, Optra Ne 40, and 4033
         */
        int tmpInt;
        int tmpAdapter = 0;	  				

        try {
            ((LpaManagementData)data).skipBytes(21);
            // The length field counts from the packet start. Subtracting the 21 skipped bytes and
            // its own 2 leaves the bytes from here on. For example, 200 - 23 - 6 - 44 - 1 - 39
            // leaves 87 bytes for the feature records.
            int bytesLeft = ((LpaManagementData)data).readShort();
            bytesLeft -= 23;

            byte[] tmpByteArray = new byte[6];
            ((LpaManagementData)data).readByteArray(tmpByteArray, 0, 6);
            bytesLeft -= 6;
            command.setAttribute("Machine Address", Convert.byteArrayToHexString(tmpByteArray, 0, 6));
            ((LpaManagementData)data).skipBytes(44);
            bytesLeft -= 44;
            tmpInt = ((LpaManagementData)data).readByte();
            bytesLeft -= 1;
            if ((tmpInt & 15) == 1)
                command.setAttribute("Adapter Type", "Token-Ring");
            else
                command.setAttribute("Adapter Type", "Ethernet");
            ((LpaManagementData)data).skipBytes(39);
            bytesLeft -= 39;
            // Parse through  feature records
            int numPorts = 0;
            while (bytesLeft > 0) {
                int recordType = ((LpaManagementData)data).readByte();
                // readByte is signed, so type bytes of 128 and above also end the loop.
                if (recordType <= 0) {
                    // A record is at least its own type byte long
                    break;
                }
                // The type byte also serves as the record's total length, including itself. A type
                // 73 record is 1 + 33 + 6 + 33 bytes, and a type 103 record is 1 + 1 + 2 + 2 + 1 +
                // 96 bytes.
                switch (recordType) {
                    case 73: // LpaFeatureRecord
                    tmpAdapter = 1;
                    ((LpaManagementData)data).skipBytes(33);
                    byte[] uaaByteArray = new byte[6];
                    ((LpaManagementData)data).readByteArray(uaaByteArray, 0, 6);
                    command.setAttribute("UAA", Convert.byteArrayToHexString(uaaByteArray, 0, 6));
                    ((LpaManagementData)data).skipBytes(33);
                    bytesLeft -= recordType;
                    break;

                    case 103: // LpaFeaturePortRecord
                    tmpAdapter = 1;
                    numPorts++;
                    // Port attributes are keyed by the port number in the low nibble, not by
                    // numPorts.
                    int portNumber = ((LpaManagementData)data).readByte() & 15;
                    tmpInt = ((LpaManagementData)data).readShort();
                    // The port number appears twice in this name. For example, port 2 gives
                    // "2.Polling Rate.Internal2".
                    command.setAttribute("" + portNumber + ".Polling Rate.Internal" + portNumber, Integer.toString(tmpInt));  
                    tmpInt = ((LpaManagementData)data).readShort();
                    command.setAttribute("" + portNumber + ".Port Busy Timeout", Integer.toString(tmpInt));  
                    tmpInt = ((LpaManagementData)data).readByte();
                    Element portStatus = new MapElem();
                    // Both NPAP values come from bit 0x80, and Active comes from bit 0x01.
                    portStatus.addChild("NPAP Supported", new StringElem((tmpInt & 0x80)==0x80 ? "Yes" : "No"));
                    portStatus.addChild("NPAP Active", new StringElem((tmpInt & 0x80)==0x80 ? "Yes" : "No"));
                    portStatus.addChild("Active", new StringElem((tmpInt & 0x01)==0x01 ? "Yes" : "No"));
                    ((Element)command).addChild("" + portNumber + ".Port Status", portStatus);
                    command.setAttribute("" + portNumber + ".Port Type", "NATIVE");
                    ((LpaManagementData)data).skipBytes(96);
                    bytesLeft -= recordType;
                    break;

                    default : 
                    // Skip over this record	
                    ((LpaManagementData)data).skipBytes(recordType - 1);
                    bytesLeft -= recordType;
                    break;
                } // switch(recordType)
            }
            // Any type 73 or type 103 record selects the first name.
            command.setAttribute("Adapter Name", ((tmpAdapter==1) ? "MarkNet XL" : "4033"));
            command.setAttribute("Number Of Ports", Integer.toString(numPorts));
        } catch (IOException ioe) {
            // Do nothing
        }
        return command;
    } // private Command translateQueryLpaParameters(...

    /**
     * Gets the command name without the first two tokens of the command.
     * Returns a String containing the command name.
     */
    private String getCommandName() {
        try {
            String command = _command.getCommand();

            // Each step drops everything up to the next dot. "Lpa.Request.SetLanguage" gives
            // "SetLanguage". A name with no dots comes back whole, because indexOf returns -1.
            command = command.substring(command.indexOf('.') + 1);
            command = command.substring(command.indexOf('.') + 1);
            
            return new String(command);
        } catch (StringIndexOutOfBoundsException e) {
            // Problems with the source command.
            return "";
        }
    } // getCommandName()

    /**
     * Returns a Command with all the private attributes of the command.
     */
    private Command addPrivateAttributes(Command command) {
        Enumeration e = _command.getAttributes();
        while (e.hasMoreElements()) {
            String attrName = (String)e.nextElement();
            Object value = _command.getAttribute(attrName);
            // Only attributes whose names start with "_" are copied from the stored command.
            if (attrName.startsWith("_")) {
                command.setAttribute(attrName, value);
            }
        }
        return command;
    }

    /**
     * Returns the bytes of the string in the given encoding.  If that
     * encoding isn't supported, the default API of
     * <CODE>String.getBytes</CODE> is called.
     */
    private byte[] getStringBytes( String name, String defaultName ) {
        byte[] translation = null;

        try {
            // defaultName is the charset name. If it is unsupported, the platform default charset
            // is used.
            translation = name.getBytes(defaultName);
        } catch( UnsupportedEncodingException e ) {

          /**
           * Should this happen, just return the default translation from
           * String.getBytes(), which will produce indeterminate, but repeatable,
           * results.
           */
            translation = name.getBytes();
        }
        return translation;
    } // getStringBytes()




} // LpaTranslator
