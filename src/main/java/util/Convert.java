/*
 * Stateless conversions between strings, byte arrays and integers. The overloads without an offset
 * delegate to the offset versions with offset 0. The big-endian readers put the first byte
 * highest, and the little-endian ones put the last byte highest. Some methods swallow parse or
 * index exceptions and return partial or default results, while others let those exceptions reach
 * the caller.
 */
package util;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

// overview: Utilities to convert between string and byte arrays
// overview: firstToUpperCase(String)
// overview: stripCharacter(String, char c)
// overview: hexStringToByteArray(String)
// overview: byteArrayToHexString(byte [])
// overview: byteArrayToInt(byte[], length), big endian
// note: byteArrayToLong, byteArrayToLittleEndianInt
// overview: unicodeByteArrayToString(byte [])
// overview: stringToUnicodeByteArray(String, int)
public class Convert
{
    public static String firstToUpperCase(String str)
    {
        // An empty string throws StringIndexOutOfBoundsException here, since substring(0, 1) needs
        // one character.
        String s = str.substring(0, 1).toUpperCase();
        return new StringBuffer(s).append(str.substring(1)).toString();
    }

    public static String stripCharacter(String s, char c)
    {
        StringBuffer sb = new StringBuffer();
        int count = s.length();

        for (int i = 0; i < count; i++)
        {
            char j = s.charAt(i);

            if (j != c)
            {
                sb.append(j);
            }
        }

        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String str)
    {
        int j = 0;
        byte[] data = new byte[str.length() / 2];
        char[] chars = str.toCharArray();

        // Characters that are not hex digits are skipped, digits pair up into bytes, and an
        // unpaired last digit is dropped before the buffer is cut to the bytes written. Example:
        // "1 2 3" allocates 2 bytes, stores 0x12, ignores the spaces and the lone 3, and returns
        // one byte.
        for (int i = 0, b = -1; i < str.length();)
        {
            int d = Character.digit(chars[i++], 16);

            if (d < 0) continue;
            if (b == -1) b = d;
            else
            {
                data[j++] = (byte) (b * 16 + d);
                b = -1;
            }
        }

        if (data.length > j)
        {
            byte[] ret = new byte[j];

            for (int i = 0; i < j; i++)
            {
                ret[i] = data[i];
            }

            data = ret;
        }

        return data;
    }

    public static String byteArrayToHexString(byte [] data)
    {
        return Convert.byteArrayToHexString(data, 0, data.length);
    }

    public static String byteArrayToHexString(byte [] data, int offset, int length)
    {
        String str = new String();

        // Clamping to the bytes after offset makes an oversized length stop at the array end.
        if (length > data.length - offset)
        {
            length = data.length - offset;
        }

        for (int i = offset; i < length + offset; i++)
        {
            // Masking removes sign extension, so byte -1 becomes 255 and then "FF" before
            // Format.pad.
            int b = data[i];
            b = b & 0xFF;
            String hex = Integer.toHexString(b).toUpperCase();
            str = str + Format.pad(hex, '0', 2, true);
        }

        return str;
    }

    public static String byteArrayToIpAddressString(byte [] data)
    {
        // note: big endian
        String ip = new String();

        try
        {
            // With fewer than four bytes the whole expression throws before assignment, so the
            // freshly created string is returned and no partial result.
            ip = ip + (0xFF & data[0]) + "." + (0xFF & data[1]) + "." + (0xFF & data[2]) + "." + (0xFF & data[3]);
        }
	catch (IndexOutOfBoundsException e)
	{
	}
        return ip;
    }

    public static byte [] ipAddressStringTobyteArray(String ipAddress)
    {
        // note: big endian
        byte [] data = new byte[4];

        try
        {
            // A part that fails to parse or is missing ends parsing and leaves that byte and the
            // rest zero; the cast keeps the low 8 bits, so "300" stores 44.
            StringTokenizer strtok = new StringTokenizer(ipAddress, ".");
            data[0] = (byte) Integer.parseInt((String) strtok.nextToken());
            data[1] = (byte) Integer.parseInt((String) strtok.nextToken());
            data[2] = (byte) Integer.parseInt((String) strtok.nextToken());
            data[3] = (byte) Integer.parseInt((String) strtok.nextToken());
        }
        catch (NumberFormatException e)
        {
	}
        catch (NoSuchElementException e)
        {
	}

        return data;
    }

    public static int byteArrayToInt(byte [] buffer, int length)
    {
        // note: big endian
        return Convert.byteArrayToInt(buffer, 0, length);
    }

    public static int byteArrayToInt(byte [] buffer, int offset, int length)
    {
        // note: big endian
        int result = 0;

	// Bytes past the buffer end are ignored, and more than four bytes shift the earliest ones out.
	// Example: {0x01, 0x02} with length 2 gives 0x0102 = 258.
	for (int i = 0; ((i + offset) < buffer.length) && (i < length); i++)
	{
	    result = (result << 8) | (buffer[i + offset] & 0xFF);
        }

	return result;
    }

