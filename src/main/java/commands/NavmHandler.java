/*
 * Converts adapter-variable read and write responses into Navm response commands created through
 * ObjectStore.callMethod. eval takes the device and the response from its list, detaches any
 * _handlerData child, and dispatches on the response's string value; any other response yields
 * NullElem. A read copies each numbered entry into the new command under its attribute name,
 * adding .index for indexed types, while a write reports a return code for each attribute listed
 * in _handlerData. ProcessNavm supplies attribute lookup by component and variableId, data
 * conversion and return-code translation.
 */
package commands;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import device.SettingConsts;

import logging.Severity;

import util.ObjectModel;

/**
 * Turns NPA adapter variable read and write responses into Navm read and write responses.
 * </p>
 * The flag.errorType of the incoming response decides how the result is built:
 * with 'Data', return codes are generated from the incoming rc; otherwise the
 * attributes and data are reported as successful.
 */
public class NavmHandler extends OperationElem {
	/**
	 * Shared instances: every successful write entry gets the same NullElem and every entry after
	 * a failure gets the same _FAILURE_RC map, so changing either affects all results holding it.
	 */
	private static final Element _SUCCESSFUL_RC = NullElem.getInstance();
	private static final Element _FAILURE_RC = new MapElem();
	
	/**
	  * Marks attributes following a failed one in a write response.
	  */
	public static final String _NAVM_HACK = "errorFlag.previousAttributeFailed";

	static {
		// Built once at class load: _FAILURE_RC holds one child, named by _NAVM_HACK, set to
		// YES_ELEM.
		_FAILURE_RC.addChild(_NAVM_HACK, SettingConsts.YES_ELEM);
	}
	
    /**
     * One ProcessNavm per handler, used for every lookup and translation in eval and both
     * generateNavmReturnCodes overloads.
     */
    ProcessNavm _processNavm;

    public NavmHandler() {
        super();
        _processNavm = new ProcessNavm();
    }


