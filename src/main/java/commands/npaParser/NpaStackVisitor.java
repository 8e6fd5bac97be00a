package commands.npaParser;

import commands.Command;
import commands.NpaTranslator;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import transportImpl.NpaManagementData;

/**
 * Implements visitor pattern for tree returned from NpaParser.
 * Calls Translator class methods to write data.
 */
public class NpaStackVisitor implements NpaParserVisitor
{
  /**
   * Null until the first ProcessStack call and never reset, so one instance walks the translator's
   * stack only once.
   */
  Vector _fifo;
  /**
   * Non-null only while an NPA_LOOP block is being processed. Holds the attribute names not yet
   * written.
   */
  Vector _attributes;
  private String _attribute;
  /**
   * 0 outside loops. Inside a loop it runs from 1 up, and attribute names are prefixed with
   * _loopCount-1.
   */
  private int _loopCount = 0;

  void Print(SimpleNode node)
  {
  }

  /**
   * Truncates val to the width of BYTE, WORD or DWORD. Any other type string writes nothing, and
   * an IOException is ignored.
   */
  void writeNumber(String type, int val, Object data)
  {
    NpaManagementData mdata = ((NpaTranslator)data).getData();
    try {
      // Only the low bits are kept: 0x1234 written as BYTE gives 0x34, and 0x12345 as WORD gives
      // 0x2345.
      if (type.equals("BYTE")) mdata.writeByte((byte)(val & 0xff));
      else if (type.equals("WORD")) mdata.writeShort((short)(val & 0xffff));
      else if (type.equals("DWORD")) mdata.writeInt(val & 0xffffffff);
    }
    catch (IOException e) {}
  }

  void writeByteArray(byte[] val, Object data)
  {
    NpaManagementData mdata = ((NpaTranslator)data).getData();
    try {
      mdata.writeByteArray(val);
    }
    catch (IOException e) {}
  }

  /**
   * Clears the current attribute name.
   */
  void clearAttributeName()
  {
    _attribute = null;
  }

  /**
   * Updates the current attribute name.
   * Builds a command attribute name using the current attribute, name, and loop count.
   */
  String addAttributeName(String name)
  {
    // The first name after clearAttributeName becomes _attribute, and later names nest under it
    // rather than under the previous one. With _loopCount 2, "a" then "b" give "1.a" then "1.a.b".
    String attrib;

    if (_attribute == null) {
      _attribute = name;
      if (_loopCount > 0) {
        attrib = new StringBuffer().append(_loopCount-1).append(".").append(name).toString();
      }
      else attrib = name;
    }
    else {
      if (_loopCount > 0) {
        attrib = new StringBuffer().append(_loopCount-1).append(".").append(_attribute).append(".").append(name).toString();
      }
      else attrib = new StringBuffer().append(_attribute).append(".").append(name).toString();
    }
    return attrib;
  }

  /**
   * Returns number of command attributes.
   * Counts command attributes in the format x.y or "x" with an
   * x value sequentially incremented.
   */
  int countCommandAttributes(Command command)
  {
    // Returns one more than the highest numeric prefix before the first '.': "0.a" and "2.b" give
    // 3. Names with no '.' make substring throw and are skipped. A non-numeric prefix counts as 0,
    // and "010" decodes as octal 8.
    int x;
    int count = 0;

    for(Enumeration e = command.getAttributes(); e.hasMoreElements();) {
      try {
        String cattrib = (String)e.nextElement();
        x = stringToInt(cattrib.substring(0, cattrib.indexOf('.')), 0);
        if (x >= count) count = x + 1;
      }
      catch (StringIndexOutOfBoundsException ie) {}
    }
    return count;
  }

  /**
   * Returns true if the string contains a byte array.
   */
  boolean isStringByteArray(String val)
  {
    // There must be at least one "0x" between the braces, so "{}" is not treated as an array.
    if (val.startsWith("{") && val.endsWith("}") && val.indexOf("0x") != -1) return true;
    return false;
  }

