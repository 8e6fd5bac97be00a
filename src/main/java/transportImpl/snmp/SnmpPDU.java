/*
 * Interface through which Packet.getPDU hands out its PDU. It offers the command byte, request ID,
 * error status and index, and variable bindings looked up by position or OID string.
 */
package transportImpl.snmp;

import java.util.NoSuchElementException;
import java.util.Vector;

public interface SnmpPDU
{
	public void setCommand( byte command) ;
	public byte getCommand() ;

	public int getRequestID() ;
	public void setRequestID( int value) ;

    public void addVariableBinding( String name, ASN1Object value) ;
    public void addVariableBinding( String name) ;
	public Vector getVariableBindings() ;
	public SnmpVarBind getVariableBinding(int Index) throws NoSuchElementException ;
	public SnmpVar getVariable(int Index) throws NoSuchElementException ;
	public SnmpVar getVariable(String oid) throws NoSuchElementException ;

	public int getErrorStatus() ;
	public int getErrorIndex() ;
}
