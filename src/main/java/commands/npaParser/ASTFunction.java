/*
 * Holds a keyword and a declared name as two strings, and routes visitors through jjtAccept to the
 * visit overload that takes an ASTFunction.
 */
package commands.npaParser;

/** NPA catalog node: PROCEDURE(name) or CLASS(name). */
public class ASTFunction extends SimpleNode {
  public ASTFunction(int id) { super(id); }
  public ASTFunction(NpaParser p, int id) { super(p, id); }

  /**
   * Both fields start as "", so a getter returns "" for any field that was never set.
   */
  private String _type = "", _attribute = "";
  public String getType() { return _type; }
  public void setType(String s) { _type = s; }
  public String getAttribute() { return _attribute; }
  public void setAttribute(String s) { _attribute = s; }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTFunction, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
