/*
 * Prints a diagnostic report to the PrintWriter given as the first argument. eval has
 * processSnapshotOrder load snapshot.properties and split its _order value into section names in a
 * ListElem, then executeSnapshot prints each section in that order. The names devices, memory and
 * environment are built in. Any other name is a property whose value names a rule, which is called
 * with the writer. With 'getOrder' as the second argument, only the raw _order value is printed
 * and no section runs.
 */
package util;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.OperationElem;

import java.io.InputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * SNAPSHOT<P>
 *
 * Print information about the system.
 * <P>
 * A call to this function might look like:
 * <P>
 * <code>
 * <b>snapshot</b>(writer) - Print the snapshot to the given PrintWriter
 * <p>
 * <b>snapshot</b>(writer, 'getOrder') - Just print the snapshot order from the properties file
 * </code>
 */
public class Snapshot extends OperationElem 
{
    private static final String SNAPSHOT_PROPERTIES = "snapshot.properties";
    
    public Snapshot()
    {
    }
    
    public Element	eval(Element source, ListElem args)
    {
    	// The first argument's object value is cast to PrintWriter without any check.
    	PrintWriter p = (PrintWriter)args.getChild(0).objectValue();
    	Properties snapshotProperties = new Properties();
    	ListElem listElem = new ListElem();
    	
    	boolean getOrderOfSnapshotOnly = false;
    	try
    	{
    	    // Any exception while reading the second argument is swallowed, which leaves the full
    	    // snapshot mode selected.
    	    String getOrderStr = args.getChild(1).stringValue();
    		if (getOrderStr.equals("getOrder"))
    			getOrderOfSnapshotOnly = true;
    	}
    	catch (Exception e){}
    	
    	// processSnapshotOrder fills both snapshotProperties and listElem. It returns false after
    	// a load failure, when no _order key is found, or in getOrder mode, and then no section is
    	// printed.
    	if (processSnapshotOrder(snapshotProperties, listElem, p, getOrderOfSnapshotOnly))
    	    executeSnapshot(snapshotProperties, listElem, p);
    	
    	return NullElem.getInstance();
    }

