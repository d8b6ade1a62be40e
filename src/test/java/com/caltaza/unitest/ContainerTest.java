/*
 * Checks, inside the container, that the request has a session and the JNDI context is set, that
 * the SQL helpers read the H2 variant of the bundle and return column values, that getString
 * refuses a query yielding two rows, and that compare descends into nested arrays.
 */
package com.caltaza.unitest;

import java.sql.Connection;
import java.sql.DriverManager;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.cactus.extension.jetty.Jetty5xTestSetup;

/**
 * A CactusTestCase whose methods run inside Jetty 5, at cactus.contextURL.
 */
public class ContainerTest extends CactusTestCase {
    public ContainerTest(String name) {
	super(name);
    }

    public static Test suite() {
	return new Jetty5xTestSetup(new TestSuite(ContainerTest.class));
    }

    public void testContext() {
	assertNotNull(request.getSession());
	assertNotNull(m_context);
    }

    public void testSql() throws Exception {
	Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
	// Builds and fills the table in one statement, naming the columns of the VALUES list through
	// the alias f(name, colour).
	conn.createStatement().execute(
	    "CREATE TABLE fruit AS SELECT * FROM (VALUES ('apple', 'red'), ('plum', 'red')) f(name, colour)");
	assertEquals("SELECT 'h2'", getSQLBundle(conn, "sql").getString("database"));
	// Index 1 holding plum relies on the bundled query returning the rows in insertion order.
	assertEquals("plum", getOneColumn(conn, "fruit.names", new String[] {"red"})[1]);
	try {
	    // Both rows are red, so the query yields two rows and getString is expected to throw.
	    getString(conn, "fruit.names", new String[] {"red"});
	    fail();
	} catch (RuntimeException x) {
	    assertTrue(x.getMessage().endsWith("for the query fruit.names."));
	}
	conn.close();
    }

    public void testCompare() {
	// The arrays differ only in the inner element, so compare has to recurse into nested arrays to
	// tell them apart.
	assertTrue(compare(new Object[] {"a", new Object[] {"b"}}, new Object[] {"a", new Object[] {"b"}}));
	assertFalse(compare(new Object[] {"a", new Object[] {"b"}}, new Object[] {"a", new Object[] {"c"}}));
    }
}
