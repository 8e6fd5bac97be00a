package commands.npaParser;

/** NPA catalog node: a Size followed by one or more Attributes. */
public class ASTStatement extends SimpleNode {
  /**
   * Has no fields; its Size and Attribute nodes are its children.
   */
  public ASTStatement(int id) { super(id); }
  public ASTStatement(NpaParser p, int id) { super(p, id); }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTStatement, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
