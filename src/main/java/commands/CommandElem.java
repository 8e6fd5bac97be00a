/*
 * Stores a command as a map element, with the command name in a field and the attributes as
 * children of the map. Plain Java objects are turned into typed elements when written and read
 * back as objects or strings. An attribute's type is stored as its own child under the attribute
 * name prefixed with "_type_".
 */
package commands;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.NumberElem;
import core.ObjectElem;
import core.StringElem;

import java.util.Enumeration;

public class CommandElem extends MapElem implements Command {
	
  private String _commandName;
  
  public void setCommand(String name) {
    _commandName = name;
  }

  public String getCommand() {
    return _commandName;
  }
  
	/**
	 * Integer is tested before Number, so an Integer becomes an IntegerElem while a Long or Double
	 * becomes a NumberElem. A null value becomes the shared NullElem.
	 */
	public void setAttribute(String name, Object o) {
		Element e;
		if (o == null) {
			e = NullElem.getInstance();
		} else if (o instanceof String) {
			e = new StringElem((String)o);
		} else if (o instanceof java.lang.Integer) {
			e = new IntegerElem((Integer)o);
		} else if (o instanceof java.lang.Number) {
			e = new NumberElem((Number)o);
		} else if (o instanceof Boolean) {
			e = ((Boolean)o).booleanValue()?BooleanElem.TRUE:BooleanElem.FALSE;
		} else {
			e = new ObjectElem(o);
		}
		addChild(e, name);
	}
  
	public void setAttributeType(String name, Object value) {
	  setAttribute("_type_" + name, value);
	}
  
	public Object getAttribute(String name) {
		try {
			// A missing name returns null instead of throwing; ObjectElem children return their
			// wrapped object, and all others return their string value.
			Element e = getChild(name);
			return e instanceof ObjectElem? e.objectValue(): e.stringValue();
		} catch (NoSuchElementException x) {
			return null;
		}
	}
	
	public Object getAttributeType(String name) {
    return getAttribute("_type_" + name);
  }
	
  public Enumeration getAttributes() {
		return getChildNames();
	}
  
  public Enumeration getValues() {
    return getChildren();
  }
  
  /**
   * Returns the command name, not the contents of the map.
   */
  public String stringValue() throws NotSupportedException {
  	return new String(_commandName);
  }
  
  public CommandElem() {
  }
  
  public CommandElem(String commandName) {
    setCommand(commandName);
  }
}
