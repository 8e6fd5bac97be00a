package device.snmpPrinter;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.StringElem;

import transport.rules.CommunicationException;

import util.ObjectModel;

//-------------------------------------------------------------------------------------------------
/**
 *	GenericLazyEval.java
 *
 *	Generic lazy eval node, auto generated nodes will fall back to this node
 *	if it exists.
 */
public class GenericLazyEval
	extends LazyEvalElem
{
//-------------------------------------------------------------------------------------------------
	/**
	 *	Constructs the GenericLazyEval node.
	 *
	 *	@param	args			List containing the following arguments:
	 *
	 *										0		(integer) Depth of the SNMP oid this node will 
	 *												be retrieving.
	 *										1^		(boolean) 'true' if data retrieved from the
	 *												device should be cached.
	 */
	public GenericLazyEval( ListElem args )
	{
		// Argument 0 is required. Argument 1 is optional; without it _isCached keeps its default
		// of true.
		_depth = args.getChild( 0 ).intValue();

		try
		{
			_isCached = args.getChild( 1 ).booleanValue();
		}
		catch( core.NoSuchElementException e )
		{
		}
	}


//-------------------------------------------------------------------------------------------------
	/**
	 *	Performs a query for the given SNMP MIB node.
	 *
	 *	@param	parent			Owner of the lazy eval node.
	 *	@param	args			List containing the following arguments:
	 *
	 *										(no parameters)
	 *
	 *	@return		Element containing value of the MIB node.
	 */
	public Element eval( Element parent, ListElem args )
	{
		Element device = ObjectModel.getDevice(parent);
		String oidName = getName();

		try
		{
			// This node's own name is the key into the device's _parseData.
			Element oidNode = device.getChild( "_parseData" ).getChild( oidName );
			Element returnValue = new StringElem( SnmpParse.parseSnmpValue( device, oidNode, false ) );

			if( _isCached )
			{
				// When caching, the parsed value is stored on the parent under this node's own
				// name.
				parent.addChild( oidName, returnValue );
			}
			
			return returnValue;
		}
		catch( CommunicationException e )
		{
			// Communication errors are rethrown and never cached.
			throw e;
		}
		catch( Exception e )
		{
			if( _isCached )
			{
				// Other failures are cached too, as a missing-value marker under the same name,
				// before NoSuchElementException is thrown.
				parent.addChild( oidName, ExceptionElem.getNoSuchElementException() );
			}

			throw new NoSuchElementException();
		}
	}

//-------------------------------------------------------------------------------------------------


	private int _depth = 0;
	private boolean _isCached = true;
}
