/*
 * Base AST node that keeps its parent, a child array indexed by position, a node-type id and an
 * optional parser; visitors reach it through jjtAccept or childrenAccept, and dump prints the
 * subtree by recursion.
 */
package commands.npaParser;

/** Base class of the NPA catalog AST nodes (the JJTree template). */
public class SimpleNode implements Node {
  protected Node parent;
  protected Node[] children;
  protected int id;
  protected NpaParser parser;

  public SimpleNode(int i) { id = i; }

  public SimpleNode(NpaParser p, int i) {
    this(i);
    parser = p;
  }

  public void jjtOpen() { }

  public void jjtClose() { }

  public void jjtSetParent(Node n) { parent = n; }

  public Node jjtGetParent() { return parent; }

  /**
   * Grows the array to exactly i + 1 when i is past its end, copying the old entries;
   * JJTNpaParserState adds children from the last index down, so the first call sizes the array
   * fully. For example, length 2 with an add at index 4 gives length 5, with slots 2 and 3 null.
   */
  public void jjtAddChild(Node n, int i) {
    if (children == null) {
      children = new Node[i + 1];
    } else if (i >= children.length) {
      Node c[] = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i) { return children[i]; }

  /**
   * Counts array slots, so any null gaps left by jjtAddChild are included.
   */
  public int jjtGetNumChildren() { return (children == null) ? 0 : children.length; }

  /** Accept the visitor. */
  public Object jjtAccept(NpaParserVisitor visitor, Object data) { return visitor.visit(this, data); }

  /** Accept the visitor on all children. */
  public Object childrenAccept(NpaParserVisitor visitor, Object data) {
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        children[i].jjtAccept(visitor, data);
      }
    }
    // Returns data unchanged and discards each child's result.
    return data;
  }

  /**
   * id must be a valid index into jjtNodeName, or the array access throws.
   */
  public String toString() { return NpaParserTreeConstants.jjtNodeName[id]; }

  public String toString(String prefix) { return prefix + toString(); }

  /** Print the subtree rooted here, one node a line, indented by depth. */
  public void dump(String prefix) {
    System.out.println(toString(prefix));
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        SimpleNode n = (SimpleNode) children[i];
        if (n != null) {
          n.dump(prefix + " ");
        }
      }
    }
  }
}
