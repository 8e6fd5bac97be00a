/*
 * Hands out one eagerly created shared factory that builds commands as CommandElem maps.
 */
package commands;

/**
 * Singleton factory for request and response commands.
 */
public class CommandFactory {
  private static CommandFactory singleton = new CommandFactory();
  
  public static CommandFactory getInstance() {
    return singleton;
  }
  
  /**
   * Requests carry a command name, while responses start unnamed until setCommand is called.
   */
  public Command newRequest(String command) {
    return new CommandElem(command);
  }
  
  public Command newResponse() {
    return new CommandElem();
  }
  
  private CommandFactory() {
    super();
  }
}
