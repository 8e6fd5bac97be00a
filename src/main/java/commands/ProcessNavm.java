/*
 * Converts device setting values between tree form and raw protocol bytes, guided by entries of
 * the "NavmMap" attribute (name, type, size, component, variableId) and lookup tables in the
 * "NavmData" attribute. navmFormatToData encodes an outgoing value, and dataToNavmFormat decodes a
 * response into a map holding commandType and value under the caller's name. Both choose the
 * encoding by testing the type string for marker letters in a fixed order, so the first tested
 * letter that the type contains wins. The other methods look up return codes, enumerated names,
 * bit masks and numeric ranges, convert the day-and-time text used by 'D' types, decode strings in
 * a device-chosen charset, and parse container and zone-list replies.
 */
package commands;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.StringElem;

import device.SettingConsts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import logging.Severity;

import util.Convert;
import util.DataManipulation;
import util.Format;
import util.Npa;
import util.ObjectModel;
import util.io.NpaDataInputStream;

public class ProcessNavm
{

	/**
	 * Selectors returned by findEncoding and passed to the device's getEncoding; the same three
	 * instances are handed out on every call.
	 */
	private static final StringElem _DEFAULT = new StringElem("default");
	private static final StringElem _GENERAL = new StringElem("general");
	private static final StringElem _DISPLAY = new StringElem("display");

	/**
	 * Returns an attribute based on the name
	 */
	public Element findAttributeByName(Element thisElem, String name, String type) throws NoSuchElementException
	{
		// The requested type only has to occur somewhere in the entry's type string, so asking for
		// "F" accepts an entry typed "F1"; any other entry raises NoSuchElementException.
		Element nameMap = ObjectStore.getAttribute("NavmMap");
		Element attrib = nameMap.getChild(name);
		String attribType = attrib.getChild("type").stringValue();
		if (attribType.indexOf(type) >= 0)
		{
			return attrib;
		}
		throw new NoSuchElementException(new StringBuffer("findAttributeByName() not valid type ").append(type).toString());
	}

	/**
	 * Returns an attribute based on the ID
	 * @param component The Component ID.
	 * @param variableId The Variable ID.
	 * @return navm map Object.
	 * @exception NoSuchElementException if not found.
	 */
	public Element findAttributeById(int component, int variableId) throws NoSuchElementException
	{

		// Linear scan in iteration order; the first entry whose component and variableId both
		// match is returned, so a duplicate pair later in the map is never reached.
		ElementIterator attributeIter = ObjectStore.getAttribute("NavmMap").iterator();
		while (attributeIter.hasNext())
		{
			Element attribute = attributeIter.next();
			if ((attribute.getChild("component").intValue() == component) && (attribute.getChild("variableId").intValue() == variableId))
			{
				return attribute;
			}
		}
		throw new NoSuchElementException(new StringBuffer().append("findAttributeById() not valid Id ").append(component).append(", ").append(variableId).toString());
	}

