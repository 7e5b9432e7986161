/*
 * Exposes the package's custom C2D_MESSAGE permission name as a string constant.
 */
package ru.draralix.android;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "ru.draralix.android.permission.C2D_MESSAGE";
	}
}
