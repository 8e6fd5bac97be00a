/*
 * Fetches a printer's extended device characteristics by building one ExtendedRdc command through
 * the "commands" object store, sending it, and turning the reply's rdcContainer into element maps.
 * The entry point eval either requests every section and caches the results under the device's
 * configuration element, or requests only the section named by the constructor argument and
 * returns that. The list sections (memory, inputs, outputs, supplies, interpreters, covers, ports)
 * are each walked from index 1 until getChild throws NoSuchElementException, and one map per item
 * is registered through NameIdMap.addItem, mostly with names resolved through tables stored on the
 * device such as _fixedIds and _ioOptionMap. Input and output options pass through addOption and
 * then normalizeOptions, which must run after all options are added so repeated option types get
 * numbered names. A failure in any section parser is logged and rethrown as NoSuchElementException
 * carrying this element's name.
 */
package device.lexNpaPrinter;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import device.NameIdMap;

import logging.Severity;
import logging.log;

import util.Format;
import util.ObjectModel;

/**
 * Lazily evaluated element; the constructor fixes which single section it answers for when eval
 * does not cache the whole configuration.
 */
public class ExtendedConfiguration extends LazyEvalElem
{
  // Constants
  private static String
    _SUMMARY = "summary",
    _INPUT = "inputs",
    _OUTPUT = "outputs",
    _SUPPLY = "supplies",
    _INTERPRETER = "interpreters",
    _COVER = "covers",
    _PORT = "physicalPorts";

  /**
   * Child names added to the ExtendedRdc command to request sections; the constructor's argument
   * is compared against these same strings, so they double as the accepted location values.
   */
  private static String
    _SUMMARY_LOCATION = "Summary",
    _DUPLEX_LOCATION = "Duplex",
    _INPUT_LOCATION = "Input",
    _OUTPUT_LOCATION = "Output",
    _SUPPLY_LOCATION = "Supplies",
    _INTERPRETER_LOCATION = "Logical Unit",
    _COVER_LOCATION = "Cover",
    _PORT_LOCATION = "Port";

  /**
   * Shared fallback names used when an option's fixedId has no entry in the device's _ioOptionMap;
   * addOption also uses them as type names, so unknown options of one kind are counted together
   * and numbered.
   */
  private static StringElem
    _UNKNOWN_INPUT_OPTION = new StringElem("Unknown Input Option"),
    _UNKNOWN_OUTPUT_OPTION = new StringElem("Unknown Output Option");

  // Instance Variables
  private String _locationDesc = null;


  //***************************************************************************
  //** Instance Methods
  //***************************************************************************

  public Element eval(Element target, ListElem args)
    throws ObjectStoreException
  {
    // Get the device.
    Element device = ObjectModel.getDevice(target);


    // Determine what the user wants to retrieve.
    boolean getAll = shouldCache(device);


    // Create an Npa.Request.LexmarkExtension.BaseCommandExtension.
    //   DeviceCharacteristics.ExtendedRdc command.
    Element command = ObjectStore.callMethod
      ("commands", "newCommand",
       new ListElem().add
       ("Npa.Request.LexmarkExtension.BaseCommandExtension.DeviceCharacteristics." +
        "ExtendedRdc"));

    // When shouldCache says so, all eight sections are requested at once; each request is a named
    // child whose value is NullElem, so only the names distinguish them.
    if (getAll)
    {
      // Retrieve the entire configuration.
      command.addChild(_SUMMARY_LOCATION, NullElem.getInstance());
      command.addChild(_DUPLEX_LOCATION, NullElem.getInstance());
      command.addChild(_INPUT_LOCATION, NullElem.getInstance());
      command.addChild(_OUTPUT_LOCATION, NullElem.getInstance());
      command.addChild(_SUPPLY_LOCATION, NullElem.getInstance());
      command.addChild(_INTERPRETER_LOCATION, NullElem.getInstance());
      command.addChild(_COVER_LOCATION, NullElem.getInstance());
      command.addChild(_PORT_LOCATION, NullElem.getInstance());
    }
    else
    {
      // Otherwise _locationDesc, set from the constructor's first argument, names the one section
      // to request, compared case-sensitively with the location constants.
      if (_locationDesc.equals(_SUMMARY_LOCATION))
      {
        /*
         * Since the Npa.Reply.LexmarkExtension.BaseReplyExtension.
         * DeviceCharacteristics.ExtendedRdc's RdcContainer object includes duplex
         * information as part of its Summary object, get Duplex along with
         * Summary.
         */

        command.addChild(_SUMMARY_LOCATION, NullElem.getInstance());
        command.addChild(_DUPLEX_LOCATION, NullElem.getInstance());
      }
      else
        command.addChild(_locationDesc, NullElem.getInstance());
    }


    // Execute the command.
    Element rdcContainer = ObjectStore.callMethod
      ("commands", "sendCommand",
       new ListElem().add(device).add(command)).getChild("rdcContainer");

    // The device's configuration child receives the parsed sections and must already exist; for
    // the summary it must also already hold a summary child, which parseSummaryInfo fills in
    // place.
    Element configuration = device.getChild("configuration");
    // Every branch below that returns assigns result; only the unsupported-location branch leaves
    // it unset, and that one throws.
    Element result;

    // In getAll mode the sections are parsed in this order and stored under the configuration
    // keys; since every parser throws NoSuchElementException on failure, a failure in one section
    // leaves the later ones unstored.
    if (getAll)
    {
      // Load everything that we can.
      parseSummaryInfo(configuration, rdcContainer);

      // The section parsers receive the device rather than configuration because they read their
      // lookup tables, such as _fixedIds and _ioOptionMap, from the device element.
      Element input = parseInputInfo(device, rdcContainer);
      configuration.addChild(_INPUT, input);

      Element output = parseOutputInfo(device, rdcContainer);
      configuration.addChild(_OUTPUT, output);

      Element supply = parseSupplyInfo(device, rdcContainer);
      configuration.addChild(_SUPPLY, supply);

      Element interpreter = parseInterpreterInfo(device, rdcContainer);
      configuration.addChild(_INTERPRETER, interpreter);

      Element cover = parseCoverInfo(device, rdcContainer);
      configuration.addChild(_COVER, cover);

      // Ports are read from the reply's ports list but stored here under the physicalPorts key.
      Element port = parsePortInfo(device, rdcContainer);
      configuration.addChild(_PORT, port);

      // Bring back the chosen result.
      result = target.getChild(getName());
    }
    else
    {
      // Single-section path: only the Summary case also caches what it parsed; the other branches
      // return the freshly built map without adding it to configuration.
      if (_locationDesc.equals(_SUMMARY_LOCATION))
      {
        // Cache summary, as well.
        parseSummaryInfo(configuration, rdcContainer);
        // The summary was filled in place, so the value returned is the summary child named by
        // getName(); if there is no such child, getChild raises NoSuchElementException here.
        result = configuration.getChild(_SUMMARY).getChild(getName());
      }
      else if (_locationDesc.equals(_INPUT_LOCATION))
        result = parseInputInfo(device, rdcContainer);

      else if (_locationDesc.equals(_OUTPUT_LOCATION))
        result = parseOutputInfo(device, rdcContainer);
      else if (_locationDesc.equals(_SUPPLY_LOCATION))
        result = parseSupplyInfo(device, rdcContainer);
      else if (_locationDesc.equals(_INTERPRETER_LOCATION))
        result = parseInterpreterInfo(device, rdcContainer);
      else if (_locationDesc.equals(_COVER_LOCATION))
        result = parseCoverInfo(device, rdcContainer);
      else if (_locationDesc.equals(_PORT_LOCATION))
        result = parsePortInfo(device, rdcContainer);
      else
      {
        // Reached for any location string not matched above, including Duplex, and only after the
        // command has already been sent to the device.
        ObjectModel.logWithDevice
          (device, "objectModel", Severity.ERROR,
           "ExtendedConfiguration(), unsupported location: " + _locationDesc);

        throw new NotSupportedException
          ("ExtendedConfiguration(), unsupported location: " + _locationDesc);
      }
    }

    // In getAll mode this is the child of target named by getName(), looked up after caching;
    // otherwise it is the parsed section or the summary field.
    return result;
  }


