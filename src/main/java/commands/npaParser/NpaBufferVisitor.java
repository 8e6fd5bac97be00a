/*
 * Decodes a binary record into a named command by walking the grammar tree, reading input from the
 * NpaTranslator passed as data. Begin and Attribute nodes compare the value read by a preceding
 * Size node with the grammar and build a dot-separated command name from the ones that match.
 * After a match, later attributes, strings and data blocks are stored on the translator's command
 * under qualified names. The visits share state through fields: _continueProcessingNodes stops the
 * sibling loop in ProcessNodes, _foundMatch chooses between matching and storing, and the loop and
 * block counters feed the attribute names.
 */
package commands.npaParser;

import commands.NpaTranslator;

import java.io.IOException;
import java.util.Hashtable;

import transportImpl.NpaManagementData;

import util.Compare;
import util.Debug;

public class NpaBufferVisitor implements NpaParserVisitor {
    /**
     * Dot-joined names of the matched Begin and Attribute nodes; it stays null until the first
     * match, and the Start visit passes it to the command as it stands.
     */
    String _command;
    String _loop;
    String _attribute;
    int _currentIntValue;
    /**
     * Set by setCurrentValue: holds an array only for a BYTE field with a count other than one,
     * otherwise null, with the unsigned value in _currentIntValue.
     */
    byte[] _currentByteArrayValue;
    /**
     * Zero outside an ASTLoop, otherwise the iteration number 1..255, which appears in attribute
     * names as one less.
     */
    int _loopCount = 0;
    /**
     * Zero outside NPA_BLOCK and NPA_BLOCK_2, otherwise the repeat number 1..count, which appears
     * in names zero-based.
     */
    int _npaBlockCount = 0;
    /**
     * Nonzero inside an NPA_LOOP variant, where it stops statements and functions from clearing
     * the base attribute name.
     */
    int _npaLoopCount = 0;
    /**
     * False while a Begin or Attribute still has to match the current value; true means attributes
     * are stored rather than compared.
     */
    boolean _foundMatch = false;

    // Used to skip over nodes
    boolean _continueProcessingNodes = true;

    // Used to find procedure calls
    Hashtable _procedureTable = new Hashtable();

    void Print(SimpleNode node) {
    }

    /**
     * Reads one BYTE, WORD or DWORD field; an unknown type reads nothing and returns zero.
     */
    int readNumber(String type, Object data) throws IOException {
	NpaManagementData ndata = ((NpaTranslator)data).getData();
	int i = 0;

 	if (type.equals("BYTE")) {
	    i = ndata.readByte();
	    i = i & 0xff;
	} else if (type.equals("WORD")) {
	    i = ndata.readShort();
	    // Masking undoes sign extension, so a short of -2 becomes 65534.
	    i = i & 0xffff;
	} else if (type.equals("DWORD")) {
	    i = ndata.readInt();
	}

	return i;
    }
    
    /**
     * Appends a segment, so successive matches give names like A.B.C.
     */
    void addCommandName(String s) {
	if (_command == null) {
	    _command = s;
	} else {
	    _command = _command + "." + s;
	}
    }

    void clearLoopName() {
	_loop = null;
    }

    String getLoopName() {
	if (_loop == null)
	    return "";
	return _loop;
    }

    void addLoopName(String s) {
	if (_loop == null) {
	    _loop = s;
	} else {
	    _loop = _loop + "." + s;
	}
    }

    void clearAttributeName() {
	_attribute = null;
    }

    void setAttributeName(String s) {
	_attribute = s;
    }

    String getAttributeName() {
	if (_attribute == null)
	    return "";
	return _attribute;
    }

    /**
     * Builds the stored attribute key from the loop index, the loop name, the block index, the
     * base attribute name and s, skipping empty parts. For example, with _loopCount 2, loop name
     * Foo, _npaBlockCount 3 and no base name, Bar yields 1.Foo.2.Bar and Bar becomes the base, so
     * a following Baz yields 1.Foo.2.Bar.Baz until the base is cleared.
     */
    String addAttributeName(String s) {

	// build fully qualified command name
	StringBuffer sb = new StringBuffer(64);

	// loop count
	if (_loopCount > 0) {
	    sb = buildAttributeName(sb, String.valueOf(_loopCount-1));
	}

	// base loop name
	sb = buildAttributeName(sb, getLoopName());
	// npa block count
	if (_npaBlockCount > 0) {
	    sb = buildAttributeName(sb, String.valueOf(_npaBlockCount-1));
	}

	// base attribute name
	sb = buildAttributeName(sb, getAttributeName());
	// current npa attribute name
	sb = buildAttributeName(sb, s);

	// set base attribute name (only the first time)
	if (_attribute == null) {
	    setAttributeName(s);
	}

	return sb.toString();
    }

