package commands;

import core.Element;
import core.NotSupportedException;
import core.NumberElem;
import core.ObjectElem;

import device.SettingConsts;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import logging.Severity;

import util.ObjectModel;
import util.io.NpaDataInputStream;

/**
 * This object parses the responses of the Printer NVRAM commands.  
 */
public class ParsePrvm {
    
	public ParsePrvm() { super(); }

	/**
	 * This method parses the response from a Printer NVRAM Read command.
	 * @param device Element The device object.
	 * @param resp Element The response element.
	 */
    public void parsePrvmRead(Element device, Element resp) throws NotSupportedException {
    	// Entry index; every child written to resp is keyed by it, e.g. "0.id", "0.errorFlag",
    	// "1.id".
    	int i = 0;

        // The loop has no exit test. It ends when a read runs past the end of data and throws
        // IOException, which the empty catch below treats as normal completion. Children already
        // added for an entry cut short by the end of data stay in resp.
        try {
            // Get the data array.
            byte[] data = (byte[]) resp.getChild("data").objectValue();
            NpaDataInputStream dis = new NpaDataInputStream(new ByteArrayInputStream(data), device);

            // Reads entries until the stream runs out.
            while (true) {
                // Read the ID and set it in resp.
                int id = (dis.readShort() & 0xFFFF);
                // The id was masked with 0xFFFF because readShort sign-extends: bytes FF FE read
                // as -2 and are stored as 65534.
                resp.addChild(i + ".id", new NumberElem( new Integer(id)));

                // Read the error flag and set it in resp.
                parseErrorFlag(resp, dis, i + ".errorFlag");

                // Check if there was an error.
                if (resp.getChild(i + ".errorFlag").intValue() != 0) {
                    // Any nonzero flag marks an entry that carries only id and flag, including
                    // bits parseErrorFlag does not break out. i still advances so entry numbers
                    // stay consecutive.
                    i++;
                    continue;
                }

                // Read the NV Group ID and set it in resp.
                resp.addChild(i + ".NVGroupID", new NumberElem(new Long(dis.readInt())));
                // readByte is signed, so bytes 0x80..0xFF become negative. Like any value above 2,
                // they reach the default branch.
                int command_type = dis.readByte();

                // Parse the data based on the command_type.
                switch (command_type) {

                    // Parse a String command type.
                    case 0 :
                        // Each case writes the type marker, then reads the variable flags, then
                        // the type-specific body. The reads follow the stream order and must stay
                        // in this order.
                        resp.addChild( i + ".commandType", SettingConsts.STRING_ELEM);
                        parseVariableFlags(resp, dis, i + ".variableFlags");
                        parseStringRead(resp, dis, Integer.toString(i));
                        break;

                    // Parse a Range Combo command type.
                    case 1 :
                        resp.addChild(i + ".commandType", SettingConsts.RANGE_COMBO_ELEM);
                        parseVariableFlags(resp, dis, i + ".variableFlags");
                        // In a Read response, Range Combo and Setting share one body layout.
                        parseRangeComboAndSettingRead(resp, dis, Integer.toString(i));
                        break;

                    // Parse a Setting command type.
                    case 2 :
                        resp.addChild(i + ".commandType", SettingConsts.SETTING_ELEM);
                        parseVariableFlags(resp, dis, i + ".variableFlags");
                        parseRangeComboAndSettingRead(resp, dis, Integer.toString(i));
                        break;

                    // Invalid command type.
                    default : throw new IllegalArgumentException();
                }

                i++;
            }
        } catch (IOException e) {
        } catch (Exception e) {
            // Log the error and throw the exception.
            String msg = "Unable to parse the Printer NVRAM Read command response.";
            // Reached on an unknown command type or any non-IO failure, such as data not being a
            // byte array. Entries parsed so far stay in resp.
            ObjectModel.logWithDevice(device, "commands", Severity.WARNING, msg);
            throw new NotSupportedException(msg);
        }
    }