	/**
	 * Converts tree(name) based command from Granite to binary form for custom command handler
	 * @param device Device node.
	 * @param attribute navm map attribute
	 * @param map unused.
	 * @param value the value to convert
	 * @return Element containing the value in NAVM format.
	 * @exception NoSuchElementException if not found.
	 */
	public Element navmFormatToData(Element device, Element attribute, Element map, Element value) throws NoSuchElementException
	{
		// Stays NullElem when a 'C' entry has a name that none of the cases below handles.
		Element navmValue = NullElem.getInstance();
		String name = attribute.getChild("name").stringValue();
		String type = attribute.getChild("type").stringValue();
		int size = attribute.getChild("size").intValue();

		// 'C' is tested first, so a command entry never reaches the data-type branches even if its
		// type string also holds other letters; this branch picks by the entry's name and ignores
		// size.
		if (type.indexOf('C') >= 0)
		{
			// here is where we put the command handlers
			if ("Reset".equals(name))
			{
				// Reset, Netware Update NVRAM and Netware Protocol Reset each send the value 1 in
				// one byte; HTTP Reset Links sends 2 in four bytes.
				navmValue = new ObjectElem(Convert.intToByteArray(1, 1));
			}
			else
			{
				if ("Netware Update NVRAM".equals(name))
				{
					navmValue = new ObjectElem(Convert.intToByteArray(1, 1));
				}
				else
				{
					if ("Netware Protocol Reset".equals(name))
					{
						navmValue = new ObjectElem(Convert.intToByteArray(1, 1));
					}
					else
					{
						if ("HTTP Reset Links".equals(name))
						{
							navmValue = new ObjectElem(Convert.intToByteArray(2, 4));
						}
						else
						{
							if ("Password".equals(name))
							{
								// need to encrypt the password
								Element config = device.getChild("configuration");
								// The device's configuration "uaa" string is the second input to
								// encryptPassword, and dataToNavmFormat passes the same string to
								// unencryptPassword when reading a password back.
								String uaa = config.getChild("uaa").stringValue();
								navmValue = new StringElem(Format.encryptPassword(value.stringValue(), uaa));
							}
						}
					}
				}
			}
		}
		else
		{
			// Two hex digits make one byte, so the text is padded with '0' to size*2 characters
			// first; with size 2, "A1" becomes four digits and yields two bytes.
			if (type.indexOf('B') >= 0)
			{
				// we need to pad the string with zeros and then convert
				// to byteArray (we get hex codes)
				byte[] tmpByte = Convert.hexStringToByteArray(Format.pad(value.stringValue(), '0', size * 2, true));
				navmValue = new ObjectElem(tmpByte);
			}
			else
			{
				// The value is passed through as a clone, so later changes to the result do not
				// alter the caller's element.
				if (type.indexOf('X') >= 0)
				{
					navmValue = (Element) value.clone();
				}
				else
				{
					// N, K and A all write the integer in size bytes with intToByteArray; they
					// differ only in the commandType that dataToNavmFormat assigns when reading
					// them back. L writes the same width in little-endian order.
					if (type.indexOf('N') >= 0)
					{
						// we have an integer to convert
						byte[] tmpByte = Convert.intToByteArray(value.intValue(), size);
						navmValue = new ObjectElem(tmpByte);
					}
					else
					{
						if (type.indexOf('L') >= 0)
						{
							// we have an integer (Intel) to convert
							byte[] tmpByte = Convert.littleEndianIntToByteArray(value.intValue(), size);
							navmValue = new ObjectElem(tmpByte);
						}
						else
						{
							if (type.indexOf('K') >= 0)
							{
								// we have an integer to convert
								navmValue = new ObjectElem(Convert.intToByteArray(value.intValue(), size));
							}
							else
							{
								if (type.indexOf('A') >= 0)
								{
									// we have an integer to convert
									byte[] tmpByte = Convert.intToByteArray(value.intValue(), size);
									navmValue = new ObjectElem(tmpByte);
								}
								else
								{
									if (type.indexOf('F') >= 0)
									{
										String tmpStr = value.stringValue();
										// Text of size characters or more is cut to size-1 so a
										// terminating null still fits; with size 8, "PRINTER01"
										// becomes "PRINTER".
										if (tmpStr.length() >= size)
										{
											// truncate string to size according
											// to tree with null
											tmpStr = tmpStr.substring(0, size - 1);
										}
										// With the device flag set only one '\0' is appended, so
										// "LAB" at size 8 becomes 4 characters; otherwise it is
										// padded with '\0' to exactly size, giving "LAB" plus five
										// nulls.
										if (true == device.getChild("_allStringsVariableLength").booleanValue())
										{
											tmpStr = Format.pad(tmpStr, '\0', tmpStr.length() + 1, false);
										}
										else
										{
											tmpStr = Format.pad(tmpStr, '\0', size, false);
										}
										navmValue = new StringElem(tmpStr);
									}
									else
									{
										if (type.indexOf('P') >= 0)
										{
											byte[] tmpByte = Convert.ipAddressStringTobyteArray(value.stringValue());
											navmValue = new ObjectElem(tmpByte);
										}
										else
										{
											// The DST map is rendered as fixed-position text by
											// MapGraniteToNtpDST, already padded to size.
											if (type.indexOf('D') >= 0)
											{
												navmValue = (Element) MapGraniteToNtpDST(value, size).clone();
											}
											else
											{
												if (type.indexOf('U') >= 0)
												{
													byte[] tmpByte = Convert.stringToUnicodeByteArray(value.stringValue(), size);
													navmValue = new ObjectElem(tmpByte);
												}
												else
												{
													if (type.indexOf('E') >= 0)
													{
														byte[] tmpByte = Format.convertFixStringFromAscii(value.stringValue(), size);
														navmValue = new ObjectElem(tmpByte);
													}
													else
													{
														// Same truncation as 'F', but always variable
														// length: the result is the text plus one '\0'
														// whatever the device flag says.
														if (type.indexOf('V') >= 0)
														{
															String tmpStr = value.stringValue();
															if (tmpStr.length() >= size)
															{
																// truncate string to size according to tree with null
																tmpStr = tmpStr.substring(0, size - 1);
															}
															tmpStr = Format.pad(tmpStr, '\0', tmpStr.length() + 1, false);
															navmValue = new StringElem(tmpStr);
														}
														else
														{
															// Types with none of the tested letters are passed
															// through as a clone.
															navmValue = (Element) value.clone();
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return navmValue;
	}

	/**
	 * Decodes the raw bytes in responseData by the attribute's type and returns a map whose single
	 * child, keyed by name, holds commandType and value. A 'C' entry with an unhandled name, or an
	 * 'M' lookup that fails, still returns that child, only empty.
	 */
	public Element dataToNavmFormat(Element device, Element attribute, String name, Element responseData) throws NoSuchElementException
	{

		Element navmValue = new MapElem();
		String attribName = attribute.getChild("name").stringValue();

		String type = attribute.getChild("type").stringValue();
		int size = attribute.getChild("size").intValue();
		byte[] data = (byte[]) responseData.objectValue();

		// An empty reply is rejected before any branch indexes into the bytes.
		if (data.length == 0)
		{
			throw new NoSuchElementException(new StringBuffer().append(name).append(", no response received.").toString());
		}

		Element tmpElem = new MapElem();

		if (type.indexOf('C') >= 0)
		{
			if ("Code Level".equals(attribName))
			{
				// generateCodeLevel reads the first three bytes, so the reply needs at least
				// three.
				generateCodeLevel(device, tmpElem, data);
			}
			else
			{
				if (("Flash File Ext".equals(attribName)) || ("Enhanced Flash File Ext".equals(attribName)))
				{
					// Only the bytes before the first null are decoded, in the charset chosen by
					// the digit in the type.
					int strLen = stringLength(data);
					Element sourceEncoding = findEncoding(type);

					String tmpStr = encodeString(device, data, strLen, sourceEncoding);
					tmpStr = tmpStr.trim().toUpperCase();
					// The check runs after trimming and upper-casing, so " mff " also comes back
					// as "MF2".
					if (tmpStr.equals("MFF"))
					{
						tmpStr = "MF2";
					}
					tmpElem.addChild("commandType", SettingConsts.STRING_ELEM);
					tmpElem.addChild("value", new StringElem(tmpStr));
				}
				else
				{
					if ("SCSI OptraImage Status".equals(attribName))
					{
						tmpElem.addChild("commandType", SettingConsts.CUSTOM_ELEM);
						// parseContainerQuery returns NullElem when the reply is not recognised,
						// and that NullElem becomes the value.
						Element queryTree = parseContainerQuery(device, data);
						tmpElem.addChild("value", queryTree);
					}
					else
					{
						if ("Password".equals(attribName))
						{
							Element config = device.getChild("configuration");
							String uaa = config.getChild("uaa").stringValue();
							// new String(byte[]) uses the platform default charset, unlike the
							// string branches that ask the device for one; the decrypted text is
							// trimmed.
							String tmpData = new String(data);
							String encPassword = Format.unencryptPassword(tmpData, uaa);
							tmpElem.addChild("commandType", SettingConsts.STRING_ELEM);
							tmpElem.addChild("value", new StringElem(encPassword.trim()));
						}
					}
				}
			}
		}
		else
		{
			if (type.indexOf('P') >= 0)
			{
				String tmpStr = Convert.byteArrayToIpAddressString(data);
				tmpElem.addChild("commandType", SettingConsts.STRING_ELEM);
				tmpElem.addChild("value", new StringElem(tmpStr));
			}
			else
			{
				if (type.indexOf('B') >= 0)
				{
					String tmpStr = Convert.byteArrayToHexString(data);
					tmpElem.addChild("commandType", SettingConsts.STRING_ELEM);
					tmpElem.addChild("value", new StringElem(tmpStr.toUpperCase()));
				}
				else
				{
					if (type.indexOf('X') >= 0)
					{

						tmpElem.addChild("commandType", SettingConsts.CUSTOM_ELEM);
						tmpElem.addChild("value", new ObjectElem(data));
					}
					else
					{
						// Big-endian read of size bytes, reported as a range/combo setting; K and
						// A below decode the same way but report setting and mask command types.
						if (type.indexOf('N') >= 0)
						{
							// big endian
							int tmpInt = Convert.byteArrayToInt(data, 0, size);
							tmpElem.addChild("commandType", SettingConsts.RANGE_COMBO_ELEM);
							tmpElem.addChild("value", new IntegerElem(tmpInt));
						}
						else
						{
							if (type.indexOf('L') >= 0)
							{
								// converted little endian
								int tmpInt = Convert.byteArrayToLittleEndianInt(data, 0, size);
								tmpElem.addChild("commandType", SettingConsts.RANGE_COMBO_ELEM);
								tmpElem.addChild("value", new IntegerElem(tmpInt));
							}
							else
							{
								if (type.indexOf('K') >= 0)
								{
									int tmpInt = Convert.byteArrayToInt(data, 0, size);
									tmpElem.addChild("commandType", SettingConsts.SETTING_ELEM);
									tmpElem.addChild("value", new IntegerElem(tmpInt));
								}
								else
								{
									if (type.indexOf('A') >= 0)
									{
										int tmpInt = Convert.byteArrayToInt(data, 0, size);
										tmpElem.addChild("commandType", SettingConsts.MASK_ELEM);
										tmpElem.addChild("value", new IntegerElem(tmpInt));
									}
									else
									{
										// 'M' expands one number into a yes/no entry per named bit
										// in the NavmData table named after the attribute; up to
										// four bytes fit an int, longer values are read as a long,
										// and both end in the long overload. On
										// NoSuchElementException the entry is left without
										// commandType and value.
										if (type.indexOf('M') >= 0)
										{
											Element choice;
											try
											{
												if (size <= 4)
												{
													choice = integerChoiceMask(attribName, Convert.byteArrayToInt(data, 0, size));
												}
												else
												{
													choice = integerChoiceMask(attribName, Convert.byteArrayToLong(data, 0, size));
												}
												tmpElem.addChild("commandType", SettingConsts.CUSTOM_ELEM);
												tmpElem.addChild("value", choice);
											}
											catch (NoSuchElementException nse)
											{
											}
										}
										else
										{
											// 'Y' reads data.length / size whole values and maps
											// each to its NavmData name; unmatched values are
											// skipped, leaving gaps in the indices, and trailing
											// bytes that do not fill a value are ignored, so 5
											// bytes at size 2 give slots 0 and 1.
											if (type.indexOf('Y') >= 0)
											{
												Element maskElem = new MapElem();
												tmpElem.addChild("commandType", SettingConsts.CUSTOM_ELEM);
												tmpElem.addChild("value", maskElem);
												for (int i = 0; i < data.length / size; i++)
												{
													try
													{
														Element choice = findIntValue(attribName, Convert.byteArrayToInt(data, i * size, size));
														maskElem.addChild(i, new StringElem(choice.stringValue()));
													}
													catch (NoSuchElementException nse)
													{
													}
												}
											}
											else
											{
												// 'Z' expands each size-byte chunk into its own
												// yes/no mask, keyed by the chunk index i / size; 6
												// bytes at size 2 give entries 0, 1 and 2.
												if (type.indexOf('Z') >= 0)
												{
													Element maskElem = new MapElem();
													tmpElem.addChild("commandType", SettingConsts.CUSTOM_ELEM);
													tmpElem.addChild("value", maskElem);
													for (int i = 0; i < data.length; i += size)
													{
														try
														{
															Element choice = integerChoiceMask(attribName, Convert.byteArrayToInt(data, i, size));
															maskElem.addChild(i / size, choice);
														}
														catch (NoSuchElementException nse)
														{
														}
													}
												}
												else
												{
													if (type.indexOf('D') >= 0)
													{
														Element dstElem = MapNtpDSTToGranite(data, size);
														tmpElem.addChild("commandType", SettingConsts.DST_ELEM);
														tmpElem.addChild("value", dstElem);
													}
													else
													{
														if (type.indexOf('U') >= 0)
														{
															tmpElem.addChild("commandType", SettingConsts.STRING_ELEM);
															tmpElem.addChild("value", new StringElem(Convert.unicodeByteArrayToString(data)));
														}
														else
														{
															if (type.indexOf('E') >= 0)
															{
																String tmpStr = Format.convertFixStringToAscii(data);
																tmpElem.addChild("commandType", SettingConsts.FIXSTRING_ELEM);
																tmpElem.addChild("value", new StringElem(tmpStr.trim()));
															}
															else
															{
																// Fallback for all other types: the text up to the
																// first null, decoded with the charset chosen by the
																// type's digit and trimmed.
																int strLen = stringLength(data);
																Element sourceEncoding = findEncoding(type);

																String tmpStr = encodeString(device, data, strLen, sourceEncoding);
																tmpElem.addChild("commandType", SettingConsts.STRING_ELEM);
																tmpElem.addChild("value", new StringElem(tmpStr.trim()));
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Keyed by the caller-supplied name, not by the attribute's own name.
		navmValue.addChild(name, tmpElem);
		return navmValue;
	}

	public Element translateReturnCode(Element data) throws NoSuchElementException
	{

		byte[] returnCode = (byte[]) data.objectValue();
		// Only the first byte of the reply is the code; a reply starting with byte 3 looks up code
		// 3.
		int retCode = Convert.byteArrayToInt(returnCode, 0, 1);

		return translateReturnCode(retCode);
	}

	public Element translateReturnCode(int retCode) throws NoSuchElementException
	{

		Element tmpElem = new MapElem();
		String returnMap = null;
		try
		{
			// The code is used as the child key of the "Navm Return Codes" table, and the string
			// found there becomes a key in the result set to YES_ELEM.
			Element temp = ObjectStore.getAttribute("NavmData");
			Element returnCodesData = temp.getChild("Navm Return Codes");
			Element returnCodeElem = returnCodesData.getChild(retCode);
			returnMap = returnCodeElem.stringValue();
			tmpElem.addChild(returnMap, SettingConsts.YES_ELEM);
		}
		catch (NoSuchElementException ne)
		{
			// Codes missing from the table are reported under errorFlags.unknown, with the numeric
			// code as value.
			tmpElem.addChild("errorFlags.unknown", new IntegerElem(retCode));
		}
		return tmpElem;
	}

	protected Element findIntValue(String tree, int value) throws NoSuchElementException
	{
		// Reverse lookup in the NavmData table named tree: returns the key of the first entry
		// whose integer equals value, and throws when none does.
		Element treeElem = ObjectStore.getAttribute("NavmData");
		Element server = treeElem.getChild(tree);
		String key;
		ElementIterator iter = server.iterator();
		while (iter.hasNext())
		{
			key = iter.nextName();
			if (iter.next().intValue() == value)
			{
				return new StringElem(key);
			}
		}
		throw new NoSuchElementException(new StringBuffer("find: ").append(tree).toString());
	}

	protected Element integerChoiceMask(String tree, int mask) throws NoSuchElementException
	{
		return integerChoiceMask(tree, (long) mask);
	}

	protected Element integerChoiceMask(String tree, long mask) throws NoSuchElementException
	{
		Element maskElem = new MapElem();
		Element treeElem = ObjectStore.getAttribute("NavmData");
		Element server = treeElem.getChild(tree);
		String key;
		ElementIterator iter = server.iterator();
		while (iter.hasNext())
		{
			key = iter.nextName();
			long value = iter.next().numberValue().longValue();
			// An entry counts as yes when all of its bits are set in mask: with mask 5, an entry
			// of 4 is yes, 2 is no, and 0 is always yes.
			if ((value & mask) == value)
			{
				maskElem.addChild(SettingConsts.YES_ELEM, key);
			}
			else
			{
				maskElem.addChild(SettingConsts.NO_ELEM, key);
			}
		}
		// Only reached while empty when the named table has no entries at all.
		if (maskElem.getNumChildren() == 0)
		{
			throw new NoSuchElementException(new StringBuffer().append("integerChoiceMask: ").append(tree).append(", ").append(mask).toString());
		}
		return maskElem;
	}

	protected Element searchRangeForString(Element map, String value) throws NoSuchElementException
	{
		Element min;
		Element max;
		try
		{
			// A missing bound is stored as -1, meaning unbounded on that side; because -1 is the
			// marker, a real bound of -1 also reads as absent.
			min = map.getChild("_min");
		}
		catch (NoSuchElementException nse)
		{
			min = new IntegerElem(-1);
		}
		try
		{
			max = map.getChild("_max");
		}
		catch (NoSuchElementException nse)
		{
			max = new IntegerElem(-1);
		}
		// A non-numeric value throws NumberFormatException; the returned text is the parsed
		// number, so "007" comes back as "7".
		int tmpInt = Integer.parseInt(value);

		// Both bounds missing rejects every value; with only _min 1, "0" is rejected and "5"
		// accepted.
		if (-1 == min.intValue())
		{
			if ((-1 == max.intValue()) || (tmpInt > max.intValue()))
			{
				throw new NoSuchElementException(new StringBuffer().append("find: ").append(map.getName()).append(".").append(value).toString());
			}
			return new StringElem(Integer.toString(tmpInt));
		}
		else
		{
			if (-1 == max.intValue())
			{
				if ((-1 == min.intValue()) || (tmpInt < min.intValue()))
				{
					throw new NoSuchElementException(new StringBuffer().append("find: ").append(map.getName()).append(".").append(value).toString());
				}
				return new StringElem(Integer.toString(tmpInt));
			}
			else
			{
				if ((tmpInt < min.intValue()) || (tmpInt > max.intValue()))
				{
					throw new NoSuchElementException(new StringBuffer().append("find: ").append(map.getName()).append(".").append(value).toString());
				}
				return new StringElem(Integer.toString(tmpInt));
			}
		}
	}

	protected Element searchRange(Element map, int value) throws NoSuchElementException
	{
		// Same bound rules as searchRangeForString, but the bounds are found by scanning the map's
		// entries instead of direct lookups.
		int min = -1;
		int max = -1;
		ElementIterator iter = map.iterator();
		while (iter.hasNext())
		{
			String key = iter.nextName();

			if (key.equals("_min"))
			{
				min = iter.next().intValue();
			}
			else
			{
				if (key.equals("_max"))
				{
					max = iter.next().intValue();
				}
				else
				{
					// Every other entry must still be consumed so the iterator moves on to the
					// next key.
					iter.next();
				}
			}
		}
		if (-1 == min)
		{
			if ((-1 == max) || (value > max))
			{
				throw new NoSuchElementException(new StringBuffer("find: ").append(map.getName()).toString());
			}
			return new StringElem(Integer.toString(value));
		}
		else
		{
			if (-1 == max)
			{
				if ((-1 == min) || (value < min))
				{
					throw new NoSuchElementException(new StringBuffer("find: ").append(map.getName()).toString());
				}
				return new StringElem(Integer.toString(value));
			}
			else
			{
				if ((value < min) || (value > max))
				{
					throw new NoSuchElementException(new StringBuffer("find: ").append(map.getName()).toString());
				}
				return new StringElem(Integer.toString(value));
			}
		}
	}

	protected Element findRangeIntValue(String tree, int value) throws NoSuchElementException
	{
		// Applies searchRange to the NavmData table named tree, returning value as text when it is
		// in range.
		Element treeElem = ObjectStore.getAttribute("NavmData");
		Element server = treeElem.getChild(tree);
		return searchRange(server, value);
	}

	protected Element MapStringToStringVal(Element headElem, String stringName) throws NoSuchElementException
	{
		String name;
		String value;
		ElementIterator iter = headElem.iterator();
		// The first entry named stringName wins; its value is returned in string form.
		while (iter.hasNext())
		{
			name = iter.nextName();
			value = iter.next().stringValue();
			if (name.equals(stringName))
			{
				return new StringElem(value);
			}
		}
		throw new NoSuchElementException(new StringBuffer("find: ").append(headElem.getName()).toString());

	}

	protected Element MapGraniteToNtpDST(Element dstMap, int size) throws NoSuchElementException
	{
		String dateTime = new String();
		String tmpStr = dstMap.getChild("Day Of Month").stringValue();
		// Day Of Month 0 is written as "F" and 6 as "L"; other values are copied as they are.
		if (Integer.parseInt(tmpStr) == 0)
		{
			tmpStr = "F";
		}
		else
		{
			if (Integer.parseInt(tmpStr) == 6)
			{
				tmpStr = "L";
			}
		}
		dateTime = tmpStr;

		tmpStr = dstMap.getChild("Day Of Week").stringValue();
		dateTime = new StringBuffer().append(dateTime).append(tmpStr).toString();

		tmpStr = dstMap.getChild("Month").stringValue();
		tmpStr = Format.pad(tmpStr, '0', 2, true);
		dateTime = new StringBuffer().append(dateTime).append(tmpStr).toString();

		tmpStr = dstMap.getChild("Hour").stringValue();
		tmpStr = Format.pad(tmpStr, '0', 2, true);
		dateTime = new StringBuffer().append(dateTime).append(tmpStr).toString();

		tmpStr = dstMap.getChild("Minute").stringValue();
		tmpStr = Format.pad(tmpStr, '0', 2, true);
		dateTime = new StringBuffer().append(dateTime).append(tmpStr).toString();

		tmpStr = dstMap.getChild("Second").stringValue();
		tmpStr = Format.pad(tmpStr, '0', 2, true);
		dateTime = new StringBuffer().append(dateTime).append(tmpStr).toString();

		// Day Of Week is copied as is and the four time fields are zero-padded to two digits: Day
		// Of Month 6, Day Of Week 1, Month 3, Hour 2, Minute 0, Second 0 give "L103020000", then
		// padded with spaces to size.
		return new StringElem(Format.pad(dateTime, ' ', size, false));
	}

	protected Element MapNtpDSTToGranite(byte[] data, int size) throws NoSuchElementException
	{
		Element DSTMap = new MapElem();

		// Reverses MapGraniteToNtpDST by fixed character positions, using the platform default
		// charset; the text needs at least 10 characters, and "L103020000" gives back Day Of Month
		// 6, Day Of Week 1, Month 3, Hour 2, Minute 0, Second 0.
		String tmpStr = new String(data, 0, size);
		String DID = tmpStr.substring(0, 1);
		// 'F' or 'L' in either case maps back to 0 or 6; any other first character must be a digit
		// or parseInt throws.
		if (DID.equalsIgnoreCase("f"))
		{
			DID = "0";
		}
		else
		{
			if (DID.equalsIgnoreCase("l"))
			{
				DID = "6";
			}
		}
		DSTMap.addChild("Day Of Month", new IntegerElem(Integer.parseInt(DID)));
		DID = tmpStr.substring(1, 2);
		DSTMap.addChild("Day Of Week", new IntegerElem(Integer.parseInt(DID)));
		DID = tmpStr.substring(2, 4);
		DSTMap.addChild("Month", new IntegerElem(Integer.parseInt(DID)));
		DID = tmpStr.substring(4, 6);
		DSTMap.addChild("Hour", new IntegerElem(Integer.parseInt(DID)));
		DID = tmpStr.substring(6, 8);
		DSTMap.addChild("Minute", new IntegerElem(Integer.parseInt(DID)));
		DID = tmpStr.substring(8, 10);
		DSTMap.addChild("Second", new IntegerElem(Integer.parseInt(DID)));
		return DSTMap;
	}

	/** Determine the string length in a byte array (until null char). */
	public static int stringLength(byte[] array)
	{
		// With bytes {0x41, 0x42, 0, 0x43} the result is 2; an array with no zero byte returns its
		// full length.
		int result = 0;
		while ((result < array.length) && (array[result] != 0))
		{
			result++;
		}
		return result;
	}

	public static Element findEncoding(String type)
	{
		StringElem sourceEncoding;
		// '1' is tested before '2', so a type holding both digits gets the general encoding.
		if (type.indexOf('1') >= 0)
		{
			// general encoding
			sourceEncoding = _GENERAL;
		}
		else
		{
			if (type.indexOf('2') >= 0)
			{
				// display encoding
				sourceEncoding = _DISPLAY;
			}
			else
			{
				sourceEncoding = _DEFAULT;
			}
		}
		return sourceEncoding;
	}

	public static String encodeString(Element device, byte[] data, int strLen, Element sourceEncoding)
	{
		return encodeString(device, data, 0, strLen, sourceEncoding);
	}

	public static String encodeString(Element device, byte[] data, int offset, int strLen, Element sourceEncoding)
	{
		String tmpStr;
		try
		{
			// The device is asked for a charset name for the selector; any failure, including an
			// unsupported charset name, falls back to the platform default charset.
			Element encodingObject = ObjectStore.callMethod(device, "getEncoding", new ListElem().add(sourceEncoding));
			tmpStr = new String(data, offset, strLen, encodingObject.stringValue());
		}
		catch (Exception e)
		{
			tmpStr = new String(data, offset, strLen);
		}
		return tmpStr;
	}

	protected Element parseContainerQuery(Element device, byte[] data)
	{
		Element rc = NullElem.getInstance();
		NpaDataInputStream npaStream = new NpaDataInputStream(new ByteArrayInputStream(data), device);
		try
		{
			// The reply starts with a count byte followed by that many bitfield bytes; the rest of
			// the stream is left for scannerStatus.
			int numberOfBytes = npaStream.readUnsignedByte();
			byte[] bytes = new byte[numberOfBytes];
			for (int i = 0; i < numberOfBytes; i++)
			{
				bytes[i] = (byte) (npaStream.readUnsignedByte() & 0xff);
			}
			// Bit 0 of bitfield byte 4 marks a scanner status; a bitfield shorter than five bytes
			// lands in the catch below and yields NullElem.
			try
			{
				//*************************
				// Crude implementation to determine what kind
				// of message we got from container device
				//*************************
				if ((bytes[4] & 1) != 0)
				{
					return scannerStatus(device, npaStream);
				}
				else
				{
					//Log
					ObjectModel.logWithDevice(device, "objectModel.alert", Severity.INFORMATION, new StringBuffer("\nExtended Alert not recognized. Encoded bitfield follows:\n").append(Format.byteArrayToString(bytes)).toString());
				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				// bitfield too short, ignore
			}

		}
		catch (Exception e)
		{
			// Read failures, such as a reply shorter than its count byte claims, are logged with
			// the raw bytes and yield NullElem.
			ObjectModel.logWithDevice(device, "objectModel", Severity.ERROR, new StringBuffer("\n").append(Format.byteArrayToString(data)).toString(), e);
		}
		return rc;
	}

	private void generateCodeLevel(Element device, Element tmpElem, byte[] data)
	{
		// scheme 2 pads each of the first three bytes to two digits,
		// any other scheme prints them as plain numbers, separated by periods
		int schemeID = 1;
		String codeLevelScheme;
		try
		{
			// A device without capabilities._codeLevelScheme keeps scheme 1.
			Element capabilities = device.getChild("capabilities");
			Element level = capabilities.getChild("_codeLevelScheme");
			schemeID = level.intValue();
		}
		catch (NoSuchElementException e)
		{
			// keep the default scheme
		}
		// Bytes are masked to 0..255, so 0xC8 prints as 200; bytes 3, 10, 5 give "03.10.05" under
		// scheme 2 and "3.10.5" otherwise.
		if (schemeID == 2)
		{
			codeLevelScheme = Format.pad(Integer.toString(data[0] & 0xff), '0', 2, true);
			codeLevelScheme = new StringBuffer().append(codeLevelScheme).append(".").toString();
			codeLevelScheme = new StringBuffer().append(codeLevelScheme).append(Format.pad(Integer.toString(data[1] & 0xff), '0', 2, true)).toString();
			codeLevelScheme = new StringBuffer().append(codeLevelScheme).append(".").toString();
			codeLevelScheme = new StringBuffer().append(codeLevelScheme).append(Format.pad(Integer.toString(data[2] & 0xff), '0', 2, true)).toString();
		}
		else
		{
			codeLevelScheme = new StringBuffer().append(data[0] & 0xff).append(".").toString();
			codeLevelScheme = new StringBuffer().append(codeLevelScheme).append(data[1] & 0xff).toString();
			codeLevelScheme = new StringBuffer().append(codeLevelScheme).append(".").toString();
			codeLevelScheme = new StringBuffer().append(codeLevelScheme).append(data[2] & 0xff).toString();
		}
		tmpElem.addChild("commandType", SettingConsts.STRING_ELEM);
		tmpElem.addChild("value", new StringElem(codeLevelScheme));
	}

	private Element scannerStatus(Element device, NpaDataInputStream npaStream) throws IOException
	{
		Element returnElem;
		// The next block read from the stream is parsed as a container, then reshaped with the
		// device's _containerParseDataScannerStatus transform tree.
		byte[] scanData = npaStream.readUShortLPData();
		Element tmpElem = Npa.readContainer(device, scanData);
		Element dataTransformElem = device.getChild("_containerParseDataScannerStatus");
		returnElem = DataManipulation.transformElementTree(tmpElem, dataTransformElem, null);
		return returnElem;
	}

	private Element parseAppleTalkZones(byte[] zoneData)
	{
		ListElem tmpElem = new ListElem();
		int startPoint = 0;

		// Names are separated by zero bytes; empty segments between consecutive zeros are skipped
		// and bytes after the last zero are not added, so "A\0\0BC\0D" yields "A" and "BC".
		for (int i = 0; i < zoneData.length; i++)
		{
			if (zoneData[i] == 0)
			{
				if (i - startPoint > 0)
				{
					tmpElem.add(new StringElem(new String(zoneData, startPoint, i - startPoint)));
				}
				startPoint = i + 1;
			}
		}
		return tmpElem;
	}

	public Element appleTalkZonesToNavmFormat(Element responseData, String navmFormatName)
	{
		Element nameMapElem = new MapElem();
		int cnt = 0;

		ByteArrayOutputStream zoneData = new ByteArrayOutputStream();
		try
		{
			byte[] tmpData;
			// Collects children "0.data", "1.data" and so on in order; the loop ends only through
			// an exception, either a missing child or the explicit throw for an empty chunk.
			while (true)
			{
				tmpData = (byte[]) responseData.getChild(new StringBuffer().append(cnt).append(".data").toString()).objectValue();
				if (tmpData.length == 0)
				{
					throw new NoSuchElementException();
				}
				zoneData.write(tmpData);
				cnt++;
			}
		}
		catch (IOException ie)
		{
		}
		catch (NoSuchElementException ne)
		{
		}

		// Chunks are joined before splitting, so a name spread across two chunks comes out whole.
		byte[] tmpData = zoneData.toByteArray();
		Element zoneTree = parseAppleTalkZones(tmpData);
		// The result map's single child, named navmFormatName, holds the list of zone names.
		nameMapElem.addChild(navmFormatName, zoneTree);
		return nameMapElem;
	}
}
