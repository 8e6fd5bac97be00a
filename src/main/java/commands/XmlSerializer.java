package commands;

import org.xml.sax.SAXException;

/**
 * The XmlSerializer interface defines the interface operations for a serializer.
 */
public interface XmlSerializer
{
	/**
	 * The serialize operation serializes the supplied object to a String, and throws
	 * an exception if a serialization error occurs.
	 * 
	 * @param o the object to be serialized
	 * @return a String representing the serialized object
	 * @exception SAXException if a serialization error occurs
	 */
	String serialize(Object o) throws SAXException;
	
	/**
	 * The deserialize operation is used to populate the supplied object with data deserialized from
	 * the provided data, and throws an exception if a deserialization error occurs.
	 * 
	 * @param data the data byte buffer, from which the object data is to be deserialized
	 * @param o the object into which the data should be deserialized
	 * @return an object populated with all of the data deserialized from the supplied data
	 * @exception SAXException if a deserialization error occurs
	 */
	Object deserialize(byte[] data, Object o) throws SAXException;
}
