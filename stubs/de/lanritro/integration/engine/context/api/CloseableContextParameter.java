// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.engine.context.api;

/**
 * A value in the engine context that holds a resource to close.
 */
public interface CloseableContextParameter {
	void close();
}
