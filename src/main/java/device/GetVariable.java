/*
 * Fetches device variables named "family.variable", trying for each one the management protocols
 * listed under it in the device's "_variables" format. The constructor picks a nested strategy
 * class by name, and eval hands every call to it. TypelessInterface works in rounds:
 * createMasterList holds the pending variables with their next protocol index, addCommand groups
 * them into one CommandVector per command key, sendCommands runs the vectors, and mergeResults
 * folds the replies into the master response and drops answered variables. Failures are kept under
 * keys prefixed with "!". ClassicInterface instead rewrites an existing "_getVariable" reply into
 * plain values.
 */
package device;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.NotSupportedException;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

//****************************************************************************
//
//   GetVariable (OperationElem)
//
//****************************************************************************
public class GetVariable extends OperationElem {
  //****************************************************************************
  //
  //   eval
  //
  //****************************************************************************
  public Element eval(Element deviceArgPackage, ListElem argPackage)
      throws ObjectStoreException {
    // The strategy loaded by the constructor handles the call; no work is done here.
    return _command.eval(deviceArgPackage, argPackage);
  }


  //****************************************************************************
  //
  //   createMasterList
  //
  //****************************************************************************
  public static Element createMasterList(ListElem argPackage) {
    // Each argument becomes an entry keyed by its string value. The entry holds the argument as
    // "name" and a "_protocolIndex" of 0, the position of the first protocol to try.
    Element returnList = new MapElem();

    for (int i = 0; i < argPackage.getNumChildren(); i++) {
      try {
        Element namedElement = new MapElem();
        Element arg = argPackage.getChild(i);

        namedElement.addChild("name", arg);
        namedElement.addChild("_protocolIndex", new IntegerElem(0));
        returnList.addChild(arg.stringValue(), namedElement);
      } catch (NoSuchElementException nsee) {
        // do nothing
      }
    }
    return returnList;
  }


  //****************************************************************************
  //
  //   findManagementProtocol
  //
  //****************************************************************************
  private static Element findManagementProtocol(Element device,
                                                Element protocolList,
                                                Element variable) {
    // Starts at the variable's stored "_protocolIndex" and walks the protocol list, skipping NPA,
    // SNMP and XML entries the device has no address for. Any other entry, or one without a
    // "protocol" child, is taken as it is. For [SNMP, NPA] on a device with only an NPA address
    // and index 0, entry 1 is returned and 2 is stored. The next call finds no entry 2 and returns
    // null.
    Element managementProtocol = null;
    int protocolIndex = variable.getChild("_protocolIndex").intValue();

    try {
      while (true) {
        managementProtocol = protocolList.getChild(protocolIndex);

        try {
          String protocol = managementProtocol.getChild("protocol").
                                stringValue();

          if ("NPA".equals(protocol)) {
            if (!ObjectStore.callMethod(device, "hasAddress",
                            new ListElem().add("NPA")).booleanValue()) {
              protocolIndex++;
              continue;
            }
          } else if ("SNMP".equals(protocol)) {
            if (!ObjectStore.callMethod(device, "hasAddress",
                            new ListElem().add("SNMP")).booleanValue()) {
              protocolIndex++;
              continue;
            }
          } else if ("XML".equals(protocol)) {
            if (!ObjectStore.callMethod(device, "hasAddress",
                            new ListElem().add("XML")).booleanValue()) {
              protocolIndex++;
              continue;
            }
          }
        } catch(NoSuchElementException nsee) {
          // Do nothing.
        }

        // Reached for an accepted entry; the increment makes the stored index point past it, so
        // the next call moves on.
        protocolIndex++;
        break;
      }
    } catch (NoSuchElementException nsee) {
      // Running off the end of the list lands here, and null tells addCommand that no protocol is
      // left for this variable.
      ObjectModel.logWithDevice(
          device, "device.variable", Severity.INFORMATION,
          "Ran out of management protocols to try for this " +
          "variable=" + variable.getChild("name").stringValue());
      managementProtocol = null;
    }
    // Saved on both paths, so the variable's entry in the master list remembers how far the search
    // got.
    variable.addChild("_protocolIndex",
                       new IntegerElem(protocolIndex));

    return managementProtocol;
  }


  //****************************************************************************
  //
  //   addCommand
  //
  //****************************************************************************
  public static boolean addCommand(Element device,
                                   Element commandVector,
                                   String commandVectorKey,
                                   int serialOrParallel,
                                   Element variablesFormat,
                                   Element variableName) {
    // Same as the seven-argument form, with no command data.
    return addCommand(device, commandVector, commandVectorKey, serialOrParallel,
                      variablesFormat, variableName, null);
  }

