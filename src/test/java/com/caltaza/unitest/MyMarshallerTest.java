/*
 * Marshals a nested array into a string and checks the XML with whitespace stripped: a container
 * root, each array tagged with its size, and each element tagged by its type.
 */
package com.caltaza.unitest;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.TestCase;

public class MyMarshallerTest extends TestCase {
    public void testNestedArray() throws Exception {
	StringWriter out = new StringWriter();
	PrintWriter writer = new PrintWriter(out);
	CactusTestCase.MyMarshaller marshaller = new CactusTestCase.MyMarshaller(writer);
	marshaller.startDocument();
	marshaller.marshal(new Object[] {"a", new Object[] {Integer.valueOf(7)}});
	marshaller.endDocument();
	String xml = out.toString().replaceAll("\\s+", "");
	assertEquals("<?xmlversion='1.0'?><container><arraysize=\"2\"><string>a</string>"
	    + "<arraysize=\"1\"><integer>7</integer></array></array></container>", xml);
	// The print after endDocument sets the error flag, so endDocument has closed the PrintWriter.
	writer.print("more");
	assertTrue(writer.checkError());
    }
}
