import java.sql.Connection;
import java.sql.DriverManager;

import com.caltaza.unitest.UniTestCase;

/**
 * Records the red fruit and the price of lemon on the first run, with an XML copy; compares them
 * on later runs.
 */
public class FruitTest extends UniTestCase {
    private Connection conn;

    public FruitTest(String name) {
	super(name);
    }

    protected void setUp() throws Exception {
	super.setUp();
	conn = DriverManager.getConnection("jdbc:h2:mem:");
	conn.createStatement().execute("CREATE TABLE fruit(name VARCHAR(20), colour VARCHAR(20), price INT)");
	conn.createStatement().execute(
	    "INSERT INTO fruit VALUES ('apple', 'red', 120), ('cherry', 'red', 300), ('lemon', 'yellow', 80)");
    }

    protected void tearDown() throws Exception {
	conn.close();
	super.tearDown();
    }

    public void testFruit() throws Exception {
	isSave = true;
	String[] red = getOneColumn(conn, "fruit.names", new String[] {"red"});
	assertEquals(2, red.length);
	assertFileMatch("red fruit differ", red);
	assertFileMatch("price of lemon differs", getString(conn, "fruit.price", new String[] {"lemon"}));
    }
}
