package com.caltaza.common.db.sqlbundle;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Maps a connection to its DBType by the database product name its driver reports, lower-cased
 * with anything but letters and digits left out: "H2" gives h2, "PostgreSQL" gives postgresql.
 */
public class SimpleDBTypeMapper {
    public static DBType getDBType(Connection conn) throws SQLException {
	String product = conn.getMetaData().getDatabaseProductName();
	return new DBType(product.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
    }
}
