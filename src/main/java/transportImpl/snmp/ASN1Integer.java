/*
 * Encodes and decodes a signed 32-bit integer as a tag-length-value triple in its shortest
 * two's-complement form. encode writes backwards from start: the trimmed value bytes end at start,
 * then the length and the tag come before them. decode reads forward from the tag, gets the
 * content length through the parent's decodeLength and then sign-extends the content into _value.
 */
package transportImpl.snmp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ASN1Integer extends ASN1Object implements SnmpVar {
    private final byte _tag = 0x02;
    int _value;

    /**
     * Replaces the value that the next encode call writes.
     */
    public void set(int value) {
        _value = value;
    }

    public Object toValue() {
        return new Integer(_value);
    }

    public int encode(byte[] buffer, int start) {
        int runningStart = start;
        int length = 0;

        int valueLenTot = encodeInteger(buffer, runningStart);
        length += valueLenTot;

        runningStart = runningStart - valueLenTot;

        int lengthLen = super.encodeLength(buffer, runningStart, valueLenTot);
        length += lengthLen;

        runningStart = runningStart - lengthLen;

        buffer[runningStart] = _tag;
        length++;

        return length;

    }

    private int encodeInteger(byte[] buffer, int start) {
        int runningStart = start;
        int length = 0;
        int currInt;
        int lastZap;

        byte[] networkFormat = convertToNetworkByteOrder();

        // skip leading bytes that only repeat the sign bit
        for (lastZap = 0; lastZap < 3; lastZap++) {
            // The loop is bounded at three, so at least one byte is always written. A 00 must stay
            // in front of a byte whose top bit is set, or the value would decode as negative.
            if ((((networkFormat[lastZap]) & 0xff) == 0xff) && ((networkFormat[lastZap + 1] & 0x80) == 0x80)) {
                continue;
            } else if ((networkFormat[lastZap] == 0) && ((networkFormat[lastZap + 1] & 0x80) == 0)) {
                continue;
            } else {
                break;
            }
        }

        // lastZap counts the dropped bytes, and bytes 3 down to lastZap are written last-first.
        // For 128 (00 00 00 80) the scan stops at lastZap 2 and emits 00 80; 0 emits a single 00,
        // -1 a single FF, and -129 emits FF 7F.
        for (currInt = 4; currInt != lastZap; currInt--) {
            buffer[runningStart] = networkFormat[currInt - 1];
            length++;
            runningStart--;
        }

        return length;
    }

    private byte[] convertToNetworkByteOrder() {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        DataOutputStream eStream = new DataOutputStream(bStream);

        try {
            eStream.writeInt(_value);
        } catch (IOException e) {
        }

        byte[] networkFormat2 = bStream.toByteArray();

        return networkFormat2;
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

        decodeInteger(buffer, runningStart, _encodedLength);

        length += _encodedLength;

        return length;
    }

    private void decodeInteger(byte[] buffer, int start, int length) {
        int bytesConverted = 0;
        int runningStart = start;

        if (length > 0) {
            // Seeding _value with -1 when the first content byte is negative sign-extends the
            // result, so FF 7F decodes to -129. Empty content gives 0, and more than four bytes
            // keep the low 32 bits.
            if ((buffer[runningStart] & 0x80) == 0x80) {
                _value = -1;
            } else {
                _value = 0;
            }
        } else {
            _value = 0;
        }
        for (bytesConverted = 0; bytesConverted < length; bytesConverted++) {
            _value = _value << 8 | buffer[runningStart] & 0xff;
            runningStart++;
        }

        return;
    }


    void dump(byte[] buffer, int offset, int length) {
        super.dump(buffer, offset, length);
    }


    public ASN1Integer() {
    }

    public ASN1Integer(int value) {
        _value = value;
    }
}
