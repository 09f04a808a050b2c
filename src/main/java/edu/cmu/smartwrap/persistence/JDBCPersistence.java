/*
 * Stores programs, which are JSON arrays, as text rows in the main.wrapper table over JDBC, and
 * reads them back by generated id. The shared instance from getInstance, its configuration and its
 * single connection are all created lazily on first use. Settings come from the configuration
 * given to setConfig, backed by an optional jdbc.properties on the classpath; without setConfig,
 * system properties are used. Configuration must be set before the first database call, because
 * the connection is opened once and then reused.
 */
package edu.cmu.smartwrap.persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;

public class JDBCPersistence implements Persistence, PersistenceFactory.Configurable {

    //
    // Instance
    //

    private Connection conn = null;
    
    /**
     * Lookups check the configuration passed to setConfig first and jdbc.properties second, since
     * a CompositeConfiguration answers from the first added configuration that holds a key.
     */
    private CompositeConfiguration config = null;
    
    /**
     * Shared instance, created on the first getInstance call and returned by every later one.
     */
    private static JDBCPersistence instance = null;
    
    /**
     * Takes the program's JSON array text in args[0] and its name in args[1], stores it, and
     * prints the returned key object to stderr.
     */
    public static void main (String[] args) throws Exception {
        JDBCPersistence instance = JDBCPersistence.getInstance();
        
        JSONObject object = instance.putProgram(new JSONArray(args[0]), args[1]);
        System.err.println("OUTPUT: " + object);
        
        // Walks back from the new id to 1 and prints each stored program, null for an id with no
        // row. If "progid" is absent, optInt gives 0 and nothing is printed.
        for (int progId=object.optInt("progid");progId>0; progId--) {
            JSONArray program = instance.getProgram(progId);
            System.err.println(String.format("PROGRAM[%02d]: %s", progId, program));
        }
    }
    
    //
    // Constructors
    //
    protected JDBCPersistence() {
        
        super();
    }

    /**
     * Replaces any earlier composite, but a connection that is already open keeps the settings it
     * was opened with.
     */
    public void setConfig (Configuration configuration) {
        
        // configuration
        config = new CompositeConfiguration();
        config.addConfiguration(configuration);
        try {
            config.addConfiguration(
                    new PropertiesConfiguration(getClass().getResource("/jdbc.properties")));
        }
        catch (Exception error) {
            // the properties file is optional
        }
    }
    
    public Configuration getConfig () {
        // When no caller has run setConfig, the first use falls back to JVM system properties
        // (plus jdbc.properties).
        if (config == null)
            setConfig(new SystemConfiguration());
        
        return config;
    }
    
    private Connection getConnection () throws Exception {
        
        // Opened once from the jdbc_url, jdbc_driver, jdbc_username and jdbc_password keys, then
        // shared by every later query.
        if (conn == null) {

            Configuration config = getConfig();
            
            // connection url
            String url = config.getString("jdbc_url");

            // database driver (classname)
            Class.forName(config.getString("jdbc_driver")).newInstance();

            // connection, as the configured user (jdbc.properties names one)
            conn = DriverManager.getConnection(url,
                    config.getString("jdbc_username"),
                    config.getString("jdbc_password"));
        }
        return conn;
    }

    public static JDBCPersistence getInstance () {
        
        if (instance == null) {
            instance = new JDBCPersistence();
        }
        
        return instance;
    }

    /**
     * Parses the stored text of the row with this id as a JSONArray. It returns null when no row
     * matches, and it throws if the text is not a JSON array.
     */
    public JSONArray getProgram(int id) throws Exception {
        
        // Closing the statement also closes its result set.
        try (PreparedStatement statement = getConnection().prepareStatement("SELECT text FROM main.wrapper WHERE id=?")) {
            statement.setInt(1, id);
            statement.executeQuery();
        
            // The result of executeQuery is not kept, so the rows are fetched again through
            // getResultSet.
            ResultSet resultSet = statement.getResultSet();
            if (resultSet != null && resultSet.next()) {
            
                String text = resultSet.getString(1);
                return new JSONArray(text);
            }
            else return null;
        }
    }
    
    @Override
    public JSONObject putProgram(JSONArray program, String name) throws Exception {
        
        // A null program returns null before any connection is opened.
        if (program == null) return null;
        
        try (PreparedStatement statement = getConnection().prepareStatement(
                "INSERT INTO main.wrapper (name, text) VALUES (?, ?)", PreparedStatement.RETURN_GENERATED_KEYS)) {
        
            // A null name is stored as SQL NULL rather than as text.
            if (name == null)
                statement.setNull(1, Types.VARCHAR);
            else statement.setString(1, name);
        
            // The compact JSON text is stored, and getProgram parses the same text back.
            statement.setString(2, program.toString());
        
            statement.executeUpdate();

            ResultSet resultSet = statement.getGeneratedKeys();
            // Wraps the first generated key, for example {"progid":7}; it returns null if the
            // driver reports no key.
            if (resultSet != null && resultSet.next()) {
            
                JSONObject object = new JSONObject();
                object.putOpt("progid", resultSet.getInt(1));
                return object;
            }
            else return null;
        }
    }

    /**
     * Every call throws UnsupportedOperationException, so callers can't use this backend for
     * authentication.
     */
    @Override
    public JSONObject getAuthentication(JSONObject credentials) throws Exception {

        throw new UnsupportedOperationException("todo");
    }

    @Override
    public boolean checkAuthentication(JSONObject credentials) throws Exception {

        throw new UnsupportedOperationException("todo");
    }
}