  public static boolean addCommand(Element device,
                                   Element commandVector,
                                   String commandVectorKey,
                                   int serialOrParallel,
                                   Element variablesFormat,
                                   Element variableName,
                                   Element commandData) {
    String variableNameString = variableName.getChild("name").stringValue();  // bj.fff
    ObjectModel.logWithDevice(
        device, "device.variable", Severity.INFORMATION,
        "Adding variable, " + variableNameString + ", to the CommandVector.");
    // The name is split at its first dot, so "bj.fff" gives family "bj" and variable "fff". A name
    // without a dot makes substring throw StringIndexOutOfBoundsException.
    String family = variableNameString.substring(0,
                        variableNameString.indexOf('.'));  // bj
    String variable = variableNameString.substring(variableNameString.indexOf('.') + 1);  // fff
    try {
      Element protocolList =
          variablesFormat.getChild(family).getChild(variable);
      Element managementProtocol =
          findManagementProtocol(device, protocolList, variableName);

      // false means every protocol for this variable has been tried, and the caller then falls
      // back to a default.
      if(managementProtocol == null) {
        return false;
      }

      // The chosen protocol's entry under commandVectorKey, such as "getCommand", names the
      // CommandVector this variable joins. Variables that share a command are therefore sent
      // together.
      String key = managementProtocol.getChild(commandVectorKey).
                       stringValue();
      CommandVector vector;
      try {
        // An existing vector is reused from the map. Otherwise a new one is built for this device
        // and key and stored, wrapped in an ObjectElem, for later variables and for sendCommands.
        vector = (CommandVector)commandVector.getChild(key).objectValue();
      } catch(NoSuchElementException nsee) {
        vector =
            new CommandVector(device, key, serialOrParallel);
        commandVector.addChild(key, new ObjectElem(vector));
      }

      // The protocol's "attribute" is copied into the variable's own entry before it is queued,
      // replacing any attribute from an earlier round.
      variableName.addChild("attribute",
                             managementProtocol.getChild("attribute"));

      vector.add(variableName);
      vector.addCommandData(commandData);
    } catch(ObjectStoreException ose) {
      // Any ObjectStoreException above reports the variable as not queued, the same as running out
      // of protocols.
      return false;
    }

    return true;
  }


  //****************************************************************************
  //
  //   sendCommands
  //
  //****************************************************************************
  public static void sendCommands(Element device,
                                  Element commandVectorList,
                                  Element responseList) {
    // Expects every child of commandVectorList to be an ObjectElem wrapping a CommandVector, as
    // addCommand stores them. Each vector's reply map is copied into responseList. An exception
    // from one vector stops the rest, but the earlier replies stay in responseList.
    ElementIterator iter = commandVectorList.iterator();

    while(iter.hasNext()) {
      CommandVector commandVector =
          (CommandVector)iter.next().objectValue();
      Element response = commandVector.sendCommands(device);
      responseList.addChildren((NonterminalElem)response);
    }
  }


  //****************************************************************************
  //
  //   mergeResults
  //
  //****************************************************************************
  public static void mergeResults(Element responseList, Element newResponseList,
                                  Element variableListLookup) {
    // Folds one round's replies into the master response. Plain keys are successes: each replaces
    // any earlier "!" failure for the same variable and removes the variable from the pending map.
    // Keys starting with "!" are failures, and they leave the variable pending so the next round
    // tries its next protocol.
    ElementIterator iter = newResponseList.iterator();

    while(iter.hasNext()) {
      String key = iter.nextName();
      Element obj = iter.next();

      if(key.startsWith("!")) {
        try {
          // A failure flagged "previousAttributeFailed" is not recorded. Instead the variable's
          // "_protocolIndex" is lowered by one, so the next findManagementProtocol call starts
          // again at the entry it chose last; for example, a stored 2 becomes 1.
          if (obj.hasChild("errorFlag.previousAttributeFailed")) {
            // we need to try a different management protocol to get this
            // variable - try again later
            key = key.substring(1);

            Element variable = variableListLookup.getChild(key);
            int index = variable.getChild("_protocolIndex").intValue();

            variable.addChild("_protocolIndex", new IntegerElem(index - 1));
            continue;
          }
        } catch (Exception e) {
          // do nothing
        }
        // Otherwise only the first failure reported for a variable is kept.
        if(!responseList.hasChild(key)) {
          responseList.addChild(key, obj);
        }
      } else {
        try {
          // A missing "!key" entry is normal, so the NoSuchElementException is ignored.
          responseList.removeChild("!" + key);
        } catch (NoSuchElementException e) {
          // do nothing
        }
        responseList.addChild(key, obj);
        removeVariableFromMasterList(variableListLookup, key);
      }
    }
  }


