package com.normezo.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Groups annotations that are retained at runtime and inherited by subclasses of a marked class.
 */
public interface NormeZoAnnotations
{

	/**
	 * Marks a client class for which the SDK should not invoke events.
	 */
	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface NormeZoDontInvokeEventsForListener
	{

	}

	/**
	 * Marks a client class for which no behavior analytics should be collected.
	 */
	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface NormeZoDontCollectAnalyticsOnListener
	{

	}

}
