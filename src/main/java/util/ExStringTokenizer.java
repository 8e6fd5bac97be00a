package util;

/** ExStringTokenizer class.
 *
 *  Splits a string at any of the given delimiter characters. Unlike
 *  StringTokenizer, empty tokens between adjacent delimiters are returned.
 *
 */ 
 
public class ExStringTokenizer
{
    /* Public API */
    
    public boolean hasMoreTokens() {return _str != null;}
    public String nextToken() {

	if (_str == null) throw new NullPointerException();
	
	int i = -1;

	// Keeps the earliest position of any delimiter; -1 means none remain.
	for (int x = 0; x < _delimiterCount; x++) {

	    int z = _str.indexOf(_delimiters.charAt(x));
	    
	    if (i == -1)
		i = z;
	    else if (z != -1)
		if (z < i)
		    i = z;

	}		

	String ret;
	
	if (i != -1) {
    	ret  = _str.substring(0, i);
		_str = _str.substring(i + 1);
	}
    else {
    	// The remainder is the last token, so "a," yields "a" then "", and an empty string yields
    	// one empty token.
    	ret  = _str;
		_str = null;
    }
	     
	return ret;

    }

    /* Constructor */
    
    public ExStringTokenizer(String str, String delimiters) {
		_str = str;
		_delimiters = delimiters;
		_delimiterCount = delimiters.length();
    }
    
    /* Private */
    
    private String _str;
    private String _delimiters;
    private int _delimiterCount;
}
