/*
 * Wraps an SNMP message as a BER sequence of version, community name and PDU, defaulting to
 * version 0 and community "public". encode refills the child list in that order before
 * ASN1Sequence writes it, and decode reads the same three fields in the same order.
 */
package transportImpl.snmp;

public class Packet extends ASN1Sequence{
	private ASN1Integer			_snmpVersion = new ASN1Integer(0) ;
	private ASN1String			_snmpCommunityName = new ASN1String("public") ;
	private PDU					_pdu = new PDU() ;

	public SnmpPDU getPDU(){ return (SnmpPDU) _pdu ; }
	public int getVersion(){ return ((Integer)_snmpVersion.toValue()).intValue() ; }

	public String getCommunityName()
	{
		return new String( (byte[])_snmpCommunityName.toValue() ) ;
	}
	public void setCommunityName( String name)
	{
		_snmpCommunityName.set( name) ;
	}

	/** Encodes BER Object **/

	public int encode( byte buffer[], int offset) throws Exception
	{
		_ASN1Objects.removeAllElements() ;
		_ASN1Objects.addElement( _snmpVersion) ;
		_ASN1Objects.addElement( _snmpCommunityName) ;
		_ASN1Objects.addElement( _pdu) ;
		return super.encode( buffer, offset) ;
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
		decodePacket( buffer, offset+_lengthOfEncodedLength, _encodedLength) ;
		length += _encodedLength ;
		return length ;
	}
	private void decodePacket( byte buffer[], int offset, int length) throws Exception
	{
		offset += _snmpVersion.decode( buffer, offset) ;
		offset += _snmpCommunityName.decode( buffer, offset) ;
		offset += _pdu.decode( buffer, offset) ;
	}

	public int decodeRequestIDOnly( byte buffer[], int offset) throws Exception
	{
		// Walks headers only, starting at the message tag. It skips that tag and steps past its
		// length bytes into the content. It then skips the version and community elements whole
		// (tag, length bytes and content). Finally it skips the PDU tag and its length bytes so
		// that offset lands on the request ID's tag. Tags are not checked, and this object's
		// length fields are overwritten along the way.
		offset++ ;
		super.decodeLength( buffer, offset) ;
		offset += _lengthOfEncodedLength ;
		offset++ ;
		super.decodeLength( buffer, offset) ;
		offset += _lengthOfEncodedLength + _encodedLength ;
		offset++ ;
		super.decodeLength( buffer, offset) ;
		offset += _lengthOfEncodedLength + _encodedLength ;
		offset++ ;
		super.decodeLength( buffer, offset) ;
		offset += _lengthOfEncodedLength ;
		ASN1Integer requestID = new ASN1Integer() ;
		requestID.decode( buffer, offset) ;
		return ((Integer)requestID.toValue()).intValue() ;
	}
}
