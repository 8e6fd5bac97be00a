package commands.npaParser;

/** NPA catalog node: END(name). */
public class ASTEnd extends SimpleNode {
  public ASTEnd(int id) { super(id); }
  public ASTEnd(NpaParser p, int id) { super(p, id); }

  /**
   * Starts as "" so getAttribute gives no null before the name is set.
   */
  private String _attribute = "";
  public String getAttribute() { return _attribute; }
  public void setAttribute(String s) { _attribute = s; }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTEnd, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
