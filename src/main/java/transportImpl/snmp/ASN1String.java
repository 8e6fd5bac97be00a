/*
 * Holds an octet-string value as a byte array and converts it to and from BER bytes with tag 0x04.
 * Encoding writes backward from a given end offset: content first, then the length bytes from
 * ASN1Object, then the tag. Decoding reads forward from the tag byte and sizes the copy from the
 * length that decodeLength leaves in inherited fields.
 */
package transportImpl.snmp;

public class ASN1String extends ASN1Object implements SnmpVar
{
	private byte[] _value;
	private final byte _tag = 0X04;

	public void set( byte[] value)
	{
		_value = new byte[ value.length] ;
		System.arraycopy(value, 0, _value, 0, value.length) ;
	}
	public void set( String value)
	{
		// Uses the platform default charset, as Packet.getCommunityName does when it turns the
		// bytes back into a String.
		_value = value.getBytes() ;
	}

	public Object toValue(){
		return _value ;
	}

	/** Encodes BER Object **/

	/*
	0
	1 tag
	2 length
	3 ob1
	x
	*/
	public int encode( byte buffer[], int offset)
	{
		// offset names the last byte to fill, and the sum of all three parts is returned. For a
		// 2-byte value at offset 10, the content goes to 9 and 10, the length bytes end at 8, and
		// the tag sits right before them.
		int length = 0 ;
		int x = encodeString( buffer, offset) ;
		length += x ;
		offset -= x ;
		x = super.encodeLength( buffer, offset, x) ;
		length += x ;
		offset -= x ;

		buffer[ offset--] = _tag ;
		length++ ;
		return length ;
	}
	private int encodeString( byte buffer[], int offset)
	{
		for ( int i = 0 ; i < _value.length ; i++)
			buffer[ offset - _value.length + i + 1] = _value[ i] ;
		return _value.length ;
	}

	/** Decodes BER Object **/

	public int decode(byte buffer[], int offset) throws Exception
	{
		int length = 0 ;
		if ( _tag != buffer[ offset])
			throw new Exception() ;
		offset++ ;
		length++ ;
		super.decodeLength( buffer, offset) ;
		length += _lengthOfEncodedLength ;
		decodeString( buffer,offset+_lengthOfEncodedLength,_encodedLength) ;
		length += _encodedLength ;
		return length ;
	}
	private void decodeString( byte buffer[], int offset, int length)
	{
		_value = new byte[length] ;
		System.arraycopy( buffer, offset, _value, 0, length) ;
	}

	// used for debugging purposes only
	void dump( byte buffer[], int offset, int len)
	{
		super.dump( buffer, offset, len) ;
		//!! add encoded object id
	}

	public ASN1String()
	{
		super() ;
	}
	public ASN1String( byte[] value)
	{
		_value = new byte[ value.length] ;
		System.arraycopy(value, 0, _value, 0, value.length) ;
	}
	public ASN1String( String value)
	{
		_value = value.getBytes() ;
	}
}
