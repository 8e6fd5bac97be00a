/*
 * Builds a graphic id name for an output bin from the device in the first argument and the output
 * name in the second. It follows the named output's optionId to that option's type, maps the type
 * through the device's _outputTypes, and appends the result to the location id fixed at
 * construction.
 */
package graphics;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.OperationElem;
import core.StringElem;

/**
 * Converts output location name to <OutputId><type> based on the output option type.
 */
public class OutputLocationType extends OperationElem
{
    private static final String _errmsg = 
        "graphics.LocationType:: Unable to resolve ";
    private String _locationId;

    public Element eval(Element device, ListElem args)
    {
        String typeName = "";
        Element context;
        String outputName;

        context = args.getChild(0);
        outputName = args.getChild(1).stringValue();

        Element outputConfig = context.getChild("configuration").getChild("outputs");
        try {
            Element outputInName = outputConfig.getChild("name").getChild(outputName);
            String optionId = outputInName.getChild("optionId").stringValue();
            Element options = outputConfig.getChild("options");
            Element locationOption = options.getChild("id").getChild(optionId);
            String type = locationOption.getChild("type").stringValue();
            Element outputTypes = context.getChild("_outputTypes");
            typeName = (outputTypes.getChild(type)).stringValue(); 
            
        } catch (NoSuchElementException ex) {
            // Any missing link in that chain yields an empty string rather than the bare location
            // id.
            return new StringElem("");
        }
         
        return new StringElem(_locationId + typeName);

    }

    public OutputLocationType(ListElem sources) 
    {
        // getChild leaves sources unchanged, so the location id remains the first element of the
        // list.
        _locationId = sources.getChild(0).stringValue();
    }
}
