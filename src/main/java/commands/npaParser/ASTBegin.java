package commands.npaParser;

/** NPA catalog node: BEGIN(name) or BEGIN(statement); the attribute stays "" for the latter. */
public class ASTBegin extends SimpleNode {
  public ASTBegin(int id) { super(id); }
  public ASTBegin(NpaParser p, int id) { super(p, id); }

  /**
   * Stays "" when no name is set, which is how the BEGIN(statement) form shows.
   */
  private String _attribute = "";
  public String getAttribute() { return _attribute; }
  public void setAttribute(String s) { _attribute = s; }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTBegin, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
