package commands.npaParser;

/** NPA catalog node: LOOP_BEGIN blockCode LOOP_END. */
public class ASTLoop extends SimpleNode {
  /**
   * Has no fields of its own; its content is only its children.
   */
  public ASTLoop(int id) { super(id); }
  public ASTLoop(NpaParser p, int id) { super(p, id); }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTLoop, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
