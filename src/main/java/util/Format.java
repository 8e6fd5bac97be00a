package util;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.security.InvalidParameterException;

/** Format class.
 *
 *
 */ 

public class Format {
    /* Public API */
    public static String  pad(String s, char fill, int len, boolean left) {
		if (len <= s.length())
		    return s;
	
		char[] data = new char[len];
	
		char[] ca = s.toCharArray();
		
		int i;
		
		if (left) {
	    	for (i = 0; i < len - ca.length; i++)
				data[i] = fill;
	    	System.arraycopy(ca, 0, data, i, ca.length);
		}
		else {
	    	for (i = ca.length; i < len; i++)
				data[i] = fill;
	    	System.arraycopy(ca, 0, data, 0, ca.length);
		}
		
		return new String(data);
    }
    
    public static String byteArrayToString(byte[] b) {
    	return byteArrayToString(b, b.length);
    }

    public static String byteArrayToString(byte[] b, int len) {
		String s = new String();
		String c = null;

		if (len > b.length)
	    	len = b.length;
	
		for (int i = 0; i < len; i++) {
	    	if (i % 16 == 0) {
				if (i != 0)
				    s += (c + "\n");
				c = "  ";
				s += pad(Integer.toHexString(i), '0', 4, true) + "  ";
	    	}
	
	    	if (i % 4 == 0)
				s += " ";
	    	int x = (int)(0xff & b[i]);	    
	    	s += (pad(Integer.toHexString(x), '0', 2, true) + " ");
	    	if (x >= 0x20 && x <= 0x7E)
			c += (char)b[i];
		    else
			c += ".";
		} // for (int i = 0 ...
	
		for (int i = len; i % 16 != 0; i++) {
	    	if (i % 4 == 0)
				s += "    ";
	    	else
				s += "   ";
		}
			
		s += c;
		
		return s;
    }
  
    public static String decodeString( String encodedString )
    {        
        String decodedString = new String( encodedString );

        int index = 0;

        while( -1 != ( index = decodedString.indexOf( '%', index ) ) )
        {
            if( decodedString.charAt( index + 1 ) == '%' )
            {
                decodedString = decodedString.substring( 0, index )
                    + decodedString.substring( index + 1 );
                ++index;
            }
            else 
            {
                String encodedChar = decodedString.substring( index + 1, index + 3 );
                decodedString = decodedString.substring( 0, index )
                    + String.valueOf (( (char) Integer.parseInt (encodedChar, 16 ))) 
                    + decodedString.substring( index + 3 );
                ++index;
            }
        }

        return decodedString;
    }
   

    public static String filterNonAscii( String s )
    {
	final int length = s.length();
		StringBuffer sb = new StringBuffer(length);
		sb.setLength(0);
		for( int i = 0; i < length; ++i )
		{
	    	char c = s.charAt( i );
			if (((c & 0xff) > 0x20) && ((c & 0xff) < 0x7F))
			{
				sb.append (c);
			}
		}

		return sb.toString().trim();
    }
    
    public static String toCanonical(String nodeAddress) throws InvalidParameterException {
        if (nodeAddress.length() != 12)
            throw new InvalidParameterException();

        StringBuffer rv = new StringBuffer(nodeAddress);
        
        for (int i=0; i<12; i+=2) {
            char c = rv.charAt(i);
            rv.setCharAt(i, reverseNibble(rv.charAt(i+1)));
            rv.setCharAt(i+1, reverseNibble(c));
        }
        return rv.toString();
    }
    private static char reverseNibble(char c) throws InvalidParameterException {
        switch (c) {
            case '0':
                return '0';
            case '1':
                return '8';
            case '2':
                return '4';
            case '3':
                return 'C';
            case '4':
                return '2';
            case '5':
                return 'A';
            case '6':
                return '6';
            case '7':
                return 'E';
            case '8':
                return '1';
            case '9':
                return '9';
            case 'a':
            case 'A':
                return '5';
            case 'b':
            case 'B':
                return 'D';
            case 'c':
            case 'C':
                return '3';
            case 'd':
            case 'D':
                return 'B';
            case 'e':
            case 'E':
                return '7';
            case 'f':
            case 'F':
                return 'F';
            default:
                throw new InvalidParameterException();
        }
    }
    
    
    /* Private */
    
