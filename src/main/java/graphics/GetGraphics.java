package graphics;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.ObjectStore;
import core.OperationElem;

import java.io.InputStream;

import logging.Severity;
import logging.log;

import util.Input;

/**
 * Returns the map given the map ImageId.
 */
public class GetGraphics extends OperationElem
{
    /**
     * Returns the map ImageId
     */
    public Element eval(Element device, ListElem args) 
    {
        // Argument 0 is the key into _graphics. Its value maps ImageIds to resource paths, or is a
        // plain list of paths.
        String id = args.getChild(0).stringValue();
        // Look up the attribute containing the graphic path given the id.
        Element filenames = ObjectStore.getAttribute("_graphics", id);
        Element map = new MapElem();
        ElementIterator i = filenames.iterator();
        while (i.hasNext()) {
            String key = i.nextName();
            String filename = i.next().stringValue();
            // If _graphics is a ListElem, the ImageId is taken from the graphic path
            if (filenames instanceof ListElem) {
                key = filename;
            }
            try {
                // Paths resolve relative to this class's package unless they start with "/". A
                // missing resource yields null here and ends in the catch below. That entry is
                // logged and left out; the others still load.
                InputStream in = getClass().getResourceAsStream(filename);
                byte[] data;
                try {
                    data = Input.readFully(in);
                } finally {
                    in.close();
                }
                // Each value holds the whole file's bytes.
                map.addChild(new ObjectElem(data), key);
            } catch (Exception e) {
                log.write("graphics.file", Severity.WARNING, "graphics.GetGraphics", e);
            }
        }
        return map;
    }
}