  /**
   * Returns number of elements in a string containing a byte array
   */
  int stringToByteArrayCount(String val)
  {
    int count = 0;

    // "{0x01,0x02}" counts 2.
    for(int x = val.indexOf("0x"); x != -1; x = val.indexOf("0x", x + 1)) count++;
    return count;
  }

  /**
   * Returns byte array converted from a string
   */
  byte[] stringToByteArray(String val, int count)
  {
    int value;
    int pos = 0;
    int index;
    // Each element ends at the next ',' or, failing that, at '}'. If the string has fewer than
    // count elements, the remaining bytes stay 0. Extra elements are ignored.
    byte[] data = new byte[count];

    for(int x = 0; x < count; x++) {
      value = 0;
      index = val.indexOf("0x", pos);
      if (index == -1) break;
      pos = val.indexOf(',', index);
      if (pos == -1) pos = val.indexOf('}', index);
      try {
        value = Integer.decode(val.substring(index, pos)).intValue();
      } catch (NumberFormatException e) {}
      // Only the low byte is kept, and an unparseable element becomes 0: 0x1FF gives 0xFF.
      data[x] = (byte)(value & 0xff);
    }

    return data;
  }

  /**
   * Returns the integer represented by a string,
   * or the default value if the number format exception is thrown.
   */
  int stringToInt(String val, int def)
  {
    // Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal.
    Integer ival = new Integer(def);

    try {
      ival = Integer.decode(val);
    }
    catch (NumberFormatException e) { }
    return ival.intValue();
  }

  /**
   * Returns value from the ASTValidValue child nodes of an attribute node.
   */
  int findIntValidValue(ASTAttribute node, String val)
  {
    // Returns 0 when no ValidValue name matches or the matched value is not a number. Every child
    // is cast to ASTValidValue.
    int value = 0;
    ASTValidValue vv;

    for(int x = 0; x < node.jjtGetNumChildren(); x++) {
      vv = (ASTValidValue)node.jjtGetChild(x);
      if (vv.getAttribute().equals(val)) {
        value = stringToInt(vv.getValue(), 0);
        break;
      }
    }
    return value;
  }

  /**
   * Returns the value of a Command attribute.
   */
  String getAttributeValue(Command command, ASTAttribute attrib)
  {
    Object val;

    // A value set on the command wins; the grammar's default on the node is used only when the
    // command lacks it. The addAttributeName call also sets _attribute on the first call, so call
    // order changes the names.
    if ((val = command.getAttribute(addAttributeName(attrib.getAttribute()))) == null) {
      val = attrib.getValue();
    }

    return (String)val;
  }

  /**
   * Processes an ASTStatement containing numeric data.
   */
  void ProcessNumber(ASTStatement node, ASTSize snode, Object data)
  {
    // Child 0 is the ASTSize and children from 1 on are attributes. Each value is masked and ORed
    // into one field: 0x3 with mask 0x0F and 0x20 with mask 0xF0 give 0x23. A non-numeric value is
    // looked up by name among the attribute's valid values.
    int value;
    int mask;
    int val;
    String value2;
    ASTAttribute anode;
    Command command = ((NpaTranslator)data).getCommand();

    // Start a fresh name. The second and later attributes of this statement are then named
    // "first.second".
    clearAttributeName();
    val = 0;
    for(int x = 1; x < node.jjtGetNumChildren(); x++) {
      anode = (ASTAttribute)node.jjtGetChild(x);
      value = 0;
      value2 = getAttributeValue(command, anode);
      try {
        value = Integer.decode(value2).intValue();
      }
      catch (NumberFormatException e) {
        value = findIntValidValue(anode, value2);
      }
      // A missing or non-numeric mask keeps all 32 bits.
      mask = 0xffffffff;
      try {
        mask = Integer.decode(anode.getMask()).intValue();
      } catch (NumberFormatException e) {}
      val |= (value & mask);
    }

    /* Write value obtained from the command */
    writeNumber(snode.getType(), val, data);
  }

