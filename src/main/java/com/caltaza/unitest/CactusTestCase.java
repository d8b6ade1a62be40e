/*
 * A base class for Cactus server-side tests. setUp configures log4j from the classpath
 * log4j.properties and then opens a JNDI InitialContext in m_context, and tearDown closes that
 * context before the parent teardown runs. The helpers run SQL-keyed queries through DatabaseUtil,
 * collect the first column as strings, and compare arrays deeply. The nested marshaller writes
 * objects as XML fragments inside one container element.
 */
package com.caltaza.unitest;

import com.caltaza.common.db.DatabaseUtil;
import com.caltaza.common.db.sqlbundle.DBType;
import com.caltaza.common.db.sqlbundle.SQLResourceBundle;
import com.caltaza.common.db.sqlbundle.SimpleDBTypeMapper;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.naming.Context;

import org.apache.cactus.ServletTestCase;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public class CactusTestCase extends ServletTestCase {
    private static final String EJB_CONFIG_PATH = "/ejb";

    /**
     * Jndi の Context
     */
    protected Context m_context = null;

    /**
     * Castor marshaller sharing one writer across many objects: call startDocument, then marshal
     * once per object, then endDocument.
     */
    static class MyMarshaller extends Marshaller{
	PrintWriter writer =null;

	MyMarshaller(PrintWriter writer) throws java.io.IOException {
	    super(writer);
	    this.writer = writer;
	    // With document mode off, each marshal call writes only the element and no XML
	    // declaration, so the fragments fit inside the single container.
	    super.setMarshalAsDocument(false);
	}

	public void marshal(Object o) throws MarshalException, ValidationException {
	    // Primitive arrays such as int[] are written element by element, as object arrays are.
	    if (o.getClass().isArray()) {
		// Recursion expands nested arrays, e.g. int[][]{{1,2}} yields array size="1" wrapping
		// array size="2" with two elements.
		int length = java.lang.reflect.Array.getLength(o);
		writer.println("<array size=\"" + length + "\">");

		for (int i = 0; i < length; i++) {
		    marshal(java.lang.reflect.Array.get(o,i));
		}
		writer.println();
		writer.write("</array>");
	    } else {
		super.marshal(o);
	    }
	    // Each top-level object or array ends on its own line.
	    writer.println();
	}

        void startDocument() {
            writer.println("<?xml version='1.0'?>");
            writer.println("<container>");
        }

        void endDocument() {
            writer.println("</container>");
            writer.flush();
            // endDocument closes the writer, so no marshal call may follow it.
            writer.close();
        }
    }

    protected CactusTestCase(String name) {
	super(name);
    }

    protected void setUp() throws Exception {
	// Logging is configured before the JNDI context is created.
	initialize();
	m_context = getInitialContext();
    }

    protected void tearDown() throws Exception {
	if (m_context != null) {
	    m_context.close();
	    // Cleared so a repeated tearDown does not close the context twice.
	    m_context = null;
	}

	super.tearDown();
    }

    protected ResourceBundle getSQLBundle(Connection conn, String bundleName) throws SQLException {
	// The connection's database type selects which variant of the named bundle is loaded.
	DBType dbtype = SimpleDBTypeMapper.getDBType(conn);
	return SQLResourceBundle.getSQLBundle(dbtype,bundleName);
    }


    /**
     * SQLキーを用い、データベースからStringを1つ取得
     *
     * @param conn
     *            コネクション
     * @param sqlkey
     *            SQLキー
     * @param params
     *            SQLパラメータ
     * @return 取得結果のString
     */
    protected String getString(Connection conn, String sqlkey, String params[])
	    throws Exception {

	// Any row count other than one throws, including zero rows.
	String[] values =  getOneColumn(conn, sqlkey, params);
	if (values.length != 1) {
	    throw new RuntimeException(
		    "The number of rows retrieved is greater than 1 for the query "
		    + sqlkey + ".");
	}
	return values[0];
    } // getString

    protected String[] getOneColumn(Connection conn, String sqlkey, String params[])    throws Exception {

	ResultSet rs = DatabaseUtil.query(conn, sqlkey, params);
	ArrayList v = new ArrayList();

	while (rs.next()) {
	    v.add(rs.getString(1));
	}
	// Closing the statement also closes its ResultSet under JDBC rules.
	rs.getStatement().close();
	// toArrayに配列を渡さないとcastエラーになります
	return (String[]) v.toArray(new String[0]);
    }


    static final SimpleDBTypeMapper dbTypeMapper = new SimpleDBTypeMapper();
    // 配列同士、又はオブジェクト同士の比較
    protected static boolean compare(Object o1, Object o2){
	// Arrays match only if both are arrays of equal length whose elements match recursively, and
	// the loop stops at the first mismatch. Array.get boxes primitives, so int[]{1,2} equals
	// Integer[]{1,2}.
	if(o1.getClass().isArray()){
	    if(! o2.getClass().isArray()){
		return false;
	    }
	    int length = java.lang.reflect.Array.getLength(o1);
	    if(length != java.lang.reflect.Array.getLength(o2)){
		return false;
	    }
	    boolean equals = true;
	    for(int i = 0 ; equals && i <length ; i++){
		equals = compare(java.lang.reflect.Array.get(o1,i),java.lang.reflect.Array.get(o2,i));
	    }
	    return equals;
	}
	return o1.equals(o2);
    }

    protected void initialize()  throws Exception{
	initializeLog4j();
    }
    private void initializeLog4j() throws Exception {
	java.net.URL url = this.getClass().getResource("/log4j.properties");
	// The resource's URL path is passed as a file name, so log4j.properties must exist as a plain
	// file on disk.
	String fn = url.getFile();

	org.apache.log4j.PropertyConfigurator.configure(fn);

	org.apache.log4j.Category cat =
	    org.apache.log4j.Category.getInstance(this.getClass());
	cat.info("Starting unitest " + this.getClass().getName() + "...");
    }

    protected Context getInitialContext() throws Exception{
	// A no-argument InitialContext takes its environment from jndi.properties or system
	// properties, and subclasses may override this method.
	return new javax.naming.InitialContext();
    }
}