	/**
	 * This method parses the response from a Printer NVRAM Info command.
	 * @param device Element The device object.
	 * @param resp Element The response element.
	 */
    public void parsePrvmInfo(Element device, Element resp) throws NotSupportedException {
    	// Same entry scheme as parsePrvmRead. A successful entry here also carries a variable
    	// description before the group id and a group description after it, and Range Combo and
    	// Setting have separate bodies.
    	int i = 0;

        // Ends only through IOException at end of data, which is caught silently below.
        try {
            // Get the data array.
            byte[] data = (byte[]) resp.getChild("data").objectValue();
            NpaDataInputStream dis = new NpaDataInputStream(new ByteArrayInputStream(data), device);

            // Reads entries until the stream runs out.
            while (true) {
                // Read the ID and set it in resp.
                int id = (dis.readShort() & 0xFFFF);
                resp.addChild(i + ".id", new NumberElem( new Integer(id)));

                // Read the error flag and set it in resp.
                parseErrorFlag(resp, dis, i + ".errorFlag");

                // Check if there was an error.
                if (resp.getChild(i + ".errorFlag").intValue() != 0) {
                    // An errored entry holds only id and flag, so nothing more is read for it.
                    i++;
                    continue;
                }

                // Read the variable description and set it in resp.
                resp.addChild(i + ".variableDescription", new ObjectElem(dis.readUShortLPData()));

                // Read the NV Group ID and set it in resp.
                resp.addChild(i + ".NVGroupID", new NumberElem(new Long(dis.readInt())));

                // Read the group description and set it in resp.
                resp.addChild(i + ".groupDescription", new ObjectElem(dis.readUShortLPData()));

                // Read the command type.
                int command_type = dis.readByte();

                // Parse the data based on the command_type.
                switch (command_type) {

                    // Parse a String command type.
                    case 0 :
                        resp.addChild(i + ".commandType", SettingConsts.STRING_ELEM);
                        parseVariableFlags(resp, dis, i + ".variableFlags");
                        parseStringInfo(resp, dis, Integer.toString(i));
                        break;

                    // Parse a Range Combo command type.
                    case 1 :
                        resp.addChild(i + ".commandType", SettingConsts.RANGE_COMBO_ELEM);
                        parseVariableFlags(resp, dis, i + ".variableFlags");
                        parseRangeComboInfo(resp, dis, Integer.toString(i));
                        break;

                    // Parse a Setting command type.
                    case 2 :
                        resp.addChild(i + ".commandType", SettingConsts.SETTING_ELEM);
                        parseVariableFlags(resp, dis, i + ".variableFlags");
                        parseSettingInfo(resp, dis, Integer.toString(i));
                        break;

                    // Invalid command type.
                    default : throw new IllegalArgumentException();
                }

                i++;
            }
        } catch (IOException e) {
        } catch (Exception e) {
            // Log the error and throw the exception.
            String msg = "Unable to parse the Printer NVRAM Info command response.";
            ObjectModel.logWithDevice(device, "commands", Severity.WARNING, msg);
            throw new NotSupportedException(msg);
        }
    }

