package util;

import com.oroinc.text.regex.MalformedPatternException;
import com.oroinc.text.regex.Pattern;
import com.oroinc.text.regex.Perl5Compiler;
import com.oroinc.text.regex.Perl5Matcher;
import com.oroinc.text.regex.Perl5Substitution;
import com.oroinc.text.regex.Util;

import java.io.File;

public class  FileNameOps
{
    public static String substitutePathSep( String path ) throws MalformedPatternException {
        Pattern p = _compiler.compile("[/\\\\]");
        return Util.substitute( _matcher, p, new Perl5Substitution(File.separator, 0), path,  -1 );
    }
    
    static Perl5Compiler _compiler = new Perl5Compiler();
    static Perl5Matcher _matcher = new Perl5Matcher();
};
