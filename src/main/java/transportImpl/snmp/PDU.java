/*
 * Models an SNMP PDU as a BER sequence whose tag carries the command and whose children are the
 * request ID, error status, error index and variable-binding list. Encoding refills the inherited
 * child list in that order and hands off to ASN1Sequence. Decoding checks the tag, then lets each
 * child decode in the same order, each advancing the offset by the bytes it consumed. Binding
 * calls pass straight through to VarBindings.
 */
package transportImpl.snmp;

import java.util.NoSuchElementException;
import java.util.Vector;

public class PDU extends ASN1Sequence implements SnmpPDU{

	private ASN1Integer		_requestID = new ASN1Integer(0) ;
	private ASN1Integer		_errorStatus = new ASN1Integer(0) ;
	private ASN1Integer		_errorIndex = new ASN1Integer(0) ;
	private VarBindings		_varBindings = new VarBindings() ;

	public void setCommand( byte command)
	{
		// ORing with 0xa0 sets the context-specific constructed tag bits, so command 0x01 yields
		// tag 0xa1.
		_tag = (byte)(0xa0 | command) ;
	}
	public byte getCommand()
	{
		// Masking with 0x5f clears bits 0x80 and 0x20, which recovers 0x01 from 0xa1.
		return (byte) (_tag & 0x5f ) ;
	}

	public int getRequestID(){ return ((Integer)_requestID.toValue()).intValue() ;}
	public void setRequestID( int value){ _requestID.set( value) ; }

    public void addVariableBinding( String name, ASN1Object value){ _varBindings.addVariableBinding( name, value) ; }
    public void addVariableBinding( String name){ _varBindings.addVariableBinding( name) ; }
    public Vector getVariableBindings(){ return _varBindings.getVariableBindings(); }
	public SnmpVarBind getVariableBinding(int Index)  throws NoSuchElementException{ return _varBindings.getVariableBinding(Index) ; }
	public SnmpVar getVariable(int Index)  throws NoSuchElementException{ return _varBindings.getVariableBinding(Index).getVariable() ; }
	public SnmpVar getVariable(String oid)  throws NoSuchElementException{ return _varBindings.getVariableBinding(oid).getVariable() ; }

	public int getErrorStatus(){ return ((Integer)_errorStatus.toValue()).intValue() ;}
	public int getErrorIndex(){ return ((Integer)_errorIndex.toValue()).intValue() ;}

	/** Encodes BER Object **/
	public int encode( byte buffer[], int offset)throws Exception
	{
		// The list is cleared first so that repeated encodes don't append the children twice.
		_ASN1Objects.removeAllElements() ;
		_ASN1Objects.addElement( _requestID) ;
		_ASN1Objects.addElement( _errorStatus) ;
		_ASN1Objects.addElement( _errorIndex) ;
		_ASN1Objects.addElement( _varBindings) ;
		return super.encode( buffer, offset) ;
	}

	/** Decodes BER Object **/

	public int decode( byte buffer[], int offset) throws Exception
	{
		int length = 0 ;
		// Any tag with both 0xa0 bits set passes, whatever the command; the byte is checked but
		// not stored in _tag.
		if ( (0xa0 & buffer[ offset]) != 0xa0 )
			throw new Exception() ;
		offset++ ;
		length++ ;
		super.decodeLength( buffer, offset) ;
		length += _lengthOfEncodedLength ;
		decodePDU( buffer, offset+_lengthOfEncodedLength, _encodedLength) ;
		length += _encodedLength ;
		return length ;
	}
    private void decodePDU( byte buffer[], int offset, int length) throws Exception
	{
		offset += _requestID.decode( buffer, offset) ;
		offset += _errorStatus.decode( buffer, offset) ;
		offset += _errorIndex.decode( buffer, offset) ;
		offset += _varBindings.decode( buffer, offset) ;
	}

	public PDU()
	{
		_tag = (byte)0xa0 ;
	}
	public PDU( int requestID)
	{
		_tag = (byte)0xa0 ;
		_requestID.set( requestID) ;
	}
}
