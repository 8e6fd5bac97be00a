package transportImpl.snmp;

/**
 * BER NULL with tag 0x05 and no content.
 */
public class ASN1Null extends ASN1Object implements SnmpVar {
    private final byte _tag = 0x05;

    public Object toValue() {
        return null;
    }

    /**
     * Writes 05 00 ending at start, so the result is always 2.
     */
    public int encode(byte[] buffer, int start) {
        int length = 0;
        int lenLen = super.encodeLength(buffer, start, 0);
        length += lenLen; //doesn't matter because lenLen is 1 when length is 0
        buffer[start - lenLen] = _tag;
        length++;
        return length;
    }

    /**
     * Only the tag is checked. The length byte is assumed to be 00 and is not read.
     */
    public int decode(byte[] buffer, int start) throws Exception {
        if (_tag == buffer[start]) {
        } else {
            throw new Exception();
        }
        // Since the length is implied to be 0, we advance by 1 for the tag byte
        // and 1 for the length byte.
        return 2;
    }


    void dump(byte[] buffer, int offset, int length) {
        super.dump(buffer, offset, length);
    }

    public ASN1Null() {
    }
}
