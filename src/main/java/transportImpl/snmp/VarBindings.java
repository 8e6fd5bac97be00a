/*
 * Holds a PDU's ordered list of VarBind entries as a BER sequence. It offers lookup by position or
 * OID string, and it decodes each binding in turn until the sequence length is used up.
 */
package transportImpl.snmp;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class VarBindings extends ASN1Sequence {

	public VarBindings()
	{
		super() ;
	}
	public void addVariableBinding( String oid)
	{ 
		_ASN1Objects.addElement(new VarBind( oid)) ; 
	}
	public void addVariableBinding( String oid, ASN1Object value)
	{ 
		_ASN1Objects.addElement(new VarBind( oid, value));
	}
	public Vector getVariableBindings()
	{
		// Returns the live inherited Vector, so changes made through it alter this object's
		// bindings.
		return _ASN1Objects ; 
	}
	public SnmpVarBind getVariableBinding( int Index)  throws NoSuchElementException
	{
		return (SnmpVarBind)_ASN1Objects.elementAt( Index) ;
	}
	public SnmpVarBind getVariableBinding( String name)  throws NoSuchElementException
	{
		Enumeration bindings = _ASN1Objects.elements() ;
		SnmpVarBind varBind = null ;
		while( bindings.hasMoreElements())
		{
			varBind = (SnmpVarBind)bindings.nextElement() ;
			if ( varBind.getObjectID().toValue().equals( name))
				return varBind ;
		}
		throw new NoSuchElementException() ;
	}

	/** Decodes BER Object **/

	public int decode( byte buffer[], int offset) throws Exception
	{
		int length = 0 ;
		if ( _tag != buffer[ offset])
			throw new Exception() ;
		offset++ ;
		length++ ;
		super.decodeLength( buffer, offset) ;
		length += _lengthOfEncodedLength ;
		decodeVarBindings( buffer, offset+_lengthOfEncodedLength, _encodedLength) ;
		length += _encodedLength ;
		return length ;
	}
	private void decodeVarBindings( byte buffer[], int offset, int length) throws Exception
	{
		_ASN1Objects.removeAllElements() ;
		int n ;

		// Each pass subtracts the bytes one VarBind consumed from the content length and stops at
		// zero; for example, 30 bytes holding bindings of 14 and 16 end after two passes. The
		// do-while runs at least once, so the content must hold a binding.
		do
		{
			VarBind varBind = new VarBind() ;
			n = varBind.decode( buffer, offset) ;
			_ASN1Objects.addElement( varBind) ;
			offset += n ;
			length -= n ;
		}while( length != 0) ;
	}
}
