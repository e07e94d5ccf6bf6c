/*
 * Maps action names to prototype commands and hands out a fresh copy per request:
 * createIMAPCommand looks up the prototype, clones it through cloneCommand, then injects the
 * configuration and its engine context, so the prototypes themselves are never configured or
 * executed.
 */
package de.lanritro.integration.adapter.imap.commands;

import de.lanritro.integration.adapter.imap.ConfigurationBean;

import java.util.Hashtable;
import java.util.Map;

public class CommandFactory {
	
	private static final Map<String,CommandBaseWithStoreSupport> COMMAND_PROTOTYPES = new Hashtable<String,CommandBaseWithStoreSupport>();

	static{
		COMMAND_PROTOTYPES.put("receiveMessage", new ReceiveCommand());
		COMMAND_PROTOTYPES.put("receiveEMLMessage", new ReceiveEMLCommand());
		COMMAND_PROTOTYPES.put("listMessages", new ListMessagesCommand());
		COMMAND_PROTOTYPES.put("copyMessage", new CopyMessageCommand());
		COMMAND_PROTOTYPES.put("deleteMessage", new DeleteMessageCommand());
		COMMAND_PROTOTYPES.put("moveMessage", new MoveCommand());
		COMMAND_PROTOTYPES.put("setFlag", new SetFlagCommand());
	}
	
	private CommandFactory(){};
	
	public static final Command createIMAPCommand(String action, ConfigurationBean config)
			throws de.lanritro.integration.adapter.exceptions.UnsupportedOperationException
	{
		// An unknown name throws UnsupportedOperationException; a null name makes Hashtable throw
		// NullPointerException instead.
		Command cmd = COMMAND_PROTOTYPES.get(action);
		if(cmd == null)
		{
			throw new de.lanritro.integration.adapter.exceptions.UnsupportedOperationException(action);
		}
		Command clonedCmd = cmd.cloneCommand();
		clonedCmd.setConfigurationBean(config);
		clonedCmd.setEngineContext(config.getEngineCTX());
		return clonedCmd;
		
	}
}
