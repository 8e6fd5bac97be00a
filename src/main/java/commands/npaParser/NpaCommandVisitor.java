/*
 * Walks the grammar tree for the translator's dotted command name and pushes onto the translator's
 * stack the nodes along the path that matches it. _state drives the search: 1 looks for a Begin, 2
 * is inside a Begin still to be matched, 3 means matched, and -1 means every name segment is used,
 * which stops all Parse loops. Each matching Begin or Attribute consumes one name segment, and End
 * pops an unmatched Begin's nodes back off the stack.
 */
package commands.npaParser;

import commands.NpaTranslator;

import java.util.Hashtable;
import java.util.StringTokenizer;

import util.Debug;

public class NpaCommandVisitor implements NpaParserVisitor {
    private String _command;
    private String _nextCommand;
    private int _state;
    private boolean _pushNode = true;

    // Used to find procedure calls
    private Hashtable _procedureTable = new Hashtable();

    void Print(SimpleNode node) {
    }

    /**
     * Splits off the first dot-separated segment: A.B.C sets _nextCommand to A and leaves B.C in
     * _command; an empty name makes both empty.
     */
    String findNextCommand() {
	// Tokens are separated by '.'
	String command = "";
	String nextCommand = "";

	StringTokenizer st = new StringTokenizer(_command, ".");
	if (st.hasMoreTokens()) {
	    nextCommand = st.nextToken();
	    if (st.hasMoreTokens()) {
		command = st.nextToken();
		while(st.hasMoreTokens()) {
		    command = command + "." + st.nextToken();
		}
	    }
	}

	_command = command;
	_nextCommand = nextCommand;
	return _nextCommand;
    }

    Object ProcessProcedures(SimpleNode node, Object data) {	
	// Look for procedures, and store them for fast lookup.
	for (int i = 0; i < node.jjtGetNumChildren(); i++) {
	    SimpleNode child = (SimpleNode)node.jjtGetChild(i);
	    if (child instanceof ASTProcedure) {
		// store Start node
		((NpaTranslator)data).stackPush(node);
		_procedureTable.put(((ASTProcedure)child).getAttribute(), child);
	    }
	}

	return data;
    } 

    /**
     * Children are visited only while _state stays at or above the given level, so lowering
     * _state, for example to 1 on a mismatch inside a level-2 parse, ends this node's walk.
     */
    Object Parse(int state, SimpleNode node, Object data) {
	try {
	    for (int i = 0; i < node.jjtGetNumChildren() && _state >= state; i++) {
		((SimpleNode)node.jjtGetChild(i)).jjtAccept(this, data);
	    }
	} catch (NullPointerException e) {
	    Debug.DUMP(e);
	}

	return data;
    }

    public Object visit(SimpleNode node, Object data) {
	Print(node);
	return data;
    }

    public Object visit(ASTStart node, Object data) {
	Print(node);
	
	_command = ((NpaTranslator)data).getCommand().getCommand();
	findNextCommand();
	ProcessProcedures(node, data);
	_state = 0;
	return Parse(_state, node, data);
    }

    public Object visit(ASTProcedure node, Object data) {
	Print(node);

	if (_pushNode) {
	    ((NpaTranslator)data).stackPush(node);
	}
	_state = 1;
	return Parse(_state, node, data);
    }

    public Object visit(ASTFunction node, Object data) {
	Print(node);

	if ("PROCEDURE".equals(node.getType())) {
	    SimpleNode child = (SimpleNode)_procedureTable.get(node.getAttribute());
	    return Parse(_state, child, data);	    
	} else {
	    // all other functions are parsed in place
	    return Parse(_state, node, data);
	}
    }

    public Object visit(ASTBlock node, Object data) {
	Print(node);

	if (_pushNode) {
	    ((NpaTranslator)data).stackPush(node);
	}
	_state = 1;
 	return Parse(_state, node, data);
    }

    public Object visit(ASTLoop node, Object data) {
	Print(node);

	if (_pushNode) {
	    ((NpaTranslator)data).stackPush(node);
	}
	// The loop node is pushed, but its descendants are only walked for matching, not pushed; the
	// flag is restored afterwards.
	boolean pushNode = _pushNode;
	_pushNode = false;
	Parse(2, node, data);
	_pushNode = pushNode;

	return data;
    }

    public Object visit(ASTBegin node, Object data) {
	Print(node);

	if (_pushNode) {
	    ((NpaTranslator)data).stackPush(node);
	}

	_state = 2;

	// once _state is 3, we need to find the next command
	if (node.getAttribute().equals("")) {
	    // command has no attribute
	} else if (_nextCommand.equals(node.getAttribute())) {
	    _state = 3;
	    findNextCommand();
	} else {
	    // no match
	    _state = 1;
	}

	return Parse(2, node, data);
    }

    public Object visit(ASTEnd node, Object data) {
	Print(node);

	if (_pushNode) {
	    ((NpaTranslator)data).stackPush(node);
	}

	// Drop the nodes of a non-matching command back to its Begin node
	if (_state != 3) {
	    Object dropNode;
	    do {
		dropNode = ((NpaTranslator)data).stackPop();
	    } while (dropNode instanceof ASTBegin == false);
	}

	// With no segment left, state -1 ends the walk; otherwise the search resumes for the next
	// Begin.
	if (_nextCommand.equals("")) {
	    _state = -1;
	} else {
	    _state = 1;
	}

	return Parse(2, node, data);
    }

    public Object visit(ASTStatement node, Object data) {
	Print(node);

	if (_pushNode) {
	    ((NpaTranslator)data).stackPush(node);
	}

	return Parse(2, node, data);
    }

    public Object visit(ASTSize node, Object data) {
	Print(node);

	return Parse(2, node, data);
    }

    public Object visit(ASTAttribute node, Object data) {
	Print(node);

	// Only while a Begin still awaits a match does an attribute test its name and consume a
	// segment.
	if (_state == 2) {
	    if (_nextCommand.equals(node.getAttribute())) {
		_state = 3;
		findNextCommand();
	    } else {
		// no match
		_state = 1;
	    }
	}

	return Parse(2, node, data);
    }

    public Object visit(ASTValidValue node, Object data) {
	Print(node);

	return Parse(2, node, data);
    }


    public Object visit(ASTNpaBlock node, Object data) {
	Print(node);

	if (_pushNode) {
	    ((NpaTranslator)data).stackPush(node);
	}

	if ("NPA_LOOP_1".equals(node.getType()) ||
	    "NPA_LOOP_2".equals(node.getType())) {
	    boolean pushNode = _pushNode;
	    _pushNode = false;
	    Parse(2, node, data);
	    _pushNode = pushNode;
	    return data;
 	} else {
	    // other NPA blocks push their children
	    return Parse(2, node, data);
   	}
    }

    public Object visit(ASTNpaFunction node, Object data) {
	Print(node);

	if (_pushNode) {
	    ((NpaTranslator)data).stackPush(node);
	}

	return Parse(2, node, data);

    }

}
