/*
 * Compares two Strings ignoring case; equals returns false for every argument.
 */
package util;

import java.util.Comparator;

//  Compares strings ignoring case
public class StringComparator implements Comparator 
{
    public int compare(Object o1, Object o2) 
    {
		return  ((String) o1).compareToIgnoreCase((String) o2);
    }
	
    public boolean equals(Object obj) 
    {
		return false;
    }
}
