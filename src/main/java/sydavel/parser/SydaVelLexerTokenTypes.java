// $ANTLR 2.7.7 (20060906): "SydaVelLexer.g" -> "SydaVelLexer.java"$

package sydavel.parser;

/**
 * Gives each token kind of the SydaVel lexer its own integer code, so input scanning and parsing
 * can compare token types as ints; each LITERAL_ constant stands for a keyword such as class or
 * extends.
 */
public interface SydaVelLexerTokenTypes {
	/**
	 * EOF takes 1 and 2 is unused, so the kinds run without gaps or duplicates from 3 to 53.
	 */
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int LITERAL_Root = 4;
	int LITERAL_root = 5;
	int DOT = 6;
	int LITERAL_sys = 7;
	int LITERAL_class = 8;
	int LITERAL_globals = 9;
	int IDENT = 10;
	int LITERAL_persistent = 11;
	int LITERAL_transient = 12;
	int LCURLY = 13;
	int RCURLY = 14;
	int LITERAL_extends = 15;
	int CHAR_LITERAL = 16;
	int STRING_LITERAL = 17;
	int LBRACK = 18;
	int NUM_INT = 19;
	int RBRACK = 20;
	int NUM_HEX = 21;
	int NUM_OCTAL = 22;
	int SEMI = 23;
	int BNOT = 24;
	int LITERAL_atStartUp = 25;
	int COLON = 26;
	int LITERAL_atShutDown = 27;
	int ASSIGN = 28;
	int LITERAL_static = 29;
	int LITERAL_new = 30;
	int NUM_FLOAT = 31;
	int LITERAL_true = 32;
	int LITERAL_false = 33;
	int LITERAL_null = 34;
	int LITERAL_aliases = 35;
	int LITERAL_Semaphore = 36;
	int LPAREN = 37;
	int RPAREN = 38;
	int LITERAL_List = 39;
	int COMMA = 40;
	int LITERAL_Map = 41;
	int LITERAL_void = 42;
	/**
	 * From 43 up the codes name whitespace, comments and character pieces such as escapes, digits
	 * and exponents.
	 */
	int WS = 43;
	int SL_COMMENT = 44;
	int ML_COMMENT = 45;
	int ESC = 46;
	int VOCAB = 47;
	int HEX_DIGIT = 48;
	int OCT_DIGIT = 49;
	int EXPONENT = 50;
	int FLOAT_SUFFIX = 51;
	int DEFINITIONS = 52;
	int HEX4 = 53;
}