    private static byte[][] _lookUpTable =
    {
//           1   2   3   4   5   6   7   8
                { 5,  7,  3,  14, 1,  1,  3,  13 },
                { 8,  1,  3,  5,  2,  13, 10, 14 },
                { 7,  1,  7,  5,  12, 10, 5,  2 },
                { 1,  1,  2,  1,  5,  13, 14, 10 },
                { 2,  11, 6,  5,  2,  13, 3,  7 },
                { 0,  15, 2,  1,  5,  8,  13, 2 },
                { 5,  12, 0,  3,  8,  6,  4,  2 },
                { 5,  2,  7,  2,  6,  13, 14, 9 } };

    private static byte[][] _reOrderTable =
    {
//           1   2   3   4   5   6   7   8
                {4,  7,  1,  6,  3,  2,  8,  5 },
                {7,  3,  5,  1,  4,  8,  6,  2 },
                {3,  4,  5,  2,  1,  8,  7,  6 },
                {7,  3,  4,  8,  6,  1,  5,  2 },
                {4,  1,  5,  7,  6,  2,  3,  8 },
                {5,  4,  2,  3,  1,  8,  7,  6 },
                {6,  1,  8,  2,  3,  5,  7,  4 },
                {8,  7,  2,  6,  4,  1,  3,  5 } };
                
    private static int _maximumPasswordLength = 8;

    public static String encryptPassword(String password, String l3_device_id)
    {
    	byte[] newPassword = new byte[_maximumPasswordLength];

    	// check if there is a good password
    	
    	if(password.trim().length() == 0)
    		return new String(newPassword);

	// pad with zero to get minimum password length and set to upper case
    	
	byte[] orginalPassword = pad(password, '\u0000', _maximumPasswordLength, false).toUpperCase().getBytes();
	byte[] l3DeviceId = Convert.hexStringToByteArray(l3_device_id);

	int tableNumber = ((l3DeviceId[4]&0xFF)>>>4) + (l3DeviceId[5]&0x0F);

	tableNumber %= 8;

	for(int i = 0;i < _maximumPasswordLength; ++i)
	    orginalPassword[i] += _lookUpTable[tableNumber][i];

	orginalPassword[0] += ((l3DeviceId[4]&0xFF)>>>4);
	orginalPassword[1]  += ((l3DeviceId[4]&0x0F));
	orginalPassword[2]  += ((l3DeviceId[5]&0xFF)>>>4);
	orginalPassword[3]  += ((l3DeviceId[5]&0x0F));

	orginalPassword[4]  += ((l3DeviceId[4]&0xFF)>>>4);
	orginalPassword[5]  += ((l3DeviceId[4]&0x0F));
	orginalPassword[6]  += ((l3DeviceId[5]&0xFF)>>>4);
	orginalPassword[7]  += ((l3DeviceId[5]&0x0F));

	// reord the new password
	
	tableNumber = (((l3DeviceId[4]&0x0F) + ((l3DeviceId[5]&0xFF)>>>4)) % 8);

	for(int i = 0;i < _maximumPasswordLength; ++i)
	    newPassword[_reOrderTable[tableNumber][i] - 1] =  orginalPassword[i];

	return new String(newPassword);
    }
    
    public static String unencryptPassword(String password, String l3_device_id)
    {
    	byte[] orginalPassword = new byte[_maximumPasswordLength];

    	// check if there is a good password
    	
    	if(password.trim().length() == 0)
    		return password.trim();
    	
	byte[] newPassword = password.getBytes();
	byte[] l3DeviceId = Convert.hexStringToByteArray(l3_device_id);

	int tableNumber = ((l3DeviceId[4]&0x0F) + ((l3DeviceId[5]&0xFF)>>>4));

	tableNumber %= 8;

	// reord the new password

	for(int i = 0;i < _maximumPasswordLength; ++i)
	    orginalPassword[i] = newPassword[_reOrderTable[tableNumber][i] - 1];

	orginalPassword[0] -=  ((l3DeviceId[4]&0xFF)>>>4);
	orginalPassword[1] -=  ((l3DeviceId[4]&0x0F));
	orginalPassword[2] -=  ((l3DeviceId[5]&0xFF)>>>4);
	orginalPassword[3] -=  ((l3DeviceId[5]&0x0F));

	orginalPassword[4] -=  ((l3DeviceId[4]&0xFF)>>>4);
	orginalPassword[5] -=  ((l3DeviceId[4]&0x0F));
	orginalPassword[6] -=  ((l3DeviceId[5]&0xFF)>>>4);
	orginalPassword[7] -=  ((l3DeviceId[5]&0x0F));

	tableNumber = (((l3DeviceId[4]&0xFF)>>>4) + (l3DeviceId[5]&0x0F));

	tableNumber %= 8;

	for(int i = 0;i < _maximumPasswordLength; ++i)
	    orginalPassword[i] -= _lookUpTable[tableNumber][i];

	return(new String( orginalPassword)).trim();
    }
    
