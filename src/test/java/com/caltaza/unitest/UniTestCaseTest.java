/*
 * Points utest.dir at a new temporary directory under target before each test and restores the old
 * value afterwards, then runs methods of the nested Golden case by name through a TestResult. The
 * static value carries the data from each test into Golden. The first run of testMatch records a
 * file under data, and later runs compare against it and fail on a mismatch.
 */
package com.caltaza.unitest;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;

import junit.framework.TestCase;
import junit.framework.TestResult;

/**
 * Runs Golden, a UniTestCase as a user writes one, against a fresh utest.dir under target/.
 */
public class UniTestCaseTest extends TestCase {
    /** What Golden records or compares. */
    static Object value;

    public static class Golden extends UniTestCase {
	public Golden(String name) {
	    super(name);
	}

	public void testMatch() {
	    assertFileMatch("value differs", value);
	}

	public void testSave() {
	    isSave = true;
	    assertFileMatch("value differs", value);
	}

	public void testNothing() {
	}
    }

    private File dir;
    /**
     * Read once per instance, before setUp has changed the property, so tearDown can put the
     * earlier value back.
     */
    private String utestDir = System.getProperty("utest.dir");

    protected void setUp() throws Exception {
	dir = Files.createTempDirectory(new File("target").toPath(), "utest").toFile();
	System.setProperty("utest.dir", dir.getPath());
    }

    protected void tearDown() {
	System.setProperty("utest.dir", utestDir);
    }

    private TestResult run(String method) {
	TestResult result = new TestResult();
	new Golden(method).run(result);
	return result;
    }

    private File golden(String method) {
	// The package becomes directories and the binary class name keeps its $, followed by the
	// method name.
	return new File(dir, "data/com/caltaza/unitest/UniTestCaseTest$Golden/" + method);
    }

    public void testRecord() throws Exception {
	value = new Object[] {"a", new Object[] {"b", Integer.valueOf(1)}};
	assertTrue(run("testMatch").wasSuccessful());
	ObjectInputStream in = new ObjectInputStream(new FileInputStream(golden("testMatch")));
	assertTrue(UniTestCase.compare(value, in.readObject()));
	// The stream holds the recorded value, then a Finish object that marks its end.
	assertTrue(in.readObject() instanceof Finish);
	in.close();

	assertTrue(run("testNothing").wasSuccessful());
	// A method that never calls assertFileMatch leaves no file behind.
	assertFalse(golden("testNothing").exists());
    }

    public void testCompare() {
	value = new Object[] {"a", new Object[] {"b"}};
	// The first run records; the second run passes with an equal value held in a different array.
	run("testMatch");
	value = new Object[] {"a", new Object[] {"b"}};
	assertTrue(run("testMatch").wasSuccessful());

	value = new Object[] {"a", new Object[] {"c"}};
	TestResult result = run("testMatch");
	assertEquals(1, result.failureCount());
	assertEquals("value differs", ((junit.framework.TestFailure) result.failures().nextElement()).thrownException().getMessage());
	// A failed comparison keeps the recorded file instead of replacing it.
	assertTrue(golden("testMatch").exists());

	value = new int[] {1, 2};
	assertTrue(run("testSave").wasSuccessful());
	// With isSave set, a second run of the same int array passes, and the changed array below
	// fails once.
	assertTrue(run("testSave").wasSuccessful());
	value = new int[] {1, 3};
	assertEquals(1, run("testSave").failureCount());
    }

    public void testXmlCopy() throws Exception {
	value = new Object[] {"a", Integer.valueOf(7)};
	assertTrue(run("testSave").wasSuccessful());
	// The XML copy sits next to the golden file, named with .xml appended.
	String xml = new String(Files.readAllBytes(new File(golden("testSave") + ".xml").toPath()), "UTF-8");
	assertTrue(xml, xml.matches("(?s)<\\?xml.*<container>\\s*<array>\\s*<string>a</string><integer>7</integer>\\s*</array>\\s*</container>\\s*"));
    }

    public void testPlainFileInTheWayFailsSetUp() throws Exception {
	// A plain file named data stands where the directory must go, so the run ends in an error
	// rather than a failure.
	assertTrue(new File(dir, "data").createNewFile());
	assertEquals(1, run("testMatch").errorCount());
    }
}
