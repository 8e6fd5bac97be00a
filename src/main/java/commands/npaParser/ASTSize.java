package commands.npaParser;

/** NPA catalog node: BYTE/WORD/DWORD [ "[" n "]" ]; the subscript is "1" without [n]. */
public class ASTSize extends SimpleNode {
  public ASTSize(int id) { super(id); }
  public ASTSize(NpaParser p, int id) { super(p, id); }

  /**
   * The subscript starts as "1", so a plain BYTE/WORD/DWORD counts as one element. It is kept as
   * text.
   */
  private String _type = "", _subscript = "1";
  public String getType() { return _type; }
  public void setType(String s) { _type = s; }
  public String getSubscript() { return _subscript; }
  public void setSubscript(String s) { _subscript = s; }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTSize, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
