package device.discovery;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Produce the IP addresses of a block of addresses:
 * <ul>
 * <li>a CIDR block, <code>a.b.c.d/nn</code> (nn from 0 to 32);</li>
 * <li>a range, <code>a.b.c.d-e.f.g.h</code> (both ends included);</li>
 * <li>a single address <code>a.b.c.d</code>, a range of one.</li>
 * </ul>
 * A CIDR block of 30 bits or fewer produces its host addresses only: the
 * network and broadcast addresses are skipped (a probe to the broadcast
 * address would go to every host of the subnet).  A range produces every
 * address from its start to its end.
 * <p>
 * contains() answers for the whole block (a CIDR block includes its network
 * and broadcast addresses), which is what an include or exclude filter means.
 * <p>
 * A malformed address makes the constructor throw
 * <code>NumberFormatException</code> (a bad number, octet or prefix length,
 * too many octets, a range that ends before it starts) or
 * <code>java.util.NoSuchElementException</code> (too few octets); the callers
 * catch both and log a bogus address.
 */
public final class MultipleIpAddressProducer implements Stage, Address
{
    /**
     * Set by stop() or when the block runs out; once set, next() only throws.
     */
    private boolean _done = false;

    private Stage _nextStage;

    private String _addressString;

    private String _readCommunityName;

    private String _writeCommunityName;

    /**
     * first and last address of the block, as unsigned 32 bit values.
     */
    private long _blockStart;

    private long _blockEnd;

    /**
     * first and last address that next() produces.
     */
    private long _firstAddress;

    private long _lastAddress;

    /**
     * the address that next() produces next.
     */
    private long _currentAddress;

    public void stop()
    {
        _done = true;
        if (_nextStage != null)
        {
            _nextStage.stop();
        }
    }

    public void next(Visitor visitor) throws ProductionCompleteException
    {
        String address;

        // The lock makes each address go to exactly one caller. The visitor and the next stage run
        // after it is released, so a slow stage does not hold up other threads.
        synchronized (this)
        {
            // An exhausted block marks itself done, so every later call throws at once.
            if (_done || (_currentAddress > _lastAddress))
            {
                _done = true;
                throw new ProductionCompleteException();
            }
            address = longToAddress(_currentAddress);
            _currentAddress++;
        }

        visitor.setReadCommunityName(_readCommunityName, 0);
        visitor.setWriteCommunityName(_writeCommunityName, 0);
        visitor.setHostAddress(address);
        visitor.resetTries();
        // _nextStage is set only by the four-argument constructor.
        _nextStage.next(visitor);
    }

    public boolean contains(String address, String communityNames[],
                            int communityNameCount)
    {
        if (contains(address))
        {
            // communityNames must hold at least two entries: the read community at 0 and the write
            // community at 1.
            communityNames[0] = _readCommunityName;
            communityNames[1] = _writeCommunityName;
            return true;
        }
        return false;
    }

    public boolean contains(String address, String communityName)
    {
        // A null community on either side matches any community.
        if ((communityName != null) && (_readCommunityName != null) &&
            !communityName.equals(_readCommunityName))
        {
            return false;
        }
        return contains(address);
    }

    public boolean contains(String address)
    {
        if (address == null)
        {
            return false;
        }

        long value;
        try
        {
            value = addressToLong(address.trim());
        }
        catch (NumberFormatException e)
        {
            // a host name or something else that is not in the block
            return false;
        }
        catch (NoSuchElementException e)
        {
            return false;
        }

        // The whole block counts here, including the network and broadcast addresses that next()
        // skips.
        return (value >= _blockStart) && (value <= _blockEnd);
    }

    /**
     * Nothing to resolve: the block is made of numeric addresses.
     */
    public void resolve()
    {
    }

    /**
     * Get the number of addresses that next() produces.
     */
    public long estimatedNumberOfAddresses()
    {
        return _lastAddress - _firstAddress + 1;
    }

    public String toString()
    {
        return _addressString;
    }

