/*
 * A migration task that does nothing; migrate ignores its arguments.
 */
package migration;

public class Test implements Migrate
{
	public void migrate( String task, String newVersion, String oldVersion, String platform )

	{
	}

}