    /**
     * Loops through all sections of the snapshot order
     * printing them to the print writer given.
     *
     */
    private void executeSnapshot(Properties snapshotProperties, ListElem listElem, PrintWriter p)
    {
		String snapshotRule = new String();
		String cmd;
		String secName;
	
		ElementIterator iter = listElem.iterator();
	
		//  Go through each section by its snapshot.properties name
		while (iter.hasNext())
		{
		    // Each section has its own try, so a failing section prints its exception and the loop
		    // moves on to the next one.
		    try
		    {
				secName = iter.next().stringValue();
				
				p.println("*****************************************");
				p.println(secName);
				p.println("*****************************************");
				
				// If the request is for special information, then call the internal
				// snapshot, else call the snapshot rule in the snapshot config file
				if (secName.toLowerCase().equals("devices"))
				{
		            // Built-in names match ignoring case, so 'Devices' also lands here. Both
		            // device maps are cast to MapElem, and a failed cast goes to this section's
		            // catch.
		            Element theMap = ObjectStore.getAttribute("deviceFactory","devices");
					p.println("deviceFactory.devices (" + ((MapElem)theMap).getNumChildren() + "):");
		
					ElementIterator elemIterator = theMap.iterator();
					while (elemIterator.hasNext())
					{
					    // Only entry names are printed; next() is then called to move past each
					    // entry.
					    p.println("  " + ((ElementIterator)elemIterator).nextName());
					    ((ElementIterator)elemIterator).next();
					}
					
					theMap = ObjectStore.getAttribute("deviceRefinery","devices");
					p.println("deviceRefinery.devices (" + ((MapElem)theMap).getNumChildren() + "):");
		
					elemIterator = theMap.iterator();
					while (elemIterator.hasNext())
					{
					    p.println("  " + ((ElementIterator)elemIterator).nextName());
					    ((ElementIterator)elemIterator).next();
					}					
				}
				else if (secName.toLowerCase().equals("memory"))
				{
					// NumberFormat uses the default locale's grouping; in an English locale,
					// 1048576 prints as 1,048,576.
					p.println("Total Memory = "+ NumberFormat.getNumberInstance().format(Runtime.getRuntime().totalMemory()) + " bytes");
					p.println("Free Memory  = "+ NumberFormat.getNumberInstance().format(Runtime.getRuntime().freeMemory()) + " bytes");
				}
				else if (secName.toLowerCase().equals("environment"))
				{
					// The version and _buildVersion rules are called with no arguments, and each
					// result is printed under the label Version or Build.
					ObjectStore.callRule("version",new ListElem()).print(p,"Version");
					ObjectStore.callRule("_buildVersion",new ListElem()).print(p,"Build");
					p.println("");

	                Properties props = System.getProperties();
	                Enumeration keys = props.propertyNames();
			 
					while (keys.hasMoreElements())
		            {
		                String key = (String) keys.nextElement();
						p.println(key + "=" + props.getProperty(key));
					}					
				}
				else
				{
					// A key with a blank value is reported in the output. A key that is absent
					// makes getProperty return null, so trim throws a NullPointerException, which
					// this section's catch prints.
					cmd = snapshotProperties.getProperty(secName);
					cmd = cmd.trim();
		
					if (cmd.length() == 0)
					{
						String msg = secName + " has no rule to call in " +  SNAPSHOT_PROPERTIES;
						p.println(msg);
					}
					else
					{
						// The writer is wrapped in an ObjectElem and passed as the rule's only
						// argument, so the rule writes its own section.
						ObjectStore.callRule(cmd, new ListElem().add(new ObjectElem(p)));
					}
				}
		
				p.println(" ");
		    } 
		    catch (Exception e)
		    {
				p.println(e);
			}
		}
	}

    private boolean processSnapshotOrder(Properties snapshotProperties, 
                                         ListElem listElem, 
                                         PrintWriter p,
                                         boolean getOrder)
	{
	    try
	    {
	        // The file is read through the system class loader, so it must be on the classpath.
	        // Any failure, including a null stream when the file is absent, is reported to the
	        // writer.
	        InputStream ins = ClassLoader.getSystemResourceAsStream(SNAPSHOT_PROPERTIES);
	        snapshotProperties.load(ins);
	    }
	    catch (Exception e)
	    {
	        p.println("util.Snapshot.processSnapshotOrder() cannot load file " + SNAPSHOT_PROPERTIES + " because " + e);
	        return false;
	    }
	    
		// Save the order
		String buff;
		
        // The first key that equals '_order' ignoring case is used, so '_ORDER' matches too.
        Properties props = (Properties) snapshotProperties.clone();
        Enumeration keys = props.propertyNames();

        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            if (key.startsWith("_") && "_order".equals(key.toLowerCase()))
            {
	            try
	            {
	                buff = snapshotProperties.getProperty(key);
	
		            // getOrder mode prints the raw value and returns false, so eval skips
		            // executeSnapshot.
		            if (getOrder)
		            {
		                p.println(buff);
		                return false;
		            }
	
		            // Tokens are split on commas and trimmed; for example, 'memory, devices
		            // ,cpuRule' gives memory, devices and cpuRule in that order. StringTokenizer
		            // skips the empty tokens between consecutive commas.
		            StringTokenizer st = new StringTokenizer(buff, ",");
		            while (st.hasMoreTokens())
		                listElem.add(st.nextToken().trim());
		                
		            return true;
		        }
		        catch (Exception e) {}
	        }
	    }

	    p.println("util.Snapshot.processSnapshotOrder() could not get _order property from file " + SNAPSHOT_PROPERTIES);
	    return false;
    }
}
