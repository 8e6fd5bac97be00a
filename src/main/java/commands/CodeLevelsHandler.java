package commands;

import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;

public class CodeLevelsHandler extends OperationElem {

	public Element eval(Element e, ListElem a) { 
		return codeVersionsCommand(a.getChild(0), a.getChild(1));
	}
	
	/**
	 * Parses "label:version\n" pairs from the raw data and adds each version as a child
	 * of the parsed data under its label.
	 */
	private Element codeVersionsCommand(Element currentCommand, final Element parsedData) {
	  // Starts at -1 because getToken reads from begin + 1, so the first label begins at index 0.
	  int begin1 = -1;
	  byte[] dataByteArray = (byte[])parsedData.getChild("data").objectValue();
	  
	  // Decoded with the platform default charset.
	  String dataString = new String(dataByteArray);
	  
		String levelsLabel = getToken(dataString, ':', begin1);

		// end2 is the colon ending the current label; the version runs from just after it to the
		// next newline.
		int begin2 = begin1, end2 = safeIndexOf(dataString, ':', begin2 + 1);
		// An empty label ends the loop. For "A:1\nB:2\n" this adds "1" under "A" and "2" under
		// "B", then reads an empty label past the last newline.
		while(levelsLabel.length() > 0){
		  String versionString = getToken(dataString,'\n',end2);
		  int begin3 = end2, end3 = safeIndexOf(dataString, '\n', begin3 + 1);
		  	  
		  parsedData.addChild(new StringElem(versionString), levelsLabel);
		  
		  levelsLabel = getToken(dataString,':',end3);
		  begin2 = end3; end2 = safeIndexOf(dataString, ':', begin2 + 1);
		}

		return parsedData;
	}

	/**
	 * Returns the index of the character within the string, starting the search at begin.
	 * The string length is returned if the character is not found.
	 * 
	 * @param s source string of characters for searching
	 * @param ch character to search for
	 * @param begin start of search within character array
	 * @return index of the character, or the string length
	 */
	private int safeIndexOf(String s, char ch, int begin) {
		int index = s.indexOf(ch,begin);
		
		if (index == -1) {
			// Falling back to the length lets substring run to the end of the data.
			index = s.length();
		}
		
		return index;
	}
	
	/**
	 * Returns the trimmed text following position begin up to the next delimiter
	 * (or the end of the data), or an empty string if it cannot be extracted.
	 * 
	 * @param data the data parsed in to return token from
	 * @param ch the delim char to match token on
	 * @param begin the position just before the token
	 * @return the token String
	 */
	private String getToken(String data, char ch, int begin){
		try{
			int end1 = safeIndexOf(data, ch, begin + 1);
			String token  = new String(data.substring(begin + 1,end1)).trim();
			
			return token;
		}
		catch(Exception ex){
			// Any failure, such as begin + 1 lying past the end of the string, yields an empty
			// token, which stops the caller's loop.
			return "";
		}
	}
	
	/**
	 * Return the bytearray as a string, replacing bytes matching searchByte with replaceByte. 
	 * 
	 * @param byteArray the byte[] to scan
	 * @param searchByte the byte to search for
	 * @param replaceByte the byte to replace with
	 * @return converted dataByteArray to string with replace values
	 */
	private String byteArrayToStringWithReplacement(byte[] byteArray, byte searchByte, char replaceByte) {
	  for (int i = 0; i < byteArray.length; i++) {
	    if (byteArray[i] == searchByte) {
	      // The caller's array is changed in place, and the char is cut to its low 8 bits.
	      byteArray[i] = (byte) replaceByte;
	    }
	  }

	  return new String(byteArray);
	}
}
