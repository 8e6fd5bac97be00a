/*
 * Token-kind and lexical-state numbers shared by the NPA lexer, the parser and ParseException,
 * plus tokenImage, which holds the printable text for each kind. Kind numbers are also indexes
 * into tokenImage, so the two lists must stay in step when a token is added or renumbered. Quoted
 * images are fixed keyword or punctuation spellings, and bracketed images name token classes such
 * as VALUE or STRING.
 */
package commands.npaParser;

public interface NpaParserConstants {

  /**
   * Kind 0 marks end of input. ParseException.getMessage stops echoing tokens when it reaches this
   * kind, and it adds no "..." to an expected sequence that ends in it.
   */
  int EOF = 0;
  int SINGLE_LINE_COMMENT = 9;
  int MULTI_LINE_COMMENT = 10;
  int FORMAL_COMMENT = 11;
  int LCURLYBRACE = 13;
  int RCURLYBRACE = 14;
  int LSQUAREBRACKET = 15;
  int RSQUAREBRACKET = 16;
  int LPARENTHESIS = 17;
  int RPARENTHESIS = 18;
  int SEMICOLON = 19;
  int COMMA = 20;
  int ASSIGN = 21;
  int PROCEDURE = 22;
  int CLASS = 23;
  int BEGIN = 24;
  int END = 25;
  int LOOP_BEGIN = 26;
  int LOOP_END = 27;
  int BYTE = 28;
  int WORD = 29;
  int DWORD = 30;
  int MASK = 31;
  int NPA_LOOP = 32;
  int NPA_LOOP_1 = 33;
  int NPA_LOOP_2 = 34;
  int NPA_LOOP_END = 35;
  int NPA_BLOCK = 36;
  int NPA_BLOCK_2 = 37;
  int NPA_BLOCK_END = 38;
  int NPA_ASCII = 39;
  int NPA_ASCII_LONG = 40;
  int NPA_ASCIIZ = 41;
  int NPA_DATA = 42;
  int NPA_DATA_LONG = 43;
  int NPA_RAW = 44;
  int NAVM_DATA = 45;
  int NAVM_DATA_LONG = 46;
  int ATTRIBUTE = 47;
  int LETTER = 48;
  int VALUE = 49;
  int DECIMAL = 50;
  int HEXADECIMAL = 51;
  int DIGIT = 52;
  int BYTEARRAY = 53;
  int STRING = 54;

  /**
   * Lexical states are numbered separately from token kinds, so DEFAULT sharing 0 with EOF causes
   * no clash.
   */
  int DEFAULT = 0;
  int IN_SINGLE_LINE_COMMENT = 1;
  int IN_MULTI_LINE_COMMENT = 2;
  int IN_FORMAL_COMMENT = 3;

  /**
   * Indexed by token kind: for example, tokenImage[LCURLYBRACE], index 13, is the quoted brace.
   * Kinds 8 and 12 have only a placeholder text.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "\"//\"",
    "\"/*\"",
    "<token of kind 8>",
    "<SINGLE_LINE_COMMENT>",
    "\"*/\"",
    "\"*/\"",
    "<token of kind 12>",
    "\"{\"",
    "\"}\"",
    "\"[\"",
    "\"]\"",
    "\"(\"",
    "\")\"",
    "\";\"",
    "\",\"",
    "\"=\"",
    "\"PROCEDURE\"",
    "\"CLASS\"",
    "\"BEGIN\"",
    "\"END\"",
    "\"LOOP_BEGIN\"",
    "\"LOOP_END\"",
    "\"BYTE\"",
    "\"WORD\"",
    "\"DWORD\"",
    "\"MASK\"",
    "\"NPA_LOOP\"",
    "\"NPA_LOOP_1\"",
    "\"NPA_LOOP_2\"",
    "\"NPA_LOOP_END\"",
    "\"NPA_BLOCK\"",
    "\"NPA_BLOCK_2\"",
    "\"NPA_BLOCK_END\"",
    "\"NPA_ASCII\"",
    "\"NPA_ASCII_LONG\"",
    "\"NPA_ASCIIZ\"",
    "\"NPA_DATA\"",
    "\"NPA_DATA_LONG\"",
    "\"NPA_RAW\"",
    "\"NAVM_DATA\"",
    "\"NAVM_DATA_LONG\"",
    "<ATTRIBUTE>",
    "<LETTER>",
    "<VALUE>",
    "<DECIMAL>",
    "<HEXADECIMAL>",
    "<DIGIT>",
    "<BYTEARRAY>",
    "<STRING>",
  };

}
