package device;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;

import device.snmpPrinter.SnmpParse;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

import util.Parameter;
import util.Variable;

/**
 * Collects attributes and sends them to a device as one or more commands.
 */
public class CommandVector {

  /**
   * The limit is measured in the same units getSize returns plus the per-attribute increment, with
   * a default of 400. It is static, so setMaximumCommandSize affects every instance.
   */
  private static int _MAXIMUM_COMMAND_SIZE =
     Parameter.get("commandVector.maximumSize", 400);

  private ListElem _attributes = new ListElem();
  private String _name = null;
  private Element _requestData = null;
  /**
   * Compared with the maximum in generateCommands to decide whether splitting is needed.
   */
  private int _commandSize = 0;    // how big this command vector is
  private int _increment = 0;
  private boolean _willBeReset = false;
  private boolean _multipleAttributes = true;

  // Attribute to Variable map for reorganizing data.
  private Hashtable _attributeToVariableMap = new Hashtable();

  /**
   * Add an attribute to be read.
   *
   * @param  attr  attribute to add
   */
  public void add(final Element attr) {
    // A single reset-causing attribute marks the whole vector, so splitting moves such attributes
    // into trailing commands.
    if (printerWillBeReset(attr)) {
      _willBeReset = true;
    }
    // Example: increment 2, then a Word and a Dword, gives (2+2)+(2+4)=10.
    _commandSize += _increment + getSize(attr);
    // Maps attribute to variable name, so Variable.reorganizeData can rename the returned data.
    _attributeToVariableMap.put(attr.getChild("attribute").stringValue(), attr.getChild("name").stringValue());
    _attributes.add(attr);
  }

  /**
   * Additional information needed for commands returned using newCommand.
   *
   * @param  data an Element containing informaiton that is needed for
   *              for the commands that this creates.
   */
  public void addCommandData(final Element data) {
    _requestData = data;
  }

  private boolean printerWillBeReset(Element foo) {

    try {

      // A missing flag or any other failure counts as no reset.
      if (foo.getChild("info").getChild("variableFlags.writeWillResetPrinter").booleanValue()) {
        return true;
      }

    } catch (Exception e) { }

    return false;
  }

  /**
   * String attributes use maxLength. Others use Byte=1, Word=2, Dword=4. An unknown or unreadable
   * size assumes 4 and logs a warning, and no info element gives 0.
   */
  private int getSize(final Element attr) {
    int size = 0;
    if (attr.hasChild("info")) {
      try {
        Element info = attr.getChild("info");
        if (info.getChild("commandType").stringValue().equals("String")) {
          size = info.getChild("maxLength").intValue();
        } else {
          String sizeStr = info.getChild("size").stringValue();
          if (sizeStr.equals("Byte")) {
            size = 1;
          } else if (sizeStr.equals("Word")) {
            size = 2;
          } else if (sizeStr.equals("Dword")) {
            size = 4;
          } else {
            throw new ObjectStoreException("Unknown textual size="+sizeStr);
          }
        }
      } catch (ObjectStoreException ose) {
        /* At this point something is wrong.  Just assume it is a 4 byte
           attribute.
        */
        size = 4;
        log.write("device.variable", Severity.WARNING,
                  "Exception determine attribute size in CommandVector", ose);
      }
    }
    return size;
  }

  /**
   * Create an Element that is a command with the attributes given.
   */
  private Element newCommand(ListElem attributes) {

    // create the new command
    Element cmd = ObjectStore.callMethod("commands", "newCommand",
        (new ListElem()).add(_name));

    // add attributes and info attributes, if necessary
    ElementIterator eEmies = attributes.iterator();
    while (eEmies.hasNext()) {

      Element attr = (Element)eEmies.next();

      String attrStr = attr.getChild("attribute").stringValue();
      try {

        // if it has a value, add it
        cmd.addChild(attrStr, attr.getChild("value"));

        // if there is an info element, add it
        try {
          Element infoElem = attr.getChild("info");
          // Info is stored under "_info_" plus the attribute name, e.g. "_info_sysName".
          cmd.addChild((new StringBuffer("_info_")).append(attrStr).toString(), infoElem);
        } catch (NoSuchElementException missingInfoElemEx) {
            // okay if info element is missing
        }

      } catch (NoSuchElementException e) {
          // if no value, add a NullElem
        cmd.addChild(attrStr, NullElem.getInstance());

      }

    }

    return cmd;
  }