	/**
	 * This method parses the response from a Printer NVRAM Write command.
	 * @param device Element The device object.
	 * @param resp Element The response element.
	 */
    public void parsePrvmWrite(Element device, Element resp) {
    	int i, id, error_flag;

        try {
            // Get the data array.
            byte[] data = (byte[]) resp.getChild("data").objectValue();
            NpaDataInputStream dis = new NpaDataInputStream(new ByteArrayInputStream(data), device);
            // Same end-of-data termination as the other parse methods.
            i = 0;

            // Reads entries until the stream runs out.
            while (true) {
                // Read the ID and set it in resp.
                id = (dis.readShort() & 0xFFFF);
                resp.addChild(i + ".id", new NumberElem(new Integer(id)));

                // Read the error flag and set it in resp.
                parseErrorFlag(resp, dis, i + ".errorFlag");

                // Parse the response data.
                error_flag = (resp.getChild(i + ".errorFlag").intValue()) & 13;
                // Only bits 1, 4 and 8 (invalidId, readOnly, offlineRequired) skip the data, since
                // 13 is binary 01101. A flag of 2 (dataError) or 16 (stringTooLong) gives 0 and
                // the data field is still read; a flag of 5 gives 5 and is skipped.
                if (error_flag != 0) {
                    i++;
                    continue;
                }
                
                // Stored as read by readUShortLPData, with no command-type dispatch.
                resp.addChild(i + ".data", new ObjectElem(dis.readUShortLPData()));
                i++;
            }
        } catch (java.io.IOException e) {
        } catch (Exception e) {
            // Log the error and throw the exception.
            String msg = "Unable to parse the Printer NVRAM Write command response.";
            ObjectModel.logWithDevice(device, "commands", Severity.WARNING, msg);
            throw new NotSupportedException(msg);
        }
    }

    /**
     * This method parses the error flag into sub elements of the parent element.
     * @param resp Element The parent element receiving the error flag sub-elements.
     * @param dis NpaDataInputStream The data input stream.
     * @param prefix String The prefix to use before each sub-element.
     */
    private void parseErrorFlag(Element resp, NpaDataInputStream dis, String prefix)
        throws IOException {
        
        byte error_flag = 0;
        
        // Read the error flag.
        error_flag = dis.readByte();
        // The raw byte is stored masked to 0..255, so 0x90 is 144 rather than -112. Bits 32, 64
        // and 128 appear only in this raw value. The byte is promoted to int for the tests below,
        // and sign extension touches only bits above 7, so the single-bit tests are unaffected.
        resp.addChild(prefix, new NumberElem(new Short((short)(error_flag & 0xFF))));

        // Get the individual error flags.
        if ((error_flag & 1) == 1) {
            resp.addChild(prefix + ".invalidId", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".invalidId", SettingConsts.NO_ELEM);
        }

        if ((error_flag & 2) == 2) {
            resp.addChild(prefix + ".dataError", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".dataError", SettingConsts.NO_ELEM);
        }

        if ((error_flag & 4) == 4) {
            resp.addChild(prefix + ".readOnly", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".readOnly", SettingConsts.NO_ELEM);
        }

        if ((error_flag & 8) == 8) {
            resp.addChild(prefix + ".offlineRequired", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".offlineRequired", SettingConsts.NO_ELEM);
        }

        if ((error_flag & 16) == 16) {
            resp.addChild(prefix + ".stringTooLong", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".stringTooLong", SettingConsts.NO_ELEM);
        }

        return;
    }


    /**
     * This method parses the variable flags into sub elements of the parent element.
     * @param resp Element The parent element receiving the variable flags sub-elements.
     * @param dis NpaDataInputStream The data input stream.
     * @param prefix String The prefix to use before each sub-element.
     */
    private void parseVariableFlags(Element resp, NpaDataInputStream dis, String prefix)
        throws IOException {
        
	int variable_flags = 0;
        
        // Read the variable flags.
        variable_flags = dis.readShort();
        // Stored masked to 0..65535. Bits 4 and 8, and everything above 64, are kept only in this
        // raw value. Bit 16 here is a readOnly separate from the error flag's bit 4, which is
        // stored under the errorFlag prefix.
        resp.addChild(prefix, new NumberElem(new Integer(variable_flags & 0xFFFF)));

        // Get the individual variable flags.
        if ((variable_flags & 1) == 1) {
            resp.addChild(prefix + ".remoteOfflineRequired", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".remoteOfflineRequired", SettingConsts.NO_ELEM);
        }

        if ((variable_flags & 2) == 2) {
            resp.addChild(prefix + ".writeWillResetPrinter", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".writeWillResetPrinter", SettingConsts.NO_ELEM);
        }

        if ((variable_flags & 16) == 16) {
            resp.addChild(prefix + ".readOnly", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".readOnly", SettingConsts.NO_ELEM);
        }

        if ((variable_flags & 32) == 32) {
            resp.addChild(prefix + ".noInfoReturned", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".noInfoReturned", SettingConsts.NO_ELEM);
        }

        if ((variable_flags & 64) == 64) {
            resp.addChild(prefix + ".isBoolean", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".isBoolean", SettingConsts.NO_ELEM);
        }

        return;
    }