    /**
     * Parse a dotted quad into an unsigned 32 bit value.
     *
     * @throws NumberFormatException if a part is not a number from 0 to 255,
     * or there are more than four parts
     * @throws NoSuchElementException if there are fewer than four parts
     */
    static long addressToLong(String address)
    {
        // StringTokenizer skips empty tokens, so without this check "1..2.3.4" would parse as
        // 1.2.3.4.
        if (address.startsWith(".") || address.endsWith(".") || (address.indexOf("..") != -1))
        {
            throw new NumberFormatException("empty octet in " + address);
        }

        StringTokenizer dots = new StringTokenizer(address, ".");
        long result = 0;
        for (int i = 0; i < 4; i++)
        {
            result = (result << 8) | parseNumber(dots.nextToken(), 255, address);
        }
        if (dots.hasMoreTokens())
        {
            throw new NumberFormatException("too many octets in " + address);
        }
        return result;
    }

    static String longToAddress(long address)
    {
        // This is the inverse of addressToLong. Only the low 32 bits are used.
        return new StringBuffer()
            .append((address >>> 24) & 0xFF).append('.')
            .append((address >>> 16) & 0xFF).append('.')
            .append((address >>> 8) & 0xFF).append('.')
            .append(address & 0xFF)
            .toString();
    }

    private static int parseNumber(String number, int max, String address)
    {
        String digits = number.trim();
        // Three digits at most, so parseInt cannot overflow before the range check.
        if ((digits.length() == 0) || (digits.length() > 3))
        {
            throw new NumberFormatException("bad number " + number + " in " + address);
        }
        for (int i = 0; i < digits.length(); i++)
        {
            // Only digits pass, so a sign as in "-1" or "+1" never reaches parseInt.
            if (!Character.isDigit(digits.charAt(i)))
            {
                throw new NumberFormatException("bad number " + number + " in " + address);
            }
        }
        int value = Integer.parseInt(digits);
        if (value > max)
        {
            throw new NumberFormatException("number " + number + " out of range in " + address);
        }
        return value;
    }

    private void parse(String addressString)
    {
        String address = addressString.trim();
        int slash = address.indexOf('/');
        int dash = address.indexOf('-');

        // "a/nn-b" could be read either way, so it is rejected.
        if ((slash != -1) && (dash != -1))
        {
            throw new NumberFormatException("both a prefix and a range in " + address);
        }

        if (slash != -1)
        {
            long base = addressToLong(address.substring(0, slash).trim());
            int bits = parseNumber(address.substring(slash + 1), 32, address);
            // Example: /24 gives 0xFFFFFF00, and /0 gives 0, a block of every address.
            long mask = (bits == 0) ? 0 : ((0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL);

            _blockStart = base & mask;
            _blockEnd = _blockStart | (~mask & 0xFFFFFFFFL);

            // A /31 (two addresses) and a /32 (one) have no network or broadcast address to skip.
            // A /30 holds 4 addresses and produces 2.
            if (bits <= 30)
            {
                // skip the network and the broadcast address
                _firstAddress = _blockStart + 1;
                _lastAddress = _blockEnd - 1;
            }
            else
            {
                _firstAddress = _blockStart;
                _lastAddress = _blockEnd;
            }
        }
        else if (dash != -1)
        {
            _blockStart = addressToLong(address.substring(0, dash).trim());
            _blockEnd = addressToLong(address.substring(dash + 1).trim());
            // Equal ends are allowed: a range of one address.
            if (_blockEnd < _blockStart)
            {
                throw new NumberFormatException("range ends before it starts: " + address);
            }
            _firstAddress = _blockStart;
            _lastAddress = _blockEnd;
        }
        else
        {
            _blockStart = addressToLong(address);
            _blockEnd = _blockStart;
            _firstAddress = _blockStart;
            _lastAddress = _blockEnd;
        }

        // Production always starts from the first address of the block.
        _currentAddress = _firstAddress;
    }

    public MultipleIpAddressProducer(Stage nextStage, String address,
                                     String readCommunityName, String writeCommunityName)
    {
        this(address, readCommunityName, writeCommunityName);
        _nextStage = nextStage;
    }

    public MultipleIpAddressProducer(String address, String readCommunityName,
                                     String writeCommunityName)
    {
        // toString() returns this string as given, not the parsed block.
        _addressString = address;
        _readCommunityName = readCommunityName;
        _writeCommunityName = writeCommunityName;
        parse(address);  // throws NumberFormatException or NoSuchElementException for a bogus address
    }
} // MultipleIpAddressProducer
