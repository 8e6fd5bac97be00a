/*
 * Decodes the binary payload in an alert's "data" child into element trees attached to the alert:
 * device status lists, job accounting records or scanner status. eval skips a header whose first
 * byte gives its length, then reads an entry count; each entry starts with a bit field of that
 * same length, and the bit field selects which decoder reads the next block. The device-status
 * path maps the low four bits of the bit field's third byte to an alert type, rejects stale
 * sequence numbers kept per type on the device, and rebuilds a time-ordered status list. A
 * one-permit semaphore stored on the device serializes decoding for that device.
 */
package commands;

import core.BooleanElem;
import core.CompositeElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.SemaphoreElem;
import core.StringElem;

import graphics.MapGraphicId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.GregorianCalendar;

import logging.Severity;
import logging.log;

import util.DataManipulation;
import util.Format;
import util.Npa;
import util.ObjectModel;
import util.io.NpaDataInputStream;

/**
 * Operation invoked with a device and an alert; it returns the enriched alert, or the null element
 * when the alert is dropped.
 */
public class ExtendedAlertHandler extends OperationElem {
	/**
	 * Matched against the low four bits of bitMask[2]. deviceStatus accepts only 1, 2 and 8
	 * exactly, so 4 or a combined value such as 3 ends in NotSupportedException, and eval then
	 * returns the null element.
	 */
	static public interface AlertId {
	    	static int INTERVENTION_REQUIRED = 1;
	    	static int WARNING               = 2;
	    	static int CONFIGURATION_CHANGE  = 4;
	    	static int STATUS                = 8;
	}
	//
	static final Element _ALERT_TYPE_INTERVENTION_REQUIRED = new StringElem("InterventionRequired");
	static final Element _ALERT_TYPE_WARNING               = new StringElem("Warning");
	static final Element _ALERT_TYPE_STATUS                = new StringElem("Status");
	/**
	 * A device status alert of any type marks items whose _alertType is this string for deletion,
	 * together with the items of that alert's own type.
	 */
	static final String  _UNKNOWN                          = "Unknown";
	//
	static final Element _SEVERITY_ERROR                   = new StringElem("Error");
	static final Element _SEVERITY_WARNING                 = new StringElem("Warning");
	static final Element _SEVERITY_OTHER                   = new StringElem("Other");
	/**
	 * Given only to the placeholder item that is added when the rebuilt status list ends up empty.
	 */
	static final Element _SEVERITY_READY                   = new StringElem("Ready");
	//
	@Override
	public Element eval(final Element context, final ListElem arguments) throws ObjectStoreException {
		// Argument 0 is the device and argument 1 the alert, whose "data" child must hold a byte
		// array. The cast below runs before the try, so a failure there propagates out of eval
		// instead of being logged.
		final Element device = arguments.getChild(0);
		Element alert = arguments.getChild(1);
		//
		final byte [] data = (byte[]) alert.getChild("data").objectValue();
		final NpaDataInputStream s = new NpaDataInputStream(new ByteArrayInputStream(data), device);
		try {
			// Held for the whole decode and released in finally, so alerts for one device update
			// its _alertSequenceNumbers and status lists one at a time.
			acquireMutualExclusion(device);
			// The header length also sets the size of each entry's bit field. With a length of 5,
			// the header's 5 bytes are skipped and every entry then starts with 5 mask bytes.
			final int headerLen = s.readUnsignedByte();
			s.skipBytes(headerLen);
			final int statusCount = s.readUnsignedByte();
			for (int statusInd = 0;  statusInd < statusCount;  statusInd++) {
				final byte [] bitMask = new byte[headerLen];
				for (int i = 0;  i < headerLen;  i++) {
					bitMask[i] = (byte)(s.readUnsignedByte() & 0xff);
				}
				try {
					// Checks run in a fixed order and the first hit wins: a nonzero low nibble of
					// byte 2 means device status, otherwise bit 0 of byte 1 means job accounting,
					// otherwise bit 0 of byte 4 means scanner status. A bit field shorter than the
					// byte being tested throws into the handler below.
					if ((bitMask[2] & 0xf) != 0) {
						boolean extended = false;
						// Only commands whose name ends in ".Extended" get the sequence-number
						// check and the suppression of unchanged device status.
						if (((Command)alert).getCommand().endsWith(".Extended")) {
							extended = true;
						}
						try {
							alert = deviceStatus(device, alert, s, bitMask[2] & 0xf, extended);
						} catch (NotSupportedException e) {
							// An unsupported type, an unparseable container, an out-of-order
							// sequence number or an unchanged status each drop the whole alert;
							// the finally block still releases the semaphore.
							return NullElem.getInstance();
						}
					} else if ((bitMask[1] & 0x01) != 0) {
						alert.addChild("jobAccounting", jobAccounting(device, s));
					} else if ((bitMask[4] & 0x01) != 0) {
						alert.addChild("scannerStatus", scannerStatus(device, s));
					} else {
						if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.alert")) {
							ObjectModel.logWithDevice(device, "objectModel.alert", Severity.INFORMATION,
							                          "\nExtended Alert not recognized. Encoded bitfield follows:\n" + Format.byteArrayToString(bitMask));
						}
						// An unrecognized entry also drops the whole alert, including anything
						// decoded from earlier entries.
						return NullElem.getInstance();
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					// Bit field too short for this check; go on with the next entry.
				}
			}
		} catch (Exception e) {
			// Any other failure logs the raw payload in hex and falls through, so the alert is
			// returned with whatever entries were decoded before the failure.
			ObjectModel.logWithDevice(device, "objectModel", Severity.ERROR, "\n" + Format.byteArrayToString(data), e);
		} finally {
			releaseMutualExclusion(device);
		}
		try {
			// Removing the raw bytes leaves only decoded children on the returned alert; a failure
			// here is ignored and the alert is still returned.
			alert.removeChild("data");
			if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.alert")) {
				ObjectModel.logWithDevice(device, "objectModel.alert", Severity.INFORMATION, alert.print("Extended Alert Received:"));
			}
		} catch (ObjectStoreException o) {
			// ignore
		}
		return alert;
	}
	/**
	 * Reads the next block, parses it as a container and reshapes it with the device's job
	 * accounting template, then normalizes fields. Each step below is skipped when its field is
	 * absent.
	 */
	public static Element jobAccounting(final Element device, final NpaDataInputStream s) throws IOException {
		Element data = DataManipulation.transformElementTree(Npa.readContainer(device, s.readUShortLPData()),
		                                                     device.getChild("_containerParseDataJobAccounting"), null);
		try {
			JobAccountingExtensionAlertHandler.parseUserDefinedData(data.getChild("userDefinedData"));
		} catch (final Exception e1) {
			// Ignore
		}
		try {
			long duration = ((Number) data.removeChild("jobDurationInMilliSeconds").objectValue()).longValue();
			// Rounds milliseconds to the nearest second: 1499 gives 1 and 1500 gives 2.
			duration = (duration + 500L) / 1000L;
			data.addChild("jobDurationInSeconds", new NumberElem(new Long(duration)));
		} catch (final NoSuchElementException e1) {
			// Ignore.
		}
		try {
			// A timestamp is filled in only when the record has a jobId but no timeUtc of its own.
			data.getChild("jobId");
			try {
				data.getChild("timeUtc");
			} catch (final NoSuchElementException e1) {
				// Takes the current time in milliseconds, rounds it to whole seconds and adds a
				// fixed offset; for example, 1500 ms gives 2 + 2208988799 = 2208988801.
				long timeUtc = (new GregorianCalendar()).getTime().getTime();
				timeUtc += 500L;
				timeUtc /= 1000L;
				timeUtc += 2208988799L;
				data.addChild("timeUtc", new NumberElem(new Long(timeUtc)));
			}
		} catch (final NoSuchElementException e1) {
			// Ignore.
		}
		return data;
	}
	/**
	 * Parses the next block with the device's scanner template. When the current status equals the
	 * marker string tested below, that field is dropped and the device's _statusPing is called
	 * with false.
	 */
	private Element scannerStatus(final Element device, final NpaDataInputStream s) throws IOException
	{
		Element data = DataManipulation.transformElementTree(Npa.readContainer(device, s.readUShortLPData()),
		                                                     device.getChild("_containerParseDataScannerStatus"), null);
		try {
			if ("SMM_CESSNA_INIT".equals(data.getChild("scanner").getChild("currentStatus").stringValue())) {
				data.getChild("scanner").removeChild("currentStatus");
				device.getChild("_statusPing", new ListElem().add(BooleanElem.FALSE));
			}
		} catch (final NoSuchElementException e1) {
			// No current scanner status.
		}
		return data;
	}
	/**
	 * Returns the same alert with _timeOrderedList and deviceStatus added, or throws
	 * NotSupportedException when the alert must be dropped.
	 */
	private Element deviceStatus(final Element device, final Element alert, final NpaDataInputStream s, final int alertIdContribution, final boolean extended) throws IOException
	{
		Element severity;
		Element alertType;
		switch (alertIdContribution) {
		case AlertId.INTERVENTION_REQUIRED:
			severity = _SEVERITY_ERROR;
			alertType = _ALERT_TYPE_INTERVENTION_REQUIRED;
			break;
		case AlertId.WARNING:
			severity = _SEVERITY_WARNING;
			alertType = _ALERT_TYPE_WARNING;
			break;
		case AlertId.STATUS:
			severity = _SEVERITY_OTHER;
			alertType = _ALERT_TYPE_STATUS;
			break;
		default:
			// We don't support other status alert types.
			throw new NotSupportedException();
		}
		// Ensure the sequence number is an ever increasing value.
		final byte[] containerBytes = s.readUShortLPData();
		Element container;
		try {
			container = DataManipulation.transformElementTree(Npa.readContainer(device, containerBytes),
			                                                  device.getChild("_containerParseDataDeviceStatus"),
			                                                  null);
		} catch (final ObjectStoreException e) {
			// If we don't parse it, we don't have a sequence number.
			ObjectModel.logWithDevice(device, "objectModel", Severity.WARNING, "Received unexpected DSA.", e);
			// An unparsed container has no sequence number to check, so the alert is dropped
			// rather than applied.
			throw new NotSupportedException();
		}
		// Read as an unsigned 32-bit value, so -1 becomes 4294967295 before the comparison.
		final long currentSequenceNumber = container.getChild("sequenceNumber").numberValue().longValue() & 0x00000000ffffffffL;
		// Holds the last accepted sequence number for each alert type name, so Warning and Status
		// alerts are ordered independently.
		final Element alertSequenceNumbers = device.getChild("_alertSequenceNumbers");
		try {
			// Handle out-of-order DSAs.
			final long previousSequenceNumber = alertSequenceNumbers.getChild(alertType.stringValue()).numberValue().longValue() & 0x00000000ffffffffL;
			// With 10 stored, an extended alert numbered 10 or 9 is rejected, while 11 is accepted
			// and stored. Non-extended alerts are neither checked nor recorded.
			if (extended && currentSequenceNumber <= previousSequenceNumber) {
				// This is an out-of-order DSA, don't update the status.
				ObjectModel.logWithDevice(device, "objectModel._npaStatus", Severity.WARNING,
				                          "Received an out-of-sequence extended DSA, alertType: " + alertType.stringValue() +
				                          ", currentSequenceNumber: " + currentSequenceNumber);
				throw new NotSupportedException();
			}
			if (extended) {
				alertSequenceNumbers.addChild(alertType.stringValue(), new NumberElem(new Long(currentSequenceNumber)));
			}
			convertContainerStatusToGraniteStatus(device, alert, container, alertType, severity);
		} catch (final NoSuchElementException e) {
			// First DSA of this alert type.
			if (extended) {
				alertSequenceNumbers.addChild(alertType.stringValue(), new NumberElem(new Long(currentSequenceNumber)));
			}
			convertContainerStatusToGraniteStatus(device, alert, container, alertType, severity);
		}
		if (extended) {
			// If the calculated status list is the same as the one currently in
			// the NOM, don't notify.
			try {
				// Scanning the names instead of calling getChild means a missing deviceStatus sets
				// found to false rather than throwing. An equal list means nothing changed, so the
				// alert is dropped.
				boolean found = false;
				Element status = device.getChild("status");
				for (ElementIterator i = status.iterator(false);  i.hasNext();  i.next()) {
					if (i.nextName().equals("deviceStatus")) {
						found = true;
						break;
					}
				}
				if (found && alert.getChild("deviceStatus").isDataEqual(status.getChild("deviceStatus"))) {
					throw new NotSupportedException();
				}
			} catch (final NoSuchElementException e) {
				// This just means there's no current status.  Go on and notify.
			}
		}
		return alert;
	}
	private void acquireMutualExclusion(final Element device) {
		// Created on first use with one permit, which makes it a per-device lock; it is driven
		// through callMethod with "acquire" and "release".
		if (!device.hasChild("_extendedAlertSemaphore")) {
			device.addChild("_extendedAlertSemaphore", new SemaphoreElem(1));
		}
		ObjectStore.callMethod(device, "_extendedAlertSemaphore", new ListElem().add("acquire"));
	}
	private void releaseMutualExclusion(final Element device) {
		ObjectStore.callMethod(device, "_extendedAlertSemaphore", new ListElem().add("release"));
	}
	/**
	 * A list already on the alert comes from an earlier device-status entry in the same payload,
	 * so later entries build on it; otherwise the device's current list is cloned as the base. The
	 * rebuilt list replaces _timeOrderedList on the alert, and StatusAlertHandler generates
	 * deviceStatus from it.
	 */
	private void convertContainerStatusToGraniteStatus(final Element device, final Element alert, final Element container, final Element alertType, final Element severity)
	{
		ListElem thisTimeOrderedList;
		//
		// If the alert carries its own _timeOrderedList, use this as the basis of updating.  Otherwise,
		// take a copy of the current list.
		try {
			if (alert.hasChild("_timeOrderedList")) {
				thisTimeOrderedList = (ListElem)alert.getChild("_timeOrderedList");
			} else {
				thisTimeOrderedList = (ListElem)device.getChild("status").getChild("_timeOrderedList").clone();
			}
		} catch (final NoSuchElementException e) {
			// Same fallback as the else branch, used when the lookup on the alert throws.
			thisTimeOrderedList = (ListElem)device.getChild("status").getChild("_timeOrderedList").clone();
		}
		final ListElem statusList = (ListElem) buildStatusList(device,
		                                                       container,
		                                                       thisTimeOrderedList,
		                                                       alertType,
		                                                       severity);
		//
		alert.addChild("_timeOrderedList",
		               statusList);
		alert.addChild("deviceStatus",
		               StatusAlertHandler.generateDeviceStatusList(statusList));
	}
	/**
	 * Rebuilds the list in place in three passes: mark this type's items and Unknown items for
	 * deletion, add or unmark an item for each condition, then remove whatever is still marked.
	 * For example, given a Warning item A and a Status item B, a Warning alert that repeats A
	 * unmarks A so it keeps its position, leaves B alone and appends any new items at the end.
	 */
	private Element buildStatusList(final Element device, final Element container, final ListElem timeOrderedList, final Element alertType, final Element severity) {
		// For debugging:
		ObjectModel.logWithDevice(device, "objectModel._npaStatus", Severity.INFORMATION,
								  "DSA: " + alertType.stringValue() + ", severity: " + severity.stringValue());
		ObjectModel.logWithDevice(device, "objectModel._npaStatus", Severity.INFORMATION,
								  util.ObjectModel.print(container, "DSA Container"));
		for (int i = 0, length = timeOrderedList.getNumChildren();  i < length;  i++) {
			final Element child = timeOrderedList.getChild(i);
			if (child.getChild("_alertType").stringValue().equals(alertType.stringValue()) ||
				child.getChild("_alertType").stringValue().equals(_UNKNOWN)) {
				child.addChild(BooleanElem.TRUE, "_toBeDeleted");
			}
		}
		try {
			// Conditions are numbered children "1_condition", "2_condition" and so on. The loop
			// stops at the first missing number, which the outer catch treats as the end.
			for (int i = 1;  ;  i++) {
				final Element c = container.getChild(i + "_condition");
				// Both values are masked to 0-255 before they are used as lookup keys.
				final int location = c.getChild("location").intValue() & 0xff;
				final int alertCode = c.getChild("alertCode").intValue() & 0xff;
				Element id;
				try {
					id = c.getChild("id");
				} catch (NoSuchElementException e) {
					id = null;
				}
				Element statusItem;
				// Without an id, only the pattern table is used. Otherwise fixedId is tried, then
				// npaId, then textKeyFromRdc, and the first that yields an item wins; if all three
				// fail, the last exception is rethrown.
				if (id == null) {
					statusItem = newStatusItem(device, location, alertCode);
				} else {
					try {
						// Fixed Id.
						statusItem = newStatusItem(device, location, id.getChild("fixedId").intValue() & 0xff, alertCode, true);
					} catch (final ObjectStoreException e1) {
						try {
							// NPA Id.
							statusItem = newStatusItem(device, location, id.getChild("npaId").intValue() & 0xff, alertCode, false);
						} catch (final ObjectStoreException e2) {
							try {
								// Text Id.
								statusItem = newStatusItem(device, location, id.getChild("textKeyFromRdc").stringValue(), alertCode);
							} catch (final ObjectStoreException e3) {
								// Something is wrong with this status item.
								ObjectModel.logWithDevice(device, "objectModel._npaStatus", Severity.ERROR,
														  "Unable to determine an ID from DSA: " + i + ", location: " + location + ", alertCode: " + alertCode);
								throw e3;
							}
						}
					}
					// Add any optional identifiers to the Status item.
					addOptionalIdentifiers(statusItem, id);
				}
				// Severity and type come from the alert, not the condition. Because findStatusItem
				// ignores severity, a matched existing item keeps its old severity.
				statusItem.addChild("severity",
				                    severity);
				statusItem.addChild("_alertType",
				                    alertType);
				try {
					// Use the graphic ID carried by the condition, otherwise look one up.
					statusItem.addChild("graphicId",
					                    c.getChild("graphicId"));
				} catch (final NoSuchElementException e) {
					MapGraphicId.setGraphicId(device, statusItem);
				}
				// Items with an empty message id are never added, though they still go through
				// lookup. Offline items are raised to Error whatever the alert's severity.
				if (statusItem.getChild("messageId").stringValue().length() != 0) {
					// Special condition for Offline status alerts.
					if ("Offline".equals(statusItem.getChild("messageId").stringValue())) {
						statusItem.addChild("severity",
						                    _SEVERITY_ERROR);
					}
					// Find a match, if any, in the current status list.
					Element existingItem = findStatusItem(timeOrderedList, statusItem);
					// A match keeps the existing item and its position by clearing its deletion
					// mark; the new item is appended only when nothing matches.
					if (existingItem != null) {
						existingItem.addChild(BooleanElem.FALSE, "_toBeDeleted");
					} else {
						timeOrderedList.add(statusItem);
					}
				}
			}
		} catch (NoSuchElementException e) {
			// no more conditions
		}
		// Remove any item marked for deletion.
		for (int i = timeOrderedList.getNumChildren() - 1;  i >= 0;  i--) {
			// Walks backwards so that removing an item does not shift the indices still to be
			// visited.
			if (timeOrderedList.getChild(i).getChild("_toBeDeleted").booleanValue()) {
				timeOrderedList.removeChild(i);
			}
		}
		// An empty result is replaced by one Ready placeholder item with a graphic id, so the
		// returned list is never empty.
		if (timeOrderedList.getNumChildren() == 0) {
			timeOrderedList.add(ObjectStore.instantiate("StatusItem", new ListElem().add(2).add("Ready|||IDO_NONE")));
			timeOrderedList.getChild(0).addChild("severity",
					                             _SEVERITY_READY);
			MapGraphicId.setGraphicId(device, timeOrderedList.getChild(0));
		}
		return timeOrderedList;
	}
	/**
	 * A condition without an id gets its message from the pattern table only and is never an exact
	 * match.
	 */
	private static Element newStatusItem(final Element device, final int location, final int alertCode) {
		return initialStatusItemLookup(device, location, alertCode);
	}
	/**
	 * Text id: the message comes from the pattern table, and the text key is stored as locationId
	 * as it stands.
	 */
	private static Element newStatusItem(final Element device, final int location, final String id, final int alertCode) {
		Element statusItem = initialStatusItemLookup(device, location, alertCode);
		statusItem.addChild("locationId",
		                    new StringElem(id));
		return statusItem;
	}
	/**
	 * Fixed or NPA numeric id. When the exact table gave no hit, locationId is filled from the
	 * fixed-id table or from the device configuration instead.
	 */
	private static Element newStatusItem(final Element device, final int location, final int id, final int alertCode, final boolean fixed) {
		Element statusItem = initialStatusItemLookup(device, location, id, alertCode, fixed);
		// If there is not an exact match for location, loc id, and alert code, then we have to check for
		// a more specific loc id match.
		//
		if (!statusItem.getChild("_exactMatch").booleanValue()) {
			lookupIds(device, statusItem, location, id, fixed);
		}
		return statusItem;
	}
	/**
	 * The StatusItem is built from argument 2 and a string that joins the message id, No and the
	 * exact-match flag with |.
	 */
	static Element initialStatusItemLookup(final Element device, final int location, final int alertCode) {
		final String messageId = findAlertCode(ObjectStore.getAttribute(device, "_dsaLookup"), location, alertCode);
		return ObjectStore.instantiate("StatusItem", new ListElem().add(2).add(messageId + "|No|" + BooleanElem.FALSE.stringValue()));
	}
	static Element initialStatusItemLookup(final Element device, final int location, final int id, final int alertCode, final boolean fixed) {
		String msgId;
		BooleanElem exactMatch = BooleanElem.FALSE;
		//
		final String loc = Format.pad(Integer.toHexString(location), '0', 2, true);
		// Keys are built from two-character hex parts padded with '0': location 1, id 10 and alert
		// code 255 give "01" + "0a" + "ff" = "010aff".
		final String locId = loc + Format.pad(Integer.toHexString(id), '0', 2, true);
		final String exactSearchKey = locId + Format.pad(Integer.toHexString(alertCode), '0', 2, true);
		final Element dsaLookup = ObjectStore.getAttribute(device, "_dsaLookup");
		//
		String answer = null;
		// Only fixed ids consult the exact table, and only an exact hit sets _exactMatch true; NPA
		// ids always go to the pattern table.
		if (fixed) {
			answer = findAlertExact(dsaLookup, exactSearchKey);
			if (answer != null) {
				exactMatch = BooleanElem.TRUE;
			} else {
				answer = findAlertCode(dsaLookup, location, alertCode);
			}
		} else {
			answer = findAlertCode(dsaLookup, location, alertCode);
		}
		msgId = answer;
		return ObjectStore.instantiate("StatusItem",
		                               new ListElem().add(2).add(msgId + "|No|" + exactMatch.stringValue()));
	}
	/**
	 * Any lookup failure, such as a missing exact table or key, yields null.
	 */
	private static String findAlertExact(Element dsaLookup, final String key) {
		final String msgId;
		try {
			msgId = dsaLookup.getChild("exact").getChild(key).stringValue();
		} catch (final ObjectStoreException e) {
			return null;
		}
		return msgId;
	}
	/**
	 * While the location's pattern entry yields nothing, the lookup is repeated one enclosing
	 * element further up. Any store error along the way gives a generic unknown-condition message
	 * string.
	 */
	private static String findAlertCode(Element dsaLookup, final int location, final int alertCode) {
		String messageId;
		try {
			// dsaLookup could be in the unit parent object, try enclosure if not.
			messageId = findAlertCode(dsaLookup.getChild("pattern").getChild(location), alertCode);
			while (messageId == null) {
				dsaLookup = (Element)((CompositeElem)dsaLookup).getEnclosure();
				messageId = findAlertCode(dsaLookup.getChild("pattern").getChild(location), alertCode);
			}
		} catch (final ObjectStoreException e) {
			log.write("objectModel._npaStatus", Severity.WARNING, "findAlertCode(), problem with the pattern match table, location: " + location + ", alertCode: " + alertCode, e);
			messageId = "Unknown Alert Condition|||IDO_GENERIC_#|false|false";
		}
		return messageId;
	}
	/**
	 * Tries the child keyed by alert code, then _default. It returns null if neither exists, which
	 * makes the caller climb one level.
	 */
	private static String findAlertCode(final Element dsaLookup, final int alertCode) {
		String messageId = null;
		try {
			messageId = dsaLookup.getChild(alertCode).stringValue();
		} catch (final ObjectStoreException e) {
			try {
				messageId = dsaLookup.getChild("_default").stringValue();
			} catch (final ObjectStoreException ee) {
			}
		}
		return messageId;
	}
	/**
	 * Scans linearly for an item with the same messageId, locationId, graphicId and _alertType;
	 * getChild past the end throws NoSuchElementException, which ends the loop. A compared field
	 * missing on an item also ends the scan there, and null means no match was found.
	 */
	public static Element findStatusItem(final ListElem statusList, final Element statusItem) {
		Element existingItem = null;
		try {
			for (int i = 0;  true;  i++) {
				final Element s = statusList.getChild(i);
				if (s.getChild("messageId").stringValue().equals(statusItem.getChild("messageId").stringValue())  &&
					s.getChild("locationId").stringValue().equals(statusItem.getChild("locationId").stringValue())  &&
					s.getChild("graphicId").stringValue().equals(statusItem.getChild("graphicId").stringValue())  &&
					s.getChild("_alertType").stringValue().equals(statusItem.getChild("_alertType").stringValue()))
				{
					existingItem = s;
					break;
				}
			}
		} catch (NoSuchElementException e) {
		}
		return existingItem;
	}
	private static void lookupIds(final Element device, final Element statusItem, final int location, final int id, final boolean fixed) {
		if (fixed) {
			lookupFixedId(device, statusItem, location, id);
		} else {
			lookupNpaId(device, statusItem, location, id);
		}
	}
	/**
	 * Looks up _fixedIds by location, then by id, and stores the found element as locationId. A
	 * missing table or entry only logs and leaves locationId unset.
	 */
	private static void lookupFixedId(final Element device, final Element statusItem, final int location, final int id) {
		final Element fixedIds = device.getChild("_fixedIds");
		Element locId;
		try {
			locId = fixedIds.getChild(location);
			try {
				statusItem.addChild("locationId",
									locId.getChild(id));
			} catch (NoSuchElementException e) {
				log.write("objectModel._npaStatus", Severity.INFORMATION, "No fixed ID for location: " + location + ", and fixed ID: " + id);
			}
		} catch (NoSuchElementException e) {
			log.write("objectModel._npaStatus", Severity.WARNING, "No fixed ID table for location: " + location);
		}
	}
	private static void lookupNpaId(final Element device, final Element statusItem, final int location, final int id) {
		String part;
		// Only locations 1, 2 and 8 have an id table, in the configuration's inputs, outputs and
		// supplies sections; other locations leave the item unchanged.
		switch (location) {
		case 1:
			part = "inputs";
			break;
		case 2:
			part = "outputs";
			break;
		case 8:
			part = "supplies";
			break;
		default:
			// No ID Table.
			return;
		}
		try {
			String locId = ObjectStore.getAttribute(device, "configuration").getChild(part).getChild("id").getChild(id).getChild("name").stringValue();
			statusItem.addChild("locationId",
					            new StringElem(locId));
		} catch (NoSuchElementException e) {
			log.write("objectModel._npaStatus", Severity.WARNING, "No NPA ID for location: " + location + ", and NPA ID: " + id);
			// A missing name is logged and then aborts this item with NotSupportedException.
			throw new NotSupportedException();
		}
	}
	/**
	 * Copies paperSize, paperType and jobType, in that order, from id.misc where present.
	 * optionalIds is set even when the list is empty.
	 */
	private static void addOptionalIdentifiers(final Element statusItem, final Element id) {
		final ListElem optionalIds = new ListElem();
		try {
			final Element misc = id.getChild("misc");
			try {
				optionalIds.add(misc.getChild("paperSize"));
			} catch (ObjectStoreException ose) {
				// No Paper Size.
			}
			try {
				optionalIds.add(misc.getChild("paperType"));
			} catch (ObjectStoreException ose) {
				// No Paper Type.
			}
			try {
				optionalIds.add(misc.getChild("jobType"));
			} catch (ObjectStoreException ose) {
				// No Job Type.
			}
		} catch (ObjectStoreException ose) {
			// No misc.
		}
		statusItem.addChild("optionalIds", optionalIds);
	}
}