  /**
   * Processes an ASTStatement containing string data.
   */
  void ProcessString(ASTStatement node, ASTSize snode, Object data)
  {
    ASTAttribute anode;
    String value;
    Command command = ((NpaTranslator)data).getCommand();

    // Each attribute is written as its encoded bytes, with no length prefix and no terminator.
    clearAttributeName();
    for(int x = 1; x < node.jjtGetNumChildren(); x++) {
      anode = (ASTAttribute)node.jjtGetChild(x);
      value = getAttributeValue(command, anode);
      writeByteArray(((NpaTranslator)data).encodeByteArray(value), data);
    }
  }

  /**
   * Processes an ASTStatement containing byte array data.
   */
  void ProcessArray(ASTStatement node, ASTSize snode, Object data)
  {
    int count;
    ASTAttribute anode;
    Command command = ((NpaTranslator)data).getCommand();

    clearAttributeName();
    for(int x = 1; x < node.jjtGetNumChildren(); x++) {
      anode = (ASTAttribute)node.jjtGetChild(x);
      // The subscript fixes the byte count: missing elements are padded with 0 and extra ones
      // dropped. A non-numeric subscript throws NumberFormatException here.
      count = Integer.parseInt(snode.getSubscript());
      writeByteArray(stringToByteArray(getAttributeValue(command, anode), count), data);
    }
  }

  /**
   * Processes an ASTStatement containing numeric, string or byte array data.
   */
  void ProcessStatement(ASTStatement node, Object data)
  {
    String value2;
    Command command = ((NpaTranslator)data).getCommand();
    ASTSize snode;
    ASTAttribute anode;

    // The first attribute's value picks the handling for the whole statement. Braces select array,
    // double quotes select string, anything else selects number.
    snode = (ASTSize)node.jjtGetChild(0);
    anode = (ASTAttribute)node.jjtGetChild(1);
    clearAttributeName();
    // Outside an NPA_LOOP this is always true. Inside one, only names still pending in _attributes
    // are written, and each is written once.
    if (checkAttribute(anode.getAttribute())) {
      value2 = getAttributeValue(command, anode);
      if (value2.startsWith("{") && value2.endsWith("}")) ProcessArray(node, snode, data);
      else if (value2.startsWith("\"") && value2.endsWith("\"")) ProcessString(node, snode, data);
      else ProcessNumber(node, snode, data);
    }
  }

  /**
   * Writes ASCII, ZERO or formatted ASCII record with length field.
   */
  void writeNpaAscii(String val, String fctn, Object data)
  {
    // A null val writes nothing, not even a length. "ZERO" writes the bytes followed by a 0 byte.
    // "BYTE" or "WORD" writes a length of that width first, so a BYTE length over 255 is
    // truncated.
    byte[] value;
    if (val != null) {
      value = ((NpaTranslator)data).encodeByteArray(val);
      if (fctn.equals("ZERO")) { /* writes NULL terminated string */
        writeByteArray(value, data);
        writeNumber("BYTE", 0, data);
      }
      else {
        writeNumber(fctn, value.length, data);
        writeByteArray(value, data);
      }
    }
  }

  /**
   * Writes NPA_DATA and NPA_DATA_LONG fields.
   */
  void writeNpaData(Object val, String ftype, Object data)
  {
    // The length prefix counts the bytes written: "{0x01,0x02}" with BYTE writes 02 01 02. A value
    // that is not a String is cast to byte[].
    int count;
    byte[] value;

    if (val != null) {
      if (val instanceof String) {
        if (isStringByteArray((String)val)) {
          count = stringToByteArrayCount((String)val);
          writeNumber(ftype, count, data);
          writeByteArray(stringToByteArray((String)val, count), data);
        }
        else {
          value = ((NpaTranslator)data).encodeByteArray((String)val);
          writeNumber(ftype, value.length, data);
          writeByteArray(value, data);
        }
      }
      else {
        value = (byte[])val;
        writeNumber(ftype, value.length, data);
        writeByteArray(value, data);
      }
    }
  }

