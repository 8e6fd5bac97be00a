/*
 * Lazily creates one factory that returns a new serializer for the name held in MACON, and logs
 * and throws for any other name.
 */
package commands;

import logging.Severity;
import logging.log;

public class XmlSerializerFactory
{
	public static String MACON = "Macon";
	private static XmlSerializerFactory _thisFactory;
	
	public static XmlSerializerFactory getInstance()
	{
		if (_thisFactory == null) 
		{
			_thisFactory = new XmlSerializerFactory();
		}
		return _thisFactory;
	}
	
	public final XmlSerializer getSerializer(String serializer) throws Exception
	{
		// The comparison is case-sensitive and uses the public, non-final MACON field, so
		// reassigning that field changes which name is accepted.
		if (MACON.equals(serializer))
		{
			return new MaconXmlSerializer();
		}
		
		String errorMessage = "Unrecognized serializer requested: " + serializer;
		log.write("commands.xml", Severity.ERROR, errorMessage);
		throw new Exception(errorMessage);
	}
}