    /**
     * @return a Navm read or write response, or NullElem for other responses
     */
    public Element eval(Element state,
                        ListElem elems) {

        // The list carries the device at position 0 and the response at position 1.
        Element device = elems.getChild(0);
        Element response = elems.getChild(1);

		Element _handlerData = null;
		// hasChild guards removeChild, which throws when the child is absent; the detached list is
		// what the write path walks to name the attributes that were sent.
		if (response.hasChild("_handlerData")) {
			try {
				_handlerData = response.removeChild("_handlerData");
			} catch (ObjectStoreException e) {
                // impossible
            }
		}
		
        Element result = NullElem.getInstance();
        // process read (get attributes)
        if ( "Npa.Response.LexmarkExtension.AdapterVariables.Read".equals(response.stringValue()) ||
             "Npa.Response.LexmarkExtension.LongAdapterVariables.Read".equals(response.stringValue()) ||
             "Npa.Response.LexmarkExtension.IndexedAdapterVariables.Read".equals(response.stringValue()) ) 
        {
            result = ObjectStore.callMethod( "commands", "newCommand", 
                                             new ListElem().add("Navm.Response.Read"));

            try {
                // Unbounded loop over entries 0, 1, 2 and so on; it ends when a lookup such as
                // i.component throws NoSuchElementException, absorbed by the last catch. With two
                // entries, i = 2 ends it.
                for ( int i = 0;; i++) {
                    int component = response.getChild(i + ".component").intValue();
                    int variableId = response.getChild(i + ".variableId").intValue();
                    Element attribute = _processNavm.findAttributeById(component, variableId);
                    // An attribute name starting with an underscore leaves the loop through
                    // NotSupportedException and is handled as a get-all request below.
                    if (attribute.getChild("name").stringValue().startsWith("_")) throw new NotSupportedException();
                    
                    String name = attribute.getChild("name").stringValue();
                    if (attribute.getChild("type").stringValue().indexOf("I") >=0 ) {
                        int index = response.getChild(i + ".index").intValue();
                        name = name + "." + index;
                    }
                    Element data = response.getChild(i + ".data");
                    // With errorType Data the entry's data is translated to a return code stored
                    // under !name, or nothing is added if translation finds none. The
                    // NoSuchElementException thrown next ends the loop, so only entry 0 is
                    // reported.
                    if ( response.getChild("flag.errorType").stringValue().equals("Data") ) {
                        try {
                        Element returnCode = _processNavm.translateReturnCode(data);
                        result.addChild("!" + name, returnCode);
                        } catch (NoSuchElementException nse) {
                        }
                        throw new NoSuchElementException();
                    }
                    try {
                        // Converted data is merged into the result; if conversion throws
                        // NoSuchElementException the entry instead gets the return code translated
                        // from 4 under !name.
                        result.addChildren((NonterminalElem)_processNavm.dataToNavmFormat(device, attribute, name, data));
                    } catch (NoSuchElementException nse2) {
                        Element returnCode = _processNavm.translateReturnCode(4);
                        result.addChild("!" + name, returnCode);
                    }
                }
            } catch (NotSupportedException nse) {
                ObjectModel.logWithDevice(device, "commands", Severity.INFORMATION, 
                                                  "Received a \"get all Navm components\" command.");
                // Only entry 0 identifies which get-all variable was requested; one name is
                // handled, any other is logged as a warning and adds nothing.
                int component = response.getChild("0.component").intValue();
                int variableId = response.getChild("0.variableId").intValue();
                String varName = _processNavm.findAttributeById(component, variableId).getChild("name").stringValue();
                if ("_AppleTalk Zones".equals(varName)) { 
                    result.addChildren((NonterminalElem)_processNavm.appleTalkZonesToNavmFormat(response, "AppleTalk Zones"));
                } else {
                        ObjectModel.logWithDevice(device, "commands", Severity.WARNING, 
                                                  "Unknown \"get all Navm components\" command.");
                }
            } catch (NoSuchElementException nse2) {
                // XXX - could get rid of exception catches here if we had a removeChild method that returned null
                //       instead of throwing an exception where an exception is not needed.
            }

        // process write (set attributes for one or more objects)
        } else if ( "Npa.Response.LexmarkExtension.AdapterVariables.Write".equals(response.stringValue()) ||
            "Npa.Response.LexmarkExtension.LongAdapterVariables.Write".equals(response.stringValue()) ||
            "Npa.Response.LexmarkExtension.IndexedAdapterVariables.Write".equals(response.stringValue()) ) {
            result = ObjectStore.callMethod( "commands", "newCommand", 
                                                                      new ListElem().add("Navm.Response.Write"));
            // Data errorType means the response names the failing component and variableId;
            // otherwise every listed attribute is reported as successful.
            if ( response.getChild("flag.errorType").stringValue().equals("Data") ) {
				generateNavmReturnCodes(result, _handlerData, response);	
            } else {
				generateNavmReturnCodes(result, _handlerData);	
			} 
        } 

        return result;
    }

	
	/**
	 * Reports each attribute of _handlerData in order: those before the failing entry get
	 * _SUCCESSFUL_RC under the plain name, the failing one its translated rc under !name, each
	 * later one _FAILURE_RC under !name. For entries A, B, C with B failing, the result gets A, !B
	 * and !C. Without _handlerData only the failing attribute is added.
	 */
	private void generateNavmReturnCodes(Element result, Element _handlerData, Element response) {
		int _failure_component = response.getChild("component").intValue();
		int _failure_id = response.getChild("variableId").intValue();
		int _failure_rc = response.getChild("rc").intValue();

		if (_handlerData == null) {
			Element attribute = _processNavm.findAttributeById(_failure_component, _failure_id);
			String name = attribute.getChild("name").stringValue();
			if (attribute.getChild("type").stringValue().indexOf("I") >=0 ) {
				int index = response.getChild("index").intValue();
				name = name + "." + index;
			}
			Element returnCode = _processNavm.translateReturnCode(_failure_rc);
			result.addChild("!" + name, returnCode);
			return;
		}

		// If the response has no index, getChild throws and control moves to the non-indexed loop
		// in the catch below.
		try {
			// this is an indexed adapter variable message
			int _failure_index = response.getChild("index").intValue();

			// _handlerData is a list of attributes corresponding to result
			// except with index specified.
			// we do not want to disturb the original array by performing a "removeChild"

			boolean processingListAfterError = false;

			for (int componentIndex = 0;; componentIndex ++) {
				int component;
				try {
					// A missing component marks the end of _handlerData and ends the method.
					component = _handlerData.getChild(componentIndex + ".component").intValue();
				} catch (NoSuchElementException endOfList) {
					return;
				}
				int variableId = _handlerData.getChild(componentIndex + ".variableId").intValue();	
				int index = _handlerData.getChild(componentIndex + ".index").intValue();	
				Element attribute = _processNavm.findAttributeById(component, variableId);
				String name = attribute.getChild("name").stringValue();
				if (attribute.getChild("type").stringValue().indexOf("I") >=0 ) {
					name = name + "." + index;
				}
				// An indexed entry counts as the failure only when component, variableId and index
				// all match.
				if ((component == _failure_component && variableId == _failure_id &&
					index == _failure_index)) {
						Element returnCode = _processNavm.translateReturnCode(_failure_rc);
						result.addChild("!" + name, returnCode);
						processingListAfterError = true;
				} else if (processingListAfterError) {
					result.addChild("!" + name, _FAILURE_RC);
				} else {
					result.addChild(name, _SUCCESSFUL_RC);
				}
			}

		} catch (NoSuchElementException nse3) { 
			// this is a normal adapter variable message
			try {
				boolean processingListAfterError = false;

				for (int componentIndex = 0;; componentIndex ++) {
					// This loop ends when any lookup throws NoSuchElementException, caught by the
					// empty outer catch.
					int component = _handlerData.getChild(componentIndex + ".component").intValue();	
					int variableId = _handlerData.getChild(componentIndex + ".variableId").intValue();	
					Element attribute = _processNavm.findAttributeById(component, variableId);
					String name = attribute.getChild("name").stringValue();
					if (attribute.getChild("type").stringValue().indexOf("I") >=0 ) {
						// indexed attribute, but no index is known here, so the name is used as is
					}
					// Without an index, any entry whose component and variableId match is marked
					// as failed.
					if ((component == _failure_component && variableId == _failure_id)) {
						Element returnCode = _processNavm.translateReturnCode(_failure_rc);
						result.addChild("!" + name, returnCode);
						processingListAfterError = true;
					} else if (processingListAfterError) {
						result.addChild("!" + name, _FAILURE_RC);
					} else {
						result.addChild(name, _SUCCESSFUL_RC);
					}
				}

			} catch (NoSuchElementException nse4) { }
		}
	}

	/**
	 * Used when the write succeeded: each listed attribute is added with _SUCCESSFUL_RC, with
	 * .index appended for indexed types. The first missing field ends the loop; with no
	 * _handlerData no attribute entries are added.
	 */
	private void generateNavmReturnCodes(Element result, Element _handlerData) {
		if (_handlerData == null) {
			return;
		} else {
			for (int componentIndex = 0;; componentIndex ++) {
				try {
					int component = _handlerData.getChild(componentIndex + ".component").intValue();	
					int variableId = _handlerData.getChild(componentIndex + ".variableId").intValue();	
					Element attribute = _processNavm.findAttributeById(component, variableId);
					String name = attribute.getChild("name").stringValue();
					if (attribute.getChild("type").stringValue().indexOf("I") >=0 ) {
						int index = _handlerData.getChild(componentIndex + ".index").intValue();
						name = name + "." + index;
					}
					result.addChild(name, _SUCCESSFUL_RC);
				} catch (NoSuchElementException nse4) { 
					break;
				}
			}
		}
	}
}
