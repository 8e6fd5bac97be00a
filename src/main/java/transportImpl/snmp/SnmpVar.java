/*
 * Lets callers read any variable's content as a plain Object.
 */
package transportImpl.snmp;

public interface SnmpVar
{
	public Object toValue() ;
}
