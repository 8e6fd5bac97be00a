/*
 * Carries an SNMP TimeTicks count as an int and converts it to and from BER bytes with tag 0x43.
 * It follows the same backward-encode, forward-decode pattern as ASN1String.
 */
package transportImpl.snmp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * BER-TimeTicks
 */
public class ASN1TimeTicks extends ASN1Object implements SnmpVar
{
	//!! _value must be unsigned int !!
	int				_value ;
    private final byte		_tag = 0X43 ;

	public Object toValue(){
		return new Integer( _value ) ;
	}
	/** Encodes BER Object **/

	/*
	0
	...
	1	tag
	2	length
	3	b1
	4	b2
	x
	*/
	public int encode( byte buffer[], int offset)
	{
		int length = 0 ;
		int x = encodeTimeTicks( buffer, offset) ;
		length += x ;
		offset -= x ;
		x = super.encodeLength( buffer, offset, x) ;
		length += x ;
		offset -= x ;

		buffer[ offset--] = _tag ;
		length++ ;
		return length ;
	}
    private int encodeTimeTicks( byte buffer[], int offset)
	{
		// DataOutputStream.writeInt yields the bytes big-endian, so the copy loop puts the lowest
		// byte at offset and the highest at offset-3; for example, 300 becomes 00 00 01 2C.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream() ;
		DataOutputStream dataStream = new DataOutputStream(byteStream) ;
		try
		{
			dataStream.writeInt( _value) ;
		} catch( IOException e) {}
		byte b1[] = byteStream.toByteArray() ;
		// always writes all four bytes, last byte first
		for ( int i = 4 ; i > 0 ; i--)
			buffer[ offset--] = b1[ i - 1] ;

		return 4 ;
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
		decodeTimeTicks( buffer, offset+_lengthOfEncodedLength, _encodedLength) ;
		length += _encodedLength ;
		return length ;
	}
	private void decodeTimeTicks( byte buffer[], int offset, int nBytes)
	{
		for ( int i = 0 ; i < nBytes ; i++)
		{
			// Each byte is masked to 0..255 and shifted in below the earlier ones, so content 01
			// 2C gives 0x12C = 300. Bits already in _value are shifted up rather than cleared.
			_value = _value<<8 | (0xff & buffer[ offset]) ;
			offset++ ;
		}
	}

	// used for debugging purposes only
	void dump( byte buffer[], int offset, int len)
	{
		super.dump( buffer, offset, len) ;
		//!! add encoded object id
	}

	public ASN1TimeTicks()
	{
		super() ;
	}
	public ASN1TimeTicks( int value)
	{
		_value = value ;
	}
}
