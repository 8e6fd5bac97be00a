package commands.npaParser;

/** The JJTree node stack used by NpaParser while building the AST. */
public class JJTNpaParserState {
  private java.util.Stack nodes;
  private java.util.Stack marks;

  /**
   * sp - mk is the number of nodes pushed since the current scope opened.
   */
  private int sp;        // number of nodes on stack
  private int mk;        // current mark
  private boolean node_created;

  public JJTNpaParserState() {
    nodes = new java.util.Stack();
    marks = new java.util.Stack();
    sp = 0;
    mk = 0;
  }

  /** Whether the last node was closed and pushed (conditional nodes). */
  public boolean nodeCreated() { return node_created; }

  /** Called by ReInit to empty the stack. */
  public void reset() {
    nodes.removeAllElements();
    marks.removeAllElements();
    sp = 0;
    mk = 0;
  }

  /** The root node of the AST (the first node pushed). */
  public Node rootNode() { return (Node) nodes.elementAt(0); }

  public void pushNode(Node n) {
    nodes.push(n);
    ++sp;
  }

  public Node popNode() {
    // Popping below the mark leaves the current scope, so the enclosing scope's mark comes back.
    if (--sp < mk) {
      mk = ((Integer) marks.pop()).intValue();
    }
    return (Node) nodes.pop();
  }

  public Node peekNode() { return (Node) nodes.peek(); }

  /** Number of children on the stack in the current node scope. */
  public int nodeArity() { return sp - mk; }

  public void clearNodeScope(Node n) {
    // This discards every node pushed in the abandoned scope before the outer mark is restored.
    while (sp > mk) {
      popNode();
    }
    mk = ((Integer) marks.pop()).intValue();
  }

  public void openNodeScope(Node n) {
    // The outer mark is saved so closing this scope can bring it back.
    marks.push(Integer.valueOf(mk));
    mk = sp;
    n.jjtOpen();
  }

  /** Definite node: pops num nodes as children of n, then pushes n. */
  public void closeNodeScope(Node n, int num) {
    // The mark is restored first, so the pops below cannot cross it and pop a second mark.
    mk = ((Integer) marks.pop()).intValue();
    while (num-- > 0) {
      Node c = popNode();
      c.jjtSetParent(n);
      // Children are popped last-first and given descending indices, so source order is kept. With
      // A, B, C pushed, C becomes child 2 and A child 0.
      n.jjtAddChild(c, num);
    }
    n.jjtClose();
    pushNode(n);
    node_created = true;
  }

  /** Conditional node: if condition holds, all nodes of the scope become children of n. */
  public void closeNodeScope(Node n, boolean condition) {
    if (condition) {
      // The arity must be read before the mark is popped. Afterwards sp - mk would measure the
      // outer scope.
      int a = nodeArity();
      mk = ((Integer) marks.pop()).intValue();
      while (a-- > 0) {
        Node c = popNode();
        c.jjtSetParent(n);
        n.jjtAddChild(c, a);
      }
      n.jjtClose();
      pushNode(n);
      node_created = true;
    } else {
      // The scope's nodes stay on the stack and now belong to the enclosing scope.
      mk = ((Integer) marks.pop()).intValue();
      node_created = false;
    }
  }
}
