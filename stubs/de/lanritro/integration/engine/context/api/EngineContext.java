// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.engine.context.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The key/value store of one running process.
 */
public class EngineContext {

	private final long pid;

	private final Map<String, Object> objects = new HashMap<String, Object>();

	public EngineContext(long pid) {
		this.pid = pid;
	}

	public long getPID() {
		return pid;
	}

	public Object getObject(String key) {
		return objects.get(key);
	}

	public void setObject(String key, Object value) {
		objects.put(key, value);
	}

	public void removeObject(String key) {
		objects.remove(key);
	}
}
