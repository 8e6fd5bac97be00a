/*
 * Lazily evaluated element that reloads a properties resource through the system class loader on
 * each evaluation. It returns either one property as a string or all properties as a map.
 * Constructor arguments are the resource name, then optionally a parameter name, a default value
 * and a cache flag. A boolean in the second or third position is taken as the cache flag instead.
 * When caching is on, eval also stores the result as a child of self.
 */
package parameter;

import core.BooleanElem;
import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class GetParameter extends LazyEvalElem
{
    private final String _parameterFileName;
    private String _parameterName = null;
    private String _parameterDefaultValue = null;
    private boolean _cacheParameter = false;

    private Element getParameter()
    throws NoSuchElementException
    {
        // load the properties file named by the first constructor parameter
        Properties properties = new Properties();
        try
        {
            // A missing resource or a failed read leaves the properties empty rather than raising
            // an error.
            InputStream parameterStream = ClassLoader.getSystemResourceAsStream(_parameterFileName);
            if (parameterStream != null)
            {
                properties.load(parameterStream);
            }
        }
        catch (IOException e)
        {
        }

        // With no parameter name, every property is returned as a map, which is empty when the
        // resource could not be loaded.
        if (_parameterName == null)
        {
            MapElem resultMapElem = new MapElem();
            Enumeration enumProperties = properties.propertyNames();
            while (enumProperties.hasMoreElements())
            {
                String tmpParameterName = (String)enumProperties.nextElement();
                String tmpParameterValue = properties.getProperty(tmpParameterName);
                resultMapElem.addChild(tmpParameterName, new StringElem(tmpParameterValue));
            }
            return resultMapElem;
        }
        else
        {
            String parameterValue;
            if (_parameterDefaultValue == null)
            {
                // get property from parameter
                parameterValue = properties.getProperty(_parameterName);
            }
            else
            {
                parameterValue = properties.getProperty(_parameterName, _parameterDefaultValue);
            }
            // No value and no default means the lookup fails with NoSuchElementException naming
            // the parameter.
            if (parameterValue == null)
            {
                throw new NoSuchElementException(_parameterName);
            }

            return new StringElem(parameterValue);
        }
    }

    public Element eval(Element self, ListElem params)
    {
        Element parameter = getParameter();
        if (_cacheParameter == true)
        {
            // cache parameter, use parameter name for ObjectStore
            if (_parameterName == null)
            {
                // With no parameter name, the map is stored under this element's own name.
                self.addChild(getName(), parameter);
            }
            else
            {
                self.addChild(_parameterName, parameter);
            }
        }

        return parameter;
    }

    public GetParameter(ListElem params)
    {
        _parameterFileName = params.getChild(0).stringValue();
        try
        {
            Element secondParam = params.getChild(1);
            // E.g. ("app.properties", true) turns caching on without naming a parameter, so the
            // whole map is returned and cached.
            if (secondParam instanceof BooleanElem)
            {
                _cacheParameter = secondParam.booleanValue();
            }
            else
            {
                _parameterName = secondParam.stringValue();
            }
        }
        catch (NoSuchElementException nsee)
        {
        }
        try
        {
            Element thirdParam = params.getChild(2);
            if (thirdParam instanceof BooleanElem)
            {
                _cacheParameter = thirdParam.booleanValue();
            }
            else
            {
                _parameterDefaultValue = thirdParam.stringValue();
            }
        }
        catch (NoSuchElementException nsee)
        {
        }
        try
        {
            // The fourth argument, when present, is always read as the cache flag and overrides
            // any flag taken from earlier positions.
            _cacheParameter = params.getChild(3).booleanValue();
        }
        catch (NoSuchElementException nsee)
        {
        }
    }
}
