package service;

import purple.Main;

/**
 * Entry point that starts and stops the Granite Service.
 */
public class GraniteService
{
	/**
	 *  Runs the Granite Service's start code.
	 *  @exception Exception
	 */
	public static void startup( String[] s ) throws Exception
	{
		Main.startup();
		System.out.println("Granite Service running.");
	}

	/**
	 *  Causes the Granite Service to quit its running processes and end.
	 *  @exception Exception
	 */
	public static void shutdown( String[] s ) throws Exception
	{
		// Printed before Main.shutdown, so it appears even if shutdown throws.
		System.out.println("Granite Service terminating.");
		Main.shutdown();
	}

	/**
	 *  Starts the Granite Service.
	 */
	public static void main(String[] args) throws Exception
	{
		// Arguments are passed on, but startup does not use them.
		startup(args);
	}
}
