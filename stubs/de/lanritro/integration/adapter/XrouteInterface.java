// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter;

import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Map;

/**
 * An adapter of the older kind: init, then execute with all parameters, the action and the input
 * in one map, then the status.
 */
public interface XrouteInterface {
	void init();

	X4Document execute(Map<String, Object> params);

	int getStatus();
}
