package sydavel.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import logging.Severity;
import logging.log;

/**
 * A rule to parse text as Scripts.
 * Parses and asserts scripts in string elem.
 */
public class ParseTextStreamRule extends OperationElem {
    /**
     * Created with the rule and shared by all its eval calls, unlike ParseLocalTextStreamRule,
     * which makes a new parser each time.
     */
    private sydavel.parser.SydaVel _sydaVel = new sydavel.parser.SydaVel(); //eager evaluation

    /**
     * Asserts the child Strings as scripts
     *
     * @param event the event that triggered the rule
     * @param context the context for the rule.
     * @return Element corresponding to the result.
     */
  public Element eval(Element event, ListElem context) {
    String scriptName = null;
    try {
      Enumeration scriptNames = context.getChildren();
      while(scriptNames.hasMoreElements()) {
          // Each child is script text, not a name. All children are parsed under the name
          // "<selected text>".
          scriptName = ((Element) scriptNames.nextElement()).stringValue();
          _sydaVel.parseStream("<selected text>",
                new ByteArrayInputStream(scriptName.getBytes()));
          log.write("sydavel", Severity.INFORMATION, "Parsed " + scriptName);
      }
  } catch (Exception ex) {
    // The first failure ends the loop, so later children are skipped.
    log.write("sydavel", Severity.ERROR, "Error in parsing " +
              scriptName, ex);
  }
    return NullElem.getInstance();
  }
}
