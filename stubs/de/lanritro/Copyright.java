// Stands in for the integration server's API, which is not part of this project.
package de.lanritro;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Copyright note of a class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Copyright {
	String value();
}