  /**
   * Split the attributes into several commands, each within the maximum
   * command size.  Attributes that reset the printer go into a last,
   * separate command.
   */
  private ListElem splitCommandVector() {

    ListElem commandList = new ListElem();

    if (_willBeReset) {

      ListElem newCmd = new ListElem();
      ListElem printerResetCmd = new ListElem();
      int newCmdSize = 0;

      try {
        Element cur;
        // The loop ends when getChild(i) throws past the last attribute. The batch still open is
        // then sent in the catch.
        for (int i = 0;; i++) {

          cur = _attributes.getChild(i);

          if (printerWillBeReset(cur)) {
            printerResetCmd.add(cur);
          } else {
            newCmdSize += _increment + getSize(cur);
            // With one attribute per command, or when cur would exceed the maximum, the open batch
            // is sent and cur starts a new one. An attribute larger than the maximum still gets a
            // command of its own.
            if (!_multipleAttributes || newCmdSize > _MAXIMUM_COMMAND_SIZE) {

              // Stops an empty command being created when the first attribute alone exceeds the
              // maximum.
              if (newCmd.getNumChildren() != 0) {
                commandList.add(newCommand(newCmd));
              }

              newCmdSize = _increment + getSize(cur);
              newCmd = (new ListElem()).add(cur);

            } else {
              newCmd.add(cur);
            }
          }

        }

      } catch (NoSuchElementException nsee) {

        if (newCmd.getNumChildren() != 0) {
          commandList.add(newCommand(newCmd));
        }

        // Reset attributes come after all other commands, so the printer resets only once the rest
        // are built. They go as one command, or one per attribute when multiple attributes are
        // off.
        if (printerResetCmd.getNumChildren() != 0) {
          if (_multipleAttributes) {
            commandList.add(newCommand(printerResetCmd));
          } else {
            ElementIterator resetIter = printerResetCmd.iterator();
            while (resetIter.hasNext()) {
              commandList.add(newCommand((new ListElem()).add((Element) resetIter.next())));
            }
          }
        }

      }

    } else {
      ListElem newCmd = new ListElem();
      int newCmdSize = 0;

      try {
        Element cur;
        for (int i = 0;; i++) {

          cur = _attributes.getChild(i);

          newCmdSize += _increment + getSize(cur);
          if (!_multipleAttributes || newCmdSize > _MAXIMUM_COMMAND_SIZE) {

            if (newCmd.getNumChildren() != 0) {
              commandList.add(newCommand(newCmd));
            }

            newCmdSize = _increment + getSize(cur);
            newCmd = (new ListElem()).add(cur);

          } else {
            newCmd.add(cur);
          }

        }

      } catch (NoSuchElementException nsee) {

        if (newCmd.getNumChildren() != 0) {
          commandList.add(newCommand(newCmd));
        }

      }
    }

    return commandList;
  }

  /**
   * Generate a set of commands to accomplish the command vector.
   * May be one or multiple commands.
   */
  private Element generateCommands() {

    ListElem cmds = null;

    // A single command is only possible when multiple attributes are allowed and the total fits
    // the maximum.
    if (_multipleAttributes && _commandSize <= _MAXIMUM_COMMAND_SIZE) {
      // whew, only one command
      cmds = (new ListElem()).add(newCommand(_attributes));

    } else {

      cmds = splitCommandVector();

    }

    return cmds;
  }

  /**
   * Generate the commands necessary to read all the attributes and
   * then send them to the device.
   *
   * @param  fromDevice  the device to send the commands to
   * @return a <code>MapElem</code> with the data from all the commands
   */
  public Element sendCommands(final Element fromDevice) {

    // merge the results of all commands into one MapElem
    Element results = new MapElem();

    ElementIterator eEmies = generateCommands().iterator();
    while (eEmies.hasNext()) {
      Element curCmd = eEmies.next();

      // The same request data is added to every command, split or not.
      if (_requestData != null) {
        curCmd.addChildren((NonterminalElem) _requestData);
      }

      Element data;
      // SNMP reads are sent with retries and their responses standardized. sysContact and
      // sysLocation are then wrapped in a map with a string commandType and the original value.
      if (curCmd.stringValue().equals("Snmp.Request.Read")) {
        // use new method
        data = ObjectStore.callMethod("commands", "sendCommandWithRetries",
            (new ListElem()).add(fromDevice).add(curCmd).
            add(Parameter.get("commands.snmp.retries", 1)));
        SnmpParse.snmpStandardizeResponseData(data);

        try {
          Element sysContact = data.getChild("sysContact");
          Element grunge = new MapElem();
          grunge.addChild("commandType", SettingConsts.STRING_ELEM);
          grunge.addChild("value", sysContact);
          data.addChild("sysContact", grunge);
        } catch (NoSuchElementException sysContactNE) {
            // Data does not have a sysContact attribute
        }

        try {
          Element sysLocation = data.getChild("sysLocation");
          Element grunge = new MapElem();
          grunge.addChild("commandType", SettingConsts.STRING_ELEM);
          grunge.addChild("value", sysLocation);
          data.addChild("sysLocation", grunge);
        } catch (NoSuchElementException sysLocationNE) {
            // Data does not have a sysLocation attribute
        }

      } else {

        // use old method
        data = ObjectStore.callMethod("commands", "sendCommand",
            new ListElem().add(fromDevice).add(curCmd));

      }

      // Each response is renamed from attribute to variable names before it is merged into the
      // results.
      results.addChildren(
          (NonterminalElem) Variable.reorganizeData(data, _attributeToVariableMap));

    }

    return results;
  }

  /**
   * Check to see whether this command vector will cause printer reset.
   *
   * @return true if this command vector will cause reset
   */
  public boolean willBeReset() {
    return _willBeReset;
  }

  /**
   * Set the maximum command size.  Used to split up command vectors.
   *
   * @param  size  maximum size of command vectors
   */
  public static void setMaximumCommandSize(final int size) {
    _MAXIMUM_COMMAND_SIZE = size;
  }

  /**
   * Constructor for a new CommandVector.
   *
   * @param  name  name of commandVector to create
   */
  public CommandVector(final Element deviceElem, final String name) {
    super();
    _name = name;
    _increment = 0;
    _multipleAttributes = true;
    // The per-name flag in the device's _commandVector map decides whether attributes may share a
    // command. If it is missing, they may.
    try {
      _multipleAttributes =
          deviceElem.getChild("_commandVector").getChild(name).booleanValue();
    } catch (ObjectStoreException ignore) {
    }
  }

  /**
   * Constructor for a new CommandVector that reorganizes the request.
   *
   * @param  name  name of commandVector to create
   * @param  increment  the size added to each attribute in the command vector
   */
  public CommandVector(final Element deviceElem, final String name, final int increment) {
    super();
    _name = name;
    // Added to every attribute's size, both in the running total and when splitting.
    _increment = increment;
    _multipleAttributes = true;
    try {
      _multipleAttributes =
          deviceElem.getChild("_commandVector").getChild(name).booleanValue();
    } catch (ObjectStoreException ignore) {
    }
  }

}
