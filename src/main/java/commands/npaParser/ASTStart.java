package commands.npaParser;

/** NPA catalog node: the root: top-level code and procedures. */
public class ASTStart extends SimpleNode {
  /**
   * Has no fields; the parse result lives only in its children.
   */
  public ASTStart(int id) { super(id); }
  public ASTStart(NpaParser p, int id) { super(p, id); }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTStart, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
