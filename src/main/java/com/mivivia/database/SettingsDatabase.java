/*
 * Keeps application settings as name and value string pairs in a local H2 database file under
 * db/settings in the working directory, in MySQL mode. Every public operation calls
 * checkConnection, which reopens the shared connection after close() and skips its work when
 * opening fails. createSettingsTable must run before the variable methods. Inserting never
 * replaces an existing name, so values are changed through updateVariable, and getVariable reads
 * back the first matching row. backup writes an H2 backup archive of the database to a given path.
 */
package com.mivivia.database;

import com.mivivia.IPTVBoss;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SettingsDatabase {

    private final String dbpath;
    private Connection connection;

    public SettingsDatabase() throws ClassNotFoundException, SQLException {
        String path = System.getProperty("user.dir");
        this.dbpath = path + "/db/settings";
        // Registers the H2 driver before any getConnection call; the connect() call that follows
        // does nothing because the connection is already open.
        Class.forName("org.h2.Driver");
        connection = DriverManager.getConnection("jdbc:h2:file:" + dbpath + ";mode=mysql;TRACE_LEVEL_FILE=0;", "SETTINGS_DB_USER_PLACEHOLDER", "SETTINGS_DB_PASSWORD_PLACEHOLDER");
        this.connect();
    }
    /**
     * Opens a connection only when close() has cleared the field.
     */
    private void connect() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:file:" + dbpath + ";mode=mysql;TRACE_LEVEL_FILE=0;", "SETTINGS_DB_USER_PLACEHOLDER", "SETTINGS_DB_PASSWORD_PLACEHOLDER");
        }
    }

    /**
     * Uses H2's BACKUP TO command to write the database into an archive at the given path. SQL
     * errors here are only printed to standard error, and a null path becomes the file name "null"
     * through String.valueOf.
     */
    public void backup(String path) {
        if (!this.checkConnection()) {
            Statement stmt = null;
            try {
                connection.setAutoCommit(false);
                stmt = connection.createStatement();
                // quotes are doubled so the path stays a single SQL string literal
                String addColumn = "BACKUP TO '" + String.valueOf(path).replace("'", "''") + "'";
                assert stmt != null;
                stmt.execute(addColumn);
                connection.commit();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    connection.setAutoCommit(true);
                    if (stmt != null && !stmt.isClosed()) {
                        stmt.close();
                    }
                } catch (SQLException ex) {
                    this.errorHandler(ex);
                }
            }
        }
    }

    // Returns true when no connection could be established
    public boolean checkConnection() {
        try {
            this.connect();
        } catch (SQLException e) {
            // close() resets the field to null, so the next call tries to connect again.
            close();
            return true;
        }
        return false;
    }

    public void close() {
        try {
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException e) {
            this.errorHandler(e);
        }
        // The field is cleared even when closing fails, so connect() opens a fresh connection next
        // time.
        connection = null;
    }

    private void close(ResultSet resultSet, PreparedStatement preparedStatement) {
        try {
            if (resultSet != null) resultSet.close();
            if (preparedStatement != null) preparedStatement.close();
        } catch (SQLException e) {
            this.errorHandler(e);
        }
    }

    /**
     * The table has no key or uniqueness on name, so repeated inserts of one name are all kept.
     */
    public void createSettingsTable() {
        if (!this.checkConnection()) {
            Statement stmt = null;
            try {
                connection.setAutoCommit(false);
                stmt = connection.createStatement();
                String table = "CREATE TABLE IF NOT EXISTS SETTINGS (name VARCHAR,varvalue VARCHAR)";
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
            } catch (SQLException ex) {
                this.errorHandler(ex);
            } finally {
                try {
                    connection.setAutoCommit(true);
                    if (stmt != null && !stmt.isClosed()) {
                        stmt.close();
                    }
                } catch (SQLException ex) {
                    this.errorHandler(ex);
                }
            }
        }
    }

    /**
     * Adding a name that already exists creates a second row; updateVariable then changes all such
     * rows, and getVariable returns whichever row the database yields first.
     */
    public void addNewVariable(String name, String value) {
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            try {
                String queryBuilder = "INSERT INTO SETTINGS (name, varvalue) VALUES (?, ?)";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.setString(1, name);
                preparedStatement.setString(2, value);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                this.errorHandler(e);
            } finally {
                this.close(null, preparedStatement);
            }
        }
    }

    /**
     * Affects every row with that name; when none exists nothing changes and no error is raised,
     * so a new setting must be added with addNewVariable first.
     */
    public void updateVariable(String name, String value) {
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            try {
                String queryBuilder = "UPDATE SETTINGS SET varvalue = ? WHERE name = ?;";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.setString(1, value);
                preparedStatement.setString(2, name);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                this.errorHandler(e);
            } finally {
                this.close(null, preparedStatement);
            }
        }
    }

    /**
     * Returns null when the name is missing, the stored value is null, the connection cannot be
     * opened or the query fails, and callers cannot tell these cases apart.
     */
    public String getVariable(String name) {
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            try {
                String queryBuilder = "SELECT * FROM SETTINGS WHERE name = ?;";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.setString(1, name);
                resultSet = preparedStatement.executeQuery();
                int variableValueCol = resultSet.findColumn("varvalue");
                if(resultSet.next()) {
                    // Returning inside try still runs the finally block, so the result set and
                    // statement are closed.
                    return(resultSet.getString(variableValueCol));
                }
            } catch (SQLException ex) {
                this.errorHandler(ex);
            } finally {
                this.close(resultSet, preparedStatement);
            }
        }
        return null;
    }

    private void errorHandler(Exception e) {
        IPTVBoss.getErrorHandler().handleError("SQL Database Error", "A Database Error has occurred. See full error report below for further details", e);
    }
}