    /**
     * This method parses a string command from a Printer NVRAM Read command.
     * @param resp Element The parent element receiving the data.
     * @param dis NpaDataInputStream The data input stream.
     * @param prefix String The prefix to use before each sub-element.
     */
    private void parseStringRead(Element resp, NpaDataInputStream dis, String prefix)
        throws IOException {
        
	int max_length = 0;
        
        // Length limit masked to 0..65535; the value follows it in the stream.
        max_length = (dis.readShort() & 0xFFFF);
        resp.addChild(prefix + ".maxLength", new NumberElem(new Integer(max_length)));
        resp.addChild(prefix + ".value", new ObjectElem(dis.readUShortLPData()));
        return;
    }

    /**
     * This method parses a range combo or setting command from a Printer NVRAM Read command.
     * @param resp Element The parent element receiving the data.
     * @param dis NpaDataInputStream The data input stream.
     * @param prefix String The prefix to use before each sub-element.
     */
    private void parseRangeComboAndSettingRead(Element resp,
        NpaDataInputStream dis, String prefix) throws IOException {
        
		int data_size = 0;
        
        // data_size is signed. Only 1 and 2 select byte and word; every other value, including 0,
        // 4 and negatives, reads four bytes as an unsigned int labelled DWORD.
        data_size = dis.readShort();
        switch (data_size) {
            case 1 :
                resp.addChild(prefix + ".dataSize", SettingConsts.BYTE_ELEM);
                // This body has no range flags, so values are always read unsigned.
                resp.addChild(prefix + ".value", new NumberElem(new Short((short)(dis.readByte() & 0xFF))));
                break;

            case 2 :
                resp.addChild(prefix + ".dataSize", SettingConsts.WORD_ELEM);
                resp.addChild(prefix + ".value", new NumberElem(new Integer(dis.readShort() & 0xFFFF)));
                break;

            default :
                resp.addChild(prefix + ".dataSize", SettingConsts.DWORD_ELEM);
                resp.addChild(prefix + ".value", new NumberElem(new Long(dis.readUnsignedInt())));
        }

        // The text follows the value for every size.
        resp.addChild(prefix + ".text", new ObjectElem(dis.readUShortLPData()));
        return;
    }

    /**
     * This method parses a range flags command.
     * @param resp Element The parent element receiving the data.
     * @param dis NpaDataInputStream The data input stream.
     * @param prefix String The prefix to use before each sub-element.
     */
    private void parseRangeFlags(Element resp, NpaDataInputStream dis, String prefix)
        throws IOException {
        
	int range_flags = 0;
        
        range_flags = dis.readByte();
        // Raw byte masked to 0..255; bits above 4 are not broken out.
        resp.addChild(prefix, new NumberElem(new Short((short)(range_flags & 0xFF))));
        if ((range_flags & 1) == 1) {
            resp.addChild(prefix + ".isSigned", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".isSigned", SettingConsts.NO_ELEM);
        }

        if ((range_flags & 2) == 2) {
            resp.addChild(prefix + ".defaultValueIsRange", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".defaultValueIsRange", SettingConsts.NO_ELEM);
        }

        if ((range_flags & 4) == 4) {
            resp.addChild(prefix + ".factoryValueIsRange", SettingConsts.YES_ELEM);
        } 
        else {
            resp.addChild(prefix + ".factoryValueIsRange", SettingConsts.NO_ELEM);
        }

        return;
    }

