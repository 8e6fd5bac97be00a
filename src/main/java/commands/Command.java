/*
 * Declares what a command object offers: a command name plus named attributes, each of which may
 * carry a separate type value.
 */
package commands;

import java.util.Enumeration;

public interface Command {
  public void setCommand(String cmd);
  public void setAttribute(String name, Object value);
  public void setAttributeType(String name, Object type);
  public String getCommand();
  public Object getAttribute(String name);
  public Object getAttributeType(String name);
  public Enumeration getAttributes(); 
}
