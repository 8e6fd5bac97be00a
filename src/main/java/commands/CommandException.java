/*
 * Reports a command failure as an ObjectStoreException, with constructors that take a message, a
 * cause, both, or neither.
 */
package commands;

import core.ObjectStoreException;

public class CommandException extends ObjectStoreException {
	
  static final long serialVersionUID = 3745986783022272022L;
  
	public CommandException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public CommandException(String message) {
		super(message);
	}
  
	public CommandException() {
    super();
  }
	
	/**
	 * A cause given on its own gets the fixed message "CommandException".
	 */
	public CommandException(Throwable t) {
    super("CommandException", t);
  }
}
