/*
 * Checks how MultipleIpAddressProducer expands CIDR blocks and dashed ranges into host addresses,
 * and which malformed inputs it rejects. produce() drives it as a pipeline would: a collecting
 * Stage records each visitor's host address, and the loop calls next until
 * ProductionCompleteException ends it. On every visitor it checks the community names, and at the
 * end it checks the count against estimatedNumberOfAddresses.
 */
package device.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class MultipleIpAddressProducerTest
{
    /** Runs the producer to its end and returns the addresses it handed on. */
    private static List<String> produce(String address)
    {
        // Final, so the anonymous stage can add to it.
        final List<String> produced = new ArrayList<String>();
        Stage collector = new Stage()
        {
            public void next(Visitor visitor)
            {
                produced.add(visitor.getHostAddress());
            }

            public void stop()
            {
            }
        };
        MultipleIpAddressProducer producer = new MultipleIpAddressProducer(collector, address, "public", "private");

        // resetTries() would ask the transport about local subnets; not needed here
        Visitor visitor = new Visitor()
        {
            public void resetTries()
            {
            }
        };
        try
        {
            while (true)
            {
                // The one visitor is reused, so it is reset before each address.
                visitor.reset();
                producer.next(visitor);
                assertEquals("public", visitor.getReadCommunityName(0));
                assertEquals("private", visitor.getWriteCommunityName(0));
            }
        }
        catch (ProductionCompleteException done)
        {
        }
        // Ties the producer's estimate to the count it actually delivered.
        assertEquals(producer.estimatedNumberOfAddresses(), produced.size());
        return produced;
    }

    @Test
    void cidrYieldsItsHostAddresses()
    {
        // A /30 holds .0 to .3; dropping network .0 and broadcast .3 leaves .1 and .2. Likewise a
        // /24 gives 256 - 2 = 254.
        assertEquals(Arrays.asList("192.0.2.1", "192.0.2.2"), produce("192.0.2.0/30"));
        assertEquals(254, produce("203.0.113.0/24").size());

        // Built without a stage only to test contains: .3 is inside the block though never
        // produced, .4 is outside, and a hostname is not matched.
        MultipleIpAddressProducer block = new MultipleIpAddressProducer("192.0.2.0/30", null, null);
        assertTrue(block.contains("192.0.2.3"));
        assertFalse(block.contains("192.0.2.4"));
        assertFalse(block.contains("printer.example"));
    }

    @Test
    void dashedRangeYieldsEveryAddressInIt()
    {
        // Both ends are inclusive, and the range crosses into the next /24 without skipping .255
        // or .0.
        assertEquals(Arrays.asList("198.51.100.254", "198.51.100.255", "198.51.101.0", "198.51.101.1"),
                     produce("198.51.100.254-198.51.101.1"));
    }

    @Test
    void malformedAddressIsRejectedWithTheExceptionsCallersCatch()
    {
        // Truncated end, prefix over 32, octets over 255, non-numeric base, reversed range and
        // empty prefix.
        String[] bogus = { "10.0.0.1-10.0.0", "10.0.0.0/33", "10.0.0.256-10.0.0.300",
                           "printer/24", "10.0.0.9-10.0.0.1", "10.0.0.0/" };
        for (String address : bogus)
        {
            RuntimeException e = assertThrows(RuntimeException.class,
                () -> new MultipleIpAddressProducer(address, "public", "public"), address);
            assertTrue(e instanceof NumberFormatException || e instanceof NoSuchElementException,
                       address + " threw " + e);
        }
    }
}
