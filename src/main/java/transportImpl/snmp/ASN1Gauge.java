/*
 * Encodes and decodes a gauge value as a tag-length-value triple, using the same layout as the
 * counter type but its own tag. The value bytes are written backwards so they end at start, with
 * the length and the tag before them. decode checks the tag, takes the content length from the
 * parent's decodeLength and folds that many bytes into _value.
 */
package transportImpl.snmp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ASN1Gauge extends ASN1Object implements SnmpVar {
    private final byte _tag = 0x042;
    int _value;

    public Object toValue() {
        return new Integer(_value);
    }

    public int encode(byte[] buffer, int start) {
        int length = 0;
        int valueLenTot = encodeGauge(buffer, start);
        length += valueLenTot;
        int runningStart = start - valueLenTot;
        int lengthLen = super.encodeLength(buffer, runningStart, valueLenTot);
        length += lengthLen;
        runningStart = runningStart - lengthLen;
        buffer[runningStart] = _tag;
        length++;
        return length;
    }

    /**
     * The output is a fixed four bytes, so the length byte written by encode is always 04 and
     * encode returns 6.
     */
    private int encodeGauge(byte[] buffer, int start) {
        int runningStart = start;

        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        DataOutputStream eStream = new DataOutputStream(bStream);
        try {
            eStream.writeInt(_value);
        } catch (IOException e) {
        }

        byte[] networkFormat = bStream.toByteArray();

        // The last network-order byte goes to start and each earlier byte one position lower, so
        // the value reads big-endian from start - 3.
        for (int i = 4; i > 0; i--) {
            buffer[runningStart--] = networkFormat[i - 1];
        }

        return 4;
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
        decodeGauge(buffer, runningStart, _encodedLength);

        length += _encodedLength;

        return length;
    }

    private void decodeGauge(byte[] buffer, int start, int length) {
        int runningStart = start;
        for (int count = 0; count < length; count++) {
            // Each byte is shifted in onto the existing _value, which is 0 only on a fresh
            // instance; content 00 00 00 2A gives 42.
            _value = _value << 8 | (buffer[runningStart] & 0xff);
            runningStart++;
        }
    }


    void dump(byte[] buffer, int offset, int length) {
        super.dump(buffer, offset, length);
    }

    public ASN1Gauge() {
    }

    public ASN1Gauge(int value) {
        _value = value;
    }
}
