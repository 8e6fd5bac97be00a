package commands;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

//
// NavmProcessor class
//
// This method is used to process a Navm.Request.Read or Navm.Request.Write.
// It constructs an appropriate command to carry out the request. In the case
// of Navm.Request.Write the NavmFormat must be unpacked into a data stream
// and additional information stored in the NavmFormat must be saved in a
// _handlerData parameter in command in case a response comes back. 
// The navm command is rewritten into an Npa command of type:
//   Npa.Request.LexmarkExtension.LongAdapterVariables, or 
//   Npa.Request.LexmarkExtension.AdapterVariables, or
//   Npa.Request.LexmarkExtension.IndexedAdapterVariables.
//
public class NavmProcessor extends OperationElem {
    /**
     * One ProcessNavm per processor; it resolves variable names against the device and converts
     * write values.
     */
    ProcessNavm _processNavm = new ProcessNavm();

	public NavmProcessor()  {
        super();
    }

	/**
	 * args holds the device, the Navm request and the invoking socket name. The result is NullElem
	 * when the request is neither Navm.Request.Read nor Navm.Request.Write.
	 */
	public Element eval(Element c, ListElem args)  {
		Element device = args.getChild(0);
		Element navm = args.getChild(1);
		String invokingSocket = args.getChild(2).stringValue();

		Element newCommand = NullElem.getInstance();

		//
		// Rewrite the command for a Navm read operation
		//

		if ("Navm.Request.Read".equals(navm.stringValue())) {
			//
			// Determine which command to create: Indexed if any are indexed,
			// Long if any are too long, otherwise a plain one
			//

			int seq = 0; // Request id 0..n 
			// The type is chosen once for the whole request. A single indexed variable makes every
			// entry carry an index, and entries without a suffix get index 0.
			String cmdName = findNavmCommandType(device, navm);
			if (cmdName.equals("IndexedAdapterVariables")) {
				newCommand = (Element)ObjectStore.callMethod("commands", "newCommand",  
					new ListElem().add("Npa.Request.LexmarkExtension.IndexedAdapterVariables.Read"));
			}
			else if (cmdName.equals("LongAdapterVariables")) {
				newCommand = (Element)ObjectStore.callMethod("commands", "newCommand",  
					new ListElem().add("Npa.Request.LexmarkExtension.LongAdapterVariables.Read"));
			}
			else {
				newCommand = (Element)ObjectStore.callMethod("commands", "newCommand",  
					new ListElem().add("Npa.Request.LexmarkExtension.AdapterVariables.Read"));
			}
			for (ElementIterator i = navm.iterator(); i.hasNext(); i.next()) {
				try {
                    //
					//break out component, variableId, and maybe index number
					//
					StringTokenizer st = new StringTokenizer(i.nextName(), ".");
					String nm = st.nextToken();
					int indexVal = 0;
					if (st.hasMoreTokens()) {
						// The part after the first dot is the index, capped at 255; e.g. "name.3"
						// gives 3 and "name.300" gives 255. A non-numeric suffix raises
						// NumberFormatException, which the catch below does not handle.
						indexVal = Integer.parseInt(st.nextToken());
						if (indexVal > 255) {
							indexVal = 255;
						}
					}
					//
					// Find the attribute
					//
                    Element attr = _processNavm.findAttributeByName(device, nm, "R");
                    //
					// Build the read command
					//
					newCommand.addChild(seq + ".component", attr.getChild("component"));
					// Entry n is stored as "n.component" and "n.variableId", plus "n.index" for
					// indexed commands.
					newCommand.addChild(seq + ".variableId", attr.getChild("variableId"));
					if (cmdName.equals("IndexedAdapterVariables")) {
						newCommand.addChild(seq + ".index", new IntegerElem(indexVal));
					}
					// seq only advances for names that resolve, so skipped names leave no gaps in
					// the numbering.
					seq++;
			    }
				catch (NoSuchElementException e) {
					// Names the device does not know are dropped from the request.
					; // oops, that not it. 
				}
            }
		}

		//
		// Rewrite the command for a Navm write operation
		//

		else if ("Navm.Request.Write".equals(navm.stringValue())) {
			//
			// Determine which command to create: Indexed if any are indexed,
			// Long if any are too long, otherwise a plain one
			//

			int seq = 0; // Request id 0..n 
			String cmdName = findNavmCommandType(device, navm);
			if (cmdName.equals("IndexedAdapterVariables")) {
				newCommand = (Element)ObjectStore.callMethod("commands", "newCommand",  
					new ListElem().add("Npa.Request.LexmarkExtension.IndexedAdapterVariables.Write"));
			}
			else if (cmdName.equals("LongAdapterVariables")) {
				newCommand = (Element)ObjectStore.callMethod("commands", "newCommand",  
					new ListElem().add("Npa.Request.LexmarkExtension.LongAdapterVariables.Write"));
			}
			else {
				newCommand = (Element)ObjectStore.callMethod("commands", "newCommand",  
					new ListElem().add("Npa.Request.LexmarkExtension.AdapterVariables.Write"));
			}

			//
			// Save information required to process response if one arrives. 
			//

			Element handlerData = (Element)new MapElem();
			// handlerData travels with the command so the response handler can match each returned
			// entry to its component, variableId and index.
			newCommand.addChild("_handlerData", handlerData);

			for (ElementIterator i = navm.iterator(); i.hasNext(); ) {
				try {
					String key = i.nextName();
					Element value = i.next();

					// Keys starting with "_", such as the "_info_" entries, describe variables
					// rather than being variables to write.
					if (! key.startsWith("_")) {

						//
						// Break out component, variableId, and maybe index number
						//

						StringTokenizer st = new StringTokenizer(key, ".");
						String nm = st.nextToken();
						int indexVal = 0;
						if (st.hasMoreTokens()) {
							// Same index rule as for reads; e.g. "name.300" gives 255.
							indexVal = Integer.parseInt(st.nextToken());
							if (indexVal > 255) {
								indexVal = 255;
							}
						}
						//
						// Find the entry in the map that identifies this variable
						//

						Element attr = null;
						Object obj = null;
						try {
							// Looked up with "W" here, while the read path and the type choice use
							// "R".
							attr = _processNavm.findAttributeByName(device, nm, "W");
							obj = null;
						}
						catch (NoSuchElementException e) {
							//
							// The attribute name was not found in map. 
							//
							log.write("commands", Severity.WARNING, "Variable " + nm + " is unknown or not writeable...omitted from write request.", e);
							// Rethrown after logging so the outer catch drops only this variable
							// and the loop continues.
							throw e;
						}
						try { 
							// The optional "_info_<name>" entry is passed to the conversion; when
							// it is absent, null is passed.
							obj = (Element)navm.getChild("_info_"+nm);
						}
						catch (NoSuchElementException e) { 
							obj = null;
						}

						//
						// Process the Navm value, and save information required to process 
						// a response. 
						//

						Element data = _processNavm.navmFormatToData(device, attr, (Element)obj, (Element)value);

						//
						// Build the write portion of the command
						//

						newCommand.addChild(seq+".component", attr.getChild("component"));
						// The command and handlerData use the same sequence numbers, so entry n in
						// the response lines up with entry n here.
						newCommand.addChild(seq+".variableId", attr.getChild("variableId"));
						newCommand.addChild(seq+".data", data);

						//
						// Build information required if a response is received
						//

						handlerData.addChild(seq+".component", attr.getChild("component"));
						handlerData.addChild(seq+".variableId", attr.getChild("variableId"));
						if (cmdName.equals("IndexedAdapterVariables")) {
							// One IntegerElem instance is shared by the command and handlerData.
							Element indexElem = (Element)new IntegerElem(indexVal);

							newCommand.addChild(seq+".index", indexElem); 
							handlerData.addChild(seq+".index", indexElem);
						}
						seq++;
					}
				}
				catch (NoSuchElementException e) {
					; // oops, that not it. 
				}
			}
		}

		return newCommand;
	}

