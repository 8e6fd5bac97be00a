/*
 * Encodes an SNMP object identifier into the end of a 50-byte buffer and decodes it back, checking
 * the byte count and the dotted string.
 */
package transportImpl.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BerTest
{
    @Test
    void objectIdentifierRoundTrips() throws Exception
    {
        byte[] buffer = new byte[50];
        String oid = "1.3.6.1.2.1.43.7.1.1.4.1.808464432.0.1.0";
        // encoding runs backwards from the last byte
        int length = new ASN1ObjectIdentifier(oid).encode(buffer, 49);
        ASN1ObjectIdentifier decoded = new ASN1ObjectIdentifier();
        // encode filled bytes up to index 49 and returned the count, so decoding starts at 50 -
        // length.
        assertEquals(length, decoded.decode(buffer, buffer.length - length));
        assertEquals(oid, decoded.toValue());
    }
}
