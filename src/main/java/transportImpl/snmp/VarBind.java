/*
 * Represents one variable binding as a two-element BER sequence: element 0 is an
 * ASN1ObjectIdentifier and element 1 is the value. Constructors build that pair for encoding,
 * which is left to ASN1Sequence. decode rebuilds the pair from bytes by reading the OID and then
 * choosing a value class from the next tag byte. The getters and setVariable index the inherited
 * list directly, so they need both elements present.
 */
package transportImpl.snmp;

public class VarBind extends ASN1Sequence implements SnmpVarBind {

	public SnmpVar getObjectID()
	{ 
		return (SnmpVar)_ASN1Objects.elementAt(0) ;
	}
	public SnmpVar getVariable()
	{ 
		return (SnmpVar)_ASN1Objects.elementAt(1); 
	}
	public void setVariable( SnmpVar value)
	{ 
		// Vector.setElementAt throws if there is no element 1, so this only works after an OID
		// constructor or a decode has filled the pair.
		_ASN1Objects.setElementAt( value, 1); 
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
		decodeVarBinding( buffer, offset+_lengthOfEncodedLength, _encodedLength) ;
		length += _encodedLength ;
		return length ;
	}
	private void decodeVarBinding( byte buffer[], int offset, int length) throws Exception
	{
		_ASN1Objects.removeAllElements() ;
		int n ;
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier() ;

		n = oid.decode( buffer, offset) ;
		_ASN1Objects.addElement( oid) ;
		offset += n ;

		ASN1Integer SnmpVarInteger ;
		ASN1String SnmpVarString ;
		ASN1Null SnmpVarNull ;
		ASN1ObjectIdentifier SnmpVarObjectIdentifier ;
		ASN1IPAddress SnmpVarIPAddress ;
		ASN1Counter SnmpVarCounter ;
		ASN1Gauge SnmpVarGauge ;
		ASN1TimeTicks SnmpVarTimeTicks ;

		// The value's tag byte picks its class: 0x02 integer, 0x04 string, 0x05 null, 0x06 OID,
		// and the application tags 0x40 to 0x43 for IP address, counter, gauge and TimeTicks. Any
		// other tag throws. The value's consumed size isn't needed, because decode adds the whole
		// sequence length.
		switch( buffer[ offset])
		{
			case 0x02 :
				SnmpVarInteger = new ASN1Integer() ;
				SnmpVarInteger.decode( buffer, offset) ;
				_ASN1Objects.addElement( SnmpVarInteger) ;
				break ;
			case 0x04 :
				SnmpVarString = new ASN1String() ;
				SnmpVarString.decode( buffer, offset) ;
				_ASN1Objects.addElement( SnmpVarString) ;
				break ;
			case 0x05 :
				SnmpVarNull = new ASN1Null() ;
				SnmpVarNull.decode( buffer, offset) ;
				_ASN1Objects.addElement( SnmpVarNull) ;
				break ;
			case 0x06 :
				SnmpVarObjectIdentifier = new ASN1ObjectIdentifier() ;
				SnmpVarObjectIdentifier.decode( buffer, offset) ;
				_ASN1Objects.addElement( SnmpVarObjectIdentifier) ;
				break ;
			case 0x40 :
				SnmpVarIPAddress = new ASN1IPAddress() ;
				SnmpVarIPAddress.decode( buffer, offset) ;
				_ASN1Objects.addElement( SnmpVarIPAddress) ;
				break ;
			case 0x41 :
				SnmpVarCounter = new ASN1Counter() ;
				SnmpVarCounter.decode( buffer, offset) ;
				_ASN1Objects.addElement( SnmpVarCounter) ;
				break ;
			case 0x42 :
				SnmpVarGauge = new ASN1Gauge() ;
				SnmpVarGauge.decode( buffer, offset) ;
				_ASN1Objects.addElement( SnmpVarGauge) ;
				break ;
			case 0x43 :
				SnmpVarTimeTicks = new ASN1TimeTicks() ;
				SnmpVarTimeTicks.decode( buffer, offset) ;
				_ASN1Objects.addElement( SnmpVarTimeTicks) ;
				break ;
			default :
				throw new Exception() ;
		}
	}

	/**
	 * Leaves the list empty, so the getters fail until decode fills it.
	 */
	public VarBind()
	{
		super() ;
	}
	/**
	 * Pairs the OID with ASN1Null, a binding that names a variable without giving it a value.
	 */
	public VarBind( String oid)
	{
		super() ;
		_ASN1Objects.addElement( new ASN1ObjectIdentifier( oid)) ;
		_ASN1Objects.addElement( new ASN1Null()) ;
	}
	public VarBind( String oid, String value)
	{
		super() ;
		_ASN1Objects.addElement( new ASN1ObjectIdentifier( oid)) ;
		_ASN1Objects.addElement( new ASN1String( value)) ;
	}
	public VarBind( String oid, int value)
	{
		super() ;
		_ASN1Objects.addElement( new ASN1ObjectIdentifier( oid)) ;
		_ASN1Objects.addElement( new ASN1Integer( value)) ;
	}
	public VarBind( String oid, ASN1Object value)
	{
		super() ;
		_ASN1Objects.addElement( new ASN1ObjectIdentifier( oid)) ;
		_ASN1Objects.addElement( value) ;
	}
}
