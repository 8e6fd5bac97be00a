package services.alertBasedServices;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.DataManipulation;
import util.Parameter;

/**
    Observer operation that handles device events for the alert based services.
*/

public class ServiceObserver
	extends OperationElem
{
	//logging constants
	private static final String LoggingId                  = "services";
	private static final String RemoveBidiObserver         = "Remove AlertBasedServiceObserver as an observer of device's bidi status.";
	private static final String RegisterNewDevice          = "Register for alerts for the new device.";
	private static final String SetJobAccountingState      = "Turn on/off JobAccounting as appropriate for the device.";
	private static final String WriteDeviceStatus          = "Write device's status to database";
	private static final String WriteJobAccounting         = "Write device's job accounting data to database";
	private static final String WriteJobAccountingDisk     = "Write device's job accounting from disk data to database";

	/**
	 * These shared StringElem instances are reused in every printerSelection that bidiStatus
	 * builds.
	 */
	private static final StringElem AddDeviceIdList        = new StringElem("addDeviceIdList");
	private static final StringElem RemoveDeviceIdList     = new StringElem("removeDeviceIdList");
	
	/**
	 * This map is shared by every call and sent unchanged as the Configure "Get" argument.
	 */
	private static Element _writerDataParms = new MapElem();
	
	static
	{
		_writerDataParms.addChild("name", new StringElem("writerData"));
	}

	/**
	 * args holds the device at 0 and the event name at 1, and the remaining entries depend on the
	 * event. Unknown event names are ignored, and the result is always NullElem.
	 */
	public Element eval(Element caller, ListElem args)
		throws ObjectStoreException
	{
		String eventName = args.getChild(1).stringValue();
		if (eventName.equals("deviceStatus"))
		{
			writeDeviceData(args, true);
		}
		else if (eventName.equals("jobAccounting"))
		{
			writeDeviceData(args, false);
		}
		else if (eventName.equals("newDevice"))
		{
			newDevice(args);
		}
		else if (eventName.equals("bidiStatus"))
		{
			bidiStatus(args);
		}
		
		return NullElem.getInstance();
}

	
	/**
		Write device's data to the database.
	*/
	
	private void writeDeviceData(ListElem args, boolean deviceStatus)
	{
		// CommunicationException is caught before Exception so that it reaches the caller instead
		// of being swallowed. All other failures, including a missing writer setting, are dropped
		// silently.
		try
		{
			Element            device             = args.getChild(0);
			Element            data               = args.getChild(2);
			// The flag selects which service's writer configuration is used, DeviceStatus or
			// JobAccounting.
			Element            writerConfig       = ObjectStore.callMethod
			                                        (
			                                        	ObjectStore.callMethod
																(
																	"serviceManager",
																	"GetService",
																	deviceStatus ? 	new ListElem().add("DeviceStatus") :
																						new ListElem().add("JobAccounting")
																),
															"Configure",
															new ListElem().add("Get").add(_writerDataParms)
														);
			
			String             writerName         = writerConfig.getChild("writerName").stringValue();
			Element            writerParams       = writerConfig.getChild("writerParams");
		
			if (deviceStatus)
			{
				writeDeviceStatus(device, data, writerName, writerParams);
			}
			else
			{
				writeJobAccounting(device, data, writerName, writerParams, false);
			}
		}
		catch (CommunicationException commExcept)
		{
			//rethrow communication exception to the caller.
			throw commExcept;
		}
		catch (Exception exception)
		{
			//any other exception type is ignored.
		}
	}
	
	
	/**
		Register for alert notification for the newly discovered device.
	*/
	
	private void newDevice(ListElem args)
	{
		//get device name and print engine name.
		String             deviceName       = args.getChild(2).stringValue();
		String             printerName      = args.getChild(3).stringValue();
		Element            globalElement    = ObjectStore.getElement("globals." + deviceName);
		//create proper capability name
		String             capabilityName   = printerName.substring(0, 1).toLowerCase() + printerName.substring(1);
		try
		{
			//ensure that it is a supported printer
			globalElement.getChild("capabilities").getChild(capabilityName);
			
			//if we got this far, it must be a supported printer.
			Element            printerSelection = new MapElem();
			printerSelection.addChild("name", new StringElem("printerSelection"));
			
			Element            psData           = new MapElem();
			printerSelection.addChild("data", psData);
			
			psData.addChild("typeName", new StringElem("addDeviceIdList"));
			
			ListElem           deviceIdList     = new ListElem();
			psData.addChild("typeData", deviceIdList);
			
			deviceIdList.add(deviceName);
			
			AlertBasedServices.setPrinterSelection
			(
				printerName, 
				printerSelection, 
				true, 
				false, 
				true
			);
			
			log.write(LoggingId, Severity.INFORMATION, RegisterNewDevice);
		}
		catch (NoSuchElementException nsee)
		{
			//not a printer that we support.
		}
	}
	
	
	/**
		When the device reports a bidi status, notify the AlertBasedServices to turn job accounting
		on or off for the device, then stop observing the device's bidi status.
	*/
	
	private void bidiStatus(ListElem args)
	{
		//a bidi status event happened.
		Element            device           = args.getChild(0);
		Element            event            = args.getChild(2);
		Element            bidiParams       = args.getChild(3);
		
		// Only "bidiActive" events are handled. Any other bidi event leaves this observer
		// registered.
		if (event.stringValue().equals("bidiActive"))
		{
			try
			{
				//get the bidi params and stop observing the device for bidi events.
				boolean            bidiActive       = bidiParams.getChild(0).booleanValue();
				String             deviceId         = bidiParams.getChild(1).stringValue();
				
				Element            printerSelection = new MapElem();
				printerSelection.addChild("name", new StringElem("printerSelection"));
				
				Element            psData           = new MapElem();
				printerSelection.addChild("data", psData);
				
				// Child 0 of the bidi params decides whether the device id is added to or removed
				// from the JobAccounting selection.
				psData.addChild("typeName", (bidiActive ? AddDeviceIdList : RemoveDeviceIdList));
		
				ListElem           deviceIdList     = new ListElem();
				psData.addChild("typeData", deviceIdList);
		
				deviceIdList.add(deviceId);

				AlertBasedServices.setPrinterSelection
				(
					"JobAccounting", 
					printerSelection, 
					true, 
					false, 
					false
				);
				
				log.write(LoggingId, Severity.INFORMATION, SetJobAccountingState);

				// The observer is removed only after the selection has been set. If
				// setPrinterSelection throws CommunicationException, the removal is skipped and
				// the observer stays registered.
				ObjectStore.callMethod
				(
					device, 
					"removeObserver", 
					new ListElem().add("bidiStatus").add("_AlertBasedServiceObserver")
				);
				
				log.write(LoggingId, Severity.INFORMATION, RemoveBidiObserver);
			}
			catch (CommunicationException commExcept)
			{
				//do nothing as there is nothing that we can do.
			}
		}
	}
	
	
	/**
		Write device's status to database
	*/
	
	private void writeDeviceStatus
	( 
		Element device, 
		Element data, 
		String writerName, 
		Element writerParams
	)
	{
		if (writerName.equals("_DatabaseWriter"))
		{
			//translate the data to the database configuration
			Element            deviceStatus    = 
			DataManipulation.transformElementTree
			(
				data,
				ObjectStore.getAttribute("databaseMapper.DeviceStatus._DatabaseWriter"),
				device
			);
			// This adjusts deviceStatus in place and pushes it down before the writer rule is
			// called.
			preDatabaseWriterDeviceStatus(deviceStatus, device);
			//write to the database.  The info string contains the device's name and address
			String            info            = "<" + device.getName() + "|";
			//get the address of the device if we can find it.
			try
			{
				info                = info + device.getChild("getAddress").getChild("transportAddress").getChild("getDisplayString").stringValue();
			}
			catch (ObjectStoreException osex)
			{
				info                = info + "unknown address";
			}
			info                  = info + ">";

			ListElem args = new ListElem();
			
			args.add(writerParams).add(deviceStatus).add("DeviceStatus").add(info);
			
			ObjectStore.callRule(writerName, args);

			log.write(LoggingId, Severity.INFORMATION, WriteDeviceStatus);
		}
	}
	
	
	/**
		Handle some special cases before pushing the data to database writer.
		
		@param		deviceStatus		The data to be pushed.
		@param		device				The device that device status belongs to.
	*/
	
	private void preDatabaseWriterDeviceStatus(Element deviceStatus, Element device)
	{
		//doing preliminary setup and re-arrangement of tree elements before passing to DatabaseWriter
		Element            time          = DatabaseWriter.getCurrentTimeFields();
		//really the device's id/address in this case.
		StringElem         deviceId      = new StringElem(device.getName());
 		// The raw device status row is expected at "0.RAWDEVICESTATUS". The extra columns below
 		// are added to that row, not to the top of the tree.
 		Element            rawDS         = ObjectStore.evalElement(deviceStatus, "0.RAWDEVICESTATUS", null);
		
		//add the device's id/address as a top level key.
		rawDS.addChild("DEVICE_ID VARCHAR2(255)", deviceId);
		
		//add current date/time for table key
		ElementIterator    iter          = time.iterator();
		while (iter.hasNext())
		{
			rawDS.addChild(iter.nextName(), iter.next());
		}
		
		//if the value of the location id is an empty string, then remove the entry completely.
		try
		{
			Element            lid      = rawDS.getChild("LOCATION_ID VARCHAR2(64)");
			// Only an empty LOCATION_ID is removed. A non-empty value is kept as it is.
			if (lid.stringValue().length() == 0)
			{
				rawDS.removeChild("LOCATION_ID VARCHAR2(64)");
			}
		}
		catch (NoSuchElementException nsee)
		{
			//okay to ignore if LOCATION_ID does not exist.
		}
		
		//add additional elements specified through the database mapping attribute 'dbTreeStaticData'
		DataManipulation.mergeTreeData
		(
			deviceStatus,
			ObjectStore.getAttribute("databaseMapper.DeviceStatus._DatabaseWriter.dbTreeStaticData"),
			false,
			false
		);
				
		DatabaseWriter.pushDataDownward(deviceStatus);
	}
	
	
	/**
		Write device's job accounting data to database
		
		@param		device				Device's element.
		@param		data				Job accounting element data to be flattened before writing to the database.
		@param		writerName			Name of the database writer.
		@param		writerParams		Element containing info to configure the db writer.
		@param		fromDisk			Set to true if the data is from the device file system, or else false.
		@return							Returns false if the job was filtered out for having no sheets, or else returns true.
	*/
	
	public static boolean writeJobAccounting
	(
		Element device,
		Element data,
		String writerName,
		Element writerParams,
		boolean fromDisk
	)
	{
		//this code does not necessarily apply to be other database writers except for _DatabaseWriter
		boolean            result              = true;
		// Fax and scan jobs count as 1 sheet. A print job sums sheetCount plus colorSheetCount
		// over all inputs, e.g. inputs of 3+2 and 4+0 give 9.
		int                totalSheetCount     = totalSheetCount(data);
	
        // The filter defaults to on. Boolean.valueOf is true only for "true", ignoring case, so
        // any other value turns it off.
        boolean filterZeroSheetCount =
    	    Boolean.valueOf(Parameter.get("services.jobAccounting.filterZeroSheetCountPrintJobs", "true")).booleanValue();
	
		//should we bail out and return false without writing the job accounting to database
		if (totalSheetCount <= 0 && filterZeroSheetCount)
		{
			result            = false;
		}
		else
		{
			if (writerName.equals("_DatabaseWriter"))
			{
				//translate the data to the database configuration
				Element           jaData        = 
				DataManipulation.transformElementTree
				(
					data,
					ObjectStore.getAttribute("databaseMapper.JobAccounting._DatabaseWriter"),
					device
				);
				
				preDatabaseWriterJobAccounting(jaData, device);
				
				// This runs after preDatabaseWriterJobAccounting, so DATA_SOURCE is added to every
				// child under "0", including the raw job objects.
				if (fromDisk)
				{
					//add a DATA_SOURCE tag so that we can identify the source of the data.
					ElementIterator   ei            = jaData.getChild("0").iterator();
					while (ei.hasNext())
					{
						Element           child         = ei.next();
	
						String            dataSource    = 
						ObjectStore.getAttribute("version.dataSource").stringValue() + ", Disk";
						child.addChild
						(
							"DATA_SOURCE VARCHAR2(32)", 
							new StringElem(dataSource)
						);
					}
				}
				
				//write to the database.  The info string contains the device's name and address
				String            info            = "<" + device.getName() + "|";
				//get the address of the device if we can find it.
				try
				{
					info                = info + device.getChild("getAddress").getChild("transportAddress").getChild("getDisplayString").stringValue();
				}
				catch (ObjectStoreException osex)
				{
					info                = info + "unknown address";
				}
				info                  = info + ">";
				
				
				// The tag tells the writer whether the data came from disk or from a live job
				// accounting event.
				String            tag             = (fromDisk ? "JobAccountingFromDisk" : "JobAccounting");

				ObjectStore.callRule
				(
					writerName,
					new ListElem().add(writerParams).add(jaData).add(tag).add(info)
				);

				log.write(LoggingId, Severity.INFORMATION, (fromDisk ? WriteJobAccountingDisk : WriteJobAccounting));
			}
		}
		
		return result;
	}
	
	
	/**
		Handle some special cases before pushing the data to database writer.
		
		@param		jaData				Job accounting data.
		@param		device				Device's job accounting data came from.
	*/
	
	private static void preDatabaseWriterJobAccounting(Element jaData, Element device)
	{
		//doing preliminary setup and re-arrangement of tree elements before passing to DatabaseWriter
		StringElem         deviceId        = new StringElem(device.getName());
		Element            se              = null;
		//get the serial number of the device if we can find it
		try
		{
			Element           dev             = device.getChild("configuration");
			Element           summary         = dev.getChild("summary");
			se                = summary.getChild("serialNumber");
		}
		catch (NoSuchElementException nsee)
		{
			//don't care if the serial number cannot be found.
		}

		//Add time expendable columns to the appropriate raw job objects.
		Vector       vec          = new Vector();
		// Each path names one raw job type at index 0. Every type present gets the device, serial
		// number and split time columns.
		vec.addElement("0.RAWJAPRINTJOB");
		vec.addElement("0.RAWJAFAXJOB");
		vec.addElement("0.RAWJASCANJOB");
		
		for (Enumeration e = vec.elements() ; e.hasMoreElements() ;) 
		{
			String            p           = (String)e.nextElement();
			// A job type that is missing, or has a non-numeric TIME_UTC, is skipped and the loop
			// moves on to the next job type.
			try
			{
				Element           job         = ObjectStore.evalElement(jaData, p, null);
				
				job.addChild("DEVICE_ID VARCHAR2(255)", deviceId);
				// se is still null when the configuration, summary or serial number is missing.
				job.addChild("SERIAL_NUMBER VARCHAR2(32)", se);
				
				//****** Start - tokenize the TIME_UTC field into various db friendly fields *********
				Calendar calendar = new GregorianCalendar();
				TimeZone timeZone = calendar.getTimeZone();
				long timeUTC = ((Number) job.getChild( "TIME_UTC NUMBER(10)" ).objectValue()).longValue();
				// The stored time is in seconds; the constant offset is subtracted before scaling
				// by 1000, because Date takes milliseconds. The Calendar then breaks it down in
				// the JVM's default time zone.
				calendar.setTime( new Date( (timeUTC - 2208988799L) * 1000) );
				
				job.addChild("YEAR NUMBER(4)", new IntegerElem(
					calendar.get(calendar.YEAR)));
				
				job.addChild("MONTH NUMBER(2)", new IntegerElem(
					calendar.get(calendar.MONTH) + 1)); // MONTH is zero based (i.e., JAN == 0)
				
				job.addChild("DAY NUMBER(2)", new IntegerElem(
					calendar.get(calendar.DAY_OF_MONTH)));
				
				job.addChild("DAY_OF_WEEK NUMBER(1)", new IntegerElem(    
					calendar.get(calendar.DAY_OF_WEEK))); // SUN == 1 ... SAT == 7
				
				job.addChild("HOURS NUMBER(2)", new IntegerElem(
					calendar.get(calendar.HOUR_OF_DAY)));
				
				job.addChild("MINUTES NUMBER(2)", new IntegerElem(
					calendar.get(calendar.MINUTE)));
					
				job.addChild("SECONDS NUMBER(2)", new IntegerElem(
					calendar.get(calendar.SECOND)));
					
				// ZONE_OFFSET is in milliseconds, so -18000000 is stored as -18000 seconds.
				job.addChild("GMT_OFFSET_IN_SECONDS NUMBER(5)", new IntegerElem(
					calendar.get(calendar.ZONE_OFFSET) / 1000)); 

				// useDaylightTime reports only whether the zone ever observes DST, not whether
				// this job's time falls in it. DST_OFFSET below carries that.
				job.addChild("IS_USING_DST VARCHAR2(1)", new StringElem(
					timeZone.useDaylightTime()?"Y":"N")); 
				
				job.addChild("DST_OFFSET_IN_SECONDS NUMBER(4)", new IntegerElem(
					calendar.get(calendar.DST_OFFSET) / 1000)); 
				// ****** End - tokenize the TIME_UTC field into various db friendly fields *********
				
			}
			
			catch (NoSuchElementException nsee)
			{
				//ignore if the job element is not found
				//continue to next time expendable element.
			}
			catch (NullPointerException npe)
			{
				//ignore if the job element's value is not valid
				//continue to next time expendable element.
			}
		}
		
		//**** add time expendable columns to rawjaprintjobinput and rawjaprintjobsupply objects *****
		//get the time and job id from the job element to be added to rawjaprintjobinput.
		try
		{
			// The same TIME_UTC and JOB_ID elements from the print job are attached to every input
			// and supply row. If either is missing, none of those rows get DEVICE_ID, TIME_UTC or
			// JOB_ID.
			Element           pja              = ObjectStore.evalElement(jaData, "0.RAWJAPRINTJOB.TIME_UTC NUMBER(10)", null);
			Element           fib              = ObjectStore.evalElement(jaData, "0.RAWJAPRINTJOB.JOB_ID NUMBER(5)", null);
			vec.removeAllElements();
			// Input and supply rows live under index 1, apart from the jobs under index 0.
			vec.addElement("1.RAWJAPRINTJOBINPUT");
			vec.addElement("1.RAWJAPRINTJOBSUPPLY");

			for (Enumeration e = vec.elements() ; e.hasMoreElements() ;) 
			{
				String            p            = (String)e.nextElement();

				try
				{
					// A missing input or supply list skips only that list, not the other one.
					Element           inputs     = ObjectStore.evalElement(jaData, p, null);
			
					ElementIterator   ei         = inputs.iterator();
					while (ei.hasNext())
					{
						ei.nextName();
						Element           child      = ei.next();
						
						child.addChild("DEVICE_ID VARCHAR2(255)", deviceId);
						child.addChild("TIME_UTC NUMBER(10)", pja);
						child.addChild("JOB_ID NUMBER(5)", fib);
					}
				}
				catch (NoSuchElementException nsee)
				{
					//ignore if the input or supply element is not found
				}
			}
		}
		catch (NoSuchElementException nsee)
		{
			//ignore if the pja or fib element is not found
		}// end add time expendable columns
		
		//add additional elements specified through the database mapping attribute 'dbTreeStaticData'
		DataManipulation.mergeTreeData
		(
			jaData,
			ObjectStore.getAttribute("databaseMapper.JobAccounting._DatabaseWriter.dbTreeStaticData"),
			false,
			false
		);
				
		DatabaseWriter.pushDataDownward(jaData);
	}
	
	
	/**
		Compute and return the total sheet count from job accounting data.
	*/
	
	private static int totalSheetCount(Element data)
	{
		// Fax is checked before scan, and scan before print. The first match wins, and the print
		// branch is reached only when neither fax nor scan exists.
		int                result         = 0;
		
		try
		{
			//is this a fax job?
			data.getChild("fax");
			//is a fax job.
			result                = 1;
		}
		catch (NoSuchElementException nsee1)
		{
			try
			{
				//is this a scan job?
				data.getChild("scan");
				//is a scan job.
				result                = 1;
			}
			catch (NoSuchElementException nsee2)
			{
				//is this a print job?
				try
				{
					Element            inputId       = data.getChild("inputId");
					ElementIterator    ei      = inputId.iterator();
					while (ei.hasNext())
					{
						Element    input  = ei.next();
						//get the sheet counts for the element.
						try
						{
							// A missing count adds nothing, so an input with neither count
							// contributes 0. If no inputId exists, the result stays 0.
							int            sheetCount    = input.getChild("sheetCount").intValue();
							result                += sheetCount;
						}
						catch (NoSuchElementException nsee3)
						{
						}
						try
						{
							int            colorSheetCount   = input.getChild("colorSheetCount").intValue();
							result                    += colorSheetCount;
						}
						catch (NoSuchElementException nsee4)
						{
						}
					}
				}
				catch (NoSuchElementException nsee5)
				{
					//not a fax, scan or print job.
				}
			}
		}
		
		return result;
	}
}
