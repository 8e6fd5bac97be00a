/*
 * Node-type ids for the NPA parse tree, each an index into jjtNodeName for its printable name; for
 * example, JJTSIZE (11) gives "Size", so both lists must keep the same order.
 */
package commands.npaParser;

public interface NpaParserTreeConstants
{
  public int JJTSTART = 0;
  public int JJTVOID = 1;
  public int JJTPROCEDURE = 2;
  public int JJTBLOCK = 3;
  public int JJTBEGIN = 4;
  public int JJTEND = 5;
  public int JJTLOOP = 6;
  public int JJTFUNCTION = 7;
  public int JJTNPABLOCK = 8;
  public int JJTNPAFUNCTION = 9;
  public int JJTSTATEMENT = 10;
  public int JJTSIZE = 11;
  public int JJTATTRIBUTE = 12;
  public int JJTVALIDVALUE = 13;


  public String[] jjtNodeName = {
    "Start",
    "void",
    "Procedure",
    "Block",
    "Begin",
    "End",
    "Loop",
    "Function",
    "NpaBlock",
    "NpaFunction",
    "Statement",
    "Size",
    "Attribute",
    "ValidValue",
  };
}
