package sydavel.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

import sydavel.parser.SydaVel;

import java.io.ByteArrayInputStream;

import logging.Severity;
import logging.log;

/**
 * A built-in rule that parses the Stream whose name and content is contained as children.
 *
 * @see SydaVel
 */
public class ParseInputStreamRule extends OperationElem {
  /**
   * One parser instance is shared by every eval call on this rule.
   */
  private SydaVel _sydaVel = new SydaVel();

  /**
   * The eval method reads the streams content from the parent and parses them.
   *
   * @param event   the event (ignored but compulsory)
   * @param context the context of the rules invocation. The one child of this context has the name of Streams
   *                and the second child has the streams representation
   * @return the NullElem
   */
  public Element eval(Element event, ListElem context) {
    Element elem = null;
    String ruleName = null;
    String moduleContent = null;
    try {
      // Child 0 is the stream name and child 1 is its content.
      ruleName = context.getChild(0).stringValue();
      moduleContent = context.getChild(1).stringValue();
      _sydaVel.parseStream(
          ruleName, new ByteArrayInputStream(moduleContent.getBytes()));
      log.write("sydavel", Severity.INFORMATION,
                "Parsed " + ruleName);
    } catch (Exception ex) {
      // The log shows the content, not the name. It is null if reading the children failed.
      log.write("sydavel", Severity.ERROR, "Error in parsing " +
                moduleContent, ex);
    }
    // NullElem is returned whether or not parsing succeeded.
    return NullElem.getInstance();
  }

//end class ParseInputStreamRule
}
