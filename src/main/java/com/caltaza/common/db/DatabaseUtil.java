package com.caltaza.common.db;

import com.caltaza.common.db.sqlbundle.SQLResourceBundle;
import com.caltaza.common.db.sqlbundle.SimpleDBTypeMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseUtil {
    /**
     * Bundle that holds the SQL, looked up per database: sql.properties and sql_&lt;type&gt;.properties.
     */
    public static final String SQL_BUNDLE = "sql";

    /**
     * Runs the SQL that sqlkey names in the SQL bundle, with params bound in order.
     *
     * @param params
     *            SQL parameters, or null for none
     */
    public static ResultSet query(Connection conn, String sqlkey, String[] params) throws SQLException {
	String sql = SQLResourceBundle.getSQLBundle(SimpleDBTypeMapper.getDBType(conn), SQL_BUNDLE)
	    .getString(sqlkey);
	PreparedStatement ps = conn.prepareStatement(sql);
	for (int i = 0; params != null && i < params.length; i++) {
	    ps.setString(i + 1, params[i]);
	}
	return ps.executeQuery();
    }
}