    /**
     * This method parses a string info command.
     * @param resp Element The parent element receiving the data.
     * @param dis NpaDataInputStream The data input stream.
     * @param prefix String The prefix to use before each sub-element.
     */
    private void parseStringInfo(Element resp, NpaDataInputStream dis, String prefix)
        throws IOException {
        int max_length = 0;
        
        // Same layout as parseStringRead.
        max_length = (dis.readShort() & 0xFFFF);
        resp.addChild(prefix + ".maxLength", new NumberElem(new Integer(max_length)));
        resp.addChild(prefix + ".value", new ObjectElem(dis.readUShortLPData()));
        return;
    }

    /**
     * This method parses a range combo info command and all of its sub-elements
     * @param resp Element The parent element receiving the data.
     * @param dis NpaDataInputStream The data input stream.
     * @param prefix String The prefix to use before each sub-element.
     */
    private void parseRangeComboInfo(Element resp, NpaDataInputStream dis, String prefix)
        throws IOException {
    	// parseRangeFlags must run before the signed lookup below. Signedness is read back from
    	// the isSigned child it writes, not from the stream.
    	int data_size = 0, count = 0;
        
        // Parse the range flags.
        parseRangeFlags(resp, dis, prefix + ".rangeFlags");

        // Get the signed flag.
        boolean signed = resp.getChild(prefix + ".rangeFlags" + ".isSigned").booleanValue();

        // Parse the data_elements based on the data_size.
        data_size = dis.readShort();
        // Field order for every size is start, end, increment, defaultValue, factoryValue, a
        // count, then count value/text pairs keyed by prefix and pair number, e.g. "2.0.value" for
        // entry 2. Sizes other than 1 and 2 fall to the four-byte branch.
        switch (data_size) {
            case 1 :
                resp.addChild(prefix + ".dataSize", SettingConsts.BYTE_ELEM);
                // For byte 0xF0 a signed read gives -16 and an unsigned read 240; both fit a
                // Short.
                resp.addChild(prefix + ".start", new NumberElem(new Short((short) (signed ? dis.readByte()
                    : dis.readUnsignedByte()) )));
                resp.addChild(prefix + ".end", new NumberElem(new Short((short) (signed ? dis.readByte()
                    : dis.readUnsignedByte()) )));
                resp.addChild(prefix + ".increment", new NumberElem(new Short((short) (signed ? dis.readByte()
                    : dis.readUnsignedByte()) )));
                resp.addChild(prefix + ".defaultValue", new NumberElem(new Short((short) (signed ? dis.readByte()
                    : dis.readUnsignedByte()) )));
                resp.addChild(prefix + ".factoryValue", new NumberElem(new Short((short) (signed ? dis.readByte()
                    : dis.readUnsignedByte()) )));
                // count is a signed short: 0x8000 gives -32768, and the loop then reads no pairs.
                count = dis.readShort();
                for (int i = 0; i < count; i++) {
                    resp.addChild (prefix + "." + i + ".value", new NumberElem(new Short((short) (signed ? dis.readByte()
                        : dis.readUnsignedByte()))));
                    resp.addChild(prefix + "." + i + ".text", new ObjectElem(dis.readUShortLPData()));
                }
                break;

            case 2 :
                resp.addChild(prefix + ".dataSize", SettingConsts.WORD_ELEM);
                resp.addChild(prefix + ".start", new NumberElem(new Integer(signed ? dis.readShort()
                    : dis.readUnsignedShort())));
                resp.addChild(prefix + ".end", new NumberElem(new Integer(signed ? dis.readShort()
                    : dis.readUnsignedShort())));
                resp.addChild(prefix + ".increment", new NumberElem(new Integer(signed ? dis.readShort()
                    : dis.readUnsignedShort())));
                resp.addChild(prefix + ".defaultValue", new NumberElem(new Integer(signed ? dis.readShort()
                    : dis.readUnsignedShort())));
                resp.addChild(prefix + ".factoryValue", new NumberElem(new Integer(signed ? dis.readShort()
                    : dis.readUnsignedShort())));
                count = dis.readShort();
                for (int i = 0; i < count; i++) {
                    resp.addChild(prefix + "." + i + ".value", new NumberElem(new Integer(signed ? dis.readShort()
                        : dis.readUnsignedShort())));
                    resp.addChild(prefix + "." + i + ".text", new ObjectElem(dis.readUShortLPData()));
                }
                break;
            default :
                resp.addChild(prefix + ".dataSize", SettingConsts.DWORD_ELEM);
                // Signed four-byte values are widened to Long, so both branches give a Long.
                // 0xFFFFFFFF is -1 signed and 4294967295 unsigned.
                resp.addChild(prefix + ".start", new NumberElem(new Long(signed ? dis.readInt()
                    : dis.readUnsignedInt())));
                resp.addChild(prefix + ".end", new NumberElem(new Long(signed ? dis.readInt()
                    : dis.readUnsignedInt())));
                resp.addChild(prefix + ".increment", new NumberElem(new Long(signed ? dis.readInt()
                    : dis.readUnsignedInt())));
                resp.addChild(prefix + ".defaultValue", new NumberElem(new Long(signed ? dis.readInt()
                    : dis.readUnsignedInt())));
                resp.addChild(prefix + ".factoryValue", new NumberElem(new Long(signed ? dis.readInt()
                    : dis.readUnsignedInt())));
                count = dis.readShort();
                for (int i = 0; i < count; i++) {
                    resp.addChild(prefix + "." + i + ".value", new NumberElem(new Long(signed ? dis.readInt()
                        : dis.readUnsignedInt())));
                    resp.addChild(prefix + "." + i + ".text", new ObjectElem(dis.readUShortLPData()));
                }
                break;
            }
        return;
    }

