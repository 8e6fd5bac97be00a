header {
package sydavel.parser;
}

/*
 * Lexer for the SydaVel script language.  Token numbers come from
 * SydaVelTokenTypes.txt (a copy of SydaVelTokenTypes.java), so the
 * hand-kept parser and this lexer agree.
 */
class SydaVelLexer extends Lexer;
options {
    importVocab = SydaVel;
    exportVocab = SydaVelLexer;   // do NOT export as SydaVel: that would regenerate SydaVelTokenTypes.java
    k = 2;
    charVocabulary = '\3'..'\377';
    testLiterals = false;
    caseSensitiveLiterals = true;
}
{
    private static String unicodeChar(String hex4) {
        return String.valueOf((char) Integer.parseInt(hex4, 16));
    }
}

DOT     : '.' ;
LPAREN  : '(' ;
RPAREN  : ')' ;
LBRACK  : '[' ;
RBRACK  : ']' ;
LCURLY  : '{' ;
RCURLY  : '}' ;
COLON   : ':' ;
COMMA   : ',' ;
ASSIGN  : '=' ;
SEMI    : ';' ;
BNOT    : '~' ;

WS  :   (   ' '
        |   '\t'
        |   '\f'
        |   (   options { generateAmbigWarnings = false; }
            :   "\r\n"
            |   '\r'
            |   '\n'
            )
            { newline(); }
        )+
        { $setType(Token.SKIP); }
    ;

SL_COMMENT
    :   "//" (~('\n'|'\r'))*
        { $setType(Token.SKIP); }
    ;

ML_COMMENT
    :   "/*"
        (   options { generateAmbigWarnings = false; }
        :   { LA(2) != '/' }? '*'
        |   "\r\n"  { newline(); }
        |   '\r'    { newline(); }
        |   '\n'    { newline(); }
        |   ~('*'|'\n'|'\r')
        )*
        "*/"
        { $setType(Token.SKIP); }
    ;

IDENT
    options { testLiterals = true; }
    :   ('a'..'z'|'A'..'Z'|'_'|'$') ('a'..'z'|'A'..'Z'|'_'|'$'|'0'..'9')*
    ;

// Delimiters are dropped: the parser uses getText() as a name / string value.
STRING_LITERAL
    :   '"'! ( ESC | ~('"'|'\\'|'\n'|'\r') )* '"'!
    ;

// java.g allows exactly one character; zero or more is accepted here (superset).
CHAR_LITERAL
    :   '\''! ( ESC | ~('\''|'\\'|'\n'|'\r') )* '\''!
    ;

protected
ESC
    :   '\\'
        (   'n'  { $setText("\n"); }
        |   'r'  { $setText("\r"); }
        |   't'  { $setText("\t"); }
        |   'b'  { $setText("\b"); }
        |   'f'  { $setText("\f"); }
        |   '"'  { $setText("\""); }
        |   '\'' { $setText("'"); }
        |   '\\' { $setText("\\"); }
        |   ('u')+ h1:HEX4
            { $setText(unicodeChar(h1.getText())); }
        )
    ;

protected
HEX4 : HEX_DIGIT HEX_DIGIT HEX_DIGIT HEX_DIGIT ;

protected HEX_DIGIT    : ('0'..'9'|'A'..'F'|'a'..'f') ;
protected OCT_DIGIT    : '0'..'7' ;
protected EXPONENT     : ('e'|'E') ('+'|'-')? ('0'..'9')+ ;
protected FLOAT_SUFFIX : 'f'|'F'|'d'|'D' ;

// NUM_INT, NUM_HEX, NUM_OCTAL and NUM_FLOAT share one rule (as in java.g).
// A '.' after digits starts a fraction only when a digit follows it, so
// "a.0.b" stays IDENT DOT NUM_INT DOT IDENT.
NUM_INT
    {boolean isDecimal = true; boolean negative = false;}
    :   ('-' { negative = true; })?             // sign: an extension (guess), decimal only
        (   '0'
            (   ('x'|'X') ( options { warnWhenFollowAmbig = false; } : HEX_DIGIT )+
                                                { _ttype = NUM_HEX;   isDecimal = false; }
            |   ('o'|'O') (OCT_DIGIT)+          { _ttype = NUM_OCTAL; isDecimal = false; }
            |   (OCT_DIGIT)+                    { _ttype = NUM_OCTAL; isDecimal = false; }
            )?
        |   ('1'..'9') ('0'..'9')*
        )
        {
            if (negative && !isDecimal) {
                throw new SemanticException("a sign is only allowed on a decimal number",
                                            getFilename(), getLine(), getColumn());
            }
        }
        (   { isDecimal && (LA(1) != '.' || (LA(2) >= '0' && LA(2) <= '9')) }?
            (   '.' ('0'..'9')+ (EXPONENT)? (FLOAT_SUFFIX)?
            |   EXPONENT (FLOAT_SUFFIX)?
            |   FLOAT_SUFFIX
            )
            { _ttype = NUM_FLOAT; }
        )?
    ;
