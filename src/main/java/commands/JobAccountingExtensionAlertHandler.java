/*
 * Decodes a binary job accounting record, taken as a byte array from the alert's "data" child,
 * into a tree of map elements that is attached to the alert as "jobAccounting". eval reads each
 * field in a fixed order through one NpaDataInputStream, so every read advances the position the
 * next field depends on. Per-description counts are gathered in a first loop and completed by a
 * second loop over the same indices later in the record. parseUserDefinedData then splits the
 * length-prefixed user string into named entries using the shared _keyMap table.
 */
package commands;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NumberElem;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import util.io.NpaDataInputStream;

public class JobAccountingExtensionAlertHandler extends OperationElem {

	/**
	 * Maps the two-letter keys of the user-defined string to child names; a segment whose key is
	 * not listed is added to "other".
	 */
	private static Hashtable _keyMap = new Hashtable();
	static {
		_keyMap.put("HT", "hostName");
		_keyMap.put("UR", "userName");
		_keyMap.put("SC", "sourceProtocol");
		_keyMap.put("JN", "jobName");
		_keyMap.put("QU", "queueName");
		_keyMap.put("AN", "accountNumber");
	}

	/**
	 * This is the method that is implemented to do some useful work. The
	 * argument e contains the primitive 'type-safe' object we are
	 * manipulating. The alert, with the parsed job accounting data added
	 * under "jobAccounting", is returned.
	 */
	public Element eval(Element e, ListElem args) throws ObjectStoreException {

		// Child 0 is handed to the stream; child 1 is the alert, which must hold a byte array
		// under "data" or the cast fails before any parsing.
		Element c = args.getChild(0);
		Element alert = args.getChild(1);
		byte[] data = (byte[]) alert.getChild("data").objectValue();
		NpaDataInputStream dataIn = new NpaDataInputStream(
				new ByteArrayInputStream(data), c);

		Element jobInfo = new MapElem();

		// Milliseconds are rounded to the nearest second: 1,499 ms gives (1499 + 500) / 1000 = 1,
		// and 1,500 ms gives 2.
		long timeInSeconds = new GregorianCalendar().getTime().getTime();
		timeInSeconds = (timeInSeconds + 500L) / 1000L;
		long timeUtc = (timeInSeconds + 2208988799L);

		jobInfo.addChild("timeUtc", new NumberElem(new Long(timeUtc)));

		try {
			// This count drives both per-description loops, so both must read the same number of
			// blocks for the fields after them to line up.
			int numberOfPds = dataIn.readUnsignedByte();
			/* number of pdl descriptions */
			int interpreterId = dataIn.readUnsignedByte();
			/* interpreter identity */
			jobInfo.addChild("interpreterId", new IntegerElem(interpreterId));

			int jobId = dataIn.readUnsignedShort();
			jobInfo.addChild("jobId", new IntegerElem(jobId));

			int jobDuration = dataIn.readUnsignedShort();
			jobInfo.addChild("jobDurationInSeconds", new IntegerElem(
					jobDuration));

			Element inputId = new MapElem();

			// Indices start at 1, so the children are named 1 to numberOfPds; a count of zero
			// leaves inputId empty.
			for (int idx = 1; idx <= numberOfPds; idx++) {
				Element pdlDescription = new MapElem();

				long sheetCount = dataIn.readUnsignedInt();
				pdlDescription.addChild("sheetCount", new NumberElem(new Long(
						sheetCount)));

				long impressionsCount = dataIn.readUnsignedInt();
				pdlDescription.addChild("impressionCount", new NumberElem(
						new Long(impressionsCount)));

				long colorImpressionsCount = dataIn.readUnsignedInt();

				inputId.addChild(idx, pdlDescription);
			}

			jobInfo.addChild("inputId", inputId);

			/** Reserved */
			dataIn.skipBytes(2);

			int portId = dataIn.readUnsignedByte();
			jobInfo.addChild("portId", new IntegerElem(portId));

			String userDefinedData = dataIn.readLPString();

			Element userDefinedDataPart = new MapElem();
			jobInfo.addChild("userDefinedData", userDefinedDataPart);
			userDefinedDataPart.addChild("userDefinedString", new StringElem(
					userDefinedData));
			// Called after the raw string is stored because the parser reads it back from the map,
			// not from a parameter.
			parseUserDefinedData(userDefinedDataPart);

			String serialNumber = dataIn.readLPString();
			jobInfo.addChild("serialNumber", new StringElem(serialNumber));

			long jobSizeInBytes = dataIn.readUnsignedInt();
			jobInfo.addChild("jobSizeInBytes", new NumberElem(new Long(
					jobSizeInBytes)));

			// The second pass looks up the map made for each index in the first pass and adds the
			// sum of two counts, e.g. 3 and 2 give a colorSheetCount of 5.
			for (int idx = 1; idx <= numberOfPds; idx++) {
				Element inputChild = inputId.getChild(idx);
				/** Reserved */
				dataIn.readUnsignedShort();

				long printerLassColorImpressions = dataIn.readUnsignedInt();
				long printerLassAutoColorImpressions = dataIn.readUnsignedInt();
				inputChild.addChild("colorSheetCount", new NumberElem(new Long(
						printerLassColorImpressions
								+ printerLassAutoColorImpressions)));
			}

			int version = dataIn.readUnsignedByte();
			jobInfo.addChild("tonerTallyVersion", new IntegerElem(version));

			int tonerTallyRecordCount = dataIn.readUnsignedByte();

			dataIn.readUnsignedByte(); // Skip reserved

			Element supplyId = new MapElem();

			for (int idx = 0; idx < tonerTallyRecordCount; idx++) {
				Element supplyChild = new MapElem();
				int color = dataIn.readUnsignedByte();
				long tonerTally = dataIn.readUnsignedInt();
				supplyChild.addChild("tonerCount", new NumberElem(new Long(
						tonerTally)));
				supplyId.addChild(color, supplyChild);
			}
			jobInfo.addChild("supplyId", supplyId);

			int stapleCount = dataIn.readUnsignedShort();
			jobInfo.addChild("stapleFailures", new IntegerElem(stapleCount));

			int numberOfOuputBins = dataIn.readUnsignedShort();
			jobInfo.addChild("outputBinsUsed", new IntegerElem(
					numberOfOuputBins));

			int outputBinOverflow = dataIn.readUnsignedByte();
			jobInfo.addChild("outputBinOverflow", new IntegerElem(
					outputBinOverflow));

			int outputBinOverflowNumber = dataIn.readUnsignedByte();
			jobInfo.addChild("outputOverflowBinNumber", new IntegerElem(
					outputBinOverflowNumber));

			int nUpness = dataIn.readUnsignedShort();
			jobInfo.addChild("nUpness", new IntegerElem(nUpness));

			/** Reserved */
			dataIn.skipBytes(4);
		} catch (EOFException ex) {
			// Ignore unexpected end of file exceptions
		} catch (IOException ex2) {
			// Other exceptions are logged
			log.write("objectModel", Severity.ERROR,
					"JobAccountingExtensionAlertHandler.eval()", ex2);
		}

		// Reached after an end of stream or a logged error too, so the alert then carries only the
		// fields read before the stream stopped.
		alert.addChild("jobAccounting", jobInfo);
		return alert;
	}