  //***************************************************************************
  //
  //   removeVariableFromMasterList
  //
  //***************************************************************************
  public static void removeVariableFromMasterList(Element variableListLookup,
                                                  String variable) {
    // Removing a name that is not pending is ignored, so callers may call this more than once for
    // the same variable.
    try {
      variableListLookup.removeChild(variable);
    } catch (NoSuchElementException e) {
      // do nothing
    }
  }


  //****************************************************************************
  //
  //   Instance variables
  //
  //****************************************************************************
  private OperationElem _command;


  //****************************************************************************
  //
  //   Constructor
  //
  //****************************************************************************
  public GetVariable(ListElem argPackage) {
    // The first argument names a nested class, so "TypelessInterface" loads
    // device.GetVariable$TypelessInterface through reflection. A failure reading the argument
    // itself is not wrapped. Any failure to find or create the class becomes an
    // ObjectStoreException with the cause attached.
    String command = argPackage.getChild(0).stringValue();
    try {
      _command = (OperationElem)
                 Class.forName("device.GetVariable$" + command).
                     newInstance();
    } catch(Exception e) {
      throw new ObjectStoreException("device.GetVariable()", e);
    }
  }


  //****************************************************************************
  //
  //   ClassicInterface (OperationElem)
  //
  //****************************************************************************
  private static class ClassicInterface extends OperationElem {
    //**************************************************************************
    //
    //   eval
    //
    //**************************************************************************
    public Element eval(Element deviceArgPackage, ListElem argPackage) {
      // Gets the raw reply by evaluating the device's "_getVariable" child with the same
      // arguments. Each entry is then copied into a new map: "!" failures as they are, all others
      // reduced by extractData.
      Element response =
          deviceArgPackage.getChild("_getVariable", argPackage);

      Element returnElement = new MapElem();

      ElementIterator iter = response.iterator();
      while(iter.hasNext()) {
        String key = iter.nextName();
        try {
          if(key.startsWith("!")) {
            returnElement.addChild(key, iter.next());
          } else {
            returnElement.addChild(key,
                                   extractData(deviceArgPackage, key,
                                               iter.next()));
          }
        } catch(NoSuchElementException nsee) {
          // A variable whose entry cannot be read is logged and left out of the returned map.
          ObjectModel.logWithDevice(
              deviceArgPackage, "device.variable.read",
              Severity.ERROR,
              "Problem extracting typeless data, variable=" + key, nsee);
        }
      }
      return returnElement;
    }


    //**************************************************************************
    //
    //   extractData
    //
    //**************************************************************************
    private Element extractData(Element device, String key, Element value) {
      // A "String" command type yields the "value" child directly; other types also go through
      // convertTypelessInformation. On any exception, whatever value held at that point is
      // returned: either the whole entry or its "value" child.
      try {
        if(value.getChild("commandType").stringValue().equals("String")) {
          value = value.getChild("value");
        } else {
          value = value.getChild("value");
          value = convertTypelessInformation(device, key, value);
        }
      } catch(Exception e) {
        // Do nothing.
      }
      return value;
    }


    //**************************************************************************
    //
    //   convertTypelessInformation
    //
    //**************************************************************************
    private Element convertTypelessInformation(Element device, String key,
                                               Element value) {
      try {
        // The variable's family-dependent information from GetVariableInfo supplies the command
        // type and the table used for conversion. An ObjectStoreException is logged as a warning,
        // and the value is returned unconverted.
        Element variableInformation =
            GetVariableInfo.lookupFamilyDependentInformation(device, key);

        String commandType = variableInformation.getChild("variableInformation").
                            getChild("commandType").
                            stringValue();

        // Only "Setting" and "DaylightSavingsTime" are converted; other types come back as read.
        if(commandType.equals("Setting")) {
          value = convertSettingData(variableInformation, value);
        } else if (commandType.equals("DaylightSavingsTime")) {
          value = convertDstData(variableInformation, value);
        }
      } catch(ObjectStoreException ose) {
        ObjectModel.logWithDevice(
            device, "device.variable.read", Severity.WARNING,
            "Problem extracting typeless information, variable=" + key, ose);
      }

      return value;
    }


