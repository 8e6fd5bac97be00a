package commands.npaParser;

/** NPA catalog node: name = value, inside an Attribute's ( ... ). */
public class ASTValidValue extends SimpleNode {
  public ASTValidValue(int id) { super(id); }
  public ASTValidValue(NpaParser p, int id) { super(p, id); }

  /**
   * Both start as "" and are kept as text, so an unset pair reads as empty strings, not null.
   */
  private String _attribute = "", _value = "";
  public String getAttribute() { return _attribute; }
  public void setAttribute(String s) { _attribute = s; }
  public String getValue() { return _value; }
  public void setValue(String s) { _value = s; }

  /** Must override: dispatches to NpaParserVisitor.visit(ASTValidValue, Object). */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }
}
