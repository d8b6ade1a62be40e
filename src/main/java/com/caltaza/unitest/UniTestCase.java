/*
 * A JUnit base class that records test results to a file on the first run and checks against that
 * file on later runs. setUp configures log4j, sets the data root from utest.dir (falling back to
 * user.dir) plus /data, and picks the mode by whether the file data/<class path>/<test name>
 * exists. In compare mode, assertFileMatch reads the next serialized object and compares it. In
 * record mode, it appends the object to a stream that is opened lazily, and it always passes.
 * tearDown closes the stream, ends a recording with a Finish marker, and optionally exports it to
 * XML. Objects are matched by position, so assertion order must be the same on every run.
 */
package com.caltaza.unitest;

import com.caltaza.common.db.DatabaseUtil;
import com.caltaza.common.db.sqlbundle.DBType;
import com.caltaza.common.db.sqlbundle.SQLResourceBundle;
import com.caltaza.common.db.sqlbundle.SimpleDBTypeMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import junit.framework.TestCase;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public class UniTestCase extends TestCase{


    /**
     * The current test's result file, set in setUp and cleared in tearDown.
     */
    protected File result = null;
    /**
     * True when the result file already existed at setUp time.
     */
    protected boolean isCompare = true;
    protected String m_dir;
    /**
     * Subclasses set this to also write an XML copy. It applies only when a recording was written
     * in this run.
     */
    protected boolean isSave = false;
    protected java.io.ObjectInputStream ois= null;
    protected java.io.ObjectOutputStream oos = null;

    protected UniTestCase(String name) {
	super(name);
    }

    protected void setUp() throws Exception {
	initialize();
	try{
	    result = getResultFile();
	// The mode is fixed once per test.
	isCompare = result.exists();
	    if(isCompare){
		ois = new java.io.ObjectInputStream(new java.io.FileInputStream(result));
		// The record stream stays null until the first compareWithFile call, so a test that
		// records nothing creates no file.
		oos = null;
	    }else{
		ois = null;
		oos = null;
	    }
	}catch(java.io.FileNotFoundException x){
	    x.printStackTrace();
	    throw  new RuntimeException("A FileNotFoundException is caught: " + x.getMessage());
	}catch(java.io.IOException x){
	    x.printStackTrace();
	    throw  new RuntimeException("An IOException is caught: " + x.getMessage());
	}
    }

    protected void tearDown() throws Exception {
	if(isCompare){
	    // Any recorded objects left unread are not checked.
	    ois.close();
	    ois = null;
	}else{
	    if(oos != null){
		// ObjectInputStream gives no object count, so saveResult reads until it meets this marker.
		oos.writeObject(new Finish());
		oos.close();
		oos = null;
		// saveResult rereads the file, which is complete because oos was closed above.
		if(isSave){
		    saveResult();
		}
	    }
	}
	// The fields return to their defaults for the next test on this instance.
	isCompare = true;
	result = null;
	m_dir = null;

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

	String[] values =  getOneColumn(conn, sqlkey, params);
	// Any row count other than one throws, including zero rows.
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
	// Closing the statement also closes its ResultSet.
	rs.getStatement().close();
	// toArrayに配列を渡さないとcastエラーになります
	return (String[]) v.toArray(new String[0]);
    }






    static final SimpleDBTypeMapper dbTypeMapper = new SimpleDBTypeMapper();

    /**
     * Deserializes the recording up to the Finish marker and marshals it beside the result file,
     * e.g. data/com/x/FooTest/testBar gives testBar.xml.
     */
    private void saveResult(){
	Vector v = new Vector();
	try{
	    java.io.ObjectInputStream is =
		new java.io.ObjectInputStream(new java.io.FileInputStream(getResultFile()));
	    while(true){
		Object o= is.readObject();
		// The match is by class name, not by instanceof.
		if (o.getClass().getName().equals(Finish.class.getName())){
		    break;
		}
		v.add(o);
	    }
	    is.close();
	}catch(IOException x){
	    throw  new RuntimeException("An IOException is caught: " + x.getMessage());
	}catch(ClassNotFoundException x){
	    throw  new RuntimeException("A ClassNotFoundException is caught while deserialize an object: " + x.getMessage());
	}
	if(v.size() > 0){
	    PrintWriter pr = null;
	    try{
		pr =
		    new PrintWriter(new FileWriter(result.toString() + ".xml"));
		MyMarshaller marshaller = new MyMarshaller(pr);
		marshaller.startDocument();
		for(int i =  0; i < v.size(); i++){
		    Object o = v.elementAt(i);
		    marshaller.marshal(o);
		}
		marshaller.endDocument();
	    }catch(Exception x){
		// Any marshalling failure is rethrown unchecked, carrying only its message.
		throw  new RuntimeException(x.getMessage());
	    }finally{
		if(pr != null){
		    pr.close();
		}
	    }
	}
    }

    protected boolean compareWithFile(Object o) {
	try{
	    if(isCompare){
		// The n-th call compares against the n-th recorded object. A call made after all recorded
		// objects are used reads the Finish marker, and since Finish inherits Object.equals, that
		// comparison returns false.
		Object of = ois.readObject();
		return compare(o,of);
	    }else{
		if(oos == null){
		    // FileOutputStream creates the file, and the message reports the new recording.
		    oos = new java.io.ObjectOutputStream(new java.io.FileOutputStream(result));
		    System.out.println("A new result file is created: '" + result.toString() + "'.");
		}
		oos.writeObject(o);
		// Recording always passes.
		return true;
	    }
	}catch(java.io.IOException x){
	    x.printStackTrace();
	    throw  new RuntimeException("An exception is caught: " + (x.getMessage() == null ? "" : x.getMessage()));
	}catch(java.lang.ClassNotFoundException x){
	    x.printStackTrace();
	    throw  new RuntimeException("A ClassNotFoundException is caught: " + (x.getMessage() == null ? "" : x.getMessage()));
	}
    }

    protected static boolean compare(Object o1, Object o2){
	// Arrays match only if both are arrays of equal length with matching elements, and primitive
	// elements are boxed by Array.get.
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
	}else{
	    return o1.equals(o2);
	}
    }

    protected   File makeDataDirectory() throws IOException{
	String path = this.getClass().getName();
	path = path.replace('.','/');
	// m_dir must already be set by initialize. For example, /w/data and com.x.FooTest give
	// /w/data/com/x/FooTest.
	path = m_dir + "/" + path;
	File dir = new File(path);
	if(! dir.isDirectory()){
	    boolean made = dir.mkdirs();
	    // mkdirs returning false is turned into an IOException.
	    if(! made){
		throw new IOException("Failed to create the directory '" + dir.toString() + "'.");
	    }
	}
	return dir;
    }
    protected File getResultFile(){
	try{
	    File dir = makeDataDirectory();
	    // Each test method gets its own file, named by getName().
	    return new File(dir.toString() + "/" + getName());
	}catch(java.io.IOException x){
	    x.printStackTrace();
	    throw  new RuntimeException("An IOException is caught: " + x.getMessage());
	}
    }
    protected boolean doesResultFileExist(TestCase test){
	// Checks this instance's result file, and creating the data directory is a side effect.
	return getResultFile().exists();
    }
    protected void initialize()  throws Exception{

	initializeLog4j();
	// m_dir must be set here before setUp calls getResultFile.
	initializeUtestDir();
    }
    protected void assertFileMatch(String msg, Object o){
	if(! compareWithFile(o) ){
	    fail(msg);
	}
    }
    private void initializeUtestDir() throws Exception {
	String utestDir = System.getProperty("utest.dir");
	if( utestDir == null){
	    utestDir = System.getProperty("user.dir");
	}
	// For example, with utest.dir unset and user.dir set to /w, the root is /w/data.
	m_dir = utestDir + "/data";
    }

    private void initializeLog4j() throws Exception {
	java.net.URL url = this.getClass().getResource("/log4j.properties");
	// The resource's URL path is passed as a file name, so log4j.properties must be a plain file
	// on disk.
	String fn = url.getFile();

	org.apache.log4j.PropertyConfigurator.configure(fn);

	org.apache.log4j.Category cat =
	    org.apache.log4j.Category.getInstance(this.getClass());
	cat.info("Starting unitest " + this.getClass().getName() + "...");
    }

    /**
     * Same call order as CactusTestCase's marshaller, but elements are passed straight to Castor,
     * so nested arrays are not expanded.
     */
    static class MyMarshaller extends Marshaller{
	PrintWriter writer =null;

	MyMarshaller(PrintWriter writer) throws java.io.IOException {
	    super(writer);
	    this.writer = writer;
	    super.setMarshalAsDocument(false);
	}

	public void marshal(Object o) throws MarshalException, ValidationException {
	    if (o.getClass().isArray()) {
		int length = java.lang.reflect.Array.getLength(o);
		// Unlike the Cactus variant, no size attribute is written.
		writer.println("<array>");

		for (int i = 0; i < length; i++) {
		    super.marshal(java.lang.reflect.Array.get(o,i));
		}
		writer.println();
		writer.write("</array>");
	    } else {
		super.marshal(o);
	    }
	    writer.println();
	}

        void startDocument() {
            writer.println("<?xml version='1.0'?>");
            writer.println("<container>");
        }

        void endDocument() {
            writer.println("</container>");
            writer.flush();
            writer.close();
        }
    }
}