    //**************************************************************************
    //
    //   convertSettingData
    //
    //**************************************************************************
    private Element convertSettingData(Element settings, Element value) {
      try {
        // This could be any base, so we can't expect to be able to do
        // a lookup so easily ...
        int index = 0;
        // Scans "0.value", "1.value" and onward for an entry equal to the number read, and returns
        // the matching "N.text". For example, a value of 3 with 1.value 3 and 1.text "On" gives
        // "On". With no match, the loop ends only when getChild throws, and if that is an
        // ObjectStoreException the numeric value is returned.
        int numericalValue = value.intValue();
        while(true) {
          Element possibleValue =
              settings.getChild(index + ".value");

          if(numericalValue == possibleValue.intValue()) {
            value = settings.getChild(index + ".text");
            break;
          }

          index++;
        }
      } catch(ObjectStoreException ose) {
        // Do nothing. (Return the numerical value)
      }

      return value;
    }

    private Element convertDstData(Element settings, Element value) {
      // Converts the day of month, day of week and month parts of a daylight saving value, each
      // against its own sub-table. The results are written back into the same value element, which
      // is then returned.
      value.addChild("Day Of Month", convertSettingData(settings.getChild("Day Of Month"), 
                                                        value.getChild("Day Of Month"))); 
      value.addChild("Day Of Week", convertSettingData(settings.getChild("Day Of Week"), 
                                                       value.getChild("Day Of Week"))); 
      value.addChild("Month", convertSettingData(settings.getChild("Month"), 
                                                 value.getChild("Month"))); 
      return value;            
    }

    //**************************************************************************
    //
    //   Constructor
    //
    //**************************************************************************
    ClassicInterface() {
      // Do nothing.
    }
  }


  //****************************************************************************
  //
  //   TypelessInterface (OperationElem)
  //
  //****************************************************************************
  private static class TypelessInterface extends OperationElem {
    //**************************************************************************
    //
    //   eval
    //
    //**************************************************************************
    public Element eval(Element deviceArgPackage, ListElem argPackage) {
      // At least one variable name must be given.
      if(argPackage == null || argPackage.getNumChildren() == 0) {
        throw new NoSuchElementException("No variables specified.");
      }
      Element device = ObjectModel.getDevice(deviceArgPackage);

      Element masterResponseList = new MapElem();
      // Every requested name starts at protocol index 0 in the pending map.
      Element masterVariableListLookup = GetVariable.createMasterList(argPackage);
      Element variablesFormat = deviceArgPackage.getChild("_variables");

      try {
        // loop until we have tried to get each variable in the variable list
        // via each supported management protocol - that is to say, until the
        // variable slots in the Lookup table are empty
        while(masterVariableListLookup.getNumChildren() != 0) {
          // Each round gets fresh vectors and a fresh reply map, so only variables still pending
          // are sent again.
          MapElem commandVectorList = new MapElem();
          Element responseList = new MapElem();

          ElementIterator iter = masterVariableListLookup.iterator();
          while(iter.hasNext()) {
            // The name is taken before iter.next() passes the variable's entry, with its stored
            // protocol index, to addCommand. The number 4 is passed through as the CommandVector's
            // serialOrParallel mode.
            String variableNameString = iter.nextName();  // bj.fff
            // give this variable one more chance to be gotten from the printer
            // via the next available management protocol
            if (GetVariable.addCommand(device,
                                       commandVectorList,
                                       "getCommand",
                                       4,
                                       variablesFormat,
                                       iter.next()) == false) {
              // we cannot get this variable from any management protocols -
              // try the default value or set it to not supported if there
              // isn't any default value provided for this variable

              // if the device is bidiInactive, give up instead of
              // falling back to the default value
              if (device.getChild("bidiStatus").stringValue().equals("bidiInactive")) {
                throw new CommunicationException("Ran out of management protocols and the device is bidiInactive.");
              }
              try {
                // The default comes from "_defaultValue" in the variable's format entry. The
                // variable is removed from the pending map before anything is recorded.
                Element defaultValue = getDefaultValue(variablesFormat,
                                                       variableNameString);

                GetVariable.removeVariableFromMasterList(masterVariableListLookup,
                                                         variableNameString);
                // The default is used only if no failure was recorded for this variable in an
                // earlier round; otherwise that failure stays in the master response.
                if (!masterResponseList.hasChild("!" + variableNameString)) {
                  responseList.addChild(variableNameString, defaultValue);
                }
              } catch (NoSuchElementException nsee) {
                GetVariable.removeVariableFromMasterList(masterVariableListLookup,
                                                         variableNameString);
                // Without a default, the variable is reported as "!name", mapped to one shared
                // marker map that flags an invalid id.
                responseList.addChild("!" + variableNameString,
                                      _SETTING_NOT_SUPPORTED);
              }
            }
          }

          try {
            // mergeResults runs in finally, so replies gathered before an exception, here or
            // inside sendCommands, still reach the master response before the exception leaves the
            // loop.
            GetVariable.sendCommands(device,
                                     commandVectorList,
                                     responseList);
          } finally {
            // in a "finally" block so that we can pick up any
            //   variables we may have gotten while an exception was thrown
            //   either here or within sendCommands()
            GetVariable.mergeResults(masterResponseList,
                                     responseList,
                                     masterVariableListLookup);
          }
        }

        // Runs once, after every variable is settled, and replaces mask values with per-bit maps.
        parseMaskData(device, masterResponseList);
      } catch (NoSuchElementException nsee) {
        // These two exception types are logged, and the partly filled master response is still
        // returned; exceptions of other types propagate.
        ObjectModel.logWithDevice(device,
                                  "device.variable.read",
                                  Severity.ERROR,
                                  "Caught exception in GetVariable()", nsee);
      } catch (NotSupportedException nse) {
        ObjectModel.logWithDevice(device,
                                  "device.variable.read",
                                  Severity.ERROR,
                                  "Caught exception in GetVariable()", nse);
      }
      return masterResponseList;
    }