    public static long byteArrayToLong(byte [] buffer, int length)
    {
        return Convert.byteArrayToLong(buffer, 0, length);
    }

    public static long byteArrayToLong(byte [] buffer, int offset, int length)
    {
        long result = 0;

	// Same accumulation as the int version, but keeps up to eight bytes.
	for (int i = 0; ((i + offset) < buffer.length) && (i < length); i++)
		{
			result = (result << 8) | (buffer[i + offset] & 0xFF);
        }

	return result;
    }

    public static byte[] intToByteArray(int i, int length)
    {
        byte[] result = new byte[length];

	// Fills from the last index backwards with the low byte each time. The unsigned shift pads
	// lengths beyond four with leading zeros even for negative values, and lengths below four drop
	// the high bytes.
	for (int j = 1; j <= length; j++)
	{
            result[length-j] = (byte) (i & 0xFF);
            i >>>= 8;
	}

	return result;
    }

    public static int byteArrayToLittleEndianInt(byte [] buffer, int length)
    {
        return Convert.byteArrayToLittleEndianInt(buffer, 0, length);
    }

    public static int byteArrayToLittleEndianInt(byte [] buffer, int offset, int length)
    {
        int result = 0;

        if (length > buffer.length - offset)
        {
            length = buffer.length - offset;
        }

	// Reads from offset+length-1 down to offset so the last byte ends up highest: {0x01, 0x02}
	// gives 0x0201 = 513.
	for (int i = 1; ((i + offset) <= buffer.length) && (i <= length); i++)
	{
            result = (result << 8) | (buffer[(length-i) + offset] & 0xFF);
	}

	return result;
    }

    public static byte[] littleEndianIntToByteArray(int i, int length)
    {
        byte[] result = new byte[length];

	// Writes the low byte first, the reverse order of intToByteArray.
	for (int j = 0; j < length; j++)
	{
            result[j] = (byte) (i & 0xFF);
            i >>>= 8;
	}

	return result;
    }

    public static String unicodeByteArrayToString(byte[] b2)
    {
        StringBuffer data = new StringBuffer(b2.length / 2);

        try
        {
            for (int i = 0; i < b2.length;i = i + 2)
            {
                // Each pair is read low byte then high byte, and the cast to char keeps 16 bits,
                // dropping the high byte's sign extension. Decoding stops at a zero character, or
                // at the out-of-range index of a final odd byte. Example: {0x41, 0, 0x42, 0} gives
                // "AB".
                char c = (char)(b2[i + 1] << 8 | (b2[i] & 0xFF));

                if (c == 0)
                {
                    break;
                }

                data.append(c);
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
	{
	}

        return data.toString();
    }

    public static byte[] stringToUnicodeByteArray(String msg, int length)
    {
        byte result[] = new byte[length];
        // At most length/2 characters fit, so extra characters are cut off and an odd length
        // leaves the final byte zero.
        char data[] = new char[(msg.length() < (length / 2)) ? msg.length() : (length / 2)];
        msg.getChars(0, data.length, data, 0);

        for (int i = 0, j = 0; i < data.length; i++, j = j + 2)
        {
            char c = data[i];
            result[j] = (byte)(c & 0xFF);
            result[j + 1] = (byte)(c >> 8);
        }

        // jam on the end
        for (int k = data.length * 2; k < result.length; k++)
        {
            result[k] = 0;
        }

        return result;
    }

    public static String intAddressToString(int address)
    {
        String s = null;
        // Each octet is found by subtracting the higher octets already known: with top byte 1 and
        // next byte 2, address >>> 16 is 258, and subtracting 1 << 8 leaves 2.
        int octet5 = address >>> 24;
        int octet6 = (address >>> 16) - (octet5 << 8);
        int octet7 = (address >>> 8) - (octet6 << 8) - (octet5 << 16);
        int octet8 = address - (octet7 << 8) - (octet6 << 16) - (octet5 << 24);
        s = "" + octet5 + "." + octet6 + "." + octet7 + "." + octet8;
        return s;
    }

    public static int stringAddressToInt(String address)
    {
        int result = 0;
        StringTokenizer dots = new StringTokenizer(address, ".");
        // Parts are shifted and added without range checks, so a part above 255 carries into the
        // next higher position. Fewer than four parts throw NoSuchElementException and non-numeric
        // parts throw NumberFormatException to the caller.
        result = result + (Integer.parseInt((String) dots.nextToken()) << 24);
        result = result + (Integer.parseInt((String) dots.nextToken()) << 16);
        result = result + (Integer.parseInt((String) dots.nextToken()) << 8);
        result = result + (Integer.parseInt((String) dots.nextToken()));
        return result;
    }
}
