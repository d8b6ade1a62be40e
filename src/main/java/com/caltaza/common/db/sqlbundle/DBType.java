package com.caltaza.common.db.sqlbundle;

/**
 * The kind of database a connection talks to, such as "h2" or "postgresql". Its name picks the
 * per-database variant of an SQL bundle.
 */
public class DBType {
    private final String name;

    public DBType(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }
}