    //**************************************************************************
    //
    //   getDefaultValue
    //
    //**************************************************************************
    private Element getDefaultValue(Element variablesFormat,
                                    String variableNameString) {
        // Uses the same dot split as addCommand, then reads "_defaultValue" from the variable's
        // format entry. eval treats a NoSuchElementException from here as meaning there is no
        // default.
        String familyName =
          variableNameString.substring(0, variableNameString.indexOf('.'));
        String variableName =
          variableNameString.substring(variableNameString.indexOf('.') + 1);
        Element variableAttributes = variablesFormat.getChild(familyName);
        Element variableFormat = variableAttributes.getChild(variableName);
        return variableFormat.getChild("_defaultValue");
    }


    //***************************************************************************
    //
    //   parseMaskData
    //
    //***************************************************************************
    private void parseMaskData(Element device, Element masterResponseList) {
      // Only responses whose "commandType" is "Mask" are rewritten. Failure entries, and any
      // response that fails to convert, are left as they are.
      ElementIterator iter = masterResponseList.iterator();

      while(iter.hasNext()) {
        String variableNameString = iter.nextName();
        Element variableResponse = iter.next();

        try {
          if(variableResponse.getChild("commandType").
                 stringValue().equals("Mask")) {
            Element bitFieldMap = variableResponse.getChild("value");
            bitFieldMap =
                generateMaskValue(bitFieldMap,
                     GetVariableInfo.lookupFamilyDependentInformation(
                         device,
                         variableNameString));
            variableResponse.addChild("value", bitFieldMap);
          }
        } catch(Exception e) {
          // Do nothing.
        }
      }
    }


    //***************************************************************************
    //
    //   generateMaskValue
    //
    //***************************************************************************
    private Element generateMaskValue(Element bitFieldValue,
                                             Element variableInfo) {
      // Keeps the raw number under "_value" and adds a YES or NO entry for each named bit in
      // "possibleValues". For example, a value of 5 with a=1, b=2 and c=4 gives a YES, b NO and c
      // YES.
      Element valueMap = new MapElem();
      valueMap.addChild("_value", bitFieldValue);

      int arraySize;

      arraySize = bitFieldValue.intValue();
      Element possibleValues = variableInfo.getChild("possibleValues");
      ElementIterator iter = possibleValues.iterator();
      while(iter.hasNext()) {
        String variableName = iter.nextName();

        Element bitValue = iter.next();

        if( (arraySize & bitValue.intValue() ) != 0) {
          valueMap.addChild(variableName, SettingConsts.YES_ELEM);
        }
        else {
          valueMap.addChild(variableName, SettingConsts.NO_ELEM);
        }
      }
      return valueMap;
    }


    //**************************************************************************
    //
    //   Static instance variables
    //
    //**************************************************************************
    private static final Element _SETTING_NOT_SUPPORTED =
        new MapElem();
    static {
      // Built once and shared by every variable reported as not supported, in any call.
      _SETTING_NOT_SUPPORTED.addChild("errorFlags.invalidId",
                                      SettingConsts.YES_ELEM);
    }


    //**************************************************************************
    //
    //   Constructor
    //
    //**************************************************************************
    TypelessInterface() {
      // Do nothing.
    }
  }
}
