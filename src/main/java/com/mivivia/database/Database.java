package com.mivivia.database;
import com.mivivia.IPTVBoss;
import com.mivivia.sources.Source;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * Wraps one H2 JDBC connection. Every public operation first calls checkConnection(), reports SQL
 * errors instead of throwing them, and leaves auto-commit on when it returns.
 */
public class Database {

    private final String dbpath;

    private Connection connection;

    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

    public Database(String path) throws ClassNotFoundException, SQLException {
        this.dbpath = path;
        // Loads the H2 JDBC driver before any H2 URL is opened.
        Class.forName("org.h2.Driver");
        // An external server is reached over H2's TCP protocol, and a local database is opened as
        // a file at dbpath. Both use MySQL compatibility mode with file tracing turned off.
        if (IPTVBoss.getConfig().isUseExternalDatabase()) {
            connection = DriverManager.getConnection("jdbc:h2:tcp://" + IPTVBoss.getConfig().getDatabaseServer()
                    + ";mode=mysql;TRACE_LEVEL_FILE=0;", IPTVBoss.getConfig().getDatabaseServerUsername(), IPTVBoss.getConfig().getDatabaseServerPassword());
        } else {
            connection = DriverManager.getConnection("jdbc:h2:file:" + dbpath + ";mode=mysql;TRACE_LEVEL_FILE=0;", "user", "pass");
        }
        // The connection is already set here, so this call does nothing. It only matters later,
        // after close() has cleared the field.
        connect();
    }

    /**
     * Opens a new connection only when the field is null. A connection that is not null is reused
     * as it is.
     */
    private void connect() throws SQLException {
        if (connection == null) {
            if (IPTVBoss.getConfig().isUseExternalDatabase()) {
                connection = DriverManager.getConnection("jdbc:h2:tcp://" + IPTVBoss.getConfig().getDatabaseServer()
                        + ";mode=mysql;TRACE_LEVEL_FILE=0;", IPTVBoss.getConfig().getDatabaseServerUsername(), IPTVBoss.getConfig().getDatabaseServerPassword());
            } else {
                connection = DriverManager.getConnection("jdbc:h2:file:" + dbpath + ";mode=mysql;TRACE_LEVEL_FILE=0;", "user", "pass");
            }
        }
    }

