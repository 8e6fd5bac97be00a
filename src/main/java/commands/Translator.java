/*
 * Defines a two-way conversion between commands and management data, each direction also given a
 * caller-supplied config object.
 */
package commands;

import transport.ManagementData;

/**
 * Translates between commands and management data.
 */

public interface Translator
{
	public ManagementData translateCommand(Command command, ManagementData managementData, Object config) throws Exception;
	public Command translateData(Command nullCommand, ManagementData managementData, Object config) throws Exception;
}
