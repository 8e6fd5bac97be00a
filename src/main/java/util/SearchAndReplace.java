package util;

/**
 * Plain substring replacement, with no regular expressions.
 */
public class SearchAndReplace {
    /**
     * Finds and replaces all instances of one String in another with another String.
     * 
     * No regular expressions are used.
     *  
     * @param source The String to search.
     * @param search The substring to search for.
     * @param replace The substring to use as a replacement.
     * @return The resulting String.
     */

    static public String replace(String source, String search, String replace)
    {
        // Determine if the string is in the source and if it's not, leave
        // this method
        int index = source.indexOf(search);
        // An empty search must return early; otherwise indexOf would keep finding it at pos and
        // the loop would never end.
        if (index == -1 || search.length() == 0) return source;

        // Loop through the source and perform the replaces
        int searchLen = search.length();
        char[] ca = source.toCharArray();
        int pos = 0;
        int maxLen = ca.length;
        StringBuffer sb = new StringBuffer();
        while (index != -1)
        {
            // Append until the search string is found
            sb.append((char [])ca, pos, index - pos);
            sb.append(replace);
            // Move the source position past the search
            pos = index + searchLen;
            // Find the next occurrence
            index = source.indexOf(search, pos);            
        }
        // Append the rest of the source string
        sb.append((char [])ca, pos, maxLen - pos);
        return sb.toString();
    }
}