    /**
     * SHUTDOWN COMPACT closes and compacts the database, so this connection cannot be used
     * afterwards. For that reason auto-commit is not switched back on here.
     */
    public void shutdown() {
        if (!checkConnection()) {
            try {
                this.connection.setAutoCommit(false);
                Statement stmt = null;
                try {
                    stmt = connection.createStatement();
                    String addColumn = "SHUTDOWN COMPACT";
                    assert stmt != null;
                    stmt.execute(addColumn);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the whole database as an SQL script to the given path. Errors are printed, not
     * thrown, so callers cannot tell whether it worked.
     */
    public void scriptTo(String path) {
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                this.connection.setAutoCommit(false);
                stmt = connection.createStatement();
                // Quotes in the path are doubled so they stay inside the SQL string literal
                String addColumn = "SCRIPT TO '" + String.valueOf(path).replace("'", "''") + "' ";
                assert stmt != null;
                stmt.execute(addColumn);
                this.connection.commit();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Auto-commit must be back on, because the insert and update methods never
                    // call commit and rely on it to persist their changes.
                    this.connection.setAutoCommit(true);
                    if (stmt != null) {
                        if (!stmt.isClosed()) {
                            stmt.close();
                        }
                    }
                } catch (SQLException ex) {
                    errorHandler(ex);
                }
            }
        }
    }

    /**
     * Runs the SQL script at the given path against the current database, for example a file
     * written by scriptTo.
     */
    public void restore(String path) {
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                this.connection.setAutoCommit(false);
                stmt = connection.createStatement();
                // Quotes in the path are doubled so they stay inside the SQL string literal
                String addColumn = "RUNSCRIPT FROM '" + String.valueOf(path).replace("'", "''") + "' ";
                assert stmt != null;
                stmt.execute(addColumn);
                this.connection.commit();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    this.connection.setAutoCommit(true);
                    if (stmt != null) {
                        if (!stmt.isClosed()) {
                            stmt.close();
                        }
                    }
                } catch (SQLException ex) {
                    errorHandler(ex);
                }
            }
        }
    }

    /**
     * Writes an H2 backup archive of the database to the given path.
     */
    public void backup(String path) {
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                this.connection.setAutoCommit(false);
                stmt = connection.createStatement();
                // Quotes in the path are doubled so they stay inside the SQL string literal
                String addColumn = "BACKUP TO '" + String.valueOf(path).replace("'", "''") + "'";
                assert stmt != null;
                stmt.execute(addColumn);
                this.connection.commit();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    this.connection.setAutoCommit(true);
                    if (stmt != null) {
                        if (!stmt.isClosed()) {
                            stmt.close();
                        }
                    }
                } catch (SQLException ex) {
                    errorHandler(ex);
                }
            }
        }
    }
    
    // Returns true when no connection could be made
    public boolean checkConnection() {
        try {
            this.connect();
            return false;
        } catch (SQLException ex) {
            close();
            return true;
        }
    }

    public void close() {
        try {
            if (this.connection != null && !this.connection.isClosed()) {
                this.connection.close();
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
        // Cleared even if closing failed, so connect() will open a fresh connection next time.
        this.connection = null;
    }

    /**
     * Either argument may be null. The result set is closed before its statement.
     */
    private void close(ResultSet resultSet, PreparedStatement preparedStatement) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }
    
    public void createDatabaseIdentifier() {
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                this.connection.setAutoCommit(false);
                stmt = connection.createStatement();
                String table = "CREATE TABLE IF NOT EXISTS OWNER (uuid VARCHAR);";
                assert stmt != null;
                stmt.execute(table);
                this.connection.commit();
            } catch (SQLException ex) {
                errorHandler(ex);
            } finally {
                try {
                    this.connection.setAutoCommit(true);
                    if (stmt != null) {
                        if (!stmt.isClosed()) {
                            stmt.close();
                        }
                    }
                } catch (SQLException ex) {
                    errorHandler(ex);
                }
            }
        }
    }
    
    

    /**
     * Returns the stored owner UUID, creating one if the table is empty. If several rows exist,
     * the last one read wins. Returns "" when there is no connection or the query fails.
     */
    public String loadIdentifier() {
        if (!checkConnection()) {
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            
            try {
                String queryBuilder = "SELECT * FROM OWNER ;";
                preparedStatement = connection.prepareStatement(queryBuilder);
                resultSet = preparedStatement.executeQuery();
                String uuid = "";
                while (resultSet.next()) {
                    uuid = resultSet.getString(1);
                }
                if (!uuid.isEmpty()) {
                    return uuid;
                } else {
                    createIdentifier();
                    // The recursive call reads back the row just inserted, so the value returned
                    // is the one actually stored.
                    return loadIdentifier();
                }
                
            } catch (SQLException ex) {
                errorHandler(ex);
            } finally {
                close(resultSet, preparedStatement);
            }
        }
        return "";
    }

    /**
     * Always inserts a new random UUID, whether or not a row already exists.
     */
    public void createIdentifier() {
        if (!checkConnection()) {
            PreparedStatement preparedStatement = null;
            
            try {
                String queryBuilder = "INSERT INTO OWNER (uuid) VALUES (?)";
                
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.setString(1, UUID.randomUUID().toString());
                
                preparedStatement.executeUpdate();
                
            } catch (SQLException ex) {
                errorHandler(ex);
            } finally {
                close(null, preparedStatement);
            }
        }
    }
    
    /**
     * Adds the column only when it is missing, which makes this safe to repeat at every start-up.
     * The table, column, type and default are pasted into the SQL as raw text.
     */
    public void updateTable(String tablename, String columnName, String columnType, String def) {
        if (!checkConnection()) {
            if (!tableColumnExists(tablename, columnName)) {
                Statement stmt = null;
                try {
                    this.connection.setAutoCommit(false);
                    stmt = connection.createStatement();
                    String addColumn = "ALTER TABLE " + tablename + " ADD " + columnName + " " + columnType;
                    // A null or empty default adds no DEFAULT clause.
                    if (def != null) {
                        if (!def.isEmpty()) {
                            addColumn = addColumn + " default " + def;
                        }
                    }
                    assert stmt != null;
                    stmt.execute(addColumn);
                    this.connection.commit();
                } catch (SQLException ex) {
                    errorHandler(ex);
                } finally {
                    try {
                        this.connection.setAutoCommit(true);
                        if (stmt != null) {
                            if (!stmt.isClosed()) {
                                stmt.close();
                            }
                        }
                    } catch (SQLException ex) {
                        errorHandler(ex);
                    }
                }
            }
        }
    }
    
    /**
     * The table name is CHANNELS followed by the source id, for example CHANNELS3 for id 3.
     * Returns false only when the rename throws. It also returns true when no connection could be
     * made.
     */
    public boolean updateColumn(Source source, String colName, String newColName) {
        if (!checkConnection()) {
            PreparedStatement preparedStatement = null;
            
            try {
                String queryBuilder = "ALTER TABLE CHANNELS" + source.getSourceId() + " RENAME COLUMN " + colName + " TO " + newColName;
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.executeUpdate();
                return true;
            } catch (SQLException ex) {
                errorHandler(ex);
                return false;
            } finally {
                close(null, preparedStatement);
            }
        }
        return true;
    }
    
    /**
     * Reads the column names from the result-set metadata of a full SELECT on the table. Returns
     * false when there is no connection or the query fails (for example, when the table is
     * missing).
     */
    private boolean tableColumnExists(String tableName, String colName) {
        if (checkConnection()) {
            return false;
        } else {
            Statement st = null;
            ResultSet rs = null;
            try {
                st = connection.createStatement();
                rs = st.executeQuery("SELECT * FROM " + tableName + " ;");
                ResultSetMetaData rsmd = rs.getMetaData();
                
                int columns = rsmd.getColumnCount();
                for (int x = 1; x <= columns; x++) {
                    // The comparison ignores case because H2 stores unquoted identifiers in upper
                    // case, so "varvalue" is reported as "VARVALUE".
                    if (colName.equalsIgnoreCase(rsmd.getColumnName(x))) {
                        return true;
                    }
                }
            } catch (SQLException ex) {
                errorHandler(ex);
            } finally {
                close(rs, null);
                try {
                    if (st != null) {
                        if (!st.isClosed()) {
                            st.close();
                        }
                    }
                } catch (SQLException ex) {
                    errorHandler(ex);
                }
            }
        }
        return false;
    }

    public void createGUIInfoTable() {
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                this.connection.setAutoCommit(false);
                stmt = connection.createStatement();
                String table = "CREATE TABLE IF NOT EXISTS GUIINFO (name VARCHAR,varvalue VARCHAR)";
                assert stmt != null;
                stmt.execute(table);
                this.connection.commit();
            } catch (SQLException ex) {
                errorHandler(ex);
            } finally {
                try {
                    this.connection.setAutoCommit(true);
                    if (stmt != null) {
                        if (!stmt.isClosed()) {
                            stmt.close();
                        }
                    }
                } catch (SQLException ex) {
                    errorHandler(ex);
                }
            }
        }
    }

    /**
     * Inserts without checking for an existing name, so repeated calls leave duplicate rows.
     */
    public void addNewVariable(String name, String value) {
        if (!checkConnection()) {
            PreparedStatement preparedStatement = null;
            try {
                String queryBuilder = "INSERT INTO GUIINFO (name, varvalue) VALUES (?, ?)";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.setString(1, name);
                preparedStatement.setString(2, value);
                preparedStatement.executeUpdate();
            } catch (SQLException ex) {
                errorHandler(ex);
            } finally {
                close(null, preparedStatement);
            }
        }
    }

    /**
     * Changes every row with this name. If no row has the name, nothing is written, and the
     * variable is not created.
     */
    public void updateVariable(String name, String value) {
        if (!checkConnection()) {
            PreparedStatement preparedStatement = null;
            try {
                String queryBuilder = "UPDATE GUIINFO SET varvalue = ? WHERE name = ?;";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.setString(1, value);
                preparedStatement.setString(2, name);
                preparedStatement.executeUpdate();
            } catch (SQLException ex) {
                errorHandler(ex);
            } finally {
                close(null, preparedStatement);
            }
        }
    }

    /**
     * Returns the value from the first matching row. Returns null when no row matches, there is no
     * connection, or the query fails.
     */
    public String getVariable(String name) {
        if (!checkConnection()) {
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            try {
                String queryBuilder = "SELECT * FROM GUIINFO WHERE name = ?;";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.setString(1, name);
                resultSet = preparedStatement.executeQuery();
                // The column is looked up by name, because SELECT * does not fix its position.
                int variableValueCol = resultSet.findColumn("varvalue");

                if (resultSet.next()) {
                    return resultSet.getString(variableValueCol);
                }
            } catch (SQLException ex) {
                errorHandler(ex);
            } finally {
                close(resultSet, preparedStatement);
            }
        }
        return null;
    }

    public void createSourcesTable() {
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                this.connection.setAutoCommit(false);
                stmt = connection.createStatement();
                // The sourceid column is generated by the database and is the key that per-source
                // tables such as CHANNELS<id> are named after.
                String table = "CREATE TABLE IF NOT EXISTS SOURCES "
                        + "(sourceid int NOT NULL AUTO_INCREMENT,"
                        + "list_name VARCHAR,"
                        + "list_type VARCHAR,"
                        + "username VARCHAR,"
                        + "password VARCHAR,"
                        + "url VARCHAR,"
                        + "last_sync VARCHAR,"
                        + "auto_sync BOOLEAN,"
                        + "auto_Remove BOOLEAN,"
                        + "stream_format VARCHAR,"
                        + "auto_enable_groups BOOLEAN,"
                        + "auto_remove_days INT,"
                        + "last_output VARCHAR,"
                        + "usem3useries BOOLEAN,"
                        + "batchsize INT,"
                        + "delay INT,"
                        + "expiry VARCHAR,"
                        + "maxconnections VARCHAR,"
                        + "color VARCHAR,"
                        + "colordark VARCHAR,"
                        + "usestoken BOOLEAN,"
                        + "ignore_vod BOOLEAN,"
                        + "ignore_series BOOLEAN,"
                        + "sourceprefix VARCHAR,"
                        + "useasprefix BOOLEAN,"
                        + "PRIMARY KEY (sourceid))";
                assert stmt != null;
                stmt.execute(table);
                this.connection.commit();
            } catch (SQLException ex) {
                errorHandler(ex);
            } finally {
                try {
                    this.connection.setAutoCommit(true);
                    if (stmt != null) {
                        if (!stmt.isClosed()) {
                            stmt.close();
                        }
                    }
                } catch (SQLException ex) {
                    errorHandler(ex);
                }
            }
        }
    }

    /**
     * Returns false when there is no connection or the query fails, the same answer as for a
     * source that is missing.
     */
    private boolean doesSourceExist(Source source) {
        if (checkConnection()) {
            return false;
        }
        int count = 0;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            String queryBuilder = "SELECT Count(sourceid) FROM SOURCES WHERE sourceid = ? LIMIT 1;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setInt(1, source.getSourceId());
            resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                count = resultSet.getInt(1);
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(resultSet, preparedStatement);
        }
        return count > 0;
    }
    
}
