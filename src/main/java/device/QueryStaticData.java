/*
 * Supplies the value choices of one NVRAM variable, named by the constructor argument, and stores
 * the result in the enclosing element under this element's name. It asks the device for English
 * variable info and converts it. On any failure it copies the child of the same name from one
 * level further out.
 */
package device;

import core.CompositeElem;
import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import util.ObjectModel;

public class QueryStaticData
	extends LazyEvalElem
{
	String _variable = null;
	
	public Element eval(Element object, ListElem args)
		throws ObjectStoreException
	{
		Element device = ObjectModel.getDevice(object);
		String key = getName();
		Element enclosure = ((CompositeElem)object).getEnclosure();
		Element variableInfo = null;
		try
		{
			variableInfo = convertNvramInfo(
				ObjectStore.callMethod(device, "_getAllPossibleNvramVariableInfo", 
					new ListElem()
						.add("English")
						.add(_variable))
				.getChild(_variable));
		}
		catch (Exception e)
		{
			variableInfo = ((CompositeElem)enclosure)
				.getEnclosure().getChild(key);
		}
		enclosure.addChild(
			key,
			variableInfo);
		return variableInfo;
	}
	
	/**
	 * Turns numbered pairs into a map keyed by value: "0.value" = 1 and "0.text" = Tray give 1 →
	 * Tray. It stops at the first missing index.
	 */
	private Element convertNvramInfo(Element originalVariableInfo)
	{		
		Element newVariableInfo = new MapElem();

		// Reads the numbered value/text pairs until one is missing.
		try 
		{
			int i = 0;
			while (true)
			{
				newVariableInfo.addChild(
					originalVariableInfo.getChild(i+".value").stringValue(),
					originalVariableInfo.getChild(i+".text"));
				i++;
			}
		}
		catch (NoSuchElementException e)
		{
			return newVariableInfo;
		}
	}
	
	public QueryStaticData(ListElem args)
	{
		try
		{
			_variable = args.getChild(0).stringValue();
		}
		catch (Exception e)
		{
		}
	}
}
