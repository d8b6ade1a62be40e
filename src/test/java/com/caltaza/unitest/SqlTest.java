/*
 * Each test gets a fresh three-row fruit table, which tearDown discards by closing the connection.
 */
package com.caltaza.unitest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ResourceBundle;

/**
 * The SQL helpers against an in-memory H2 database, with the keys of sql.properties and
 * sql_h2.properties in the test resources.
 */
public class SqlTest extends UniTestCase {
    private Connection conn;

    public SqlTest(String name) {
	super(name);
    }

    protected void setUp() throws Exception {
	super.setUp();
	// An unnamed in-memory H2 URL gives this connection its own private database, so tests never
	// see each other's rows.
	conn = DriverManager.getConnection("jdbc:h2:mem:");
	Statement st = conn.createStatement();
	st.execute("CREATE TABLE fruit(name VARCHAR(20), colour VARCHAR(20))");
	st.execute("INSERT INTO fruit VALUES ('apple', 'red'), ('cherry', 'red'), ('lemon', 'yellow')");
    }

    protected void tearDown() throws Exception {
	conn.close();
	super.tearDown();
    }

    public void testSQLBundle() throws Exception {
	ResourceBundle bundle = getSQLBundle(conn, "sql");
	assertEquals("SELECT 'h2'", bundle.getString("database"));
	assertTrue(bundle.getString("fruit.names").startsWith("SELECT name FROM fruit"));
    }

    public void testOneColumnAndString() throws Exception {
	// Two red rows come back as both names, in the order apple then cherry.
	assertTrue(compare(new String[] {"apple", "cherry"}, getOneColumn(conn, "fruit.names", new String[] {"red"})));
	// The value is bound as a parameter rather than pasted into the SQL, so the quotes match no
	// colour and the array is empty.
	assertEquals(0, getOneColumn(conn, "fruit.names", new String[] {"x' OR 'a'='a"}).length);
	assertEquals("lemon", getString(conn, "fruit.names", new String[] {"yellow"}));
	// With null params nothing is bound; the query under "database" yields exactly one row, whose
	// value is h2.
	assertEquals("h2", getString(conn, "database", null));
    }

    public void testStringNeedsOneRow() throws Exception {
	// Red matches two rows and green none, and both must make getString throw with a message
	// ending in the query key.
	String[] colours = {"red", "green"};
	for (int i = 0; i < colours.length; i++) {
	    try {
		getString(conn, "fruit.names", new String[] {colours[i]});
		fail(colours[i]);
	    } catch (RuntimeException x) {
		assertTrue(x.getMessage().endsWith("for the query fruit.names."));
	    }
	}
    }
}