  /**
   * Writes NPA_RAW fields.
   */
  void writeNpaRaw(Object val, Object data)
  {
    // Same value handling as writeNpaData but with no length prefix.
    int count;

    if (val != null) {
      if (val instanceof String) {
        if (isStringByteArray((String)val)) {
          count = stringToByteArrayCount((String)val);
          writeByteArray(stringToByteArray((String)val, count), data);
        }
        else writeByteArray(((NpaTranslator)data).encodeByteArray((String)val), data);
      }
      else writeByteArray((byte[])val, data);
    }
  }

  /**
   * Process NPA functions.
   */
  void ProcessFunction(ASTNpaFunction node, Object data)
  {
    Command command = ((NpaTranslator)data).getCommand();

    // Unknown types write nothing. The value comes only from the command, with no grammar default,
    // so an absent attribute writes nothing.
    clearAttributeName();
    if ("NPA_ASCII".equals(node.getType())) {
      writeNpaAscii((String)command.getAttribute(addAttributeName(node.getAttribute())), "BYTE", data);
    }
    else if ("NPA_ASCII_LONG".equals(node.getType())) {
      writeNpaAscii((String)command.getAttribute(addAttributeName(node.getAttribute())), "WORD", data);
    }
    else if ("NPA_ASCIIZ".equals(node.getType())) {
      writeNpaAscii((String)command.getAttribute(addAttributeName(node.getAttribute())), "ZERO", data);
    }
    else if ("NPA_DATA".equals(node.getType())) {
      writeNpaData(command.getAttribute(addAttributeName(node.getAttribute())), "BYTE", data);
    }
    else if ("NPA_DATA_LONG".equals(node.getType())) {
      writeNpaData(command.getAttribute(addAttributeName(node.getAttribute())), "WORD", data);
    }
    else if ("NPA_RAW".equals(node.getType())) {
      writeNpaRaw(command.getAttribute(addAttributeName(node.getAttribute())), data);
    }
  }

  /**
   * Returns true if the attribute hasn't already been processed.
   * The vector is used to track elements that have been written
   * when parsing data elements separated by commas in the NPA file.
   */
  boolean checkAttribute(String val)
  {
    // Removing the match means each attribute is written at most once. Once the list is empty it
    // becomes null, so later statements pass again and ProcessStack stops walking children.
    int x;
    boolean rc = true;

    if (_attributes == null) return true;

    if ((x = _attributes.indexOf(val)) != -1) {
      _attributes.removeElementAt(x);
      if (_attributes.isEmpty()) _attributes = null;
    }
    else rc = false;
    return rc;
  }

  /**
   * Processes an NPA_LOOP.
   */
  void ProcessNpaLoop(ASTNpaBlock node, Object data, String ftype)
  {
    int count = 0;
    Command command = ((NpaTranslator)data).getCommand();

    /* Build a vector of command attributes */
    for(Enumeration e = command.getAttributes(); e.hasMoreElements();) {
      // An NPA_LOOP count is the total number of command attributes, not the number of indexed
      // groups.
      _attributes.addElement(e.nextElement());
      count++;
    }

    /* Write count for number of loops */
    writeNumber(ftype, count, data);
  }

  /**
   * Processes an NPA_LOOP_1 and NPA_LOOP_2.
   */
  void NewProcessNpaLoop(ASTNpaBlock node, Object data, String ftype)
  {
    // The count is the number of indexed groups. Children are visited once per group, so names get
    // prefixes 0 to count-1.
    int count;
    Command command = ((NpaTranslator)data).getCommand();

    /* Write number of countCommandAttributes */
    count = countCommandAttributes(command);
    writeNumber(ftype, count, data);

    for (_loopCount = 1; _loopCount <= count; _loopCount++) {
      for(int x = 0; x < node.jjtGetNumChildren(); x++) ((SimpleNode)node.jjtGetChild(x)).jjtAccept(this, data);
    }

    // Reset so that statements after the loop use unprefixed names.
    _loopCount = 0;
  }

