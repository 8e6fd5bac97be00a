package commands.npaParser;

/** NPA catalog node: NPA_BLOCK/NPA_BLOCK_2/NPA_LOOP/NPA_LOOP_1/NPA_LOOP_2 name blockCode ..._END. */
public class ASTNpaBlock extends SimpleNode {
  public ASTNpaBlock(int id) { super(id); }
  public ASTNpaBlock(NpaParser p, int id) { super(p, id); }

  /**
   * Both start as "". The type is kept as text, not checked against the block keywords.
   */
  private String _type = "", _attribute = "";
  public String getType() { return _type; }
  public void setType(String s) { _type = s; }
  public String getAttribute() { return _attribute; }
  public void setAttribute(String s) { _attribute = s; }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTNpaBlock, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
