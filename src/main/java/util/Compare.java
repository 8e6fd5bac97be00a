/*
 * Stateless helpers that compare two strings by a named test and two byte arrays by content.
 */
package util;

public class Compare
{
    /**
     * A leading ! inverts the outcome by XOR and a following $ lowercases both strings, so
     * !$equals works but $!equals matches no name. Only one is trimmed: isMatch(" Abc ",
     * "$startsWith", "ab") lowercases, trims to "abc" and returns true.
     */
    public static boolean isMatch(String one, String method, String two)
    {
        // note: inverse logic if prefix is !
        boolean invert = method.startsWith("!");

        if (invert)
        {
            method = method.substring(1);
        }

        // note: prefix $ makes the comparison case insensitive
        boolean ignoreCase = method.startsWith("$");

        if (ignoreCase)
        {
            one = one.toLowerCase();
            two = two.toLowerCase();
            method = method.substring(1);
        }

        if (method.equals("equals"))
        {
            return (one.trim()).equals(two) ^ invert;
        }
        else if (method.equals("startsWith"))
        {
            return (one.trim()).startsWith(two) ^ invert;
        }
        else if (method.equals("endsWith"))
        {
            return (one.trim()).endsWith(two) ^ invert;
        }
        else if (method.equals("indexOf"))
        {
            return ((one.trim()).indexOf(two) != -1) ^ invert;
        }
        else if (method.equals("zeroLength"))
        {
            return (one.trim()).length() == 0 ^ invert;
        }
        else if (method.equals("greaterThan"))
        {
            // Both strings are parsed with Integer.valueOf, so non-numeric or out-of-range input
            // throws NumberFormatException to the caller; "10" greaterThan "9" is true
            // numerically.
            return Integer.valueOf((one.trim())).intValue() > Integer.valueOf(two).intValue() ^ invert;
        }
        else if (method.equals("greaterThanOrEqualTo"))
        {
            return Integer.valueOf((one.trim())).intValue() >= Integer.valueOf(two).intValue() ^ invert;
        }
        else if (method.equals("lessThan"))
        {
            return Integer.valueOf((one.trim())).intValue() < Integer.valueOf(two).intValue() ^ invert;
        }
        else if (method.equals("lessThanOrEqualTo"))
        {
            return Integer.valueOf((one.trim())).intValue() <= Integer.valueOf(two).intValue() ^ invert;
        }

        // An unrecognized test name yields false whether or not ! was given.
        return false;
    }

    // overview: return true if arrays are == or contain the same byte array
    public static boolean compareByteArray(byte []a1, byte []a2)
    {
        boolean ret = false;

        // Two null references count as equal; a single null or differing lengths give false.
        if (a1 == a2) ret = true;

        else if ((a1 != null) && (a2 != null) && (a1.length == a2.length))
        {
            ret = true;

            for (int i=0;ret && (i<a1.length);i++)
            {
                if (a1[i] != a2[i]) ret = false;
            }
        }

        return ret;
    }
}