  /**
   * Process a LOOP node.
   */
  void ProcessLoop(ASTLoop node, Object data)
  {
    // Same iteration as NewProcessNpaLoop, but no count is written.
    int count;
    Command command = ((NpaTranslator)data).getCommand();

    /* Loop once per indexed group of command attributes */
    count = countCommandAttributes(command);

    for (_loopCount = 1; _loopCount <= count; _loopCount++) {
      for(int x = 0; x < node.jjtGetNumChildren(); x++) ((SimpleNode)node.jjtGetChild(x)).jjtAccept(this, data);
    }

    _loopCount = 0;
  }

  /**
   * On the first call, visits the nodes of the translator's stack in order.
   * Afterwards, visits the children of the node only while an NPA_LOOP
   * attribute list is active.
   */
  Object ProcessStack(SimpleNode node, Object data)
  {
    // The first call walks every node of the translator's stack. Calls made during that walk take
    // the other branch because _fifo is now set.
    if (_fifo == null) {
      _fifo = ((NpaTranslator)data).stackToVector();

      for(Enumeration e = _fifo.elements(); e.hasMoreElements();) ((SimpleNode)e.nextElement()).jjtAccept(this, data);
    }
    else if (_attributes != null) {
      for(int x = 0; x < node.jjtGetNumChildren(); x++) ((SimpleNode)node.jjtGetChild(x)).jjtAccept(this, data);
    }

    return data;
  }

  public Object visit(SimpleNode node, Object data) {Print(node); return data;}
  public Object visit(ASTStart node, Object data) {Print(node); return ProcessStack(node, data);}
  public Object visit(ASTProcedure node, Object data) {Print(node); return ProcessStack(node, data);}
  public Object visit(ASTFunction node, Object data) {Print(node); return ProcessStack(node, data);}
  public Object visit(ASTBlock node, Object data) {Print(node); return ProcessStack(node, data);}
  public Object visit(ASTLoop node, Object data) {Print(node); ProcessLoop(node, data); return data;}
  public Object visit(ASTBegin node, Object data) {Print(node); return ProcessStack(node, data);}
  public Object visit(ASTEnd node, Object data) {Print(node); return ProcessStack(node, data);}
  /**
   * The statement is written before ProcessStack. Its Size and Attribute children write nothing
   * themselves.
   */
  public Object visit(ASTStatement node, Object data) {Print(node); ProcessStatement(node, data); return ProcessStack(node, data);}
  public Object visit(ASTSize node, Object data) {Print(node); return ProcessStack(node, data);}
  public Object visit(ASTAttribute node, Object data) {Print(node); return ProcessStack(node, data);}
  public Object visit(ASTValidValue node, Object data) {Print(node); return ProcessStack(node, data);}

  /**
   * Processes any loop counts prior to looping.
   */
  public Object visit(ASTNpaBlock node, Object data)
  {
    Print(node);

    // _attributes must exist before ProcessNpaLoop fills it and writes the count. It is cleared
    // afterwards so checkAttribute lets everything through again.
    if ("NPA_LOOP".equals(node.getType())) {
      _attributes = new Vector();
      ProcessNpaLoop(node, data, "BYTE");
      ProcessStack(node, data);
      _attributes = null;
    }
    else if ("NPA_LOOP_1".equals(node.getType())) {
      NewProcessNpaLoop(node, data, "BYTE");
    }
    else if ("NPA_LOOP_2".equals(node.getType())) {
      NewProcessNpaLoop(node, data, "WORD");
    }
    else return ProcessStack(node, data);
    return data;
  }

  public Object visit(ASTNpaFunction node, Object data) {Print(node); ProcessFunction(node, data); return ProcessStack(node, data);}
}
