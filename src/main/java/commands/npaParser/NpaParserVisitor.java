/*
 * Visitor over the NPA parse tree, with one visit overload per node class and a SimpleNode
 * fallback. Each call takes the traversal's shared data object and returns a result to its caller;
 * NpaStackVisitor passes its translator this way.
 */
package commands.npaParser;

public interface NpaParserVisitor
{
  public Object visit(SimpleNode node, Object data);
  public Object visit(ASTStart node, Object data);
  public Object visit(ASTProcedure node, Object data);
  public Object visit(ASTBlock node, Object data);
  public Object visit(ASTBegin node, Object data);
  public Object visit(ASTEnd node, Object data);
  public Object visit(ASTLoop node, Object data);
  public Object visit(ASTFunction node, Object data);
  public Object visit(ASTNpaBlock node, Object data);
  public Object visit(ASTNpaFunction node, Object data);
  public Object visit(ASTStatement node, Object data);
  public Object visit(ASTSize node, Object data);
  public Object visit(ASTAttribute node, Object data);
  public Object visit(ASTValidValue node, Object data);
}
