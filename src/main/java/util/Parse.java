package util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Parse
{
    /**
     * Applies backspace characters: each '\b' erases the character kept just before it and is
     * itself dropped. All other characters, control characters included, are copied unchanged.
     * Example: "ab\bc" gives "ac", and "\b\bx" gives "x". A null input throws
     * NullPointerException.
     */
    private static String removeBadCharacters (String p_inputString)
    {
        int       inputLength   = p_inputString.length();
        StringBuffer newString = new StringBuffer(inputLength);
        char c;
        int i;

        newString.setLength(0);

        //loop through the string character by character to find backspace
        //  characters and apply them.
        //NOTE: C0 control chars and corresponding ascii values:
        //  NUL=0    SOH=1    STX=2    ETX=3    EOT=4    ENQ=5   ACK=6   BEL=7
        //  BS=8   TAB=9     LF=10    VT=11    FF=12    CR=13   SO=14   SI=15
        //DLE=16  DC1=17   DC2=18   DC3=19   DC4=20   NAK=21  SYN=22  ETB=23
        //CAN=24   EM=25   SUB=26   ESC=27    FS=28    GS=29   RS=30   US=31

        for (i = 0; i < inputLength; ++i)
        {
            c = p_inputString.charAt(i);

            //remove literal backspace character and the previous character
            if('\b' == c)
            {
                // A backspace with nothing before it is dropped. Without this guard, setLength(-1)
                // would throw StringIndexOutOfBoundsException.
                if(newString.length() > 0)
                {
                    //erase previous character
                    newString.setLength(newString.length() - 1);
                }
            }
            else
            {
                //Save the working copy of the commandLine in the temporary String buffer
                //  after all checks are complete a String copy of the buffer will be
                //  returned to the caller.
                newString.append(c);
            }
        }

        return(newString.toString());
    } //end removeBadCharacters


    /**
     * Splits on whitespace, but text between double quotes becomes one field with its inner spaces
     * kept. Example: copy "a b" c gives <copy>, <a b>, <c>. An empty pair "" gives an empty field.
     * An unterminated quote, as in a "b c, gives <a>, <b c>. A lone trailing quote adds an empty
     * field.
     */
    public static Enumeration graniteCommandLine (String p_commandLine)
    {
        String word = "";
        Vector commandFields = new Vector();

        // The line is trimmed before backspaces are applied, so a leading backspace cannot erase
        // anything outside the trimmed text.
        p_commandLine = removeBadCharacters(p_commandLine.trim());

        //breaks commandLine into tokens or space separated fields, words enclosed in
        //quotes are NOT broken up and are returned as a single field
        StringTokenizer fromCommand = new StringTokenizer(p_commandLine, "\"", true);

        while(fromCommand.hasMoreTokens())
        {
            // Only segments outside quotes are trimmed. Quoted text is taken untrimmed at the next
            // step, which is how its spaces survive.
            word = fromCommand.nextToken().trim();
            if(word.equals("\""))
            {
                // An opening quote at the very end has no content token, so it is treated as an
                // immediately closed pair.
                word = fromCommand.hasMoreTokens() ? fromCommand.nextToken() : "\"";
                // Two adjacent quotes: the token after the opener is the closer itself.
                if(word.equals("\""))
                {
                    commandFields.addElement("");
                }
                else
                {
                    // The next token, if any, is the closing quote. It is skipped so it is not
                    // read as a new opening quote.
                    commandFields.addElement(word);

                    //eat the trailing quote
                    if(fromCommand.hasMoreTokens())
                        fromCommand.nextToken();
                }
            }
            else
            {
                // The default delimiters are space, tab, newline, carriage return and form feed.
                // Runs of them produce no empty fields.
                StringTokenizer fromCommand2 = new StringTokenizer(word);
                while(fromCommand2.hasMoreTokens())
                {
                    word = fromCommand2.nextToken().trim();
                    commandFields.addElement(word);
                } //end while fromCommand2 has more tokens
            } //end else (execute when word does not equal a leading quote)
        } //end while fromCommand has more tokens

        return(commandFields.elements());
    } //end graniteCommandLine



    /**
     * Same scheme as graniteCommandLine, with '|' as the quote and '.' as the separator. Example:
     * a.b|c.d|e gives <a>, <b>, <c.d>, <e>. The text between bars is kept untrimmed and unsplit,
     * and || gives an empty field.
     */
    public static Enumeration objectStorePath (String p_objectStorePath)
    {
        String word = "";
        Vector fields = new Vector();

        //breaks ObjectStorePath into tokens or separator separated fields
        StringTokenizer fromObjectStorePath = new StringTokenizer(p_objectStorePath, "|", true);

        while(fromObjectStorePath.hasMoreTokens())
        {
            word = fromObjectStorePath.nextToken().trim();
            if(word.equals("|"))
            {
                word = fromObjectStorePath.hasMoreTokens() ? fromObjectStorePath.nextToken() : "|";
                if(word.equals("|"))
                {
                    fields.addElement("");
                }
                else
                {
                    fields.addElement(word);

                    //eat the trailing delimiter
                    if(fromObjectStorePath.hasMoreTokens())
                        fromObjectStorePath.nextToken();
                }
            }
            else
            {
                // Empty pieces between consecutive dots are skipped, so a..b gives <a>, <b>. Each
                // piece is trimmed below.
                StringTokenizer fromObjectStorePath2 = new StringTokenizer(word, ".");
                while(fromObjectStorePath2.hasMoreTokens())
                {
                    word = fromObjectStorePath2.nextToken().trim();
                    fields.addElement(word);
                } //end while fromObjectStorePath2 has more tokens
            } //end else (execute when word does not equal a leading delimiter)
        } //end while fromObjectStorePath has more tokens

        return(fields.elements());
    } //end objectStorePath


    //This method expects each parameter to be a single version field: one or more
    //  digits [0-9], optionally followed by a suffix (e.g. "0" versus "0b").
    //  The leading digits are compared numerically; when they are equal, the first
    //  character after the digits is compared (lower and upper case are equivalent).
    //
    //This method returns a negative value to indicate that version 1 is less than
    //  version 2, a positive value to indicate that version 1 is greater than
    //  version 2, or 0 to indicate that version 1 equals version 2.
    //
    private static int compareJavaVersionFields (String p_version1, String p_version2)
    {
        // Only the first non-digit character is kept as the suffix, so "2_05" and "2_99" compare
        // equal. The result is a raw compareTo value, not clamped to -1/1. A field with no leading
        // digit, such as "b1", or with more digits than fit in an int, makes parseInt throw
        // NumberFormatException, which this method does not catch.
        int version1StringLength = p_version1.length();
        int version2StringLength = p_version2.length();
        boolean done             = false;
        char    c;
        int i, majorV1, majorV2;
        StringBuffer majorVer1 = new StringBuffer(version1StringLength);
        majorVer1.setLength(0);
        StringBuffer majorVer1Suffix = new StringBuffer();
        majorVer1Suffix.setLength(0);
        StringBuffer majorVer2 = new StringBuffer(version2StringLength);
        majorVer2.setLength(0);
        StringBuffer majorVer2Suffix = new StringBuffer();
        majorVer2Suffix.setLength(0);

        //loop through the first version string character by character until
        //  a non-digit is encountered (if one is encountered).
        done = false;
        // The loop ends right after the first non-digit, so later characters are never examined.
        for (i = 0; i < version1StringLength && !done; ++i)
        {
            c = p_version1.charAt(i);

            //collect the leading digits
            if(Character.isDigit(c))
                majorVer1.append(c);
            else
            {
                majorVer1Suffix.append(c);
                done = true;
            }
        }

        //loop through the second version string character by character until
        //  a non-digit is encountered (if one is encountered).
        done = false;
        for (i = 0; i < version2StringLength && !done; ++i)
        {
            c = p_version2.charAt(i);

            //collect the leading digits
            if(Character.isDigit(c))
                majorVer2.append(c);
            else
            {
                majorVer2Suffix.append(c);
                done = true;
            }
        }

        majorV1 = Integer.parseInt(majorVer1.toString());
        majorV2 = Integer.parseInt(majorVer2.toString());

        if(majorV1 < majorV2) return(-1);
        else
        {
            if(majorV1 > majorV2) return(1);
            else
            {
                //do the last hail mary pass of weak string compare in the event the
                //  parameter's does not match cleanly on the basis of an int compare
                return(majorVer1Suffix.toString().toUpperCase().compareTo(majorVer2Suffix.toString().toUpperCase()));
            } //end else (execute when majorV1 is equal to (or can not be compared to) majorV2)
        } //end else (execute when majorV1 is not greater than majorV2)
    } //end compareJavaVersionFields

    //This method expects the parameters to be in the format: [#][.#[.#]]
    //  where # is one or more digits [0-9], optionally followed by a suffix.
    //
    //This method returns an (int) value of -1 to indicate that version 1 is less than
    //  version 2, +1 to indicate that version 1 is greater than version 2, or 0 to
    //  indicate that version 1 equals version 2.
    //
    public static int compareJavaVersionStrings (String p_version1, String p_version2)
    {
        // Consecutive dots yield no empty fields, so "1..4" compares like "1.4".
        StringTokenizer fromVersion1 = new StringTokenizer(p_version1, ".");
        StringTokenizer fromVersion2 = new StringTokenizer(p_version2, ".");

        String majorV1 = new String("");
        String majorV2 = new String("");

        int num1 = 0, num2 = 0;

        while(fromVersion1.hasMoreTokens() && fromVersion2.hasMoreTokens())
        {
            majorV1 = fromVersion1.nextToken();
            majorV2 = fromVersion2.nextToken();

            // Plain integers compare numerically, so "10" > "9". Only when either field is not a
            // plain int does the comparison fall back to compareJavaVersionFields. Example:
            // "1.4.2_05" against "1.4.2" reaches "2_05" against "2". Both parse to 2, and suffix
            // "_" beats "", so the result is 1.
            try
            {
                //try an (int) compare first
                num1 = Integer.parseInt(majorV1);
                num2 = Integer.parseInt(majorV2);

                if(num1 < num2) return(-1);
                else
                {
                    if(num1 > num2) return(1);
                } //end else (execute when num1 is not greater than num2)
            } //end try
            catch(NumberFormatException e)
            {
                //if the switch to the exception block was based on parsing the
                //  version numbers as integers, then do the compare by fields
                int fieldReturn = compareJavaVersionFields(majorV1, majorV2);
                // Clamps the raw compareTo result to -1/1 as this method promises.
                if(fieldReturn < 0) return(-1);
                else
                {
                    if(fieldReturn > 0) return(1);
                } //end else (execute when fieldReturn is not > 0)
            } //end catch
        } //end while fromVersion1 and fromVersion2 have more tokens

        //if all of the tokens from version 1 have been used
        if(!fromVersion1.hasMoreTokens())
        {
            //if there were more tokens on version 2, then version 2 is greater than
            //  version 1, else the version elements are all equal.
            if(true == fromVersion2.hasMoreTokens())
                return(-1);
        } //end if there are no more tokens on version 1

        // Reached both when every field matched and when version 1 has fields left over. "1.4.1"
        // against "1.4" gives 0, while "1.4" against "1.4.1" gives -1.
        return(0);

    } //end compareJavaVersionStrings



    /**
     * Interactive check of the two parsers. The first loop feeds lines to graniteCommandLine; the
     * second feeds version pairs to compareJavaVersionStrings.
     */
    public static void main (String args[])
    {
        BufferedReader KB = new BufferedReader (new InputStreamReader (System.in));
        try
        {
            Enumeration tokens;
            String toEval;
            int i=0;

            System.out.println("////////////////////////////////////////");
            System.out.println("Welcome to Granite's command line parser.");
            System.out.println("////////////////////////////////////////");
            System.out.println("Enter a command line to be parsed:");
            System.out.println("Enter \"quit\" or \"q\" to stop.");
            // Input is lowercased before parsing, quoted text included. At end of input readLine
            // returns null, and the resulting NullPointerException ends the loop through the catch
            // below.
            toEval = ((KB.readLine()).toLowerCase()).trim();

            while (!toEval.equals("quit") && !toEval.equals("q"))
            {
                if(toEval.length() == 0)
                {
                    System.out.println("Bad input, try again...");
                    toEval = ((KB.readLine()).toLowerCase()).trim();
                }
                else
                {
                    tokens = Parse.graniteCommandLine(toEval);

                    i = 0;
                    while(tokens.hasMoreElements())
                    {
                        System.out.println(new StringBuffer().append("token").append(i).append(": ").append("<").append(tokens.nextElement()).append(">").toString());
                        ++i;
                    }

                    System.out.println("////////////////////////////////////////");
                    System.out.println("Enter a command line to be parsed:");
                    System.out.println("Enter \"quit\" or \"q\" to stop.");
                    toEval = ((KB.readLine()).toLowerCase()).trim();
                } //end else (execute when toEval is not zero length
            } //end while toEval is not "quit" or "q"
        } //end try
        catch(Exception e)
        {
            // Any exception, end of input included, ends the parser loop and moves on to the
            // version comparator.
            System.out.println("Unable to parse the command line.");
        } //end catch

        System.out.println("////////////////////////////////////////");
        System.out.println("////////////////////////////////////////");


        // Test Java OM String comparator.
        String curVerStr = null;
        String minVerStr = null;
        try
        {
            System.out.println("////////////////////////////////////////");
            System.out.println("Welcome to Granite's Java version comparator.");
            System.out.println("////////////////////////////////////////");
            System.out.println("Enter the current Java VM version:");
            System.out.println("Enter \"quit\" or \"q\" to stop.");
            // Not lowercased, so only the exact words "quit" and "q" stop this loop.
            curVerStr = (KB.readLine().trim()).trim();
            if (!curVerStr.equals("quit") && !curVerStr.equals("q"))
            {
                System.out.println("Enter the minimum Java VM version:");
                System.out.println("Enter \"quit\" or \"q\" to stop.");
                minVerStr = (KB.readLine().trim()).trim();
            }
            else
            {
                // Gives minVerStr a value when the first answer is a quit word, so the catch
                // message never prints it as unset.
                minVerStr = "none";
            }

            while (!curVerStr.equals("quit") && !curVerStr.equals("q") &&
                   !minVerStr.equals("quit") && !minVerStr.equals("q") )
            {
                if(curVerStr.length() == 0 || minVerStr.length() == 0)
                {
                    System.out.println("Bad input, try again...");
                    System.out.println("Enter the current Java VM version:");
                    System.out.println("Enter \"quit\" or \"q\" to stop.");
                    curVerStr = (KB.readLine().trim()).trim();
                    if (!curVerStr.equals("quit") && !curVerStr.equals("q"))
                    {
                        System.out.println("Enter the minimum Java VM version:");
                        System.out.println("Enter \"quit\" or \"q\" to stop.");
                        minVerStr = (KB.readLine().trim()).trim();
                    }
                }
                else
                {
                    // "Supported" means the current version is not lower. Extra trailing fields on
                    // the current version never count against it.
                    if(Parse.compareJavaVersionStrings(curVerStr, minVerStr) < 0)
                        System.out.println("Not Supported.");
                    else
                        System.out.println("Supported.");
                    
                    System.out.println("////////////////////////////////////////");

                    System.out.println("Enter the current Java VM version:");
                    System.out.println("Enter \"quit\" or \"q\" to stop.");
                    curVerStr = (KB.readLine().trim()).trim();
                    if (!curVerStr.equals("quit") && !curVerStr.equals("q"))
                    {
                        System.out.println("Enter the minimum Java VM version:");
                        System.out.println("Enter \"quit\" or \"q\" to stop.");
                        minVerStr = (KB.readLine().trim()).trim();
                    }
                }
            }
        } //end try
        catch (Exception e)
        {
            // Reached when a field has no leading digit or input ends.
            System.out.println("Unable to correctly compare Java VM Versions.");
            System.out.println("Current: " + curVerStr + ", Minimum: " + minVerStr + ".");
        }
    } //end main
} //end Parse
