/*
 * Signals NPA data whose version is not supported; the message prefix names that case.
 */
package commands;

class UnknownVersionException extends Exception 
{		
	UnknownVersionException()
	{
		super();
	}
		
	UnknownVersionException(String s)
	{
		super("Unsupported version found in NPA data: " + s);
	}
}
