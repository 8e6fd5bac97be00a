/*
 * Read view of a binding: its object identifier and its value.
 */
package transportImpl.snmp;

public interface SnmpVarBind
{
	public SnmpVar	getObjectID() ;
	public SnmpVar	getVariable() ;
}