    /**
     * Adds a dot only when both sides are non-empty, so skipped parts never leave leading or
     * doubled dots.
     */
    StringBuffer buildAttributeName(StringBuffer sb, String s) {
	if (s.length() > 0) {
	    if (sb.length() > 0) {
		sb.append(".").append(s);
	    } else {
		sb.append(s);
	    }
	}

	return sb;
    }

    /**
     * Reads the field described by a Size node after clearing both current values. The subscript
     * is an element count: BYTE with count 1 gives an unsigned int and any other BYTE count gives
     * an array of that many bytes, while WORD and DWORD keep only the first element but still
     * consume the rest. A non-numeric subscript reads nothing, and an IOException is swallowed.
     */
    void setCurrentValue(String type, String subscript, Object data) {
	NpaManagementData ndata = ((NpaTranslator)data).getData();
	_currentByteArrayValue = null;
	_currentIntValue = 0;

	try {
	    int s = Integer.parseInt(subscript);

	    // read value from input data stream
	    if (type.equals("BYTE")) {
		if (s != 1) {
		    _currentByteArrayValue = new byte[s];
		    for (int i = 0; i < s; i++) {
			_currentByteArrayValue[i] = ndata.readByte();
		    }
		} else {
		    _currentIntValue = ndata.readByte();
		    _currentIntValue = _currentIntValue & 0xff;
		}
	    } else if (type.equals("WORD")) {
		short value = ndata.readShort();
		// skip extras
		for (int i = 1; i < s; i++) {
		    ndata.readShort();
		}
		_currentIntValue = value;
		_currentIntValue = _currentIntValue & 0xffff;
	    } else if (type.equals("DWORD")) {
		int value = ndata.readInt();
		// skip extras
		for (int i = 1; i < s; i++) {
		    ndata.readInt();
		}
		_currentIntValue = value;
		_currentIntValue = _currentIntValue & 0xffffffff;
	    }
	} catch (NumberFormatException exception) {
	} catch (IOException exception) {
	}
    }

    /**
     * Parses a grammar literal such as {0x0A,0x1B} into len bytes, taking each 0x token up to the
     * next comma or closing brace; with len 2 this gives 10 and 27. Missing entries stay zero, and
     * a token that does not parse becomes zero.
     */
    byte[] stringToByteArray(String s, int len) {

	byte[] a = new byte[len];
        int done = 0;

        for (int i = 0; i < len; i++) {
	    int b = 0;
	    int start = s.indexOf("0x", done);
	    if (start == -1) break;
	    int end = s.indexOf(',', start);
	    if (end == -1)
		end = s.indexOf('}', start);

	    String bs = s.substring(start, end);
	    try {
		b = (int)Integer.decode(bs).intValue();
	    } catch (NumberFormatException exception) {
	    }

	    a[i] = (byte)(b & 0xff);
	    done = end;
	}

	return a;
    }

    /**
     * Accepts decimal, 0x hex or leading-zero octal text, and returns the given default for empty
     * or invalid text.
     */
    int stringToInt(String s, int value) {

	try {
	    if (s.length() > 0) {
		value = Integer.decode(s).intValue();
	    }
	} catch (NumberFormatException exception) {
	}

	return value;
    }

    /**
     * An empty mask defaults to -1, which keeps every bit. For example, mask 0xF0 on 0x3C gives
     * 0x30, which matches the value 0x30 or 48. A value that does not parse never matches.
     */
    boolean matchCurrentValue(String value, String mask) {
	try {
	    // load valid value
	    Integer i = Integer.decode(value);

	    // anded _currentIntValue
	    int currentValue = stringToInt(mask, -1);
	    currentValue = _currentIntValue & currentValue;

	    // compare current value and valid value
	    if (i.intValue() == currentValue) {
		return true;
	    }
	} catch (NumberFormatException exception) {
	}
	
	return false;
    }

    /**
     * A byte-array field is compared with the node's byte literal at the same length. An int field
     * is compared with the valid value named by the node's value, or with the node's value itself
     * as a number when no such name exists.
     */
    boolean matchCurrentValue(ASTAttribute node) {

	// byte array
	if (_currentByteArrayValue != null) {
	    return Compare.compareByteArray
		(_currentByteArrayValue,
		 stringToByteArray
		 (node.getValue(), _currentByteArrayValue.length));
	}
	
	// integer value, see if there is a valid value for this command.
	String v = findValidValue(node);
	if (v == null) {
	    // use value in grammar file
	    v = node.getValue();
	}
	
	return matchCurrentValue(v, node.getMask());
    }

