// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a configuration bean as a parameter; its id is the field name unless
 * {@link AdapterParameterIdOverride} gives another.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdapterParameter {
	AdapterParameterDataType dataType();

	String displayName();

	String description();

	boolean optional();

	String defaultValue() default "";
}
