package ixraVik;

/**
 * Thrown to indicate a failure while handling a flash file.
 **/
public class FlashFileException extends RuntimeException
{
	/**
	 * Unchecked, so getters can throw it without declaring it; FlashResources catches it per
	 * field.
	 */
	public FlashFileException()
	{
		super();
	}
	
	public FlashFileException( String message )
	{
		super( message );
	}
}