  /**
     Load the summary information.
  */
  private void parseSummaryInfo(Element printer, Element response)
  {
    // The printer argument here is the configuration element passed by eval; a missing summary
    // child throws before the try block, so that case is neither logged nor converted.
    Element summary = printer.getChild(_SUMMARY);

    // Any exception inside this block, including NoSuchElementException from a missing required
    // reply field, is logged at ERROR and replaced by NoSuchElementException carrying getName().
    try
    {
      // The check avoids building the printed dump of the whole reply when INFORMATION logging is
      // off for objectModel.read.
      if (log.isLoggingEnabled
          (Severity.INFORMATION, "objectModel.read"))
      {
        ObjectModel.logWithDevice
          (printer, "objectModel.read", Severity.INFORMATION,
           response.print
           ("ExtendedConfiguration.parseSummaryInfo() command"));
      }

      // Non-ASCII characters are filtered out of the serial number before it is stored as a new
      // StringElem; the other fields below store the reply's own elements.
      String s = response.getChild("serialNumber").stringValue();
      summary.addChild
        ("serialNumber", new StringElem(Format.filterNonAscii(s)));

      summary.addChild("modelName", response.getChild("modelName"));

      // Reply names differ from summary keys: printerRevisionLevel is stored as npaExtLevel,
      // speedOfPrinter as speed and speedUnitsDefinition as speedUnits.
      summary.addChild("npaExtLevel",
                       response.getChild("printerRevisionLevel"));

      summary.addChild("speed", response.getChild("speedOfPrinter"));

      summary.addChild("markingTechnology",
                       response.getChild("markingTechnology"));

      summary.addChild("colorCapabilities",
                       response.getChild("colorCapabilities"));

      summary.addChild("speedUnits",
                       response.getChild("speedUnitsDefinition"));

      // ram takes only totalInstalledMemory from the memory block; the per-slot breakdown is built
      // separately by parseMemoryInfo further down.
      summary.addChild
        ("ram", response.getChild("memory").getChild("totalInstalledMemory"));

      summary.addChild("productRevision",
                       response.getChild("productRevision"));

      // Graphic IDs:
      summary.addChild("_graphicIds", new ListElem());

      // Graphic IDs are optional: a missing graphicIds child is logged as a WARNING and the
      // summary continues to be filled.
      try
      {
        cacheGraphicIds(summary, response.getChild("graphicIds"));
      }
      catch (NoSuchElementException e)
      {
        ObjectModel.logWithDevice
          (printer, "objectModel.read", Severity.WARNING,
           "Summary graphic IDs are not available.", e);
      }

      // Duplex:
      Element duplex = response.getChild("duplex");
      // Only shortEdge and longEdge are copied from the duplex block; duplex itself is required,
      // so a reply without it fails the whole summary.
      Element duplexCapabilities = new MapElem();
      duplexCapabilities.addChild("shortEdge", duplex.getChild("shortEdge"));
      duplexCapabilities.addChild("longEdge", duplex.getChild("longEdge"));
      summary.addChild("duplexCapabilities", duplexCapabilities);

      // Memory:
      summary.addChild("memory",
                       parseMemoryInfo(printer, response.getChild("memory")));

      // Duplex graphic IDs are appended to the same summary _graphicIds list after the summary
      // ones, and their absence is logged only at INFORMATION.
      try
      {
        cacheGraphicIds(summary, duplex.getChild("graphicIds"));
      }
      catch (NoSuchElementException e)
      {
        ObjectModel.logWithDevice
          (printer, "objectModel.read", Severity.INFORMATION,
           "Duplex graphic IDs are not available.", e);
      }
    }
    catch (Exception e)
    {
      ObjectModel.logWithDevice
        (printer, "objectModel", Severity.ERROR,
         "ExtendedConfiguration.parseSummaryInfo()", e);

      // Callers see only NoSuchElementException named after this element; the original cause
      // survives only in the log entry above.
      throw new NoSuchElementException(getName());
    }
  }


