/*
 * Base for constructed values that encode a list of child objects inside one tag-length-value
 * triple. encode writes the children backwards from start, then puts the total length and the tag
 * before them. Decoding is left to subclasses. _tag defaults to 0x30 and is not final, so a
 * subclass may replace it.
 */
package transportImpl.snmp;

import java.util.Vector;

public abstract class ASN1Sequence extends ASN1Object {
    protected byte _tag = 0x030; // default tag
    protected Vector _ASN1Objects;

    public ASN1Sequence() {
        _ASN1Objects = new Vector();
    }


    public int encode(byte[] buffer, int start) throws Exception {
        int length = 0;
        int valueLenTot = encodeSequence(buffer, start);
        length += valueLenTot;
        int runningStart = start - valueLenTot;
        int lenLen = super.encodeLength(buffer, runningStart, valueLenTot);
        length += lenLen;
        runningStart = runningStart - lenLen;
        buffer[runningStart] = _tag;
        length++;
        return length;
    }

    private int encodeSequence(byte[] buffer, int start) throws Exception {
        int length = 0;
        int runningStart = start;

        // Children are encoded from last to first because each one fills backwards, so they appear
        // in list order in the buffer. Each element must be an ASN1Object, or the cast throws.
        for (int c = _ASN1Objects.size(); c > 0; c--) {
            int tempLength = ((ASN1Object) _ASN1Objects.elementAt(c - 1)).encode(buffer, runningStart);
            length += tempLength;
            runningStart -= tempLength;
        }
        return length;
    }

    void dump(byte[] buffer, int offset, int length) {
        System.out.println("The sequence is encoded as follows:\n");
        super.dump(buffer, offset, length);
    }
}
