/*
 * Turns a semantic graphic id name into a graphic id element for a device. The private get looks
 * the name up in the device's _graphicIds map with optional arguments. On a miss it reads the
 * same-named static primitive field of graphics.GraphicIds by reflection and caches that value in
 * the map. If neither resolves, it logs a warning and resolves IDO_NONE instead. The public
 * overloads build the argument list from the device followed by one or two strings.
 */
package graphics;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.ValueConversionException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Hashtable;

import logging.Severity;
import logging.log;

/**
 * Resolves semantic graphicId to graphicId.
 */
public class GetGraphicId
{
    private static final String _errmsg1 = 
        "graphics.GetGraphicId:: Unable to resolve ";
    private static final String _errmsg2 = 
        "graphics.GetGraphicId:: GraphicId not defined ";
    private static final String _infomsg1 = 
        "graphics.GetGraphicId:: GraphicId returned as ";
    private static final String _infomsg2 = 
        "graphics.GetGraphicId:: GraphicId resolved as ";

    private static ClassIntFieldReflection _classReflection;

    static {
        try {
            _classReflection = new ClassIntFieldReflection(Class.forName("graphics.GraphicIds"));
        }
        catch(ClassNotFoundException cnfe) {
        }
    }

    /**
     * Resolves semantic graphicId to graphicId.
     */
    private static Element get(String id, Element device, ListElem args)
    {
        Element returnValue;
        Element context;

        context = device;

        Element graphicIds = context.getChild("_graphicIds");

        try {
            // args is null for the two-parameter overload and otherwise starts with the device,
            // followed by the caller's strings.
            returnValue = graphicIds.getChild(id, args);
        }
        catch(NoSuchElementException nsee1) {
            try {
                returnValue = new IntegerElem(_classReflection.getIntValue(id));
                // now cache this in case we parsed an input containing '#'
                graphicIds.addChild(returnValue, id);
            }
            catch(ObjectStoreException e) {
                log.write("graphics", Severity.WARNING, 
                    _errmsg1 + id);
                // The fallback lookup passes no arguments.
                return get("IDO_NONE", device, (ListElem)null);
            }
        }
        
        return returnValue;
    }

    public static Element get(String id, Element device)
    {
        return get(id, device, (ListElem)null);
    }
    
    public static Element get(String id, Element device, String value)
    {
        return get(id, device, new ListElem().add(device).add(value));
    }

    public static Element get(String id,
                              Element device, 
                              String arg1,
                              String arg2)
    {
        return get(id, device,
                   new ListElem().add(device).add(arg1).add(arg2));
    }

    /**
     * Indexes a class's public fields by name. getIntValue reads a static primitive field as an
     * int; unknown or non-primitive names raise NoSuchElementException, and an inaccessible field
     * raises ValueConversionException.
     */
    private static class ClassIntFieldReflection {
        private Hashtable _fields;

        public int getIntValue(String id) throws NoSuchElementException,
            ValueConversionException 
        {
            Field field = (Field) _fields.get(id);
            if (field != null && field.getType().isPrimitive()) {
                try {
                    return field.getInt(null);
                }
                catch(IllegalAccessException iae) {
                    throw new ValueConversionException(id);
                }
            }
            else {
                throw new NoSuchElementException(id);
            }
        }

        public ClassIntFieldReflection(Class cls) {
            _fields = new Hashtable(7);
            try {
                // A SecurityException from getFields leaves the table empty, so every later lookup
                // reports no such element.
                Field fields[] = cls.getFields();
                int numFields = Array.getLength(fields);
                for(int i = 0; i < numFields; i++) {
                    _fields.put(fields[i].getName(), fields[i]);
                }
            }
            catch(java.lang.SecurityException se) {
            }
        }
    }
}
