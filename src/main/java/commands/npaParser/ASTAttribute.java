package commands.npaParser;

/** NPA catalog node: name [= value] [MASK value] [( valid values )]. */
public class ASTAttribute extends SimpleNode {
  public ASTAttribute(int id) { super(id); }
  public ASTAttribute(NpaParser p, int id) { super(p, id); }

  /**
   * All three start as "" rather than null, so an attribute without = value or MASK reads as an
   * empty string.
   */
  private String _attribute = "", _value = "", _mask = "";
  public String getAttribute() { return _attribute; }
  public void setAttribute(String s) { _attribute = s; }
  /**
   * The value is kept as source text and never parsed here.
   */
  public String getValue() { return _value; }
  public void setValue(String s) { _value = s; }
  public String getMask() { return _mask; }
  public void setMask(String s) { _mask = s; }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTAttribute, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
