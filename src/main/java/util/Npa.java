/*
 * Decodes a versioned binary container into a tree of MapElem, IntegerElem, NumberElem and
 * StringElem nodes. readContainer reads the version; for version 1, parseContainerVersion1 parses
 * a text header giving the byte widths of the PID, PDT, CNE, CLD and DLD fields, and
 * recurseNodeVersion1 then reads nodes depth-first with those widths. Any exception is logged with
 * a hex dump of the bytes and yields an empty MapElem.
 */
package util;

import core.DataElem;
import core.Element;
import core.IntegerElem;
import core.MapElem;
import core.NumberElem;
import core.StringElem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import logging.Severity;

import util.io.NpaDataInputStream;

public class Npa {
	private static Integer _NEGATIVE_ONE = new Integer(-1);
	
	public static Element readContainer(Element model, byte[] bytes) throws IOException {
		try {
			NpaDataInputStream npais = new NpaDataInputStream(new ByteArrayInputStream(bytes), model);
			// Only version 1 is parsed; any other version gives an empty map without logging.
			switch (npais.readShort()) {
				case 1:
					return parseContainerVersion1(npais);
				default:
					return new MapElem();
			}
		} catch (Exception e) {
			ObjectModel.logWithDevice(model, "objectModel", Severity.ERROR, "Npa.readContainer()\ndata = \n" + Format.byteArrayToString(bytes), e);
			return new MapElem();
		}
	}

	private static Element parseContainerVersion1(NpaDataInputStream npais) throws IOException {
		// Container Layout: [<versionNumber: UINT16> <boilderPlate: String> <id>{<sizeOfField>}]
		// string is formated as (IDENT{sizeOfField}*[,]*){[,]*}*
		Hashtable fieldSizes = new Hashtable();
		String boilderPlate = npais.readContainerHeader(1);
		// Braces and commas all split here, so each block is a single name:size pair; a
		// one-character token sets the prefix for later names, e.g. "P{ID:2,DT:1}" yields PID=2
		// and PDT=1, and a name without a colon maps to -1.
		StringTokenizer stTop = new StringTokenizer(boilderPlate, "{,}");
		String idPrefix = null;
		while (stTop.hasMoreTokens()) {
			String block = stTop.nextToken();
			switch (block.length()) {
				case 1: // IDENT
					idPrefix = block;
					break;
				default: // block
					StringTokenizer stBlock = new StringTokenizer(block, ",");
					while (stBlock.hasMoreTokens()) {
						String token = stBlock.nextToken();
						String tokenName;
						Integer tokenSize;
						int index;
						if ((index = token.indexOf(":")) >= 0) {
							tokenName = token.substring(0, index);
							tokenSize = Integer.valueOf(token.substring(index+1));
						} else {
							tokenName = token;
							tokenSize = _NEGATIVE_ONE;
						}
						fieldSizes.put(idPrefix + tokenName, tokenSize);
					}
			}
		}
		// A field absent from the header casts a null and lands in the catch, giving -1; readValue
		// later throws on -1, which readContainer catches.
		int[] values = new int[5];
		try {
			values[0] = ((Integer)fieldSizes.get("PID")).intValue();
		} catch (Exception e) {
			values[0] = -1;
		}
		try {
			values[1] = ((Integer)fieldSizes.get("PDT")).intValue();
		} catch (Exception e) {
			values[1] = -1;
		}
		try {
			values[2] = ((Integer)fieldSizes.get("CNE")).intValue();
		} catch (Exception e) {
			values[2] = -1;
		}
		try {
			values[3] = ((Integer)fieldSizes.get("CLD")).intValue();
		} catch (Exception e) {
			values[3] = -1;
		}
		try {
			values[4] = ((Integer)fieldSizes.get("DLD")).intValue();
		} catch (Exception e) {
			values[4] = -1;
		}
		return parseNodeVersion1(npais, values);
	}
	
	private static Element parseNodeVersion1(NpaDataInputStream npais, int[] values) throws IOException {
		MapElem rv = new MapElem();
		recurseNodeVersion1(npais, rv, values, "");
		return rv;
	}

	/**
	 * Reads one node as id, then type, then type-specific fields, appending the id to a dotted
	 * path such as ".3.7" passed to children.
	 */
	private static void recurseNodeVersion1(NpaDataInputStream npais, Element rv, int[] sizes, String derefStringPrefix) throws IOException {
		int id = readValue(npais, sizes[0]);
		String derefString = derefStringPrefix + "." + id;
		switch (readValue(npais, sizes[1])) {
			case 0: // DataTypes.EMPTY
				// Child count, then descendant count; the children follow straight after in the
				// stream and are read depth-first.
				int childCount = readValue(npais, sizes[2]);
				// descendant count, read but not used
				readValue(npais, sizes[3]);
				Element mapElem = new MapElem();
				rv.addChild(id, mapElem);
				for (int index = 0; index < childCount; ++index) {
					recurseNodeVersion1(npais, mapElem, sizes, derefString);
				}
				break;
			case 1: // DataTypes.INT
				Element intElem;
				int dataSize = readValue(npais, sizes[4]);
				// Widths 1 and 2 are read unsigned into an IntegerElem; width 4 is read unsigned
				// into a Long because it can exceed int range; any other width throws.
				switch (dataSize) {
					case 1:
					case 2:
						intElem = new IntegerElem(readValue(npais, dataSize));
						break;
					case 4:
						intElem = new NumberElem(Long.valueOf(npais.readUnsignedInt()));
						break;
					default:
						throw new IllegalArgumentException();
				}
				rv.addChild(id, intElem);
				break;
			case 2:	// DataTypes.STRING
				String stringValue = npais.readString(readValue(npais, sizes[4]));
				Element stringElem = new StringElem(stringValue);
				rv.addChild(id, stringElem);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Only one- and two-byte unsigned fields are supported.
	 */
	private static int readValue(NpaDataInputStream npais, int dataSize) throws IOException {
		switch (dataSize) {
			case 1:
				return npais.readUnsignedByte();
			case 2:
				return npais.readUnsignedShort();
			default:
				throw new IllegalArgumentException();
		}
	}
}
