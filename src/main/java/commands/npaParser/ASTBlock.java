package commands.npaParser;

/** NPA catalog node: BEGIN(...) blockCode END(...). */
public class ASTBlock extends SimpleNode {
  public ASTBlock(int id) { super(id); }
  /**
   * This form also keeps the NpaParser that built the node.
   */
  public ASTBlock(NpaParser p, int id) { super(p, id); }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTBlock, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