	/**
	 * Splits on ';' and each segment on ':'. For "UR:bob:x;ZZ:1", UR becomes userName "bob:x",
	 * because nextToken("") returns the rest ":x". ZZ is unknown, so "ZZ:1" goes to "other".
	 */
	public static void parseUserDefinedData(Element userDefinedDataPart) {

		String data = userDefinedDataPart.getChild("userDefinedString")
				.stringValue();
		String otherStuff = new String();
		// now parse the string
		final String KEY_VALUE_SEPARATOR = ":";
		StringTokenizer tokenizer = new StringTokenizer(data, ";");
		String current;
		while (tokenizer.hasMoreElements()) {
			current = (String) tokenizer.nextElement();
			try {
				StringTokenizer tokenizer2 = new StringTokenizer(current,
						KEY_VALUE_SEPARATOR);
				String key = tokenizer2.nextToken();
				if (_keyMap.containsKey(key)) {
					String value;
					try {
						value = tokenizer2.nextToken();
						try {
							// Called with an empty delimiter set, it returns the rest of the
							// segment, keeping any further ':' characters in the value.
							value += tokenizer2.nextToken("");
						} catch (Exception e2) {
						}
					} catch (Exception e1) {
						// A known key with no value, such as "UR", is stored as an empty string.
						value = "";
					}
					userDefinedDataPart.addChild((String) _keyMap.get(key),
							new StringElem(value));
				} else {
					throw new NoSuchElementException();
				}
			} catch (Exception e) {
				// Segments that are not recognized are joined with no separator, so "A;B" adds
				// "AB".
				otherStuff += current;
			}
		}
		userDefinedDataPart.addChild("other", new StringElem(otherStuff));
	}
}
