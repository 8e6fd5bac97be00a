/*
 * Converts a dotted object identifier string to and from encoded sub-identifier bytes inside a
 * tag-length-value triple. encode writes backwards: encodeObjectIdentifier turns the text into
 * numbers, encodeObjectSID writes each number in base 128, and then the length and tag go in
 * front. decode reads forward, splits the content into sub-identifiers at each byte whose
 * continuation bit is clear, and rebuilds the text in _value. main runs an encode-then-decode
 * round trip on a fixed identifier.
 */
package transportImpl.snmp;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ASN1ObjectIdentifier extends ASN1Object implements SnmpVar {
    private final byte _tag = 0x06;
    private String _value;

    public Object toValue() {
        return _value;
    }

    public int encode(byte[] buffer, int start) {
        int runningStart = start;
        int length = 0;

        int valueLenTot = encodeObjectIdentifier(buffer, runningStart);
        length += valueLenTot;

        runningStart = runningStart - valueLenTot;

        int lengthLen = super.encodeLength(buffer, runningStart, valueLenTot);
        length += lengthLen;
        runningStart = runningStart - lengthLen;

        buffer[runningStart] = _tag;
        length++;

        return length;
    }

    private int encodeObjectIdentifier(byte[] buffer, int start) {
        int runningStart = start;
        int length = 0;
        int i = -1;
        StringTokenizer objIdent = new StringTokenizer(_value, ".");
        // The array is sized to the token count, which is one more than needed when the first two
        // arcs merge; i tracks the last filled slot.
        int sids[] = new int[objIdent.countTokens()];

        try {
            int x = Integer.parseInt(objIdent.nextToken());
            int y = Integer.parseInt(objIdent.nextToken());
            // The first two arcs share one sub-identifier, x * 40 + y, so 1.3 becomes 43. With
            // only one arc, that arc is consumed here and no sub-identifier bytes are written.
            sids[++i] = (x * 40) + y;
        } catch (NoSuchElementException e) {
            // fewer than two sub-identifiers, nothing to combine
        }

        while (objIdent.hasMoreTokens()) {
            sids[++i] = Integer.parseInt(objIdent.nextToken());
        }

        // Sub-identifiers are written last-first because the buffer fills backwards: for 1.3.6, 06
        // goes at start and 2B at start - 1, for a length of 2.
        for (int ii = i; ii >= 0; ii--) {
            int sidLen = encodeObjectSID(buffer, runningStart, sids[ii]);
            length += sidLen;
            runningStart -= sidLen;
        }
        return length;
    }

    private int encodeObjectSID(byte[] buffer, int start, int sid) {
        long temp;
        long carryOver;
        long mask;
        int shiftLen;

        if (sid < 128) // can be represented in one byte
        {
            buffer[start] = (byte) sid;
            return 1;
        } else {
            int runningStart = start;
            temp = 0xffffffff & sid;
            mask = 0x7f;
            shiftLen = 7;
            // Seven bits are emitted per byte, least significant first. Only the byte at start
            // lacks the 0x80 continuation bit, so 300 becomes 82 2C with 2C at start.
            while (temp != 0) {
                carryOver = temp & mask;
                temp = temp >> shiftLen;
                if (runningStart == start) {
                    buffer[runningStart] = (byte) carryOver;
                } else {
                    buffer[runningStart] = (byte) (carryOver | 0x80);
                }
                runningStart--;
            }
            return start - runningStart;
        }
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

        decodeObjectIdentifier(buffer, runningStart, _encodedLength);

        length += _encodedLength;

        return length;
    }

    private void decodeObjectIdentifier(byte[] buffer, int start, int length) {
        int runningStart = start;
        int len = length;
        int temp = 0;
        boolean eos = false;
        int subID = 0;
        StringBuffer decodedId = new StringBuffer(len * 3);

        while (len != 0) {
            temp = 0;
            do {
                // Each byte adds seven bits. A byte with its top bit clear, which is non-negative
                // as a Java byte, ends the sub-identifier.
                temp = temp << 7 | (buffer[runningStart] & 0x7f);
                len--;
                if (buffer[runningStart++] >= 0)
                    break;
            } while (true);
            if (eos == false) {
                // Only the first sub-identifier is split back into two arcs, and values of 80 and
                // above map to first arc 2: 43 gives 1.3 and 88 gives 2.8.
                subID = Math.min(2, temp / 40);
                decodedId.append(subID).append('.').append(temp - (40 * subID));
                eos = true;
            } else {
                decodedId.append('.').append(temp);
            }


        }
        _value = decodedId.toString();
    }

    public static void main(String[] args) {
        byte[] buffer = new byte[50];
        ASN1ObjectIdentifier test1 = new ASN1ObjectIdentifier("1.3.6.1.2.1.43.7.1.1.4.1.808464432.0.1.0");
        // Index 49 is the last one, so the encoding ends at the buffer's end and buffer.length -
        // encodedLength is its tag byte. Both dumps print the same buffer bytes, not the decoded
        // value.
        int start = 49;
        int encodedLength = test1.encode(buffer, start);
        test1.dump(buffer, 0, 50);
        ASN1ObjectIdentifier test2 = new ASN1ObjectIdentifier();
        try {
            test2.decode(buffer, buffer.length - encodedLength);
        } catch (Exception e) {
        }
        test2.dump(buffer, 0, 50);
    }

    void dump(byte[] buffer, int offset, int length) {
        super.dump(buffer, offset, length);
    }

    public ASN1ObjectIdentifier() {
    }

    public ASN1ObjectIdentifier(String ident) {
        _value = ident;
    }
}