    //
    // Indexed read if any of the components are indexed
    // Long read if any of the components are > 255 bytes
    // Simple read if no components use indexing and all components are less than 256 bytes.
    //
    private String findNavmCommandType(Element device, Element navm) {
        // Indexed returns as soon as it is found. Long is only remembered, because a later indexed
        // entry still takes precedence.
        String result = "AdapterVariables";

        for (ElementIterator i = navm.iterator(); i.hasNext(); i.next()) {
            try {
                //
                // Break out component, variableId, and maybe index number
                // 
                StringTokenizer st = new StringTokenizer(i.nextName(), ".");
                String nm = st.nextToken();
                //
                // Find the attribute
                //
                Element attr = _processNavm.findAttributeByName(device, nm, "R");
                String type  = attr.getChild("type").stringValue();
                int    size  = attr.getChild("size").intValue();
                // Any 'I' in the type string marks an indexed variable.
                if (type.indexOf('I') != -1) {
                    return "IndexedAdapterVariables";
                }
                // e.g. size 255 keeps the plain form and size 256 switches to the long form.
                if (size > 255) {
                    result = "LongAdapterVariables";
                }
            }
            catch (NoSuchElementException e) {
                // Names that do not resolve do not affect the choice.
                ;// oops, that not it. 
            }
        }
        return result;
    }
}
