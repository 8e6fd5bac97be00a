/*
 * Holds an address of four octets as dotted text and encodes it as four big-endian bytes in a
 * tag-length-value triple. encode converts the text with stringAddressToInt and writes backwards,
 * so the last octet lands at start and the length and tag come before it. decode reads forward,
 * rebuilds the int and turns it back into text with intAddressToString. toValue returns that text.
 */
package transportImpl.snmp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class ASN1IPAddress extends ASN1Object implements SnmpVar {
    private final byte _tag = 0x040;
    int _value;
    String _stringValue;

    public Object toValue() {
        // new String(null) throws, so _stringValue must first be set by the constructor or by
        // decode.
        String retVal = new String(_stringValue);
        return retVal;
    }

    public int encode(byte[] buffer, int start) {
        int length = 0;
        int valueLenTot = encodeIPAddress(buffer, start);
        length += valueLenTot;
        int runningStart = start - valueLenTot;
        int lengthLen = super.encodeLength(buffer, runningStart, valueLenTot);
        length += lengthLen;
        runningStart = runningStart - lengthLen;
        buffer[runningStart] = _tag;
        length++;
        return length;
    }

    private int encodeIPAddress(byte[] buffer, int start) {
        int runningStart = start;
        int length = 0;

        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        DataOutputStream eStream = new DataOutputStream(bStream);

        // The text is parsed on every encode call, so a malformed _stringValue surfaces here as a
        // runtime exception from parsing.
        int temp = stringAddressToInt(_stringValue);

        try {
            eStream.writeInt(temp);
        } catch (IOException e) {
        }

        byte[] networkFormat = bStream.toByteArray();

        for (int i = 4; i > 0; i--) {
            buffer[runningStart--] = networkFormat[i - 1];
        }
        length = 4;
        return length;
    }

    public int decode(byte[] buffer, int start) throws Exception {
        int length = 0;
        int runningStart = start;

        if (_tag == buffer[runningStart]) {
            runningStart++;
            length++;
        } else {
            throw new Exception();
        }

        super.decodeLength(buffer, runningStart);

        length += _lengthOfEncodedLength;
        runningStart = runningStart + _lengthOfEncodedLength;

        decodeIPAddress(buffer, runningStart, _encodedLength);

        length += _encodedLength;

        return length;

    }

    private void decodeIPAddress(byte[] buffer, int start, int length) {
        int runningStart = start;
        for (int count = 0; count < length; count++) {
            // Bytes accumulate onto the existing _value, which is 0 on a fresh instance, before
            // the result is converted to text.
            _value = _value << 8 | (buffer[runningStart] & 0xff);
            runningStart++;
        }
        _stringValue = intAddressToString(_value);
    }

    void dump(byte[] buffer, int offset, int length) {
        super.dump(buffer, offset, length);
    }

    /**
     * The int is split into octets. The >>> shift keeps the top octet unsigned, and each later
     * octet is the shifted value minus the octets above it. For 0x80000001 this gives a = 128, b =
     * 0, c = 0 and d = 1, because the int subtraction wraps.
     */
    protected String intAddressToString(int ipAddr) {
        String tmpStr = null;
        int a = ipAddr >>> 24;
        int b = (ipAddr >>> 16) - (a << 8);
        int c = (ipAddr >>> 8) - (a << 16) - (b << 8);
        int d = ipAddr - (a << 24) - (b << 16) - (c << 8);

        return "" + a + "." + b + "." + c + "." + d;
    }

    /**
     * Needs at least four dot-separated numeric tokens: fewer make StringTokenizer throw
     * NoSuchElementException, and any extra tokens are ignored. The octets are added together at
     * shifts 24, 16, 8 and 0.
     */
    protected int stringAddressToInt(String ipAddr) {
        int retVal = 0;
        StringTokenizer strVals = new StringTokenizer(ipAddr, ".");
        retVal = retVal + (Integer.parseInt(strVals.nextToken()) << 24);
        retVal = retVal + (Integer.parseInt(strVals.nextToken()) << 16);
        retVal = retVal + (Integer.parseInt(strVals.nextToken()) << 8);
        retVal = retVal + (Integer.parseInt(strVals.nextToken()));
        return retVal;
    }

    public ASN1IPAddress() {
    }

    public ASN1IPAddress(String strValue) {
        _stringValue = strValue;
    }
}
