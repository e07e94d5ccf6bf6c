// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter.core;

import de.lanritro.integration.engine.context.api.EngineContext;

/**
 * Gives an adapter the engine context of the process that runs on this thread.
 */
public final class ProcessContext {

	private static final ThreadLocal<EngineContext> ENGINE_CONTEXT = new ThreadLocal<EngineContext>();

	private ProcessContext() {
	}

	public static EngineContext getEngineContext() {
		return ENGINE_CONTEXT.get();
	}

	/**
	 * Set by the server before it runs a process's actions on this thread.
	 */
	public static void setEngineContext(EngineContext context) {
		ENGINE_CONTEXT.set(context);
	}
}
