// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs failures of the running action.
 */
public final class LogHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogHelper.class);

	private LogHelper() {
	}

	public static void generalError(Exception e) {
		LOGGER.error("{}: {}", MDC.getActionLabel(), e.toString(), e);
	}
}
