/*
 * Exposes seven annotated mailbox operations, and each one follows the same path. It asks
 * CommandFactory for a command by a fixed key, passing the shared configuration bean. It runs the
 * command, copies the command's status into the Status object supplied by init, and returns the
 * command's result document. The incoming document is never handed to a command, so each operation
 * works only from the values held in the bean. init must run before any operation, because the
 * status field is assigned only there.
 */
package de.lanritro.integration.adapter.imap;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.TransferAdapterIcon;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.imap.commands.Command;
import de.lanritro.integration.adapter.imap.commands.CommandFactory;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;

/**
 * Adapter wrapper for IMAP adapter
 *
 */
@RequiresLicense(violationReaction=Reaction.Log)
@AdapterDescription(
        displayName="IMAP",
        category="E-Mail",
        description="Receives, copies, moves or deletes e-mail messages in an IMAP mailbox (Internet Message Access Protocol), sets a flag or lists message headers in an IMAP mailbox folder.",
        configurationBeanClass=ConfigurationBean.class,
        version="1.0.0")
@TransferAdapterIcon
public class Adapter implements de.lanritro.integration.adapter.core.Adapter {
	/**
	 * A single bean per adapter instance: the host fills it through getConfigurationBean, and
	 * every operation hands this same object to its command.
	 */
	private final ConfigurationBean bean = new ConfigurationBean();
	
	/**
	 * Stays null until init assigns it, so an operation called before init fails when it writes
	 * the status.
	 */
	private Status status;
	
	public Adapter() {
		// The engine context is taken once, when the adapter is built, and stored in the bean so
		// that commands can reach it.
		this.bean.setEngineCTX(ProcessContext.getEngineContext());
	}

	@Override
	public void init(Status status, long actionId) {
		this.status = status;
	}
	
	@Override
	public Object getConfigurationBean() {
		return this.bean;
	}

	@Override
	public void cleanup() {
		// nothing to do
	}
	
	@AdapterOperation(name="Receive Message")
	public X4Document doReceiveMessage (X4Document inputDoc) throws de.lanritro.integration.adapter.exceptions.UnsupportedOperationException {
		// The key string alone selects the command; inputDoc is not used here or passed on.
		Command cmd = CommandFactory.createIMAPCommand("receiveMessage", this.bean);
		cmd.execute();
		// The command's status is copied only after execute returns, so the caller's Status
		// reflects the outcome of this run.
		this.status.setStatus(cmd.getStatus());
		return cmd.getResult();
	}
	
	@AdapterOperation(name="Receive EML Message")
	public X4Document doReceiveEMLMessage (X4Document inputDoc) throws de.lanritro.integration.adapter.exceptions.UnsupportedOperationException {
		Command cmd = CommandFactory.createIMAPCommand("receiveEMLMessage", this.bean);
		cmd.execute();
		this.status.setStatus(cmd.getStatus());
		return cmd.getResult();
	}
	
	@AdapterOperation(name="List Messages")
	public X4Document doListMessages (X4Document inputDoc) throws de.lanritro.integration.adapter.exceptions.UnsupportedOperationException {
		Command cmd = CommandFactory.createIMAPCommand("listMessages", this.bean);
		cmd.execute();
		this.status.setStatus(cmd.getStatus());
		return cmd.getResult();
	}
	
	@AdapterOperation(name="Copy Message")
	public X4Document doCopyMessage (X4Document inputDoc) throws de.lanritro.integration.adapter.exceptions.UnsupportedOperationException {
		Command cmd = CommandFactory.createIMAPCommand("copyMessage", this.bean);
		cmd.execute();
		this.status.setStatus(cmd.getStatus());
		return cmd.getResult();
	}
	
	@AdapterOperation(name="Move Message")
	public X4Document doMoveMessage (X4Document inputDoc) throws de.lanritro.integration.adapter.exceptions.UnsupportedOperationException {
		Command cmd = CommandFactory.createIMAPCommand("moveMessage", this.bean);
		cmd.execute();
		this.status.setStatus(cmd.getStatus());
		return cmd.getResult();
	}
	
	@AdapterOperation(name="Delete Message")
	public X4Document doDeleteMessage (X4Document inputDoc) throws de.lanritro.integration.adapter.exceptions.UnsupportedOperationException {
		Command cmd = CommandFactory.createIMAPCommand("deleteMessage", this.bean);
		cmd.execute();
		this.status.setStatus(cmd.getStatus());
		return cmd.getResult();
	}

	@AdapterOperation(name="Set Flag")
	public X4Document doSetFlag (X4Document inputDoc) throws de.lanritro.integration.adapter.exceptions.UnsupportedOperationException {
		// Like the other operations, the flag to set and the target messages can come only from
		// the configuration bean.
		Command cmd = CommandFactory.createIMAPCommand("setFlag", this.bean);
		cmd.execute();
		this.status.setStatus(cmd.getStatus());
		return cmd.getResult();
	}
	

}