    /**
     * This method parses a setting info command and all of its sub-elements
     * @param resp Element The parent element receiving the data.
     * @param dis NpaDataInputStream The data input stream.
     * @param prefix String The prefix to use before each sub-element.
     */
    private void parseSettingInfo(Element resp, NpaDataInputStream dis, String prefix)
        throws IOException {
    	int data_size, blocks;

        // data_size is read before the two offsets but only acted on after them, matching the
        // stream order.
        data_size = dis.readShort();
        resp.addChild(prefix + ".defaultOffset", new NumberElem(new Integer(dis.readShort() & 0xFFFF)));
        resp.addChild(prefix + ".factoryOffset", new NumberElem(new Integer(dis.readShort() & 0xFFFF)));

        switch (data_size) {
            case 1 :
                resp.addChild(prefix + ".dataSize", SettingConsts.BYTE_ELEM);
                // Setting values are always unsigned here because there are no range flags. blocks
                // is signed, so a count of 0x8000 or more reads no pairs.
                blocks = dis.readShort();
                for (int i = 0; i < blocks; i++) {
                    resp.addChild(prefix + "." + i + ".value", new NumberElem(new Short((short)(dis.readByte() & 0xFF))));
                    resp.addChild(prefix + "." + i + ".text", new ObjectElem(dis.readUShortLPData()));
                }
                break;
            case 2 :
                resp.addChild(prefix + ".dataSize", SettingConsts.WORD_ELEM);
                blocks = dis.readShort();
                for (int i = 0; i < blocks; i++) {
                    resp.addChild(prefix + "." + i + ".value", new NumberElem(new Integer(dis.readShort() & 0xFFFF)));
                    resp.addChild(prefix + "." + i + ".text", new ObjectElem(dis.readUShortLPData()));
                }
                break;

            default :
                resp.addChild(prefix + ".dataSize", SettingConsts.DWORD_ELEM);
                blocks = dis.readShort();
                for (int i = 0; i < blocks; i++) {
                    resp.addChild(prefix + "." + i + ".value", new NumberElem(new Long(dis.readUnsignedInt())));
                    resp.addChild(prefix + "." + i + ".text", new ObjectElem(dis.readUShortLPData()));
                }
        }
        return;
    }
}
