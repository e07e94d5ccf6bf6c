/*
 * Contract for one IMAP action: callers inject configuration and engine context, call execute,
 * then read the status and result; cloneCommand yields a fresh instance.
 */
package de.lanritro.integration.adapter.imap.commands;

import de.lanritro.integration.adapter.imap.ConfigurationBean;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.util.x4documents.X4Document;

public interface Command extends Cloneable{

	public void setConfigurationBean(ConfigurationBean bean);
	public void setEngineContext(EngineContext ctx);
	public void execute();
	public X4Document getResult();
	public int getStatus();
	public Command cloneCommand();
}
