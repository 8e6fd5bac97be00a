/*
 * Runs upgrade tasks when the stored data was recorded under a different version than the running
 * one. The outer element loads a nested command class by name and forwards eval to it. Migrate
 * compares the recorded version with the running version. If the recorded one is newer, it moves
 * the data directory aside. If it is older and data exists, it backs the directory up and runs the
 * task classes listed in migration.properties, copying the backup back if a task fails. Both
 * versions and the platform are read once, when Migrate is loaded.
 */
package migration;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import util.Parameter;
import util.Parse;

public class Migration extends OperationElem {

	public Migration( ListElem data )
	{
		try
		{
			String command = data.getChild(0).stringValue();

			// The first child names a nested class, so a command of Migrate loads
			// migration.Migration$Migrate; any lookup, cast or instantiation failure surfaces as
			// an ObjectStoreException.
			_command = (Command)(Class.forName( "migration.Migration$"+command ).newInstance());
		}
		catch (Exception e)
		{
			throw new ObjectStoreException( "Migration.Migration()", e );
		}

	}
	public Element eval(Element target, ListElem params) throws ObjectStoreException
	{
		return _command.eval(target,params);
	}

	private Command _command;

	private interface Command
	{
		public Element eval(Element target, ListElem params) throws ObjectStoreException;
	}

	public static class Migrate implements Command
	{
		public static final String getPlatform()
		{
			//Determine which platform we are on.
			String osName = System.getProperty("os.name");

			// Only prefixes are checked, and both are configurable: with the defaults, Windows 10
			// gives Windows NT, Mac OS X gives Mac OS, and Linux falls back to UNIX.
			if (osName.startsWith(Parameter.get("WindowsOSNameStartsWith","Windows")))
				return "Windows NT";
			else if (osName.startsWith(Parameter.get("MacOSNameStartsWith","Mac")))
				return "Mac OS";
			else
				return "UNIX";
		}

		public Element eval(Element target, ListElem params) throws ObjectStoreException
		{
			// Pre-migration tasks run on every call and outside the restore handler, so a failure
			// here propagates before any backup is taken.
			processTaskInOrder(_migrationTask.getProperty("_preMigrationOrder"));

			// Equal versions, or versions whose comparison throws NumberFormatException, take
			// neither branch, so only the parameters are rewritten.
			if( isDownLevel() )
			{
				moveDataDirectory();
			}
			else if( isMigrationNeeded() )
			{
				// The backup must be complete before any task runs, because the catch below copies
				// it back over the data directory.
				backupDataDirectory();
				try
				{
					processTaskInOrder(_migrationTask.getProperty("_migrationOrder"));
				}
				catch (ObjectStoreException ose)
				{
					// put the data back as it was, so the next start migrates it again from its backup
					String dataDir = Parameter.get("directories.dataDir");
					new CopyDirectory(dataDir+".backup", dataDir, true).copyDir();
					throw ose;
				}
			}

			updateParameters();

			return NullElem.getInstance();
		}

		private boolean isDownLevel()
		{
			boolean downLevelVersion = false;

			try
			{
				// A positive comparison of recorded against running version counts as down-level.
				if (Parse.compareJavaVersionStrings(_migratedVersion.stringValue(), _graniteVersion.stringValue()) > 0)
					downLevelVersion = true;
			}
			catch (java.lang.NumberFormatException nfe)
			{
			}

			return downLevelVersion;
		}
		private boolean isMigrationNeeded()
		{
			boolean needsMigration = false;

			try
			{
				// A negative comparison is not enough: the data directory must also hold
				// mvserver.properties.
				if (Parse.compareJavaVersionStrings(_migratedVersion.stringValue(), _graniteVersion.stringValue()) < 0)
					if (doesDataExist())
						needsMigration = true;
			}
			catch (java.lang.NumberFormatException nfe)
			{
			}

			return needsMigration;
		}
		private boolean doesDataExist()
		{
			StringBuffer sbDataFilePath = new StringBuffer();

			sbDataFilePath.append(Parameter.get("directories.dataDir"));
			sbDataFilePath.append(File.separator);
			sbDataFilePath.append("mvserver.properties");

			File serverProperties = new File(sbDataFilePath.toString());

			return serverProperties.exists();
		}
		private void updateParameters()
		{
			Parameter.set("migration.migrated", "true");
			Parameter.set("migration.version", _graniteVersion.stringValue());
		}
		private void backupDataDirectory()
		{
			String dataDir = Parameter.get("directories.dataDir");
			CopyDirectory cpDir = new CopyDirectory(dataDir, dataDir+".backup", true);
			cpDir.copyDir();
		}
		private void moveDataDirectory()
		{
			String dataDir = Parameter.get("directories.dataDir");
			CopyDirectory cpDir = new CopyDirectory(dataDir, dataDir+".backup", true);
			cpDir.moveDir();
		}
		private void processTaskInOrder(String taskOrdering)
		{
			try
			{
				StringTokenizer st = new StringTokenizer(taskOrdering, ",");
				String currentTask = null;

				while(st.hasMoreTokens())
				{
					currentTask = st.nextToken().trim();
					processTask(currentTask,_migrationTask.getProperty(currentTask));
				}
			}
			catch (ObjectStoreException ose)
			{
				// Task failures are rethrown so eval can restore the backup; any other exception,
				// for instance a missing ordering property, ends the loop silently and skips the
				// remaining tasks.
				throw ose;
			}
			catch (java.lang.Exception e)
			{
			}
		}
		private void processTask(String task, String migrateClassName)
		{
			try
			{
				// The class named under the task key must implement migration.Migrate; a missing
				// property or unknown class is wrapped like a failing migrate call.
				migration.Migrate migrateClass = (migration.Migrate)(Class.forName(migrateClassName).newInstance());

				migrateClass.migrate(task, _graniteVersion.stringValue(), _migratedVersion.stringValue(),_platform);
			}
			catch (java.lang.Exception e)
			{
				throw new ObjectStoreException( "Migration.Migrate.processTask()", e );
			}
		}

		private static final Properties _migrationTask = new Properties();

		static
		{
			String migrationTaskPropsFile = "migration/migration.properties";
			try
			{
				_migrationTask.load(ClassLoader.getSystemResourceAsStream(migrationTaskPropsFile));
			}
			catch(IOException ioe)
			{
			}

			_graniteVersion = ObjectStore.getAttribute("version.granite");
			// These are fixed at class load, so updateParameters does not change the version
			// compared against for the rest of the run.
			_migratedVersion = new StringElem(Parameter.get("migration.version"));
			_platform = getPlatform();
		}

		private static final Element _graniteVersion ;
		private static final Element _migratedVersion ;
		private static final String _platform;
	};
}
