/*
 * Kept at runtime so fields can be read by reflection; it applies to fields only.
 */
package ru.draralix.entities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an entity field that a list can be sorted by; description() names it to the user. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TTField {
	String description();
}
