// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter.core;

/**
 * Outcome of one operation: 1 ok, -1 error; adapters may set other values such as 0. An operation
 * that sets nothing has succeeded.
 */
public class Status {

	private int status = 1;

	public void setStatus(int status) {
		this.status = status;
	}

	public void setOk() {
		this.status = 1;
	}

	public void setError() {
		this.status = -1;
	}

	public int getStatus() {
		return status;
	}
}
