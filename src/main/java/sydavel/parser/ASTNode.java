/*
 * Implements ANTLR's AST interface as a singly linked tree: each node holds a type, a text, its
 * first child and its next sibling, so a node's children form one sibling chain. Trees are built
 * through addChild and the setters. Printing, comparison and search all recurse down first
 * children and walk along next siblings. Two nodes count as equal when their types match, whatever
 * their text.
 */
package sydavel.parser;

import antlr.Token;
import antlr.collections.AST;
import antlr.collections.ASTEnumeration;
import antlr.collections.impl.ASTEnumerator;
import antlr.collections.impl.Vector;

import java.io.Serializable;

public class ASTNode implements AST, Serializable {

	protected int _type = 0;
	protected String _text = null;

	/**
	 * The setters and addChild cast to ASTNode, so passing any other AST implementation fails with
	 * ClassCastException.
	 */
	private ASTNode _firstChild = null;
	private ASTNode _nextSibling = null;
	
	/**
	 * Walks the whole child chain on every call to find its end, so adding n children takes O(n²)
	 * steps in all; a null node is ignored.
	 */
	public void addChild(AST node) {
		if (node == null) return;
		ASTNode t = _firstChild;
		if (t != null) {
			while (t._nextSibling != null) {
				t = t._nextSibling;
			}
			t._nextSibling = (ASTNode)node;
		}
		else {
			_firstChild = (ASTNode)node;
		}
	}
	
	public AST getFirstChild() { return _firstChild; }
	
	public void setFirstChild(AST c) { _firstChild = (ASTNode)c; }

	public AST getNextSibling() { return _nextSibling; }

	public void setNextSibling(AST n) { _nextSibling = (ASTNode)n; }
	
	public int getType() { return _type; }

	public void setType(int type) { _type = type; }

	public String getText() { return _text; }
	
	public void setText(String text) { _text = text; }

	public int getLine() { return 0; }

	public int getColumn() { return 0; }

	public int getNumberOfChildren() {
		int n = 0;
		for (ASTNode t = _firstChild; t != null; t = t._nextSibling) n++;
		return n;
	}
	
	public void initialize(int t, String txt) {
		setType(t);
		setText(txt);
	}

	public void initialize(AST t) {
		setText(t.getText());
		setType(t.getType());
	}

	public void initialize(Token tok) {
		setText(tok.getText());
		setType(tok.getType());
	}

	public String toString() {
		return _text;
	}

	/**
	 * Covers this node and every following sibling, putting parentheses round each node that has
	 * children; + with children a and b, followed by sibling c, gives " ( + a b) c".
	 */
	public String toStringList() {
		AST t = this;
		String ts = "";
		if (t.getFirstChild() != null) ts += " (";
		ts += " " + this.toString();
		if (t.getFirstChild() != null) ts += ((ASTNode)t.getFirstChild()).toStringList();
		if (t.getFirstChild() != null) ts += ")";
		if (t.getNextSibling() != null) ts += ((ASTNode)t.getNextSibling()).toStringList();
		return ts;
	}

	/**
	 * Leaves out this node's siblings, so it prints only the subtree rooted here.
	 */
	public String toStringTree() {
		AST t = this;
		String ts = "";
		if (t.getFirstChild() != null) ts += " (";
		ts += " " + this.toString();
		if (t.getFirstChild() != null) ts += ((ASTNode)t.getFirstChild()).toStringList();
		if (t.getFirstChild() != null) ts += ")";
		return ts;
	}

	public boolean equals(AST t) {
		if (t == null) return false;
		return (getType() == t.getType());
	}

	public boolean equalsList(AST t) {
		if (t == null) return false;
		AST t1 = this;
		AST t2 = t;
		while (t1 != null && t2 != null) {
			if (!t1.equals(t2)) return false;
			// If the other node has no children, the recursive call gets null and returns false.
			if ((t1.getFirstChild()  != null) && (!((ASTNode)t1.getFirstChild()).equalsList((ASTNode)t2.getFirstChild()))) return false;
			if ((t1.getFirstChild() == null) && (t2.getFirstChild() != null)) return false;
			t1 = ((ASTNode)t1.getNextSibling());
			t2 = ((ASTNode)t2.getNextSibling());
		}
		return ((t1 == null) && (t2 == null));
	}

	/**
	 * The target is a pattern. Extra siblings here are allowed, but a target list longer than this
	 * one fails, so A B C matches A B while A does not match A B. Children are compared only where
	 * this node has some, and a target node without children matches any.
	 */
	public boolean equalsListPartial(AST t) {
		if (t == null) return true;
		AST t1 = this;
		AST t2 = t;
		while (t1 != null && t2 != null) {
			if (t1.getType() != t2.getType()) return false;
			if ((t1.getFirstChild() != null) && (!((ASTNode)t1.getFirstChild()).equalsListPartial((ASTNode)t2.getFirstChild()))) return false;
			t1 = ((ASTNode)t1.getNextSibling());
			t2 = ((ASTNode)t2.getNextSibling());
		}
		if ((t1 == null) && (t2 != null)) return false;
		return true;
	}

	public boolean equalsTree(AST t) {
		if (!this.equals(t)) return false;
		if ((this.getFirstChild() != null) && (!((ASTNode)this.getFirstChild()).equalsList((ASTNode)t.getFirstChild()))) return false;
		if ((this.getFirstChild() == null) && (t.getFirstChild() != null)) return false;
		return true;
	}

	public boolean equalsTreePartial(AST t) {
		// A null target matches, whereas equalsTree returns false for null.
		if (t == null) return true;
		if (!this.equals(t)) return false;
		if ((this.getFirstChild() != null) && (!((ASTNode)this.getFirstChild()).equalsListPartial((ASTNode)t.getFirstChild()))) return false;
		return true;
	}

	public ASTEnumeration findAll(AST t) {
		if (t == null) return null;
		Vector allNodes = new Vector(10);
		doWorkForFindAll(allNodes, t, false);
		return new ASTEnumerator(allNodes);
	}
	
	public ASTEnumeration findAllPartial(AST t) {
		if (t == null) return null;
		Vector allNodes = new Vector(10);
		doWorkForFindAll(allNodes, t, true);
		return new ASTEnumerator(allNodes);
	}
	
	/**
	 * Visits in pre-order: this node, its subtree, then each following sibling and its subtree. A
	 * search started below the root therefore also covers the siblings that come after it.
	 */
	private void doWorkForFindAll(Vector v, AST target, boolean partialMatch) {
		AST sibling = this;
		while (sibling != null) {
			if ((partialMatch && sibling.equalsTreePartial(target)) || (!partialMatch && sibling.equalsTree(target))) {
				v.appendElement(sibling);
			}
			if (sibling.getFirstChild() != null) {
				((ASTNode)sibling.getFirstChild()).doWorkForFindAll(v, target, partialMatch);
			}
			sibling = sibling.getNextSibling();
		}
	}
}