  /**
   * Builds the memory map: numberOfConfigurableSlots plus one entry per SIMM, walked from index 1
   * until getChild throws NoSuchElementException and added through NameIdMap.addItem. Example: a
   * SIMM whose slotNumber is 2 becomes an entry named "Simm 2" whose id is the slotNumber element
   * and whose size is copied from the reply. Errors outside the per-SIMM catch are logged and
   * rethrown as NoSuchElementException.
   */
  private Element parseMemoryInfo(Element printer, Element memory)
  {
    // The empty id and name maps are attached before parsing, so the result carries them even when
    // no SIMM is found.
    Element output = new MapElem();
    Element memoryId = new MapElem();
    Element memoryName = new MapElem();
    output.addChild("id", memoryId);
    output.addChild("name", memoryName);

    try
    {
      output.addChild("numberOfConfigurableSlots",
                      memory.getChild("numberOfMemorySlots"));

      Element simms = memory.getChild("simms");

      if (log.isLoggingEnabled
          (Severity.INFORMATION, "objectModel.read"))
      {
        ObjectModel.logWithDevice
          (printer, "objectModel.read", Severity.INFORMATION,
           memory.print("ExtendedConfiguration.parseMemoryInfo() command"));
      }

      try
      {
        // The loop has no bound of its own: the list is 1-based and ends when getChild(i) throws
        // NoSuchElementException, which the empty handler below treats as the normal exit.
        for (int i = 1; true; i++)
        {
          Element simm = simms.getChild(i);

          // An ObjectStoreException for one SIMM is logged and that SIMM skipped; the loop then
          // moves on to the next index.
          try
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.INFORMATION,
               "Parsing memory simm, installedId=" + i);

            Element simmMap = new MapElem();
            Element installedId = simm.getChild("slotNumber");
            // The display name is built from the reply's slot number, not the loop index i, which
            // appears only in log messages.
            simmMap.addChild
              ("name", new StringElem("Simm " + installedId.stringValue()));
            simmMap.addChild("id", installedId);

            simmMap.addChild("size", simm.getChild("size"));

            NameIdMap.addItem(output, simmMap);
          }
          catch (ObjectStoreException e)
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.ERROR,
               "A problem occurred creating a memory simm object, installedId=" + i, e);
          }
        }
      }
      catch (NoSuchElementException e)
      {  }
    }
    catch (Exception e)
    {
      ObjectModel.logWithDevice
        (printer, "objectModel", Severity.ERROR,
         "ExtendedConfiguration.parseMemoryInfo()", e);

      throw new NoSuchElementException(getName());
    }

    return output;
  }


  /**
   * Builds the inputs collection: trays go into the returned map, while one entry per input option
   * goes into its nested options map. For each option, indexed from 1, every tray is parsed first,
   * then the option's type name is resolved from the device's _ioOptionMap by fixedId and passed
   * with the tray count to addOption. After all options, normalizeOptions renames the first of any
   * repeated type. Errors outside the per-option catch are logged and rethrown as
   * NoSuchElementException.
   */
  private Element parseInputInfo(Element printer, Element response)
  {
    // output receives the trays through its own id and name maps, and options receives the option
    // entries; the variable names do not reflect this.
    Element output = new MapElem();
    Element outputId = new MapElem();
    Element outputName = new MapElem();
    output.addChild("id", outputId);
    output.addChild("name", outputName);

    Element options = new MapElem();
    Element optionId = new MapElem();
    Element optionName = new MapElem();
    options.addChild("id", optionId);
    options.addChild("name", optionName);

    // Nested before parsing, so the result has the same shape even when no option is found.
    output.addChild("options", options);

    try
    {
      Element inputs = response.getChild("inputs");

      if (log.isLoggingEnabled
          (Severity.INFORMATION, "objectModel.read"))
      {
        ObjectModel.logWithDevice
          (printer, "objectModel.read", Severity.INFORMATION,
           inputs.print("ExtendedConfiguration.parseInputInfo() command"));
      }

      try
      {
        for (int installedOptionId = 1; true; installedOptionId++)
        {
          // Options are numbered from 1; the first missing index throws NoSuchElementException,
          // which ends the loop through the empty handler further down.
          Element inputOption = inputs.getChild(installedOptionId);

          try
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.INFORMATION,
               "Parsing input device, installedOptionId=" + installedOptionId);

            /*
             * Before generating the input option, create a tray(s) for each
             * one specified in the return rdcContainer.
             */

            Element capacityUnits = inputOption.getChild("capacityUnits");
            // Declared outside the tray loop so its final value survives as a count; if the option
            // has no trays child it stays 1 and becomes 0 after the decrement below.
            int trayLocation = 1;

            try
            {
              Element trays = inputOption.getChild("trays");

              // The tray loop also ends only through NoSuchElementException; a tray that fails
              // with ObjectStoreException is logged inside parseInputTrayInformation and does not
              // stop the loop.
              for (trayLocation = 1; true; trayLocation++)
              {
                Element tray = trays.getChild(trayLocation);
                // Trays are given output, not options, so they land in the collection's own id and
                // name maps; capacityUnits is read once per option and shared by all its trays.
                parseInputTrayInformation(printer, output, tray,
                                          installedOptionId, trayLocation,
                                          capacityUnits);
              }
            }
            catch (NoSuchElementException e)
            {  }

            /*
             * Now create the input option and append it to 'options'.
             */

            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.INFORMATION,
               "Creating input option object, installedOptionId=" +
               installedOptionId);

            Element optionObj;

            // Map id to a string representing the option:
            trayLocation--;  // decrement back to real trayLocation

            // After the tray loop trayLocation is the first missing index, so the decrement above
            // turns it into the tray count: with three trays, getChild(4) throws, trayLocation is
            // 4 and becomes 3. A missing fixedId or _ioOptionMap entry falls back to the shared
            // unknown-input name instead of failing the option.
            try
            {
              int fixedId = inputOption.getChild("fixedId").intValue();
              Element ioOptionMap = printer.getChild("_ioOptionMap");
              optionObj = ioOptionMap.getChild(fixedId);
            }
            catch (NoSuchElementException e)
            {
              optionObj = _UNKNOWN_INPUT_OPTION;
            }

            // The tray count passed here is stored as the option's binCount.
            addOption(options, installedOptionId, optionObj, trayLocation);
          }
          catch (ObjectStoreException e)
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.ERROR,
               "A problem occurred creating an input option, " +
               "installedOptionId=" + installedOptionId, e);
          }
        }
      }
      catch (NoSuchElementException e)
      {  }

      // Must run after every option is added, because only then is it known which type names
      // repeated, so the first of each can be renamed with " 1".
      normalizeOptions(options);
    }
    catch (Exception e)
    {
      ObjectModel.logWithDevice
        (printer, "objectModel", Severity.ERROR,
         "ExtendedConfiguration.parseInputInfo()", e);

      throw new NoSuchElementException(getName());
    }

    return output;
  }


  /**
   * Builds one tray map and registers it through NameIdMap.addItem in the collection passed as
   * options, which parseInputInfo supplies as its top-level output map. The name comes from the
   * device's _fixedIds table under key "1", looked up by the tray's fixedId as a string, and the
   * id is the tray's installedId. An ObjectStoreException is logged and the tray is skipped.
   */
  private void parseInputTrayInformation(Element printer, Element options,
                                         Element tray, int installedOptionId,
                                         int trayLocation,
                                         Element capacityUnits)
  {
    try
    {
      ObjectModel.logWithDevice
        (printer, "objectModel.read", Severity.INFORMATION,
         "Parsing input tray, installedOptionId=" + installedOptionId +
         ", trayLocation=" + trayLocation);

      Element inputTray = new MapElem();

      Element installedId = tray.getChild("installedId");

      Element _fixedIds = printer.getChild("_fixedIds");
      Element inputTrayNames = _fixedIds.getChild("1");
      Element name = inputTrayNames.getChild(tray.getChild("fixedId").stringValue());

      inputTray.addChild("id", installedId);
      inputTray.addChild("name", name);
      inputTray.addChild("optionId", new IntegerElem(installedOptionId));
      inputTray.addChild("optionLocation", new IntegerElem(trayLocation));

      // The reply's mediaType is stored as formType; feedType and formSize keep their reply names.
      inputTray.addChild("feedType", tray.getChild("feedType"));
      inputTray.addChild("formType", tray.getChild("mediaType"));
      inputTray.addChild("formSize", tray.getChild("formSize"));

      int maximumCapacity = tray.getChild("maximumCapacity").intValue();

      // A maximumCapacity of -1 leaves both capacity and capacityUnits out of the map rather than
      // storing -1; a value of 250, for example, is stored as capacity 250 with the option's
      // units.
      if (maximumCapacity != -1)
      {
        inputTray.addChild("capacity", new IntegerElem(maximumCapacity));
        inputTray.addChild("capacityUnits", capacityUnits);
      }

      // Skip graphic IDs for trays listed in _hideInputGraphicId.
      Element hideInputGraphicId = printer.getChild("_hideInputGraphicId");

      // The hide list is keyed by tray name string, and the device must carry _hideInputGraphicId
      // for this check; a tray named there contributes no graphic IDs.
      if (!hideInputGraphicId.hasChild(name.stringValue()))
      {
        try
        {
          /*
           * Cache the graphic IDs on the input collection.  Do not
           * include as part of the Summary's graphic IDs.
           */
          Element inputGraphicId = tray.getChild("graphicIds");
          // IDs are appended to the _graphicIds list of the collection passed in, never to the
          // summary's list.
          cacheGraphicIds(options, inputGraphicId);
        }
        catch (NoSuchElementException e)
        {
          ObjectModel.logWithDevice
            (printer, "objectModel.read", Severity.WARNING,
             "Input graphic IDs are not available, trayName: " + name, e);
        }
      }

      // Registered last, after the graphic IDs, so a tray whose graphicIds are missing is still
      // added.
      NameIdMap.addItem(options, inputTray);
    }
    catch (ObjectStoreException e)
    {
      ObjectModel.logWithDevice
        (printer, "objectModel.read", Severity.ERROR,
         "A problem occurred creating an input tray object, " +
         "installedOptionId=" + installedOptionId + ", trayLocation=" +
         trayLocation, e);
    }
  }


  /**
   * Mirrors parseInputInfo for output options: bins go into the returned map through
   * parseOutputBinInformation, one entry per output option goes into the nested options map, and
   * normalizeOptions numbers repeated types at the end. The one difference is the fixedId 11 case,
   * whose type name gets the bin count as a prefix. Errors outside the per-option catch are logged
   * and rethrown as NoSuchElementException.
   */
  private Element parseOutputInfo(Element printer, Element response)
  {
    Element output = new MapElem();
    Element outputId = new MapElem();
    Element outputName = new MapElem();
    output.addChild("id", outputId);
    output.addChild("name", outputName);

    Element options = new MapElem();
    Element optionId = new MapElem();
    Element optionName = new MapElem();
    options.addChild("id", optionId);
    options.addChild("name", optionName);

    output.addChild("options", options);

    try
    {
      Element outputs = response.getChild("outputs");

      if (log.isLoggingEnabled
          (Severity.INFORMATION, "objectModel.read"))
      {
        ObjectModel.logWithDevice
          (printer, "objectModel.read", Severity.INFORMATION,
           outputs.print("ExtendedConfiguration.parseOutputInfo() command"));
      }

      try
      {
        for (int installedOptionId = 1; true; installedOptionId++)
        {
          Element outputOption = outputs.getChild(installedOptionId);

          try
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.INFORMATION,
               "Parsing output device, installedOptionId=" + installedOptionId);

            /*
             * Before generating the output option, create a bin(s) for each
             * one specified in the data.
             */

            Element capacityUnits = outputOption.getChild("capacityUnits");
            // Counted as for input trays: the loop stops at the first missing bin index, and the
            // decrement below makes it the number of bins, or 0 when trays is absent.
            int trayLocation = 1;

            try
            {
              Element trays = outputOption.getChild("trays");

              for (trayLocation = 1; true; trayLocation++)
              {
                Element tray = trays.getChild(trayLocation);
                parseOutputBinInformation(printer, output, tray,
                                          installedOptionId,
                                          trayLocation, capacityUnits);
              }
            }
            catch (NoSuchElementException e)
            {  }

            /*
             * Now create the output option and append it to 'options'.
             */

            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.INFORMATION,
               "Creating output option object, installedOptionId=" +
               installedOptionId);

            Element optionObj;

            // Map id to a string representing the option:

            trayLocation--; // decrement back to real trayLocation

            // Example for fixed ID 11: with four bins and a map name N, trayLocation is 4 after
            // the decrement and the type becomes "4-Bin N". The prefix is added before addOption,
            // so such options with different bin counts get different type names and are numbered
            // separately.
            try
            {
              int fixedId = outputOption.getChild("fixedId").intValue();
              Element ioOptionMap = printer.getChild("_ioOptionMap");
              optionObj = ioOptionMap.getChild(fixedId);

              // Prefix the bin count to the option name for fixed ID 11.
              if (fixedId == 11)
                optionObj = new StringElem(trayLocation + "-Bin " + optionObj.stringValue());
            }
            catch (NoSuchElementException e)
            {
              // A missing fixedId or map entry gives the shared unknown-output name, and the bin
              // prefix is not applied.
              optionObj = _UNKNOWN_OUTPUT_OPTION;
            }

            addOption(options, installedOptionId, optionObj, trayLocation);
          }
          catch (ObjectStoreException e)
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.ERROR,
               "A problem occurred creating an output option, " +
               "installedOptionId=" + installedOptionId, e);
          }
        }
      }
      catch (NoSuchElementException e)
      {  }

      // As for inputs, this must follow the loop so the first of each repeated type can be renamed
      // with " 1".
      normalizeOptions(options);
    }
    catch (Exception e)
    {
      ObjectModel.logWithDevice
        (printer, "objectModel", Severity.ERROR,
         "ExtendedConfiguration.parseOutputInfo()", e);

      throw new NoSuchElementException(getName());
    }

    return output;
  }


  /**
   * Builds one bin map, named from _fixedIds key "2" by the bin's fixedId, with id from
   * installedId, the option index and bin position, capacity when not -1, and a features map from
   * mapOutputFeatures, then registers it through NameIdMap.addItem in the collection passed as
   * options. Unlike input trays, graphic IDs are always collected; no hide list is consulted. An
   * ObjectStoreException is logged and the bin is skipped.
   */
  private void parseOutputBinInformation(Element printer, Element options,
                                         Element tray, int installedOptionId,
                                         int trayLocation,
                                         Element capacityUnits)
  {
    try
    {
      ObjectModel.logWithDevice
        (printer, "objectModel.read", Severity.INFORMATION,
         "Parsing output tray, installedOptionId=" + installedOptionId +
         ", trayLocation=" + trayLocation);

      Element outputBin = new MapElem();

      Element installedId = tray.getChild("installedId");

      Element _fixedIds = printer.getChild("_fixedIds");
      Element outputTrayNames = _fixedIds.getChild("2");
      Element name = outputTrayNames.getChild(tray.getChild("fixedId").stringValue());

      outputBin.addChild("id", installedId);
      outputBin.addChild("name", name);
      outputBin.addChild("optionId", new IntegerElem(installedOptionId));
      outputBin.addChild("optionLocation", new IntegerElem(trayLocation));

      int maximumCapacity = tray.getChild("maximumCapacity").intValue();

      if (maximumCapacity != -1)
      {
        outputBin.addChild("capacity", new IntegerElem(maximumCapacity));
        outputBin.addChild("capacityUnits", capacityUnits);
      }

      try
      {
        /*
         * Cache the graphic IDs on the output collection.  Do not
         * include as part of the Summary's graphic IDs.
         */
        Element outputGraphicId = tray.getChild("graphicIds");
        cacheGraphicIds(options, outputGraphicId);
      }
      catch (NoSuchElementException e)
      {
        ObjectModel.logWithDevice
          (printer, "objectModel.read", Severity.WARNING,
           "Output graphic IDs are not available, trayName: " + name, e);
      }

      // The reply's feature flags are reduced to a fixed set of keys by mapOutputFeatures before
      // the bin is registered.
      Element features = tray.getChild("features");
      outputBin.addChild("features", mapOutputFeatures(features));

      NameIdMap.addItem(options, outputBin);
    }
    catch (ObjectStoreException e)
    {
      ObjectModel.logWithDevice
        (printer, "objectModel.read", Severity.ERROR,
         "A problem occurred creating an output bin object, " +
         "installedOptionId=" + installedOptionId + ", trayLocation=" +
         trayLocation, e);
    }
  }


  /**
   * Converts output-bin feature flags from the reply into a map with fixed keys. Each flag starts
   * false and stays false when its reply child is missing, so the map holds all eleven flags plus
   * additionalOptions. Several keys are renamed, e.g. faceupOutputCapable becomes faceUp and
   * facedownOutputCapable becomes faceDown.
   */
  private Element mapOutputFeatures(Element features)
  {
    boolean faceUpOutputCapable = false;
    boolean separationCapable = false;
    boolean securityCapable = false;
    boolean burstingCapable = false;
    boolean faceDownOutputCapable = false;
    boolean levelSensing = false;
    boolean stitchingCapable = false;
    boolean bindingCapable = false;
    boolean punchingCapable = false;
    boolean collationCapable = false;
    boolean joggingCapable = false;

    // Each read has its own try, so one missing flag neither resets the flags read before it nor
    // skips the ones after.
    try
    {
      faceUpOutputCapable = features.getChild("faceupOutputCapable").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      separationCapable = features.getChild("separationCapable").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      securityCapable = features.getChild("securityCapable").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      burstingCapable = features.getChild("burstingCapable").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      faceDownOutputCapable = features.getChild("facedownOutputCapable").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      levelSensing = features.getChild("levelSensing").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      stitchingCapable = features.getChild("stitchingCapable").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      bindingCapable = features.getChild("bindingCapable").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      punchingCapable = features.getChild("punchingCapable").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      collationCapable = features.getChild("collationCapable").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      joggingCapable = features.getChild("joggingCapable").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    // Each value is one of the shared BooleanElem constants, passed before its key in this form of
    // addChild.
    Element outputFeatures = new MapElem();
    outputFeatures.addChild
      (faceUpOutputCapable ? BooleanElem.TRUE : BooleanElem.FALSE, "faceUp");
    outputFeatures.addChild
      (separationCapable ? BooleanElem.TRUE : BooleanElem.FALSE, "separation");
    outputFeatures.addChild
      (securityCapable ? BooleanElem.TRUE : BooleanElem.FALSE, "security");
    outputFeatures.addChild
      (burstingCapable ? BooleanElem.TRUE : BooleanElem.FALSE, "bursting");
    outputFeatures.addChild
      (faceDownOutputCapable ? BooleanElem.TRUE : BooleanElem.FALSE, "faceDown");
    outputFeatures.addChild
      (levelSensing ? BooleanElem.TRUE : BooleanElem.FALSE, "levelSensing");
    outputFeatures.addChild
      (stitchingCapable ? BooleanElem.TRUE : BooleanElem.FALSE, "stitching");
    outputFeatures.addChild
      (bindingCapable ? BooleanElem.TRUE : BooleanElem.FALSE, "binding");
    outputFeatures.addChild
      (punchingCapable ? BooleanElem.TRUE : BooleanElem.FALSE, "punching");
    outputFeatures.addChild
      (collationCapable ? BooleanElem.TRUE : BooleanElem.FALSE, "collation");
    outputFeatures.addChild
      (joggingCapable ? BooleanElem.TRUE : BooleanElem.FALSE, "jogging");

    // Additional output options are always reported as absent.
    outputFeatures.addChild("additionalOptions", BooleanElem.FALSE);

    return outputFeatures;
  }


  /**
   * Builds the supplies map, one entry per supply from index 1 until getChild throws
   * NoSuchElementException, named through _fixedIds key "8" by fixedId and identified by
   * installedId. Each entry also records _hostDisplay, defaulting to TRUE, and any extra children
   * found for its fixedId in the device's _additionalSupplyInfoMap. Graphic IDs are appended to
   * the supplies map's own _graphicIds list. Errors outside the per-supply catch are logged and
   * rethrown as NoSuchElementException.
   */
  private Element parseSupplyInfo(Element printer, Element response)
  {
    Element output = new MapElem();
    Element outputId = new MapElem();
    Element outputName = new MapElem();
    output.addChild("id", outputId);
    output.addChild("name", outputName);

    try
    {
      Element supplies = response.getChild("supplies");

      if (log.isLoggingEnabled
          (Severity.INFORMATION, "objectModel.read"))
      {
        ObjectModel.logWithDevice
          (printer, "objectModel.read", Severity.INFORMATION,
           supplies.print("ExtendedConfiguration.parseSupplyInfo() command"));
      }

      try
      {
        for (int i = 1; true; i++)
        {
          Element supply = supplies.getChild(i);

          try
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.INFORMATION,
               "Parsing supply, i=" + i);

            Element supplyMap = new MapElem();

            // fixedId is used twice: as a string key into the name table and, below, as an int key
            // into _additionalSupplyInfoMap.
            Element fixedId = supply.getChild("fixedId");
            Element _fixedIds = printer.getChild("_fixedIds");
            Element supplyNames = _fixedIds.getChild("8");
            Element supplyName = supplyNames.getChild(fixedId.stringValue());
            supplyMap.addChild("name", supplyName);

            supplyMap.addChild("id", supply.getChild("installedId"));

            /*
             * Cache the graphic IDs on the supply collection.  Do
             * not include as part of the Summary's graphic IDs.
             */
            try
            {
              Element supplyGraphicId = supply.getChild("graphicIds");
              cacheGraphicIds(output, supplyGraphicId);
            }
            catch (NoSuchElementException e)
            {
              ObjectModel.logWithDevice
                (printer, "objectModel.read", Severity.WARNING,
                 "Supply graphic IDs are not available, supplyName: " + supplyName, e);
            }

            // Maintain if hostDisplay is supported.
            try
            {
              // When the reply has no hostDisplay child, the fallback stores BooleanElem.TRUE
              // rather than leaving _hostDisplay out.
              supplyMap.addChild("_hostDisplay", supply.getChild("hostDisplay"));
            }
            catch (NoSuchElementException e)
            {
              supplyMap.addChild("_hostDisplay", BooleanElem.TRUE);
            }

            // Runs before addItem, so the merged extra children are already part of the entry when
            // it is registered.
            determineAdditionalSupplyFeatures(printer, supplyMap, fixedId.intValue());

            NameIdMap.addItem(output, supplyMap);
          }
          catch (ObjectStoreException e)
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.ERROR,
               "A problem occurred creating a supply object, i=" + i, e);
          }
        }
      }
      catch (NoSuchElementException e)
      {  }
    }
    catch (Exception e)
    {
      ObjectModel.logWithDevice
        (printer, "objectModel", Severity.ERROR,
         "ExtendedConfiguration.parseSupplyInfo()", e);

      throw new NoSuchElementException(getName());
    }

    return output;
  }


  /**
   * Copies every child of the _additionalSupplyInfoMap entry for this fixedId into supplyMap; the
   * entry is cast to NonterminalElem, so it must be a container element. An ObjectStoreException
   * is logged at ERROR and the supply keeps only its base fields.
   */
  private void determineAdditionalSupplyFeatures(Element printer, Element supplyMap, int fixedId)
  {
    try
    {
      Element _additionalSupplyInfoMap = printer.getChild("_additionalSupplyInfoMap");
      Element additionalElems = _additionalSupplyInfoMap.getChild(fixedId);
      supplyMap.addChildren((NonterminalElem)additionalElems);
    }
    catch (ObjectStoreException e)
    {
      ObjectModel.logWithDevice
        (printer, "objectModel", Severity.ERROR,
         "Unable to generate additional supply information.", e);
    }
  }


  /**
   * Builds the interpreters map, one entry per interpreter from index 1 until getChild throws
   * NoSuchElementException. Unlike the other list sections, name and id are copied from the reply
   * itself rather than resolved through the device's _fixedIds table. The listed fields keep their
   * reply names, and a features map is added only when the reply has one. Errors outside the
   * per-interpreter catch are logged and rethrown as NoSuchElementException.
   */
  private Element parseInterpreterInfo(Element printer, Element response)
  {
    Element output = new MapElem();
    Element outputId = new MapElem();
    Element outputName = new MapElem();
    output.addChild("id", outputId);
    output.addChild("name", outputName);

    try
    {
      Element interpreters = response.getChild("interpreters");

      if (log.isLoggingEnabled
          (Severity.INFORMATION, "objectModel.read"))
      {
        ObjectModel.logWithDevice
          (printer, "objectModel.read", Severity.INFORMATION,
           interpreters.print("ExtendedConfiguration.parseInterpreterInfo() " +
                              "command"));
      }

      try
      {
        // installedId is only the list position used for lookup and logging; the entry's id comes
        // from the reply's id child.
        for (int installedId = 1; true; installedId++)
        {
          Element interpreter = interpreters.getChild(installedId);

          try
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.INFORMATION,
               "Parsing interpreters, installedId=" + installedId);

            Element languageMap = new MapElem();

            languageMap.addChild("name", interpreter.getChild("name"));
            languageMap.addChild("id", interpreter.getChild("id"));
            languageMap.addChild
              ("freeMemory", interpreter.getChild("freeMemory"));
            languageMap.addChild
              ("horizontalResolution",
               interpreter.getChild("horizontalResolution"));
            languageMap.addChild
              ("verticalResolution", interpreter.getChild("verticalResolution"));
            languageMap.addChild("numFonts", interpreter.getChild("numFonts"));
            languageMap.addChild
              ("numInputs", interpreter.getChild("numInputs"));
            languageMap.addChild("numOutputs", interpreter.getChild("numOutputs"));

            // A missing features child leaves the features key out entirely, whereas
            // mapInterpreterFeatures fills each absent flag with false.
            try
            {
              languageMap.addChild
                ("features",
                 mapInterpreterFeatures(interpreter.getChild("features")));
            }
            catch (NoSuchElementException e)
            {  }

            NameIdMap.addItem(output, languageMap);
          }
          catch (ObjectStoreException e)
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.ERROR,
               "A problem occurred creating an interpreter object, " +
               "installedId=" + installedId, e);
          }
        }
      }
      catch (NoSuchElementException e)
      {  }
    }
    catch (Exception e)
    {
      ObjectModel.logWithDevice
        (printer, "objectModel", Severity.ERROR,
         "ExtendedConfiguration.parseInterpreterInfo()", e);

      throw new NoSuchElementException(getName());
    }

    return output;
  }


  /**
   * Converts interpreter feature flags into five fixed keys, each false unless its reply child
   * exists and is true; the names are shortened, e.g. stateSaveOnSwitching becomes stateSave and
   * canReportDownloadFontInfo becomes downloadFont.
   */
  private Element mapInterpreterFeatures(Element features)
  {
    boolean stateSaveOnSwitching = false;
    boolean canRunSimultaneously = false;
    boolean canReportResidentFontInfo = false;
    boolean canReportFontCardInfo = false;
    boolean canReportDownloadFontInfo = false;

    try
    {
      stateSaveOnSwitching =
        features.getChild("stateSaveOnSwitching").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      canRunSimultaneously = features.getChild("canRunSimultaneously").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      canReportResidentFontInfo =
        features.getChild("canReportResidentFontInfo").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      canReportFontCardInfo =
        features.getChild("canReportFontCardInfo").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    try
    {
      canReportDownloadFontInfo =
        features.getChild("canReportDownloadFontInfo").booleanValue();
    }
    catch (NoSuchElementException e)
    {  }

    Element interpreterFeatures = new MapElem();
    interpreterFeatures.addChild
      (stateSaveOnSwitching ? BooleanElem.TRUE : BooleanElem.FALSE,
       "stateSave");
    interpreterFeatures.addChild
      (canRunSimultaneously ? BooleanElem.TRUE : BooleanElem.FALSE,
       "runSimultaneous");
    interpreterFeatures.addChild
      (canReportResidentFontInfo ? BooleanElem.TRUE : BooleanElem.FALSE,
       "residentFont");
    interpreterFeatures.addChild
      (canReportFontCardInfo ? BooleanElem.TRUE : BooleanElem.FALSE,
       "fontCard");
    interpreterFeatures.addChild
      (canReportDownloadFontInfo ? BooleanElem.TRUE : BooleanElem.FALSE,
       "downloadFont");

    return interpreterFeatures;
  }


  /**
   * Builds the covers map, one entry per cover from index 1 until getChild throws
   * NoSuchElementException, named through _fixedIds key "10" by the cover's fixedId as a string.
   * Errors outside the per-cover catch are logged and rethrown as NoSuchElementException.
   */
  private Element parseCoverInfo(Element printer, Element response)
  {
    Element output = new MapElem();
    Element outputId = new MapElem();
    Element outputName = new MapElem();
    output.addChild("id", outputId);
    output.addChild("name", outputName);

    try
    {
      Element covers = response.getChild("covers");

      if (log.isLoggingEnabled
          (Severity.INFORMATION, "objectModel.read"))
      {
        ObjectModel.logWithDevice
          (printer, "objectModel.read", Severity.INFORMATION,
           covers.print("ExtendedConfiguration.parseCoverInfo() command"));
      }

      try
      {
        for (int installedId = 1; true; installedId++)
        {
          Element cover = covers.getChild(installedId);

          try
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.INFORMATION,
               "Parsing covers, installedId=" + installedId);

            Element coverMap = new MapElem();
            Element fixedId = cover.getChild("fixedId");
            Element _fixedIds = printer.getChild("_fixedIds");
            Element coverNames = _fixedIds.getChild("10");
            Element coverName = coverNames.getChild(fixedId.stringValue());
            coverMap.addChild("name", coverName);
            // The id is the fixedId element itself, not the list position, so two covers reported
            // with the same fixedId get the same id.
            coverMap.addChild("id", fixedId);

            NameIdMap.addItem(output, coverMap);
          }
          catch (ObjectStoreException e)
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.ERROR,
               "A problem occurred creating a cover object, " +
               "installedId=" + installedId, e);
          }
        }
      }
      catch (NoSuchElementException e)
      {  }
    }
    catch (Exception e)
    {
      ObjectModel.logWithDevice
        (printer, "objectModel", Severity.ERROR,
         "ExtendedConfiguration.parseCoverInfo()", e);

      throw new NoSuchElementException(getName());
    }

    return output;
  }


  /**
   * Builds the ports map in the same way as covers, naming each entry through _fixedIds key "12"
   * by fixedId; eval stores the result under physicalPorts.
   */
  private Element parsePortInfo(Element printer, Element response)
  {
    Element output = new MapElem();
    Element outputId = new MapElem();
    Element outputName = new MapElem();
    output.addChild("id", outputId);
    output.addChild("name", outputName);

    try
    {
      // The reply key is ports, although eval stores this section under physicalPorts.
      Element ports = response.getChild("ports");

      if (log.isLoggingEnabled
          (Severity.INFORMATION, "objectModel.read"))
      {
        ObjectModel.logWithDevice
          (printer, "objectModel.read", Severity.INFORMATION,
           ports.print("ExtendedConfiguration.parsePortInfo() command"));
      }

      try
      {
        for (int installedId = 1; true; installedId++)
        {
          Element port = ports.getChild(installedId);

          try
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.INFORMATION,
               "Parsing ports, installedId=" + installedId);

            Element portMap = new MapElem();
            Element fixedId = port.getChild("fixedId");
            Element _fixedIds = printer.getChild("_fixedIds");
            Element portsNames = _fixedIds.getChild("12");
            Element portName = portsNames.getChild(fixedId.stringValue());
            portMap.addChild("name", portName);
            // As for covers, the id is the fixedId element rather than the list position.
            portMap.addChild("id", fixedId);

            NameIdMap.addItem(output, portMap);
          }
          catch (ObjectStoreException e)
          {
            ObjectModel.logWithDevice
              (printer, "objectModel.read", Severity.ERROR,
               "A problem occurred creating a physical port object, " +
               "installedId=" + installedId, e);
          }
        }
      }
      catch (NoSuchElementException e)
      {  }
    }
    catch (Exception e)
    {
      ObjectModel.logWithDevice
        (printer, "objectModel", Severity.ERROR,
         "ExtendedConfiguration.parsePortInfo()", e);

      throw new NoSuchElementException(getName());
    }

    return output;
  }


  /*
   * Copy the graphic IDs from graphicIds to parent's _graphicIds elem.
   */
  private void cacheGraphicIds(Element parent, Element graphicIds)
  {
    ListElem _graphicIds;

    try
    {
      // An existing _graphicIds child must be a ListElem or the cast fails; when there is none, a
      // new empty list is started.
      _graphicIds = (ListElem)parent.getChild("_graphicIds");
    }
    catch (NoSuchElementException e)
    {
      _graphicIds = new ListElem();
    }

    // Every child of graphicIds is appended in iteration order; an empty graphicIds appends
    // nothing but still leaves a _graphicIds list on parent.
    ElementIterator i = graphicIds.iterator();

    while (i.hasNext())
      _graphicIds.add(i.next());

    // Setting the list back is what attaches a newly created list; for an existing list it stores
    // the same list under the same key again.
    parent.addChild("_graphicIds", _graphicIds);
  }


  /*
   * Initialize or increment bin type instance data and append option id and
   * name.
   */
  private void addOption(Element options, int installedOptionId, Element optionObj, int binLocationCount)
  {
    // The lookup finds an earlier option of the same type only because the first option of each
    // type is registered under the bare type name, as in the branch at the end.
    Element optionNames = options.getChild("name");
    int instanceCount;

    try  // to get optionObj's instanceCount
    {
      // A hit means this type was seen before; the counter lives on that first entry, not on the
      // later numbered ones.
      Element instanceData = optionNames.getChild(optionObj.stringValue());

      try  // to increment the instanceCount
      {
        // Example for three options of type T: the first is stored as T with no counter; the
        // second finds T without instanceCount, gets 2 and is stored as "T 2"; the third finds
        // instanceCount 2, increments to 3 and is stored as "T 3".
        instanceCount = instanceData.getChild("instanceCount").intValue();
        instanceCount++;
      }
      catch (NoSuchElementException e)
      {
        // a *second* instance was found which makes this the second in the series
        instanceCount = 2;
      }

      // The counter is written back on the first entry; normalizeOptions later uses its presence
      // to tell which types repeated.
      instanceData.addChild("instanceCount", new IntegerElem(instanceCount));

      String optionName = optionObj.stringValue() + " " + instanceCount;

      // Add the name and id to the optionMap:
      Element optionMap = new MapElem();
      optionMap.addChild("id", new IntegerElem(installedOptionId));
      optionMap.addChild("name", new StringElem(optionName));
      optionMap.addChild("type", optionObj);
      // binCount is the tray or bin count worked out by the caller for this option.
      optionMap.addChild("binCount", new IntegerElem(binLocationCount));

      // Store the new optionName in the optionNameMap.
      NameIdMap.addItem(options, optionMap);
    }
    catch (NoSuchElementException e)
    {
      // optionObj's type isn't found, add it.
      Element optionMap = new MapElem();
      optionMap.addChild("id", new IntegerElem(installedOptionId));
      // First option of its type: the type element itself serves as the name, so normalizeOptions
      // can rename it to the type plus " 1" if more of the same type follow.
      optionMap.addChild("name", optionObj);
      optionMap.addChild("type", optionObj);
      optionMap.addChild("binCount", new IntegerElem(binLocationCount));

      NameIdMap.addItem(options, optionMap);
    }
  }


  /*
   * Rename the first of repeated option names to <optionName> " 1" and clean
   * up instanceCount.
   */
  private void normalizeOptions(Element options)
  {
    Element optionNames = options.getChild("name");
    options.getChild("id");

    // Only the first entries of repeated types carry instanceCount. Continuing the example in
    // addOption, T holds instanceCount 3, so it is renamed "T 1" and re-keyed, while "T 2" and "T
    // 3" reach the empty handler; a type seen once keeps its bare name.
    ElementIterator i = optionNames.iterator();

    while (i.hasNext())
    {
      String optionName = i.nextName();
      Element instanceData = i.next();

      try  // to remove the instanceCount
      {
        // Removal comes first, so an entry without instanceCount throws before anything is
        // renamed; the exception alone separates the entries to rename from the rest.
        instanceData.removeChild("instanceCount");
        String newOptionName = optionName + " 1";
        instanceData.addChild("name", new StringElem(newOptionName));

        // The entry is added under its new key before the old key is removed, and only its name
        // changes; its id is left as it was.
        optionNames.addChild(newOptionName, instanceData);
        optionNames.removeChild(optionName);
      }
      catch (NoSuchElementException e)
      {  }
    }
  }


  /**
   * Takes the section to answer for from the first argument's string value and keeps it for later
   * calls to eval. In the single-section path of eval only Summary, Input, Output, Supplies,
   * Logical Unit, Cover and Port succeed; any other string, Duplex among them, ends in
   * NotSupportedException.
   */
  public ExtendedConfiguration(ListElem args)
  {
    _locationDesc = args.getChild(0).stringValue();
  }
}