    /**
     * Treats the attribute's value as a name and returns the numeric text of the ValidValue child
     * with that name, or null if none; every child is cast to ASTValidValue.
     */
    String findValidValue(ASTAttribute node) {
	for (int i = 0; i < node.jjtGetNumChildren(); i++) {
	    ASTValidValue child = (ASTValidValue)node.jjtGetChild(i);
	    if (child.getAttribute().equals(node.getValue())) {
		return (child.getValue());
	    }
	}

	return null;
    }

    /**
     * Returns the name of the first child whose numeric value equals currentValue, skipping
     * children whose value does not parse.
     */
    String matchValidValue(ASTAttribute node, int currentValue) {
	// map current value to valid value attribute string (if there is one)
	// used when generating a command from the binary data
	for (int i = 0; i < node.jjtGetNumChildren(); i++) {
	    ASTValidValue child = (ASTValidValue)node.jjtGetChild(i);
	    try {
		// load valid value
		Integer j = Integer.decode(child.getValue());
		
		// compare current value and valid value
		if (j.intValue() == currentValue) {
		    return child.getAttribute();
		}	
	    } catch (NumberFormatException exception) {
	    }
	}

	return null;
    }

    /**
     * Indexes the direct Procedure children by name so Function nodes can call them; when a name
     * repeats, the last one is kept.
     */
    Object ProcessProcedures(SimpleNode node, Object data) {	
	// Look for procedures, and store them for fast lookup.
	for (int i = 0; i < node.jjtGetNumChildren(); i++) {
	    SimpleNode child = (SimpleNode)node.jjtGetChild(i);
	    if (child instanceof ASTProcedure) {
		_procedureTable.put(((ASTProcedure)child).getAttribute(), child);
	    }
	}

	return data;
    } 

