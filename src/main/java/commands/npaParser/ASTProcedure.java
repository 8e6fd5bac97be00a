package commands.npaParser;

/** NPA catalog node: [Name] { blockCode }. */
public class ASTProcedure extends SimpleNode {
  public ASTProcedure(int id) { super(id); }
  public ASTProcedure(NpaParser p, int id) { super(p, id); }

  /**
   * Stays "" for a procedure written without the optional Name.
   */
  private String _attribute = "";
  public String getAttribute() { return _attribute; }
  public void setAttribute(String s) { _attribute = s; }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTProcedure, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
