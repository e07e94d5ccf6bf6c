// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter.core;

/**
 * An adapter as the server runs it: init, fill the configuration bean, call an operation, cleanup.
 */
public interface Adapter {
	void init(Status status, long actionId) throws AdapterException;

	Object getConfigurationBean() throws AdapterException;

	void cleanup() throws AdapterException;
}
