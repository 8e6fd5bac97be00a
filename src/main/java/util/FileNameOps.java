/*
 * Rewrites a path so each forward slash and backslash becomes the platform file separator, using
 * an Apache ORO Perl5 regex.
 */
package util;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

import java.io.File;

public class  FileNameOps
{
    public static String substitutePathSep( String path ) throws MalformedPatternException {
        Pattern p = new Perl5Compiler().compile("[/\\\\]");
        // The limit of -1 replaces every match, and INTERPOLATE_NONE keeps the separator literal;
        // with separator "/", "a\b/c" becomes "a/b/c".
        return Util.substitute( new Perl5Matcher(), p, new Perl5Substitution(File.separator, Perl5Substitution.INTERPOLATE_NONE), path,  -1 );
    }
    
};
