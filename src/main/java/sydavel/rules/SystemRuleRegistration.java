package sydavel.rules;

import core.OperationElem;

/**
 * Implemented by rules that are responsible for SystemRuleRegistration.
 */
public interface SystemRuleRegistration {
  /**
   * Method executed with an object that requires registration.
   *
   * @param operation the operation to register
   */
  public void register(OperationElem operation);
}
