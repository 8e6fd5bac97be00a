package commands.npaParser;

/** A node of the NPA catalog AST (JJTree). */
public interface Node {
  public void jjtOpen();
  public void jjtClose();
  public void jjtSetParent(Node n);
  public Node jjtGetParent();
  /**
   * i is the child's final position, so children can be added in any order.
   */
  public void jjtAddChild(Node n, int i);
  public Node jjtGetChild(int i);
  public int jjtGetNumChildren();
  /**
   * Each node class overrides this so the visitor's matching overload runs.
   */
  public Object jjtAccept(NpaParserVisitor visitor, Object data);
}
