/*
 * Base for the tag-length-value codecs. Subclasses encode backwards into a buffer ending at start
 * and decode forward from a tag byte, and both return the number of bytes written or consumed.
 * decodeLength leaves its result in _encodedLength and _lengthOfEncodedLength, which subclasses
 * read straight after calling it.
 */
package transportImpl.snmp;

import java.io.ByteArrayOutputStream;

public abstract class ASN1Object {
    protected int _encodedLength;
    protected int _lengthOfEncodedLength;

    public abstract int encode(byte[] buffer, int start) throws Exception;

    public abstract int decode(byte[] buffer, int start) throws Exception;

    // writes the length backwards so that its last byte lands at start
    int encodeLength(byte[] buffer, int start, int length) {
        int runningStart = start;
        int len = 0;

        // Values up to 127 use one byte. 200 becomes 81 C8 and 300 becomes 82 01 2C, with the last
        // byte always at start, so the caller steps back by the returned count.
        if (length < 128) //short form encoding of length
        {
            buffer[runningStart] = (byte) length;
            len = 1;
        } else if (length <= 255) {
            buffer[runningStart - 1] = (byte) 0x81;
            buffer[runningStart] = (byte) length;
            len = 2;
        } else {
            buffer[runningStart - 2] = (byte) 0x82;
            buffer[runningStart - 1] = (byte) ((length >> 8) & 0xff);
            buffer[runningStart] = (byte) (length & 0xff);
            len = 3;

        }
        return len;
    }

    void decodeLength(byte[] buffer, int start) {
        int runningStart = start;
        if ((buffer[runningStart] & 0x80) == 0) // short form length only 1 byte
        {
            _encodedLength = buffer[runningStart];
            _lengthOfEncodedLength = 1;
        } else if ((buffer[runningStart] & 0x7f) == 1) // one byte long form length
        {
            _encodedLength = buffer[++runningStart];
            _encodedLength = _encodedLength & 0xff;
            _lengthOfEncodedLength = 2;
        } else //two length fields
        {
            _encodedLength = (buffer[++runningStart] << 8) + (buffer[++runningStart] & 0xff);
            _lengthOfEncodedLength = 3;
        }

    }

    void dump(byte[] buffer, int offset, int length) {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        bStream.write(buffer, offset, length);
        // Prints the chosen byte range as one hex string on standard output.
        System.out.println(util.Convert.byteArrayToHexString(bStream.toByteArray()));
    }
}
