// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.logging;

/**
 * Label of the action that runs on this thread, for messages.
 */
public final class MDC {

	private static final ThreadLocal<String> ACTION_LABEL = new ThreadLocal<String>();

	private MDC() {
	}

	public static String getActionLabel() {
		return ACTION_LABEL.get();
	}

	/**
	 * Set by the server before it runs an action.
	 */
	public static void setActionLabel(String label) {
		ACTION_LABEL.set(label);
	}
}