    private static boolean firmwareIsPrintable( byte value )
    {
	if(  ( ( value & 0xFF ) >= 0x20 )
	     && ( ( value & 0xFF ) <= 0x7E ) )
	{
	    return true;
	}

	return false;
    }
    
    public static String convertFixStringToAscii( byte valueBytes[] )
    {
	StringBuffer stringBuffer = new StringBuffer();
	for ( int index = 1; index < valueBytes.length; ++index )
	{
	    int value = (int)(valueBytes[index] & 0xff);
	    if( firmwareIsPrintable( (byte)value ) )
	    {
		stringBuffer.append( new Character( (char)value ) );
		if( 0x5C == value )
		{
		    stringBuffer.append( '\\' );
		}
	    }
	    else
	    {
		stringBuffer.append( '\\' );
		String formatValue = Integer.toHexString(value);
		if( 1 == formatValue.length() )
		{
		    stringBuffer.append( "0" ).append( formatValue );
		}
		else
		{
		    stringBuffer.append( formatValue );
		}
	    }
	}
        
	return stringBuffer.toString();
    }

    public static byte[] convertFixStringFromAscii( String stringFixChar, int fixCharSize )
    {
	byte[] fixCharBytes = new byte[stringFixChar.length()];

	int finalLength = 0;
	for( int index = 0; index < stringFixChar.length(); ++index )
	{
	    if( '\\' == stringFixChar.charAt( index ) )
	    {
		try
		{
		    ++index;
		    int value = 0;
		    value = Integer.parseInt( stringFixChar.substring( index, index + 2), 16 );
		    fixCharBytes[ finalLength ] = (byte)(( (byte)value ) & 0xFF);
		    ++finalLength;
		    ++index;
		}
		catch( StringIndexOutOfBoundsException  exception )
		{
		    if( index < stringFixChar.length() )
		    {
			fixCharBytes[ finalLength ] = (byte)stringFixChar.charAt( index );
			++finalLength;
		    }
		}
		catch( NumberFormatException  exception )
		{
		    fixCharBytes[ finalLength ] = (byte)stringFixChar.charAt( index );
		    ++finalLength;
		}
	    }
	    else
	    {
		fixCharBytes[ finalLength ] = (byte)stringFixChar.charAt( index );
		++finalLength;
	    }
	}

	if( ( finalLength + 1 ) > fixCharSize )
	{
	    finalLength =  fixCharSize - 1;
	}

	byte[] byteArray = new byte[ finalLength + 1 ];

	byteArray[ 0 ] = (byte) ((finalLength) & 0xFF );
	for( int index = 1; index <= finalLength; ++index )
	{
	    byteArray[index] = fixCharBytes[index - 1];
	}

	return byteArray;

    }
	
	public static String getDisplay(String indent, Element e) {
		String rv = "";
		
		String cn = e.getClass().getName();
		String prefix = cn.substring(cn.lastIndexOf(".")+1, cn.length()) + ": ";
		
		if ((e instanceof ListElem) || (e instanceof MapElem)) 
		{
			rv += (prefix + "\n");
			ElementIterator ei = e.iterator();
			while (ei.hasNext()) 
			{
				rv += ((indent + "  ") + ei.nextName() + " - " + getDisplay(indent + "  ", ei.next()) + (ei.hasNext() ? "\n" : ""));
			}
		} 
		else
			rv += (prefix + e.stringValue());
			
			return rv;
		}
}
