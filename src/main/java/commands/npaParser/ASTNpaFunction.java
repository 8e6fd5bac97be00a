/*
 * Holds a type string and a name string for one node, both starting as "", and routes visitors
 * through jjtAccept to the visit overload that takes an ASTNpaFunction.
 */
package commands.npaParser;

/** NPA catalog node: NPA_ASCII ... NAVM_DATA_LONG name. */
public class ASTNpaFunction extends SimpleNode {
  public ASTNpaFunction(int id) { super(id); }
  public ASTNpaFunction(NpaParser p, int id) { super(p, id); }

  /**
   * The setters store any string, null included; nothing checks _type against the keywords listed
   * above.
   */
  private String _type = "", _attribute = "";
  public String getType() { return _type; }
  public void setType(String s) { _type = s; }
  public String getAttribute() { return _attribute; }
  public void setAttribute(String s) { _attribute = s; }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTNpaFunction, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
