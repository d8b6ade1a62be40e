import java.sql.Connection;
import java.sql.DriverManager;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.cactus.extension.jetty.Jetty5xTestSetup;

import com.caltaza.unitest.CactusTestCase;

/**
 * Runs testPrice inside Jetty 5, started around the suite at cactus.contextURL.
 */
public class FruitContainerTest extends CactusTestCase {
    public FruitContainerTest(String name) {
	super(name);
    }

    public static Test suite() {
	return new Jetty5xTestSetup(new TestSuite(FruitContainerTest.class));
    }

    public void testPrice() throws Exception {
	// With a JNDI provider in the container, look up its resources through m_context.
	assertNotNull(m_context);
	System.out.println("In " + request.getRequestURI() + ", JNDI context " + m_context);
	Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
	conn.createStatement().execute("CREATE TABLE fruit(name VARCHAR(20), price INT)");
	conn.createStatement().execute("INSERT INTO fruit VALUES ('apple', 120)");
	assertEquals("120", getString(conn, "fruit.price", new String[] {"apple"}));
	conn.close();
    }
}