    /**
     * Visits children in order until a visit clears _continueProcessingNodes; this is how a failed
     * match skips its remaining siblings. A procedure name missing from the table reaches this
     * method as null, and the resulting NullPointerException is caught and dumped.
     */
    Object ProcessNodes(int state, SimpleNode node, Object data) {
	try {
	    for (int i = 0; i < node.jjtGetNumChildren() && (_continueProcessingNodes == true); i++) {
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
	ProcessProcedures(node, data);
	ProcessNodes(0, node, data);
	// if there is any input left, generate a generic command with raw input data
	NpaManagementData ndata = ((NpaTranslator)data).getData();
	// Bytes that no grammar rule consumed are kept whole, under a Generic name segment and a data
	// attribute.
	if (ndata.isInputAvailable()) {
	    addCommandName("Generic");
	    byte[] b = ndata.readRemainingData();
	    ((NpaTranslator)data).getCommand().setAttribute("data", b);
	}

	// set command
	((NpaTranslator)data).getCommand().setCommand(_command);

	return data;
    }

    public Object visit(ASTProcedure node, Object data) {
	Print(node);
	return data;
    }

    public Object visit(ASTFunction node, Object data) {
	Print(node);
	if ("PROCEDURE".equals(node.getType())) {
	    SimpleNode child = (SimpleNode)_procedureTable.get(node.getAttribute());
	    ProcessNodes(0, child, data);
	}
	return data;
    }

    public Object visit(ASTBlock node, Object data) {
	Print(node);
	// The flag is reset before and after the children, so a failed match inside one block does not
	// stop the blocks after it; only exhausted input does.
	_continueProcessingNodes = true;
	ProcessNodes(0, node, data);
	_continueProcessingNodes = true;
	if (((NpaTranslator)data).getData().isInputAvailable() == false) {
	    _continueProcessingNodes = false;
	}
	return data;
    }

    public Object visit(ASTLoop node, Object data) {
	Print(node);

	// Avoid infinite loops if no input is consumed.
	NpaManagementData ndata = ((NpaTranslator)data).getData();
	_loopCount = 1;
	// The counter starts at 1 and stops at 256, so at most 255 iterations run.
	while (ndata.isInputAvailable() && (_loopCount < 256)) {
	    _continueProcessingNodes = true;
	    // Each iteration starts in store mode, and its loop name is cleared afterwards so names
	    // are built per iteration.
	    _foundMatch = true;
	    ProcessNodes(0, node, data);
	    clearLoopName();
	    _continueProcessingNodes = true;
	    _loopCount++;
	}
	// Remaining siblings are skipped, and the counter returns to zero so later names carry no loop
	// index.
	_continueProcessingNodes = false;
	_loopCount = 0;

	return data;
    }

    public Object visit(ASTBegin node, Object data) {
 	Print(node);

 	NpaManagementData ndata = ((NpaTranslator)data).getData();
	// A Request begin stops its siblings without reading anything.
	if (node.getAttribute().equals("Request")) {
	    _continueProcessingNodes = false;
	    return data;
	} else if (!node.getAttribute().equals("")) {
	    addCommandName(node.getAttribute());
	    // A named Begin matches at once; an unnamed one waits for an Attribute child to match.
	    _foundMatch = true;
	} else {
	    _foundMatch = false;
	}

	// The mark lets a Begin whose attributes did not match hand back the bytes it read, up to
	// 65535, so the next alternative reads the same input.
	ndata.markInput(65535);
	ProcessNodes(0, node, data);
	try {
	    if (_foundMatch == false) {
		ndata.resetInput();
	    }
	} catch (IOException exception) {
	}

	return data;
    }

    public Object visit(ASTEnd node, Object data) {
	Print(node);
	return data;
    }

    public Object visit(ASTStatement node, Object data) {
 	Print(node);

	// Outside an NPA loop, each statement starts a new base attribute name.
	if (_npaLoopCount == 0) {
	    clearAttributeName();
	}
	ProcessNodes(0, node, data);

 	if (((NpaTranslator)data).getData().isInputAvailable() == false) {
 	    _continueProcessingNodes = false;
 	}

	return data;
    }

    public Object visit(ASTSize node, Object data) {
	Print(node);
	setCurrentValue(node.getType(), node.getSubscript(), data);
	return data;
    }

    public Object visit(ASTAttribute node, Object data) {
	Print(node);

	if (_foundMatch == false) {
	    if (matchCurrentValue(node) == true) {
		// attribute match
		if (_loopCount > 0) {
		    addLoopName(node.getAttribute());
		} else if (_npaLoopCount > 0) {
		    setAttributeName(node.getAttribute());
		} else {
		    addCommandName(node.getAttribute());
		}
		_foundMatch = true;
	    } else {
		// A mismatch skips the rest of the enclosing node's children.
		_continueProcessingNodes = false;
	    }
	} else {
	    // hit match, save attributes
	    String fullQualifiedAttribute = addAttributeName
		(node.getAttribute());

	    // add attribute to Command
	    if (_currentByteArrayValue == null) {

		String nodeValue = node.getValue();
		int currentValue = stringToInt(node.getMask(), -1);
		// anded _currentIntValue
		currentValue = _currentIntValue & currentValue;

		// The stored text is the valid-value name for the masked value, else the node's literal
		// value, else the masked number in decimal; for example, masked 5 with no name and no
		// literal is stored as 5.
		String stringValue = matchValidValue(node, currentValue);
		if (stringValue == null) {
		    if ("".equals(nodeValue)) {
			stringValue = Integer.toString(currentValue);
		    } else {
			stringValue = nodeValue;
		    }
		}

		((NpaTranslator)data).getCommand().setAttribute
		    (fullQualifiedAttribute, stringValue);
	    } else {
		((NpaTranslator)data).getCommand().setAttribute
		    (fullQualifiedAttribute, _currentByteArrayValue);
	    }
	}
	return data;
    }

    public Object visit(ASTValidValue node, Object data) {
	Print(node);
	return data;
    }

    public Object visit(ASTNpaBlock node, Object data) {
	Print(node);

	NpaManagementData ndata = ((NpaTranslator)data).getData();
	if (_npaLoopCount == 0) {
	    clearAttributeName();
	}
	if ("NPA_LOOP".equals(node.getType()) ||
	    "NPA_LOOP_1".equals(node.getType()) ||
	    "NPA_LOOP_2".equals(node.getType())) {
	    // Avoid infinite loops if no input is consumed.
	    _npaLoopCount = 1;
	    // Each iteration clears the base name so that its first attribute starts a new prefix; at
	    // most 255 iterations run.
	    while (ndata.isInputAvailable() && (_npaLoopCount < 256)) {
		ProcessNodes(0, node, data);
		clearAttributeName();
		_npaLoopCount++;
	    }
	    _npaLoopCount = 0;
	} else if ("NPA_BLOCK".equals(node.getType())) {
	    // The count read from the input is stored under the block's own name. addAttributeName
	    // still sees the enclosing block index here, because _npaBlockCount is set afterwards.
	    int count = ndata.readBlockCount();
	    String fullQualifiedAttribute = addAttributeName
		(node.getAttribute());
	    ((NpaTranslator)data).getCommand().setAttribute
		(fullQualifiedAttribute, Integer.toString(count));

	    _npaBlockCount = 1;
	    // Children run count times with indexes 0..count-1 in their names; a count of zero skips
	    // them.
	    while (_npaBlockCount <= count) {
		ProcessNodes(0, node, data);
		_npaBlockCount++;
	    }
	    _npaBlockCount = 0;
	} else if ("NPA_BLOCK_2".equals(node.getType())) {
	    int count = ndata.readBlock2Count();
	    String fullQualifiedAttribute = addAttributeName
		(node.getAttribute());
	    ((NpaTranslator)data).getCommand().setAttribute
		(fullQualifiedAttribute, Integer.toString(count));

	    _npaBlockCount = 1;
	    while (_npaBlockCount <= count) {
		ProcessNodes(0, node, data);
		_npaBlockCount++;
	    }
	    _npaBlockCount = 0;
	}

 	if (ndata.isInputAvailable() == false) {
 	    _continueProcessingNodes = false;
 	}

	return data;
    }

    public Object visit(ASTNpaFunction node, Object data) {
	Print(node);

	if (_npaLoopCount == 0) {
	    clearAttributeName();
	}
	NpaManagementData ndata = ((NpaTranslator)data).getData();
	if (node.getType().equals("NPA_ASCII")) {
	    String fullQualifiedAttribute = addAttributeName
		(node.getAttribute());
	    String a = ndata.readAsciiData(((NpaTranslator)data).getEncoding());
	    ((NpaTranslator)data).getCommand().setAttribute
		(fullQualifiedAttribute, a);
	} else if (node.getType().equals("NPA_ASCII_LONG")) {
	    String fullQualifiedAttribute = addAttributeName
		(node.getAttribute());
	    String a = ndata.readAsciiDataLong(((NpaTranslator)data).getEncoding());
	    ((NpaTranslator)data).getCommand().setAttribute
		(fullQualifiedAttribute, a);
	} else if (node.getType().equals("NPA_ASCIIZ")) {
	    String fullQualifiedAttribute = addAttributeName
		(node.getAttribute());
	    String a = ndata.readAscii(256, ((NpaTranslator)data).getEncoding());
	    ((NpaTranslator)data).getCommand().setAttribute
		(fullQualifiedAttribute, a);
	} else if (node.getType().equals("NPA_DATA")) {
	    String fullQualifiedAttribute = addAttributeName
		(node.getAttribute());
	    byte[] b = ndata.readByteData();
	    ((NpaTranslator)data).getCommand().setAttribute
		(fullQualifiedAttribute, b);
	} else if (node.getType().equals("NPA_DATA_LONG")) {
	    String fullQualifiedAttribute = addAttributeName
		(node.getAttribute());
	    byte[] b = ndata.readByteDataLong();
	    ((NpaTranslator)data).getCommand().setAttribute
		(fullQualifiedAttribute, b);
	} else if (node.getType().equals("NPA_RAW")) {
	    String fullQualifiedAttribute = addAttributeName
		(node.getAttribute());
	    byte[] b = ndata.readRemainingData();
	    ((NpaTranslator)data).getCommand().setAttribute
		(fullQualifiedAttribute, b);
	} else if (node.getType().equals("NAVM_DATA")) {
	    String fullQualifiedAttribute = addAttributeName
		(node.getAttribute());
	    // The mark lets the input return to where the block read started if that read gives null.
	    ndata.markInput(3);
	    byte[] b = ndata.readByteData();
	    // no data block could be read: consume a single byte so we don't get stuck
	    if (b == null) {
		try {
		    ndata.resetInput();
		    b = new byte[1];
		    b[0] = ndata.readByte();
		} catch (IOException exception) {
		    b = null;
		}
	    }
	    ((NpaTranslator)data).getCommand().setAttribute
		(fullQualifiedAttribute, b);
	} else if (node.getType().equals("NAVM_DATA_LONG")) {
	    String fullQualifiedAttribute = addAttributeName
		(node.getAttribute());
	    ndata.markInput(3);
	    byte[] b = ndata.readByteDataLong();
	    // no data block could be read: consume a single byte so we don't get stuck
	    if (b == null) {
		try {
		    ndata.resetInput();
		    b = new byte[1];
		    b[0] = ndata.readByte();
		} catch (IOException exception) {
		    b = null;
		}
	    }
	    ((NpaTranslator)data).getCommand().setAttribute
		(fullQualifiedAttribute, b);
	}

 	// Exhausted input stops the remaining siblings.
 	if (ndata.isInputAvailable() == false) {
 	    _continueProcessingNodes = false;
 	}

	return data;
    }

}
