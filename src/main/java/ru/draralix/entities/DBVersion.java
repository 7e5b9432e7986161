/*
 * ORMLite maps this class to rows keyed by id; version is a boxed Long, so a row may hold no
 * version at all.
 */
package ru.draralix.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** The server's database version that the local database holds (one row, id 0). */
@DatabaseTable(tableName = "db_version")
public class DBVersion {

	@DatabaseField(id = true) public int id;
	@DatabaseField public Long version;
}
