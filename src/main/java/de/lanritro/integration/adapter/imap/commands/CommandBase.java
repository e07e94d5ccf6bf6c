/*
 * Shared state holder for commands: configuration, engine context, result document and status are
 * stored by the setters, and subclasses read them through protected getters while the abstract
 * execute does the work. Status changes only through setStatus, which subclasses call.
 */
package de.lanritro.integration.adapter.imap.commands;

import de.lanritro.integration.adapter.imap.ConfigurationBean;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.x4documents.X4Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommandBase implements Command{

	protected static final Logger LOGGER = LoggerFactory.getLogger(CommandBase.class);

	protected static final ResourceBundle BUNDLE = 
			ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

	/**
	 * Starts at 1, so a command whose execute never calls setStatus reports 1.
	 */
	private int status = 1;

	private EngineContext ctx;

	private ConfigurationBean params;

	private X4Document result;

	@Override
	public void setEngineContext(EngineContext ctx) {
		this.ctx = ctx;
	}

	protected EngineContext getEngineContext()
	{
		return ctx;
	}

	@Override
	public abstract void execute();


	protected void setResult(X4Document result) {
		this.result = result;
	}

	public X4Document getResult()
	{
		return result;
	}

	public int getStatus() {
		return status;
	}

	protected void setStatus(int status)
	{
		this.status = status;
	}

	@Override
	public void setConfigurationBean(ConfigurationBean bean) {
		this.params = bean;
	}

	protected ConfigurationBean getConfigurationBean()
	{
		return this.params;
	}

	public abstract Command cloneCommand();
}
