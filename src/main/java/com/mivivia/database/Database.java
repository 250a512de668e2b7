/*
 * Stores sources, categories, channels, EPG sources and channels, prefixes, layouts, users, tags
 * and loose settings in an H2 database run in MySQL mode, either a local file or a TCP server
 * named in the IPTVBoss config. Every operation uses the one shared connection field and starts
 * with checkConnection, skipping its work or returning an empty value when no connection can be
 * made. Category, channel and layout tables are made per owner by appending a source or layout id
 * to a fixed name, so the matching create method must run before rows are read or written. SQL
 * errors are caught inside each method and sent to errorHandler, and the load methods hand the
 * objects they build to the source, EPG and layout managers.
 */
package com.mivivia.database;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.epg.EpgDummyChannel;
import com.mivivia.epg.EpgRealChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.NewTag;
import com.mivivia.epg.enums.EpgComponent;
import com.mivivia.epg.enums.EpgDuration;
import com.mivivia.epg.enums.EpgSections;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.layouts.LinkedLayoutGroup;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.CustomSource;
import com.mivivia.sources.Source;
import com.mivivia.sources.User;
import com.mivivia.sources.m3u.M3USource;
import com.mivivia.sources.xc.XCSource;
import com.mivivia.utils.Prefix;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * One instance owns one JDBC connection. No method is synchronized, so callers on different
 * threads share that connection and its autocommit switching.
 */
public class Database {

    /**
     * File path used to build the embedded database URL. It is ignored when the config selects an
     * external server, because the TCP address then comes from the config.
     */
    private final String dbpath;

    /**
     * Shared by every method. A null value means the connection was never opened or was cleared by
     * close(), and that is the only state in which connect() opens a new one.
     */
    private Connection connection;

    /**
     * Pattern used by getFormattedTime: a four-digit year, then month and day, then 24-hour hours,
     * minutes and seconds, each two-digit field zero-padded.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

    /**
     * Opens the connection at once. Unlike later reconnects through checkConnection, a missing
     * driver or a failed first connection reaches the caller as an exception.
     */
    public Database(String path) throws ClassNotFoundException, SQLException {
        this.dbpath = path;
        // Loads the H2 driver class so DriverManager can resolve the jdbc:h2 URLs below. Throws
        // ClassNotFoundException when H2 is not on the classpath.
        Class.forName("org.h2.Driver");
        if (IPTVBoss.getConfig().isUseExternalDatabase()) {
            connection = DriverManager.getConnection("jdbc:h2:tcp://" + IPTVBoss.getConfig().getDatabaseServer()
                    + ";mode=mysql;TRACE_LEVEL_FILE=0;", IPTVBoss.getConfig().getDatabaseServerUsername(), IPTVBoss.getConfig().getDatabaseServerPassword());
        } else {
            // Embedded mode: with dbpath "data/boss" the URL becomes
            // jdbc:h2:file:data/boss;mode=mysql;TRACE_LEVEL_FILE=0; and the fixed credentials must
            // match the ones the file was created with.
            connection = DriverManager.getConnection("jdbc:h2:file:" + dbpath + ";mode=mysql;TRACE_LEVEL_FILE=0;", "user", "pass");
        }
        // The field was set just above, so this call does nothing here. It runs the same code that
        // later reconnects take.
        connect();
    }

    /**
     * Opens a connection only when the field is null, reading the server or file choice from the
     * current config on each call. A non-null field is left as it is. Throws SQLException when
     * opening fails, and checkConnection turns that into a true result.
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
     * Runs H2's SHUTDOWN COMPACT, which closes the database and compacts its file. Errors are only
     * printed to standard error and are not sent to errorHandler. The field keeps its reference
     * afterwards, and only close() nulls it so that the next checkConnection can open a fresh
     * connection.
     */
    public void shutdown() {
        if (!checkConnection()) {
            try {
                // Autocommit is switched off before the shutdown and is not switched back on here.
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
     * Writes the whole database as an SQL script to the given file with H2's SCRIPT TO command and
     * then commits. Failures of the command itself are printed. Failures while restoring
     * autocommit or closing the statement go to errorHandler. For example, a path of it's.sql
     * becomes 'it''s.sql' inside the command.
     */
    public void scriptTo(String path) {
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                // Autocommit is off so that the command runs in an explicit transaction, which the
                // commit below ends. The finally block turns autocommit back on so that later
                // single-statement methods commit on their own.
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
                // This runs even when the command fails, so a failed script still leaves
                // autocommit on for the methods that follow.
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
     * Executes the SQL statements in the given script file, such as one written by scriptTo, with
     * H2's RUNSCRIPT FROM. The first failing statement surfaces as an SQLException, which is
     * printed, and the finally block still restores autocommit and closes the statement.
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
                    // Turning autocommit back on commits whatever the script did, even after a
                    // failure part-way, because JDBC commits an open transaction when the mode
                    // changes.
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
     * Writes a compressed copy of the database files to the given path with H2's BACKUP TO, which
     * runs while the database stays open. It uses the same transaction, commit and cleanup steps
     * as scriptTo.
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
        // connect() throws only when a new connection is needed and cannot be opened. In that case
        // close() clears the field, so the next call starts again from a null field.
        try {
            this.connect();
            return false;
        } catch (SQLException ex) {
            // Clearing the field here keeps connect()'s null test as the single signal for
            // reopening.
            close();
            return true;
        }
    }

    /**
     * Closes the shared connection if it is open and reports a failed close to errorHandler. It
     * then always sets the field to null, so the next checkConnection opens a new connection
     * instead of reusing the old one.
     */
    public void close() {
        try {
            if (this.connection != null && !this.connection.isClosed()) {
                this.connection.close();
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
        this.connection = null;
    }

    /**
     * Closing helper for the query methods: closes the result set before its statement, and either
     * argument may be null. If closing the result set throws, the statement is not closed in this
     * call and the error goes to errorHandler.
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
    
    /**
     * Creates the single-column OWNER table that holds this database's identifier. It must run
     * before loadIdentifier, whose SELECT fails when the table is missing.
     */
    public void createDatabaseIdentifier() {
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                // The DDL runs with autocommit off and an explicit commit. The finally block
                // restores autocommit whether or not the statement succeeded.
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
     * Returns this database's identifier and creates one on first use. The loop keeps the uuid of
     * the last row read, so when several rows exist the last one returned wins. When no connection
     * exists or the query fails, the result is "".
     */
    public String loadIdentifier() {
        if (!checkConnection()) {
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            
            try {
                String queryBuilder = "SELECT * FROM OWNER ;";
                preparedStatement = connection.prepareStatement(queryBuilder);
                resultSet = preparedStatement.executeQuery();
                // Starts as "" so that an empty table is detected by the isEmpty test below.
                String uuid = "";
                while (resultSet.next()) {
                    uuid = resultSet.getString(1);
                }
                if (!uuid.isEmpty()) {
                    return uuid;
                } else {
                    // With no row stored, createIdentifier inserts a random UUID and the recursive
                    // call reads the table again. The value returned is therefore the one actually
                    // stored, not the one generated in memory.
                    createIdentifier();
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
     * Inserts a 36-character random UUID string. It does not look for an existing row, so calling
     * it twice leaves two identifiers, and loadIdentifier then returns the last one read.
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
     * Adds a column only when tableColumnExists finds none of that name, so repeating the call
     * changes nothing. For example, ("SOURCES", "sourceprefix", "VARCHAR", "''") builds ALTER
     * TABLE SOURCES ADD sourceprefix VARCHAR default ''.
     */
    public void updateTable(String tablename, String columnName, String columnType, String def) {
        if (!checkConnection()) {
            if (!tableColumnExists(tablename, columnName)) {
                Statement stmt = null;
                try {
                    this.connection.setAutoCommit(false);
                    stmt = connection.createStatement();
                    // Table name, column name and type go into the SQL text as given. The default
                    // is a raw SQL fragment, so a text default needs its own quotes.
                    String addColumn = "ALTER TABLE " + tablename + " ADD " + columnName + " " + columnType;
                    // A null or empty default leaves the default clause off, and existing rows
                    // then hold NULL in the new column.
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
     * Renames a column of a source's CHANNELS table. For example, source 5 with ("oldname",
     * "newname") gives ALTER TABLE CHANNELS5 RENAME COLUMN oldname TO newname. Returns false only
     * when the statement throws. Without a connection nothing runs and the result is true.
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
     * Runs SELECT * on the table only to read its result metadata, then compares column names
     * ignoring case, so "SourcePrefix" matches a stored SOURCEPREFIX. A failing query, such as one
     * on a missing table, is reported and yields false.
     */
    private boolean tableColumnExists(String tableName, String colName) {
        if (checkConnection()) {
            return false;
        } else {
            Statement st = null;
            ResultSet rs = null;
            try {
                st = connection.createStatement();
                // Only the metadata is used, so no row is ever fetched from this result.
                rs = st.executeQuery("SELECT * FROM " + tableName + " ;");
                ResultSetMetaData rsmd = rs.getMetaData();
                
                int columns = rsmd.getColumnCount();
                for (int x = 1; x <= columns; x++) {
                    if (colName.equalsIgnoreCase(rsmd.getColumnName(x))) {
                        return true;
                    }
                }
            } catch (SQLException ex) {
                errorHandler(ex);
            } finally {
                // The statement here is a plain Statement, not a PreparedStatement, so the helper
                // closes only the result set and the statement is closed separately below.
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

    /**
     * Creates GUIINFO, a name/value table for settings read by getVariable. It has no key or
     * unique constraint, so duplicate names can be stored.
     */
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
     * Inserts a name/value row without looking for an existing one, so repeating the call for a
     * name adds a second row.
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
     * Changes the value of every row with the given name. When no row has that name nothing
     * changes, so a setting has to be added with addNewVariable first.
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
     * Returns the varvalue of the first row found for the name. It returns null when there is no
     * such row, when there is no connection, or when the query fails.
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
                // The column index is resolved from the result metadata before any row is read, so
                // the value is read by position instead of by name.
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

    /**
     * Creates SOURCES, whose auto-increment sourceid becomes each source's id and the suffix of
     * its CHANNELS and CATEGORIES tables. CREATE TABLE IF NOT EXISTS leaves an existing older
     * table unchanged, so columns missing from such a table can only come from updateTable.
     */
    public void createSourcesTable() {
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                this.connection.setAutoCommit(false);
                stmt = connection.createStatement();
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
     * Counts the rows with the source's id. LIMIT 1 applies to the single count row, not to the
     * rows counted. Returns false when there is no connection or when the query fails.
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
            // The id comes from the Source object, so a source that has not yet been inserted is
            // checked under whatever id it holds.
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
    




/// [SOURCES METHODS]: Add | Update | Delete | Load
	
	public Source addNewSource(String name, String type, String username, String password, String url, String lastSync, boolean syncOnStart, boolean removeDeleted, String streamFormat, boolean autoEnableGroups, int days, String lastOutput, boolean useM3uSeries, int batchSize, int delay, String expiry, String outputConnection, String color, String colordark, boolean tokens, boolean ignoreVod, boolean ignoreSeries, String sourcePrefix, Boolean useAsPrefix) {
		// Inserts a source row without an id, so SOURCES assigns the next auto-increment value,
		// and then builds the matching Source subclass with that id. The type picks the class,
		// ignoring case: "m3u", "xc" or "custom". Any other type returns null even though the row
		// stays inserted. Returns null without a connection or on failure.
		if (checkConnection()) {
			return null;
		}
		PreparedStatement preparedStatement = null;

		try {
			// The 24 placeholders follow the column list order, and the setters below must match
			// it one for one.
			String query = "INSERT INTO SOURCES (list_name, list_type, username, password, url, last_sync, auto_sync, auto_Remove, stream_format, auto_enable_groups, auto_remove_days, last_output, usem3useries, batchsize, delay, expiry, maxconnections, color, colordark, usestoken, ignore_vod, ignore_series, sourceprefix, useasprefix) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setString(1, name);
			preparedStatement.setString(2, type);
			preparedStatement.setString(3, username);
			preparedStatement.setString(4, password);
			preparedStatement.setString(5, url);
			preparedStatement.setString(6, lastSync);
			preparedStatement.setBoolean(7, syncOnStart);
			preparedStatement.setBoolean(8, removeDeleted);
			preparedStatement.setString(9, streamFormat);
			preparedStatement.setBoolean(10, autoEnableGroups);
			preparedStatement.setInt(11, days);
			preparedStatement.setString(12, lastOutput);
			preparedStatement.setBoolean(13, useM3uSeries);
			preparedStatement.setInt(14, batchSize);
			preparedStatement.setInt(15, delay);
			preparedStatement.setString(16, expiry);
			preparedStatement.setString(17, outputConnection);
			preparedStatement.setString(18, color);
			preparedStatement.setString(19, colordark);
			preparedStatement.setBoolean(20, tokens);
			preparedStatement.setBoolean(21, ignoreVod);
			preparedStatement.setBoolean(22, ignoreSeries);
			preparedStatement.setString(23, sourcePrefix);
			preparedStatement.setBoolean(24, useAsPrefix);

			preparedStatement.executeUpdate();

			Statement statement = connection.createStatement();
			// LAST_INSERT_ID() returns the key generated by this connection's last insert, which
			// is the row just added. For example, if the highest existing sourceid is 4, the new
			// source normally gets 5 and its tables become CHANNELS5 and CATEGORIES5.
			ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()");
			if (rs.next()) {
				if (type.equalsIgnoreCase("m3u")) {
					// The sync-on-start flag also fills the constructor position that loadSources
					// fills from its forceSync argument, and the safe-mode position gets false.
					return new M3USource(rs.getInt(1), name, type, url, syncOnStart, lastSync, removeDeleted, autoEnableGroups, days, lastOutput, syncOnStart, color, colordark, tokens, ignoreVod, ignoreSeries, false, username, password, useM3uSeries, sourcePrefix, useAsPrefix);
				} else if (type.equalsIgnoreCase("xc")) {
					// XC sources receive every stored setting, including batch size, delay, expiry
					// and the connection limit.
					return new XCSource(rs.getInt(1), name, type, username, password, streamFormat, url, syncOnStart, lastSync, removeDeleted, autoEnableGroups, days, lastOutput, useM3uSeries, batchSize, delay, syncOnStart, expiry, outputConnection, color, colordark, ignoreVod, ignoreSeries, false, sourcePrefix, useAsPrefix);
				} else if (type.equalsIgnoreCase("custom")) {
					// Custom sources keep only name, type, last output, colours and prefix
					// settings. Their other columns are still written by the insert above.
					return new CustomSource(rs.getInt(1), name, type, lastOutput, color, colordark, sourcePrefix, useAsPrefix);
				} else {
					return null;
				}
			} else {
				return null;
			}

		} catch (SQLException e) {
			errorHandler(e);
		} finally {
			close(null, preparedStatement);
		}
		return null;
	}

	/**
	 * Inserts a source under the id it already carries, so the auto-increment value is not used. A
	 * second insert with the same id fails on the primary key and is reported.
	 */
	public void addNewSource(Source source) {
		if (checkConnection()) {
			return;
		}
		PreparedStatement preparedStatement = null;

		try {
			String query = "INSERT INTO SOURCES (sourceid, list_name, list_type, username, password, url, last_sync, auto_sync, auto_Remove, stream_format, auto_enable_groups, auto_remove_days, last_output, usem3useries, batchsize, delay, expiry, maxconnections, color, colordark, usestoken, ignore_vod, ignore_series, sourceprefix, useasprefix) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, source.getSourceId());
			preparedStatement.setString(2, source.getName());
			preparedStatement.setString(3, source.getType());
			preparedStatement.setString(4, "username");
			preparedStatement.setString(5, "password");
			preparedStatement.setString(6, source.getUrl());
			preparedStatement.setString(7, source.getLastSync());
			preparedStatement.setBoolean(8, source.syncOnStart());
			preparedStatement.setBoolean(9, source.autoDeleteRemoved());
			preparedStatement.setString(10, source.getStreamFormat());
			preparedStatement.setBoolean(11, source.isAutoEnableNewCategories());
			preparedStatement.setInt(12, source.getDaysToWaitForRemoval());
			preparedStatement.setString(13, source.getLastOutput());
			if (source instanceof XCSource) {
				preparedStatement.setBoolean(14, ((XCSource) source).useM3uForSeries());
				preparedStatement.setInt(15, ((XCSource) source).getBatchSize());
				preparedStatement.setInt(16, ((XCSource) source).getDelay());
				preparedStatement.setString(17, ((XCSource) source).getExpiry());
				preparedStatement.setString(18, ((XCSource) source).getMaxConnections());
			} else {
				preparedStatement.setBoolean(14, false);
				preparedStatement.setInt(15, 30);
				preparedStatement.setInt(16, 3);
				preparedStatement.setString(17, "");
				preparedStatement.setString(18, "");
			}
			preparedStatement.setString(19, source.getColor());
			preparedStatement.setString(20, source.getDarkColor());
			preparedStatement.setBoolean(21, source.isUsesToken());
			preparedStatement.setBoolean(22, source.isIgnoreVod());
			preparedStatement.setBoolean(23, source.isIgnoreSeries());
			preparedStatement.setString(24, source.getPrefix());
			preparedStatement.setBoolean(25, source.isUseAsPrefix());

			preparedStatement.executeUpdate();

		} catch (SQLException e) {
			errorHandler(e);
		} finally {
			close(null, preparedStatement);
		}
	}

	/**
	 * Removes a source's CHANNELS and CATEGORIES tables and then its SOURCES row, but only when
	 * that row exists. Each step has its own try block, so a failed DROP, such as one for a table
	 * that was never created, is reported and the later steps still run.
	 */
	public void removeSource(Source source) {
		if (checkConnection()) {
			return;
		}

		if (!doesSourceExist(source)) {
			return;
		}

		PreparedStatement preparedStatement = null;
		try {
			// The table name is built from the id, so source 5 drops CHANNELS5. DROP TABLE without
			// IF EXISTS raises an error when the table is missing.
			String query = "DROP TABLE CHANNELS" + source.getSourceId();
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.executeUpdate();
		} catch (SQLException e) {
			errorHandler(e);
		} finally {
			close(null, preparedStatement);
		}

		preparedStatement = null;

		try {
			String query = "DROP TABLE CATEGORIES" + source.getSourceId();
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.executeUpdate();
		} catch (SQLException e) {
			errorHandler(e);
		} finally {
			close(null, preparedStatement);
		}

		preparedStatement = null;

		try {
			String query = "DELETE FROM SOURCES WHERE sourceid = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, source.getSourceId());
			preparedStatement.executeUpdate();

		} catch (SQLException e) {
			errorHandler(e);
		} finally {
			close(null, preparedStatement);
		}
	}

	/**
	 * Writes every column of the source's row, matched by sourceid. Positions 13 to 17 depend on
	 * the subclass: XC writes its own values, M3U writes isUsesPassword into usem3useries, and
	 * custom sources write false and zeros. loadSources reads usem3useries back into the M3U
	 * constructor, so for M3U rows that column carries this flag.
	 */
	public void updateSource(Source source) {
		if (checkConnection()) {
			return;
		}

		PreparedStatement preparedStatement = null;
		try {
			String query = "UPDATE SOURCES SET list_name = ?, list_type = ?, username = ?, password = ?, url = ?, last_sync = ?, auto_sync = ?, auto_Remove = ?, stream_format = ?, auto_enable_groups = ?, auto_remove_days = ?, last_output = ?, usem3useries = ?, batchsize = ?, delay = ?, expiry = ?, maxconnections = ?, color = ?, colordark = ?, usestoken = ?, ignore_vod = ?, ignore_series = ?, sourceprefix = ?, useasprefix = ? WHERE Sourceid = ?;";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setString(1, source.getName());
			preparedStatement.setString(2, source.getType());
			preparedStatement.setString(3, source.getUsername());
			preparedStatement.setString(4, source.getPassword());
			preparedStatement.setString(5, source.getUrl());
			preparedStatement.setString(6, source.getLastSync());
			preparedStatement.setBoolean(7, source.syncOnStart());
			preparedStatement.setBoolean(8, source.autoDeleteRemoved());
			preparedStatement.setString(9, source.getStreamFormat());
			preparedStatement.setBoolean(10, source.isAutoEnableNewCategories());
			preparedStatement.setInt(11, source.getDaysToWaitForRemoval());
			preparedStatement.setString(12, source.getLastOutput());
			if (source instanceof XCSource) {
				preparedStatement.setBoolean(13, ((XCSource) source).useM3uForSeries());
				preparedStatement.setInt(14, ((XCSource) source).getBatchSize());
				preparedStatement.setInt(15, ((XCSource) source).getDelay());
				preparedStatement.setString(16, ((XCSource) source).getExpiry());
				preparedStatement.setString(17, ((XCSource) source).getMaxConnections());
			} else if (source instanceof M3USource) {
				preparedStatement.setBoolean(13, ((M3USource) source).isUsesPassword());
				preparedStatement.setInt(14, 0);
				preparedStatement.setInt(15, 0);
				preparedStatement.setString(16, "");
				preparedStatement.setString(17, "");
			} else if (source instanceof CustomSource) {
				preparedStatement.setBoolean(13, false);
				preparedStatement.setInt(14, 0);
				preparedStatement.setInt(15, 0);
				preparedStatement.setString(16, "");
				preparedStatement.setString(17, "");
			}
			preparedStatement.setString(18, source.getColor());
			preparedStatement.setString(19, source.getDarkColor());
			preparedStatement.setBoolean(20, source.isUsesToken());
			preparedStatement.setBoolean(21, source.isIgnoreVod());
			preparedStatement.setBoolean(22, source.isIgnoreSeries());
			preparedStatement.setString(23, source.getPrefix());
			preparedStatement.setBoolean(24, source.isUseAsPrefix());
			preparedStatement.setInt(25, source.getSourceId());

			preparedStatement.executeUpdate();

		} catch (SQLException e) {
			errorHandler(e);
		} finally {
			close(null, preparedStatement);
		}
	}
	
	/**
	 * Reads every SOURCES row, builds the subclass named by list_type, and registers it with the
	 * source manager, passing false as the second addSource argument. forceSync and safeMode reach
	 * the M3U and XC constructors only. A row with an unknown type is skipped.
	 */
	public void loadSources(boolean forceSync, boolean safeMode) {
		if (checkConnection()) {
			return;
		}

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			String query = "SELECT * FROM SOURCES ;";
			preparedStatement = connection.prepareStatement(query);
			resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				// Column indexes are looked up again for every row, and each lookup gives the same
				// index.
				int listName = resultSet.findColumn("list_name");
				String name = resultSet.getString(listName);
				int typeIndex = resultSet.findColumn("list_type");
				String type = resultSet.getString(typeIndex);
				int SourceIDIndex = resultSet.findColumn("Sourceid");
				int SourceID = resultSet.getInt(SourceIDIndex);
				int usernameIndex = resultSet.findColumn("username");
				String username = resultSet.getString(usernameIndex);
				int passwordIndex = resultSet.findColumn("password");
				String password = resultSet.getString(passwordIndex);
				int urlIndex = resultSet.findColumn("url");
				String url = resultSet.getString(urlIndex);
				int lastsyncIndex = resultSet.findColumn("last_sync");
				String lastsync = resultSet.getString(lastsyncIndex);
				int syncOnStartIndex = resultSet.findColumn("auto_sync");
				boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);
				int removeDeletedIndex = resultSet.findColumn("auto_Remove");
				boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);
				int streamFormatIndex = resultSet.findColumn("stream_format");
				String streamFormat = resultSet.getString(streamFormatIndex);
				int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
				boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);
				int daysIndex = resultSet.findColumn("auto_remove_days");
				int days = resultSet.getInt(daysIndex);
				int lastOutputIndex = resultSet.findColumn("last_output");
				String lastOutput = resultSet.getString(lastOutputIndex);
				int useM3uSeriesCol = resultSet.findColumn("usem3useries");
				boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);
				int batchSizeCol = resultSet.findColumn("batchsize");
				int batchSize = resultSet.getInt(batchSizeCol);
				int delayCol = resultSet.findColumn("delay");
				int delay = resultSet.getInt(delayCol);
				int expiryCol = resultSet.findColumn("expiry");
				String expiry = resultSet.getString(expiryCol);
				int maxConCol = resultSet.findColumn("maxconnections");
				String maxCon = resultSet.getString(maxConCol);
				int colorCol = resultSet.findColumn("color");
				String color = resultSet.getString(colorCol);
				int colorDarkCol = resultSet.findColumn("colordark");
				String colorDark = resultSet.getString(colorDarkCol);
				int tokenCol = resultSet.findColumn("usestoken");
				boolean useToken = resultSet.getBoolean(tokenCol);
				// Progress text goes to the startup loading message and, when a progress dialog is
				// active, to that dialog as well.
				IPTVBoss.displayingLoadingMessage("    Loading Source: " + name);
				if (IPTVBoss.getProgressWaitHandler().inProgress()) {
					IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Loading Source: " + name);
				}
				int iVodNum = resultSet.findColumn("ignore_vod");
				boolean ignoreVod = resultSet.getBoolean(iVodNum);
				int iSeriesNum = resultSet.findColumn("ignore_series");
				boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);
				int sourcePrefixNum = resultSet.findColumn("sourceprefix");
				String sourcePrefix = resultSet.getString(sourcePrefixNum);
				int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
				boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);
				// A null sourceprefix, as in a row where the column was never set, becomes "" so
				// that the Source never holds a null prefix.
				if (sourcePrefix == null) {
					sourcePrefix = "";
				}
				if (type.equalsIgnoreCase("m3u")) {
					Source source = new M3USource(SourceID, name, type, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, forceSync, color, colorDark, useToken, ignoreVod, ignoreSeries, safeMode, username, password, useM3uSeries, sourcePrefix, useAsPrefix);
					IPTVBoss.getSourceManager().addSource(source, false);
				} else if (type.equalsIgnoreCase("xc")) {
					Source source = new XCSource(SourceID, name, type, username, password, streamFormat, url, syncOnStart, lastsync, removeDeleted, autoEnableGroups, days, lastOutput, useM3uSeries, batchSize, delay, forceSync, expiry, maxCon, color, colorDark, ignoreVod, ignoreSeries, safeMode, sourcePrefix, useAsPrefix);
					IPTVBoss.getSourceManager().addSource(source, false);
				} else if (type.equalsIgnoreCase("custom")) {
					Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix);
					IPTVBoss.getSourceManager().addSource(source, false);
				}
			}
			// Runs once, after the last source is registered, so the layouts are refreshed against
			// the complete source list. A failure part-way skips this refresh.
			IPTVBoss.getLayoutManager().updateLayouts();
		} catch (SQLException e) {
			errorHandler(e);
		} finally {
			close(resultSet, preparedStatement);
		}
	}

	
/// [CATEGORY METHODS]: Create Table | Check if Exists
	
		public void createCategoriesTable(Source source) {
			// Creates CATEGORIES plus the source id, for example CATEGORIES5, keyed by the
			// category id string, so each id can appear once per source.
			if (checkConnection()) {
				return;
			}
			Statement stmt = null;
			try {
				connection.setAutoCommit(false);
				stmt = connection.createStatement();
				String table = "CREATE TABLE IF NOT EXISTS CATEGORIES"
						+ source.getSourceId()
						+ " ("
						+ "categoryid VARCHAR,"
						+ "name VARCHAR,"
						+ "originalname VARCHAR,"
						+ "lastsync VARCHAR,"
						+ "type VARCHAR,"
						+ "catorder INT,"
						+ "included BOOLEAN,"
						+ "autoclear BOOLEAN,"
						+ "ignorenamechanges BOOLEAN,"
						+ "defaultepgsourceid INT,"
						+ "PRIMARY KEY(categoryid))";
				assert stmt != null;
				stmt.execute(table);
				connection.commit();
			} catch (SQLException e) {
				errorHandler(e);
			} finally {
				try {
					connection.setAutoCommit(true);
					if (stmt != null && !stmt.isClosed()) stmt.close();
				} catch (SQLException e) {
					errorHandler(e);
				}
			}
		}

	
		/**
		 * Looks for the category's id in its own source's table. The source id comes from the
		 * Category, so a category with a wrong source id is checked in the wrong table.
		 */
		public boolean doesCategoryExist(Category category) {
			if (checkConnection()) {
				return false;
			}
			int count = 0;
			PreparedStatement preparedStatement = null;
			ResultSet resultSet = null;
			try {
				String query = "SELECT Count(categoryid) FROM CATEGORIES"
						+
						category.getSourceId()
						+
						" WHERE categoryid = ? LIMIT 1;";
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setString(1, category.getId());
				resultSet = preparedStatement.executeQuery();
				if (resultSet.next()) {
					count = resultSet.getInt(1);
				}
			} catch (SQLException e) {
				errorHandler(e);
			} finally {
				close(resultSet, preparedStatement);
			}
			return (count > 0);
		}





    /**
     * Inserts a category into the table of the category's source. categoryid is the primary key,
     * so adding the same id twice fails and the error is reported instead of thrown.
     */
    public void addNewCategory(Category category) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        try {
            String queryBuilder = "INSERT INTO CATEGORIES" + category.getSourceId() + " (categoryid, name, originalname, lastsync, type, catorder, included, autoclear, ignorenamechanges, defaultepgsourceid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, category.getId());
            preparedStatement.setString(2, category.getName());
            preparedStatement.setString(3, category.getOriginalName());
            preparedStatement.setString(4, category.getLastSync());
            // The type is stored as its enum text so that getCategory can restore it with
            // Category.Type.valueOf.
            preparedStatement.setString(5, category.getType().toString());
            preparedStatement.setInt(6, category.getCategoryOrder());
            preparedStatement.setBoolean(7, category.isIncluded());
            preparedStatement.setBoolean(8, category.isAutoClearDeletedChannels());
            preparedStatement.setBoolean(9, category.isIgnoreNameChanges());
            preparedStatement.setInt(10, category.getDefaultEpgSource());

            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        } finally {
            close(null, preparedStatement);
        }
    }

    /**
     * Updates the editable fields of the category with the given id. The type is not in the SET
     * list, so it keeps its inserted value.
     */
    public void updateCategory(Category category) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        try {
            String queryBuilder = "UPDATE CATEGORIES" + category.getSourceId() + " SET name = ?, originalname = ?, lastsync = ?, catorder = ?, included = ?, autoclear = ?, ignorenamechanges = ?, defaultepgsourceid = ? WHERE categoryid = ?;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, category.getName());
            preparedStatement.setString(2, category.getOriginalName());
            preparedStatement.setString(3, category.getLastSync());
            preparedStatement.setInt(4, category.getCategoryOrder());
            preparedStatement.setBoolean(5, category.isIncluded());
            preparedStatement.setBoolean(6, category.isAutoClearDeletedChannels());
            preparedStatement.setBoolean(7, category.isIgnoreNameChanges());
            preparedStatement.setInt(8, category.getDefaultEpgSource());
            preparedStatement.setString(9, category.getId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        } finally {
            close(null, preparedStatement);
        }
    }

    /**
     * Deletes one category row by id. Channels that refer to the category in the CHANNELS table
     * are not touched.
     */
    public void removeCategory(Category category) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        try {
            String queryBuilder = "DELETE FROM CATEGORIES" + category.getSourceId() + " WHERE categoryid = ?";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, category.getId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        } finally {
            close(null, preparedStatement);
        }
    }

    /**
     * Returns the source's categories grouped by type, with one list for each type that has at
     * least one category and no key for types without any. Rows keep the order the query returns
     * them in, and nothing here sorts by catorder. Without a connection the map is empty, and a
     * failure part-way keeps the categories read so far.
     */
    public HashMap<Category.Type, ArrayList<Category>> getCategories(Source source) {
        HashMap<Category.Type, ArrayList<Category>> categories = new HashMap<>();
        if (checkConnection()) {
            return categories;
        }

        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try {
            String queryBuilder = "SELECT * FROM CATEGORIES" + source.getSourceId();
            preparedStatement = connection.prepareStatement(queryBuilder);
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                Category category = getCategory(resultSet, source);
                // computeIfAbsent creates the list when a type is first seen, so the get on the
                // next line never returns null.
                categories.computeIfAbsent(category.getType(), key -> new ArrayList<>());
                categories.get(category.getType()).add(category);
            }
        } catch (SQLException e) {
            errorHandler(e);
        } finally {
            close(resultSet, preparedStatement);
        }

        return categories;
    }

    /**
     * Builds a Category from the current row. The source id comes from the Source argument because
     * the table has no source column, and the table name already identifies the source. A type
     * text that is not a Category.Type constant makes valueOf throw IllegalArgumentException,
     * which the callers' SQLException catch does not handle.
     */
    private Category getCategory(ResultSet res, Source source) throws SQLException {
        int categoryIdCol = res.findColumn("categoryid");
        String id = res.getString(categoryIdCol);

        int nameCol = res.findColumn("name");
        String name = res.getString(nameCol);

        int orgNameCol = res.findColumn("originalname");
        String orgName = res.getString(orgNameCol);

        int lastSyncCol = res.findColumn("lastsync");
        String lastSync = res.getString(lastSyncCol);

        int typeCol = res.findColumn("type");
        Category.Type type = Category.Type.valueOf(res.getString(typeCol));

        int orderCol = res.findColumn("catorder");
        int order = res.getInt(orderCol);

        int includedCol = res.findColumn("included");
        boolean included = res.getBoolean(includedCol);

        int autoClearCol = res.findColumn("autoclear");
        boolean autoClear = res.getBoolean(autoClearCol);

        int ignoreNameChangesCol = res.findColumn("ignorenamechanges");
        boolean ignoreNameChanges = res.getBoolean(ignoreNameChangesCol);

        int defaultEpgCol = res.findColumn("defaultepgsourceid");
        int defaultEpg = res.getInt(defaultEpgCol);

        return new Category(type, id, name, orgName, lastSync, included, order, source.getSourceId(), autoClear, ignoreNameChanges, defaultEpg);
    }

    /**
     * Creates CHANNELS plus the source id, with indexes on channelkey and categoryid, which
     * updateChannel and removeChannel filter on. The table has no primary key, so one channel key
     * can appear in several rows, for example in different categories. Rows are told apart by key,
     * type and category together.
     */
    public void createChannelsTable(Source source) {
        if (checkConnection()) {
            return;
        }
        Statement stmt = null;
        try {
            connection.setAutoCommit(false);
            stmt = connection.createStatement();
            String table = "CREATE TABLE IF NOT EXISTS CHANNELS" + source.getSourceId() + " (" +
                    "channelkey VARCHAR," +  // hashkey
                    "channelname VARCHAR," + // name
                    "channelorder INT," + // order within category
                    "duration VARCHAR," + // video duration time
                    "epgid INT," + // epg source we choose
                    "tvgid VARCHAR," + // epg source tvgid
                    "tvglogo VARCHAR," + // logo override
                    "orglogo VARCHAR," + // original logo
                    "categoryid VARCHAR," +
                    "orgcategoryid VARCHAR," +
                    "url VARCHAR," +
                    "lastsync VARCHAR," + // last sync
                    "type VARCHAR," +
                    "catchup BOOLEAN," +
                    "orgchannelname VARCHAR," +
                    "addedtoboss LONG," +
                    "catchupstring VARCHAR," +
                    "catchupsource VARCHAR," +
                    "catchupdays VARCHAR," +
                    "ignorenamechanges BOOLEAN," +
                    "yearcol VARCHAR," +
                    "title VARCHAR," +
                    "rating DOUBLE," +
                    "rating5based DOUBLE," +
                    "container VARCHAR," +
                    "adddate VARCHAR," +
                    "plot VARCHAR," +
                    "castcol VARCHAR," +
                    "director VARCHAR," +
                    "genre VARCHAR," +
                    "backdroppath VARCHAR," +
                    "youtubetrailer VARCHAR," +
                    "runtime VARCHAR," +
                    "releasedate VARCHAR," +
                    "episodes TEXT," +
                    "timeshift VARCHAR," +
                    "cuid VARCHAR," +
                    "autoupdatelogo BOOLEAN," +
                    "autologosource VARCHAR," +
                    "INDEX (channelkey)," +
                    "INDEX (categoryid)" +
                    ")";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        } finally {
            try {
                connection.setAutoCommit(true);
                if (stmt != null && !stmt.isClosed()) {
                    stmt.close();
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    /**
     * Inserts a full channel row, including the video metadata columns that updateChannel never
     * changes. Episodes are stored as JSON array text and catchup days as text, so 7 becomes "7".
     * A JSON failure is reported like an SQL error and nothing is inserted.
     */
    public void addNewChannel(Channel chan) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        ObjectMapper mapper = new ObjectMapper();

        try {
            String queryBuilder = "INSERT INTO CHANNELS" + chan.getSourceId() + " (channelkey, channelname, duration, epgid, tvgid, tvglogo, orglogo, categoryid, orgcategoryid, url, lastsync, type, catchup, orgchannelname, addedtoboss, catchupstring, catchupsource, catchupdays, channelorder, ignorenamechanges, yearcol, title, rating, rating5based, container, adddate, plot, castcol, director, genre, backdroppath, youtubetrailer, runtime, releasedate, episodes, timeshift, cuid, autoupdatelogo, autologosource) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, chan.getChannelKey());
            preparedStatement.setString(2, chan.getChannelname());
            preparedStatement.setString(3, chan.getDuration());
            preparedStatement.setInt(4, chan.getEpgSourceId());
            preparedStatement.setString(5, chan.getTvgid());
            preparedStatement.setString(6, chan.getTvglogo());
            preparedStatement.setString(7, chan.getOrgLogo());
            preparedStatement.setString(8, chan.getCategoryId());
            preparedStatement.setString(9, chan.getOriginalCategoryId());
            // updateChannel calls getChannelUrl with the same arguments, so both methods store the
            // URL in the same form.
            preparedStatement.setString(10, chan.getChannelUrl(true, null));
            preparedStatement.setString(11, chan.getLastSync());
            preparedStatement.setString(12, chan.getType().toString());
            preparedStatement.setBoolean(13, chan.catchupEnabled());
            preparedStatement.setString(14, chan.getOrginalChannelName());
            preparedStatement.setLong(15, chan.getAddedToBoss());
            preparedStatement.setString(16, chan.getCatchupString());
            preparedStatement.setString(17, chan.getCatchupSource());
            preparedStatement.setString(18, chan.getCatchupDays() + "");
            preparedStatement.setInt(19, chan.getChannelOrder());
            preparedStatement.setBoolean(20, chan.isIgnoreNameChanges());
            preparedStatement.setString(21, chan.getYear());
            preparedStatement.setString(22, chan.getTitle());
            preparedStatement.setDouble(23, chan.getRating());
            preparedStatement.setDouble(24, chan.getRating_5based());
            preparedStatement.setString(25, chan.getContainerType());
            preparedStatement.setString(26, chan.getAdded());
            preparedStatement.setString(27, chan.getPlot());
            preparedStatement.setString(28, chan.getCast());
            preparedStatement.setString(29, chan.getDirector());
            preparedStatement.setString(30, chan.getGenre());
            preparedStatement.setString(31, chan.getBackdrop());
            preparedStatement.setString(32, chan.getYoutube_trailer());
            preparedStatement.setString(33, chan.getRun_time());
            preparedStatement.setString(34, chan.getRelease_date());
            // The episode list is written with Jackson, and getChannels reads it back as a list of
            // Channel.Episode.
            preparedStatement.setString(35, mapper.writer().writeValueAsString(chan.getEpisodes()));
            preparedStatement.setString(36, chan.getTimeshift());
            preparedStatement.setString(37, chan.getCuid());
            preparedStatement.setBoolean(38, chan.isUpdateLogoOnSync());
            preparedStatement.setString(39, chan.getUpdateLogoSource());

            preparedStatement.executeUpdate();
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        } finally {
            close(null, preparedStatement);
        }
    }

    /**
     * Updates the mutable channel fields in the row matched by channel key, type and category id.
     * Duration, title, year and the other metadata columns keep their inserted values, and the
     * category id cannot change through this method. It reaches the connection, the close helper
     * and the error handler through IPTVBoss.getDatabase(), so it acts on whichever Database that
     * accessor returns.
     */
    public void updateChannel(Channel chan) {
        if (IPTVBoss.getDatabase().checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The three WHERE values come last, at positions 23 to 25, after the 22 SET values.
            String queryBuilder = "UPDATE CHANNELS" + chan.getSourceId() + " SET channelname = ?, epgid = ?, tvgid = ?, tvglogo = ?, orglogo = ?, orgcategoryid = ?, lastsync = ?, url = ?, catchup = ?, orgchannelname = ?, addedtoboss = ?, catchupstring = ?, catchupsource = ?, catchupdays = ?, channelorder = ?, ignorenamechanges = ?, adddate = ?, episodes = ?, timeshift = ?, cuid = ?, autoupdatelogo = ?, autologosource = ? WHERE channelkey = ? AND type = ? AND categoryid = ?;";
            preparedStatement = IPTVBoss.getDatabase().connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, chan.getChannelname());
            preparedStatement.setInt(2, chan.getEpgSourceId());
            preparedStatement.setString(3, chan.getTvgid());
            preparedStatement.setString(4, chan.getTvglogo());
            preparedStatement.setString(5, chan.getOrgLogo());
            preparedStatement.setString(6, chan.getOriginalCategoryId());
            preparedStatement.setString(7, chan.getLastSync());
            preparedStatement.setString(8, chan.getChannelUrl(true, null));
            preparedStatement.setBoolean(9, chan.catchupEnabled());
            preparedStatement.setString(10, chan.getOrginalChannelName());
            preparedStatement.setLong(11, chan.getAddedToBoss());
            preparedStatement.setString(12, chan.getCatchupString());
            preparedStatement.setString(13, chan.getCatchupSource());
            preparedStatement.setString(14, chan.getCatchupDays() + "");
            preparedStatement.setInt(15, chan.getChannelOrder());
            preparedStatement.setBoolean(16, chan.isIgnoreNameChanges());
            preparedStatement.setString(17, chan.getAdded());
            preparedStatement.setString(18, mapper.writer().writeValueAsString(chan.getEpisodes()));
            preparedStatement.setString(19, chan.getTimeshift());
            preparedStatement.setString(20, chan.getCuid());
            preparedStatement.setBoolean(21, chan.isUpdateLogoOnSync());
            preparedStatement.setString(22, chan.getUpdateLogoSource());
            preparedStatement.setString(23, chan.getChannelKey());
            preparedStatement.setString(24, chan.getType().toString());
            preparedStatement.setString(25, chan.getCategoryId());
            preparedStatement.executeUpdate();
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getDatabase().errorHandler(e);
        } finally {
            IPTVBoss.getDatabase().close(null, preparedStatement);
        }
    }

    /**
     * Deletes the rows that match the channel's key, type and category, the same three values
     * updateChannel matches on. Rows with the same key in another category stay.
     */
    public void removeChannel(Channel channel) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        try {
            String queryBuilder = "DELETE FROM CHANNELS" + channel.getSourceId() + " WHERE channelkey = ? AND type = ? AND categoryid = ?";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, channel.getChannelKey());
            preparedStatement.setString(2, channel.getType().toString());
            preparedStatement.setString(3, channel.getCategoryId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        } finally {
            close(null, preparedStatement);
        }
    }


    /**
     * Loads every channel of a source into new Channel objects. Column indexes are resolved once,
     * before the loop. A failure to parse any row ends the loop, and the channels read so far are
     * returned.
     */
    public ArrayList<Channel> getChannels(Source source) {
        ArrayList<Channel> channels = new ArrayList<>();
        if (checkConnection()) {
            return channels;
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            String stmt = "SELECT * FROM CHANNELS" + source.getSourceId() + ";";
            preparedStatement = connection.prepareStatement(stmt);
            resultSet = preparedStatement.executeQuery();
            int chanKeyCol = resultSet.findColumn("channelkey");
            int chanNameCol = resultSet.findColumn("channelname");
            int chanOrderCol = resultSet.findColumn("channelorder");
            int durationCol = resultSet.findColumn("duration");
            int epgCol = resultSet.findColumn("epgid");
            int tvgidCol = resultSet.findColumn("tvgid");
            int tvgLogoCol = resultSet.findColumn("tvglogo");
            int orgLogoCol = resultSet.findColumn("orglogo");
            int cateCol = resultSet.findColumn("categoryid");
            int orgCateCol = resultSet.findColumn("orgcategoryid");
            int channelUrlCol = resultSet.findColumn("url");
            int lastSyncCol = resultSet.findColumn("lastsync");
            int catchUpCol = resultSet.findColumn("catchup");
            int orgChannelNameCol = resultSet.findColumn("orgchannelname");
            int addedToBossCol = resultSet.findColumn("addedtoboss");
            int catchupStringCol = resultSet.findColumn("catchupstring");
            int catchupSourceCol = resultSet.findColumn("catchupsource");
            int catchupDaysCol = resultSet.findColumn("catchupdays");
            int ignoreNameChangesCol = resultSet.findColumn("ignorenamechanges");

            int yearCol = resultSet.findColumn("yearcol");
            int titleCol = resultSet.findColumn("title");
            int ratingCol = resultSet.findColumn("rating");
            int rating5BasedCol = resultSet.findColumn("rating5based");
            int containerCol = resultSet.findColumn("container");
            int addedCol = resultSet.findColumn("adddate");
            int plotCol = resultSet.findColumn("plot");
            int castCol = resultSet.findColumn("castcol");
            int directorCol = resultSet.findColumn("director");
            int genreCol = resultSet.findColumn("genre");
            int backdropCol = resultSet.findColumn("backdroppath");
            int youtubetrailerCol = resultSet.findColumn("youtubetrailer");
            int runtimeCol = resultSet.findColumn("runtime");
            int releasedateCol = resultSet.findColumn("releasedate");
            int episodesCol = resultSet.findColumn("episodes");

            int timeshiftCol = resultSet.findColumn("timeshift");
            int cuidCol = resultSet.findColumn("cuid");

            int autoupdatelogoCol = resultSet.findColumn("autoupdatelogo");
            int autologosourceCol = resultSet.findColumn("autologosource");
            while (resultSet.next()) {
                Channel channel = new Channel();
                channel.setChannelKey(resultSet.getString(chanKeyCol));
                // The source id comes from the argument because the CHANNELS table has no source
                // column.
                channel.setSourceId(source.getSourceId());
                channel.setChannelName(resultSet.getString(chanNameCol));
                channel.setChannelOrder(resultSet.getInt(chanOrderCol));
                channel.setDuration(resultSet.getString(durationCol));
                channel.setEpgSourceId(resultSet.getInt(epgCol));
                channel.setTvgid(resultSet.getString(tvgidCol));
                channel.setTvglogo(resultSet.getString(tvgLogoCol));
                channel.setCategoryId(resultSet.getString(cateCol));
                channel.setOriginalCategoryId(resultSet.getString(orgCateCol));
                channel.setChannelUrl(resultSet.getString(channelUrlCol));
                channel.setLastSync(resultSet.getString(lastSyncCol));
                channel.setOrgLogo(resultSet.getString(orgLogoCol));
                // Unlike the other columns, the type column index is looked up inside the loop,
                // once per row.
                int typeCol = resultSet.findColumn("type");
                String type = resultSet.getString(typeCol);
                // The stored type is upper-cased, and the value MOVIE is mapped to VOD before
                // valueOf. For example, "movie" becomes "MOVIE" and then "VOD".
                type = type.toUpperCase();
                if (type.equalsIgnoreCase("MOVIE")) {
                    type = "VOD";
                }
                channel.setType(Category.Type.valueOf(type));
                channel.setCatchupEnabled(resultSet.getBoolean(catchUpCol));
                channel.setOrginalChannelName(resultSet.getString(orgChannelNameCol));
                channel.setAddedToBoss(resultSet.getLong(addedToBossCol));
                channel.setCatchupString(resultSet.getString(catchupStringCol));
                channel.setCatchupSource(resultSet.getString(catchupSourceCol));
                // catchupdays is a text column. "7" gives 7, while null or non-numeric text makes
                // parseInt throw NumberFormatException and leaves the default 0.
                int catchupDays = 0;
                try {
                    catchupDays = Integer.parseInt(resultSet.getString(catchupDaysCol));
                } catch (NumberFormatException e) {}
                channel.setCatchupDays(catchupDays);
                channel.setIgnoreNameChanges(resultSet.getBoolean(ignoreNameChangesCol));

                channel.setYear(resultSet.getString(yearCol));
                channel.setTitle(resultSet.getString(titleCol));
                channel.setRating(resultSet.getDouble(ratingCol));
                channel.setRating_5based(resultSet.getDouble(rating5BasedCol));
                channel.setContainerType(resultSet.getString(containerCol));
                channel.setAdded(resultSet.getString(addedCol));
                channel.setPlot(resultSet.getString(plotCol));
                channel.setCast(resultSet.getString(castCol));
                channel.setDirector(resultSet.getString(directorCol));
                channel.setGenre(resultSet.getString(genreCol));
                channel.setBackdrop(resultSet.getString(backdropCol));
                channel.setYoutube_trailer(resultSet.getString(youtubetrailerCol));
                channel.setRun_time(resultSet.getString(runtimeCol));
                channel.setRelease_date(resultSet.getString(releasedateCol));
                // The episodes text is read as a JSON list of Channel.Episode, the form
                // addNewChannel writes.
                channel.setEpisodes(mapper.readValue(resultSet.getString(episodesCol), mapper.getTypeFactory().constructCollectionType(ArrayList.class, Channel.Episode.class)));

                channel.setTimeshift(resultSet.getString(timeshiftCol));
                channel.setCuid(resultSet.getString(cuidCol));
                channel.setUpdateLogoOnSync(resultSet.getBoolean(autoupdatelogoCol));
                channel.setUpdateLogoSource(resultSet.getString(autologosourceCol));

                channels.add(channel);
            }
        } catch (SQLException | JsonProcessingException ex) { errorHandler(ex); } finally {
            close(resultSet, preparedStatement);
        }
        return channels;
    }

    /**
     * Sends every caught exception to the application's error handler with one fixed title and
     * message, so callers of this class never receive the exception themselves.
     */
    private void errorHandler(Exception e) {
        IPTVBoss.getErrorHandler().handleError("SQL Database Error",
                "A Database Error has occurred. See full error report below for further details", e);
    }

    /**
     * Creates EPGSOURCES with its own auto-increment sourceid, which is separate from the ids in
     * SOURCES. Errors while restoring autocommit or closing the statement are dropped here without
     * a report.
     */
    public void createEpgSourcesTable() {
        if (checkConnection()) {
            return;
        }
        Statement stmt = null;
        try {
            connection.setAutoCommit(false);
            stmt = connection.createStatement();
            String sql = "CREATE TABLE IF NOT EXISTS " +
                    "EPGSOURCES (sourceid int NOT NULL AUTO_INCREMENT," +
                    "list_name VARCHAR," +
                    "url VARCHAR," +
                    "last_sync VARCHAR," +
                    "auto_sync BOOLEAN," +
                    "title VARCHAR," +
                    "description VARCHAR," +
                    "to_remove VARCHAR," +
                    "epgorder INT," +
                    "custom BOOLEAN," +
                    "last_output VARCHAR," +
                    "offsetamount DOUBLE," +
                    "color VARCHAR," +
                    "colordark VARCHAR," +
                    "daystokeep INT," +
                    "langs VARCHAR," +
                    "preferedlang VARCHAR," +
                    "usetemplatelogo BOOLEAN," +
                    "templatelocation VARCHAR," +
                    "PRIMARY KEY (sourceid))";
            assert stmt != null;
            stmt.execute(sql);
            connection.commit();
        } catch (SQLException ex) { errorHandler(ex); } finally {
            try {
                connection.setAutoCommit(true);
                if (stmt != null && !stmt.isClosed()) { stmt.close(); }
            } catch (SQLException ex) {}
        }
    }

    /**
     * Counts EPGSOURCES rows with the id and returns true for one or more. It also returns false
     * when there is no connection or the query fails.
     */
    public boolean doesEpgSourceExist(int sourceid) {
        if (checkConnection()) {
            return false;
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        int count = 0;
        try {
            String stmt = "SELECT Count(sourceid) FROM EPGSOURCES WHERE sourceid = ? LIMIT 1;";
            preparedStatement = connection.prepareStatement(stmt);
            preparedStatement.setInt(1, sourceid);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                count = resultSet.getInt(1);
            }
        } catch (SQLException ex) { errorHandler(ex); } finally {
            close(resultSet, preparedStatement);
        }
        return count > 0;
    }

    /**
     * Deletes an EPG source's channels before its own row, and only when the row exists. Both
     * deletes share one outer catch, so if the channel delete fails the source row is kept, unlike
     * removeSource, which goes on after each failure.
     */
    public void removeEpgSource(EpgSource source) {
        if (checkConnection()) {
            return;
        }
        try {
            // Each inner try has only a finally block, so its statement is closed before an
            // exception moves on to the outer catch.
            if (doesEpgSourceExist(source.getSourceid())) {
                PreparedStatement preparedStatement = null;
                try {
                    String stmt = "DELETE FROM EPGCHANNELS WHERE sourceid = ?";
                    preparedStatement = connection.prepareStatement(stmt);
                    preparedStatement.setInt(1, source.getSourceid());
                    preparedStatement.executeUpdate();
                } finally {
                    close(null, preparedStatement);
                }
                preparedStatement = null;

                try {
                    String stmt = "DELETE FROM EPGSOURCES WHERE sourceid = ?";
                    preparedStatement = connection.prepareStatement(stmt);
                    preparedStatement.setInt(1, source.getSourceid());
                    preparedStatement.executeUpdate();
                } finally {
                    close(null, preparedStatement);
                }
            }
        } catch (SQLException ex) { errorHandler(ex); }

    }

    /**
     * Reads each EPGSOURCES row, builds an EpgSource, registers it with the EPG manager, and
     * writes it straight back with updateEpgSource. forceSync is passed to every source built.
     */
    public void loadEpgSources(boolean forceSync) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            String query = "SELECT * FROM EPGSOURCES ;";
            preparedStatement = connection.prepareStatement(query);
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                // Column indexes are looked up again for each row. findColumn ignores case, so
                // "list_Name" finds list_name.
                int sourceidColumn = resultSet.findColumn("sourceid");
                int urlColumn = resultSet.findColumn("url");
                int last_syncColumn = resultSet.findColumn("last_sync");
                int auto_syncColumn = resultSet.findColumn("auto_sync");
                int titleColumn = resultSet.findColumn("title");
                int descriptionColumn = resultSet.findColumn("description");
                int to_removeColumn = resultSet.findColumn("to_remove");
                int epgorderColumn = resultSet.findColumn("epgorder");
                int customColumn = resultSet.findColumn("custom");
                int nameColumn = resultSet.findColumn("list_Name");
                int offsetColumn = resultSet.findColumn("offsetamount");
                int colorColumn = resultSet.findColumn("color");
                int colorDarkColumn = resultSet.findColumn("colordark");
                int daysColumn = resultSet.findColumn("daystokeep");
                int langsColumn = resultSet.findColumn("langs");
                int preferedLangColumn = resultSet.findColumn("preferedlang");
                int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
                int templateLocationColumn = resultSet.findColumn("templatelocation");

                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceidColumn);
                String url = resultSet.getString(urlColumn);
                String lastsync = resultSet.getString(last_syncColumn);
                boolean syncOnStart = resultSet.getBoolean(auto_syncColumn);
                // title, description and to_remove hold component lists as text, which the EPG
                // manager converts with stringToEpgComponents here and getStringEpgComponents when
                // writing.
                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                int order = resultSet.getInt(epgorderColumn);
                boolean custom = resultSet.getBoolean(customColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                IPTVBoss.displayingLoadingMessage("    Loading EPG: " + name);
                if (IPTVBoss.getProgressWaitHandler().inProgress()) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Loading EPG: " + name);
                }
                ArrayList<String> langs;
                String langsString = resultSet.getString(langsColumn);
                // A null langs column makes Jackson reject the null content with
                // IllegalArgumentException, which becomes an empty list. Malformed JSON instead
                // raises JsonProcessingException and ends the whole load.
                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<>();
                }
                String preferedLang = resultSet.getString(preferedLangColumn);
                // A null preferred language becomes "" before the EpgSource is built, so the
                // write-back below stores "" instead of null.
                if (preferedLang == null) {
                    preferedLang = "";
                }
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);
                EpgSource epgSource = new EpgSource(sourceId, name, url, syncOnStart, lastsync, title, description, toRemove, order, custom, lastOutput, offset, forceSync, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation);
                IPTVBoss.getEpgManger().addEpgSource(epgSource, false);
                // The write-back stores the list and language as normalised above, so a row read
                // with null langs ends up holding the JSON text of an empty list.
                updateEpgSource(epgSource);
            }
        } catch (SQLException | JsonProcessingException ex) { errorHandler(ex); } finally {
            close(resultSet, preparedStatement);
        }
    }

    /**
     * Inserts a new EPG source, lets the table assign its id, and returns an EpgSource built from
     * the arguments with that id. langs and preferedlang are not inserted, so the returned object
     * starts with an empty language list, an empty preferred language and force sync off. Returns
     * null without a connection or on failure.
     */
    public EpgSource addNewEpgSource(String name, String url, String last_sync, boolean autoSync, String title, String description, String to_remove, int epgorder, boolean custom, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation) {
        if (checkConnection()) {
            return null;
        }
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            String stmt = "INSERT INTO EPGSOURCES " +
                    "(list_name, url, last_sync, auto_sync, title, description, to_remove, epgorder, custom, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation) " +
                    "VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            preparedStatement = connection.prepareStatement(stmt);
            preparedStatement.setString(1, name);
            preparedStatement.setString(2, url);
            preparedStatement.setString(3, last_sync);
            preparedStatement.setBoolean(4, autoSync);
            preparedStatement.setString(5, title);
            preparedStatement.setString(6, description);
            preparedStatement.setString(7, to_remove);
            preparedStatement.setInt(8, epgorder);
            preparedStatement.setBoolean(9, custom);
            preparedStatement.setString(10, last_output);
            preparedStatement.setDouble(11, offsetamount);
            preparedStatement.setString(12, color);
            preparedStatement.setString(13, colorDark);
            preparedStatement.setInt(14, daystokeep);
            preparedStatement.setBoolean(15, useLogoTemplate);
            preparedStatement.setString(16, templateLocation);
            preparedStatement.executeUpdate();

            Statement statement = connection.createStatement();
            // LAST_INSERT_ID() returns the id just generated on this connection, which the new
            // EpgSource takes as its own.
            rs = statement.executeQuery("SELECT LAST_INSERT_ID()");

            if (rs.next()) {
                // The component strings passed in are parsed into lists for the object, while the
                // row keeps the text as given.
                ArrayList<EpgComponent> titles = IPTVBoss.getEpgManger().stringToEpgComponents(title);
                ArrayList<EpgComponent> descriptions = IPTVBoss.getEpgManger().stringToEpgComponents(description);
                ArrayList<EpgComponent> toRemoves = IPTVBoss.getEpgManger().stringToEpgComponents(to_remove);
                return new EpgSource(rs.getInt(1), name, url, autoSync, last_sync, titles, descriptions, toRemoves, epgorder, custom, last_output, offsetamount, false, color, colorDark, daystokeep, new ArrayList<>(), "", useLogoTemplate, templateLocation);
            }
        } catch (SQLException ex) { errorHandler(ex); } finally {
            close(rs, preparedStatement);
        }
        return null;
    }

    /**
     * Inserts an existing EpgSource under its own id. The auto_sync column receives isForceSync(),
     * while updateEpgSource writes syncOnStart() to the same column. langs and preferedlang are
     * not inserted and stay empty until the next update.
     */
    public void addNewEpgSource(EpgSource epgSource) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            String stmt = "INSERT INTO EPGSOURCES " +
                    "(sourceid, list_name, url, last_sync, auto_sync, title, description, to_remove, epgorder, custom, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation) " +
                    "VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            preparedStatement = connection.prepareStatement(stmt);
            preparedStatement.setInt(1, epgSource.getSourceid());
            preparedStatement.setString(2, epgSource.getName());
            preparedStatement.setString(3, epgSource.getUrl());
            preparedStatement.setString(4, epgSource.getLastSync());
            preparedStatement.setBoolean(5, epgSource.isForceSync());
            preparedStatement.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(epgSource.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(7, IPTVBoss.getEpgManger().getStringEpgComponents(epgSource.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(8, IPTVBoss.getEpgManger().getStringEpgComponents(epgSource.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setInt(9, epgSource.getOrder());
            preparedStatement.setBoolean(10, epgSource.isCustom());
            preparedStatement.setString(11, epgSource.getLastOutput());
            preparedStatement.setDouble(12, epgSource.getOffset());
            preparedStatement.setString(13, epgSource.getColor());
            preparedStatement.setString(14, epgSource.getColorDark());
            preparedStatement.setInt(15, epgSource.getDaysToKeep());
            preparedStatement.setBoolean(16, epgSource.isUseLogoTemplate());
            preparedStatement.setString(17, epgSource.getTemplateLocation());
            preparedStatement.executeUpdate();
        } catch (SQLException ex) { errorHandler(ex); } finally {
            close(rs, preparedStatement);
        }
    }



    /**
     * Rewrites every column of an EPG source row by id, including langs as JSON array text such as
     * ["en","fr"] and the preferred language.
     */
    public void updateEpgSource(EpgSource source) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        ObjectMapper mapper = new ObjectMapper();

        try {
            String queryBuilder = "UPDATE EPGSOURCES " +
                    "SET list_name = ?, url = ?, last_sync = ?, auto_sync = ?, title = ?, description = ?, to_remove = ?, epgorder = ?, custom = ?, " +
                    "last_output = ?, offsetamount = ?, color = ?, colordark = ?, daystokeep = ?, langs = ?, preferedlang = ?, usetemplatelogo = ?, " +
                    "templatelocation = ? " +
                    "WHERE sourceid = ?;";

            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, source.getName());
            preparedStatement.setString(2, source.getUrl());
            preparedStatement.setString(3, source.getLastSync());
            preparedStatement.setBoolean(4, source.syncOnStart());
            preparedStatement.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(7, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setInt(8, source.getOrder());
            preparedStatement.setBoolean(9, source.isCustom());
            preparedStatement.setString(10, source.getLastOutput());
            preparedStatement.setDouble(11, source.getOffset());
            preparedStatement.setString(12, source.getColor());
            preparedStatement.setString(13, source.getColorDark());
            preparedStatement.setInt(14, source.getDaysToKeep());
            preparedStatement.setString(15, mapper.writer().writeValueAsString(source.getLangs()));
            preparedStatement.setString(16, source.getPreferredLang());
            preparedStatement.setBoolean(17, source.isUseLogoTemplate());
            preparedStatement.setString(18, source.getTemplateLocation());
            preparedStatement.setInt(19, source.getSourceid());
            preparedStatement.executeUpdate();

        } catch (SQLException | JsonProcessingException ex) {
            errorHandler(ex);
        } finally {
            close(null, preparedStatement);
        }
    }

    /**
     * Loads all EPG channels of one source. A non-empty lastsync marks a real channel, which gets
     * its logo, last sync and offset. An empty lastsync marks a dummy channel, built from title,
     * description, category and duration. addNewEpgChannel writes "" as the last sync of dummies,
     * which keeps this test consistent with what is stored.
     */
    public ArrayList<EpgChannel> loadEpgSourceChannels(EpgSource source) {
        ArrayList<EpgChannel> epgChannels = new ArrayList<>();
        if (checkConnection()) {
            return epgChannels;
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            String queryBuilder = "SELECT * " +
                    "FROM EPGCHANNELS " +
                    "WHERE sourceid = ?;";

            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setInt(1, source.getSourceid());
            resultSet = preparedStatement.executeQuery();
            int epgIdColumn = resultSet.findColumn("epgid");
            int orgEpgIdColumn = resultSet.findColumn("orgepgid");
            int sourceIdColumn = resultSet.findColumn("sourceid");
            int epgNamesColumn = resultSet.findColumn("epgnames");
            int epgLogoColumn = resultSet.findColumn("epglogo");
            int epgLastSyncColumn = resultSet.findColumn("lastsync");
            int epgTitleColumn = resultSet.findColumn("title");
            int epgDescColumn = resultSet.findColumn("description");
            int epgCategoryColumn = resultSet.findColumn("category");
            int epgDurationColumn = resultSet.findColumn("duration");
            int epgOffsetColum = resultSet.findColumn("offsetamount");
            while (resultSet.next()) {
                // This test decides the channel class, so a real channel must always carry a
                // non-empty last sync when it is saved.
                if (!resultSet.getString(epgLastSyncColumn).isEmpty()) {
                    EpgRealChannel channel = new EpgRealChannel();
                    channel.setOriginalId(resultSet.getString(orgEpgIdColumn));
                    channel.setSourceId(resultSet.getInt(sourceIdColumn));
                    channel.setId(resultSet.getString(epgIdColumn));
                    // The names text is split on colons: "News:News HD" gives "News" and "News
                    // HD", so a single name that contains a colon comes back as two names.
                    String[] namesSet = resultSet.getString(epgNamesColumn).split(":");
                    ArrayList<String> names = new ArrayList<>();
                    Collections.addAll(names, namesSet);
                    channel.setNames(names);
                    channel.setLogo(resultSet.getString(epgLogoColumn));
                    channel.setLastSync(resultSet.getString(epgLastSyncColumn));
                    channel.setOffset(resultSet.getDouble(epgOffsetColum));
                    epgChannels.add(channel);
                } else {
                    EpgDummyChannel channel = new EpgDummyChannel();
                    channel.setOriginalId(resultSet.getString(orgEpgIdColumn));
                    channel.setSourceId(resultSet.getInt(sourceIdColumn));
                    channel.setId(resultSet.getString(epgIdColumn));
                    String[] namesSet = resultSet.getString(epgNamesColumn).split(":");
                    ArrayList<String> names = new ArrayList<>();
                    Collections.addAll(names, namesSet);
                    channel.setNames(names);
                    channel.setLogo(resultSet.getString(epgLogoColumn));
                    channel.setTitle(resultSet.getString(epgTitleColumn));
                    channel.setDescription(resultSet.getString(epgDescColumn));
                    channel.setCategory(resultSet.getString(epgCategoryColumn));
                    // The duration text must equal an EpgDuration constant name. addNewEpgChannel
                    // writes getDuration().toString(), so the round trip works when toString
                    // returns that name.
                    channel.setDuration(EpgDuration.valueOf(resultSet.getString(epgDurationColumn)));
                    epgChannels.add(channel);
                }
            }

        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(resultSet, preparedStatement);
        }
        return epgChannels;
    }

    /**
     * Creates EPGCHANNELS, one table for the channels of every EPG source, told apart by the
     * sourceid column. The output id in epgid is the key, so an output id can exist only once
     * across all sources.
     */
    public void createEpgChannelsTable() {
        if (checkConnection()) {
            return;
        }
        Statement stmt = null;
        try {
            connection.setAutoCommit(false);
            stmt = connection.createStatement();
            String table = "CREATE TABLE IF NOT EXISTS EPGCHANNELS ("
                    + "epgid VARCHAR UNIQUE,"
                    + "orgepgid VARCHAR,"
                    + "sourceid INT,"
                    + "epgnames VARCHAR,"
                    + "epglogo VARCHAR,"
                    + "lastsync VARCHAR,"
                    + "title VARCHAR,"
                    + "description VARCHAR,"
                    + "category VARCHAR,"
                    + "duration VARCHAR,"
                    + "offsetamount DOUBLE,"
                    + "PRIMARY KEY (epgid)"
                    + ")";

            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            try {
                connection.setAutoCommit(true);
                if (stmt != null && !stmt.isClosed()) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                errorHandler(ex);
            }
        }
    }

    /**
     * Inserts an EPG channel keyed by its output id. Real channels store last sync and offset with
     * empty dummy fields. Any other EpgChannel is cast to EpgDummyChannel and stores title,
     * description, category and duration, with empty last sync and offset 0.
     */
    public void addNewEpgChannel(EpgChannel chan) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        try {
            String queryBuilder = "INSERT INTO EPGCHANNELS (epgid, orgepgid, sourceid, epgnames, epglogo, lastsync, title, description, " +
                    "category, duration, offsetamount) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, chan.getOutputId());
            preparedStatement.setString(2, chan.getOriginalId());
            preparedStatement.setInt(3, chan.getSourceId());
            preparedStatement.setString(4, chan.getStringNames());
            preparedStatement.setString(5, chan.getLogo());
            if (chan instanceof EpgRealChannel) {
                preparedStatement.setString(6, ((EpgRealChannel) chan).getLastSync());
                preparedStatement.setString(7, "");
                preparedStatement.setString(8, "");
                preparedStatement.setString(9, "");
                preparedStatement.setString(10, "");
                preparedStatement.setDouble(11, ((EpgRealChannel) chan).getOffset());
            } else {
                // A channel that is neither real nor dummy fails this cast with
                // ClassCastException, which is not caught here.
                EpgDummyChannel channel = (EpgDummyChannel) chan;
                preparedStatement.setString(6, "");
                preparedStatement.setString(7, channel.getTitle());
                preparedStatement.setString(8, channel.getDescription());
                preparedStatement.setString(9, channel.getCategory());
                preparedStatement.setString(10, channel.getDuration().toString());
                preparedStatement.setDouble(11, 0d);
            }
            preparedStatement.executeUpdate();

        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(null, preparedStatement);
        }
    }

    /**
     * Updates the same fields as addNewEpgChannel except orgepgid and sourceid, matched by output
     * id. Saving a real channel over a dummy row, or the reverse, switches which fields are
     * filled, and the lastsync test then reads the row as the new kind.
     */
    public void updateEpgChannel(EpgChannel chan) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;

        try {
            String queryBuilder = "UPDATE EPGCHANNELS " +
                    "SET epgnames = ?, epglogo = ?, lastsync = ?, title = ?, description = ?, " +
                    "category = ?, duration = ?, offsetamount = ? " +
                    "WHERE epgid = ?;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, chan.getStringNames());
            preparedStatement.setString(2, chan.getLogo());
            if (chan instanceof EpgRealChannel) {
                preparedStatement.setString(3, ((EpgRealChannel) chan).getLastSync());
                preparedStatement.setString(4, "");
                preparedStatement.setString(5, "");
                preparedStatement.setString(6, "");
                preparedStatement.setString(7, "");
                preparedStatement.setDouble(8, ((EpgRealChannel) chan).getOffset());
            } else {
                EpgDummyChannel channel = (EpgDummyChannel) chan;
                preparedStatement.setString(3, "");
                preparedStatement.setString(4, channel.getTitle());
                preparedStatement.setString(5, channel.getDescription());
                preparedStatement.setString(6, channel.getCategory());
                preparedStatement.setString(7, channel.getDuration().toString());
                preparedStatement.setDouble(8, 0d);
            }
            // The output id is both the key written on insert and the match here, so changing a
            // channel's output id in memory makes this update miss the stored row.
            preparedStatement.setString(9, chan.getOutputId());
            preparedStatement.executeUpdate();

        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(null, preparedStatement);
        }
    }

    /**
     * Deletes one EPG channel by its output id.
     */
    public void removeEpgChannel(EpgChannel channel) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        try {
            String queryBuilder = "DELETE FROM EPGCHANNELS WHERE epgid = ?";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, channel.getOutputId());
            preparedStatement.executeUpdate();

        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(null, preparedStatement);
        }
    }

    /**
     * Returns the EPG channel with the given output id. It returns null when no row matches, when
     * there is no connection, or when the query fails. epgid is unique, so at most one row can
     * match.
     */
    public EpgChannel getEpgChannelFromOutputId(String outputId) {
        if (checkConnection()) {
            return null;
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            String queryBuilder = "SELECT * " +
                    "FROM EPGCHANNELS " +
                    "WHERE epgid = ?;";

            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, outputId);
            resultSet = preparedStatement.executeQuery();
            // An empty result returns null before getEpgChannel, whose column reads need a current
            // row.
            if (!resultSet.next()) {
                return null;
            }
            return getEpgChannel(resultSet);

        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(resultSet, preparedStatement);
        }
        return null;
    }

    /**
     * Builds a real or dummy channel from the current row with the same lastsync test as
     * loadEpgSourceChannels. Column indexes are looked up on each call.
     */
    private EpgChannel getEpgChannel(ResultSet resultSet) throws SQLException {
        int epgIdColumn = resultSet.findColumn("epgid");
        int orgEpgIdColumn = resultSet.findColumn("orgepgid");
        int sourceIdColumn = resultSet.findColumn("sourceid");
        int epgNamesColumn = resultSet.findColumn("epgnames");
        int epgLogoColumn = resultSet.findColumn("epglogo");
        int epgLastSyncColumn = resultSet.findColumn("lastsync");
        int epgTitleColumn = resultSet.findColumn("title");
        int epgDescColumn = resultSet.findColumn("description");
        int epgCategoryColumn = resultSet.findColumn("category");
        int epgDurationColumn = resultSet.findColumn("duration");
        int epgOffsetColum = resultSet.findColumn("offsetamount");
        if (!resultSet.getString(epgLastSyncColumn).isEmpty()) {
            EpgRealChannel channel = new EpgRealChannel();
            channel.setOriginalId(resultSet.getString(orgEpgIdColumn));
            channel.setSourceId(resultSet.getInt(sourceIdColumn));
            channel.setId(resultSet.getString(epgIdColumn));
            String[] namesSet = resultSet.getString(epgNamesColumn).split(":");
            ArrayList<String> names = new ArrayList<>();
            Collections.addAll(names, namesSet);
            channel.setNames(names);
            channel.setLogo(resultSet.getString(epgLogoColumn));
            channel.setLastSync(resultSet.getString(epgLastSyncColumn));
            channel.setOffset(resultSet.getDouble(epgOffsetColum));
            return channel;
        } else {
            EpgDummyChannel channel = new EpgDummyChannel();
            channel.setOriginalId(resultSet.getString(orgEpgIdColumn));
            channel.setSourceId(resultSet.getInt(sourceIdColumn));
            channel.setId(resultSet.getString(epgIdColumn));
            String[] namesSet = resultSet.getString(epgNamesColumn).split(":");
            ArrayList<String> names = new ArrayList<>();
            Collections.addAll(names, namesSet);
            channel.setNames(names);
            channel.setLogo(resultSet.getString(epgLogoColumn));
            channel.setTitle(resultSet.getString(epgTitleColumn));
            channel.setDescription(resultSet.getString(epgDescColumn));
            channel.setCategory(resultSet.getString(epgCategoryColumn));
            channel.setDuration(EpgDuration.valueOf(resultSet.getString(epgDurationColumn)));
            return channel;
        }
    }

    /**
     * True when an EPG channel with this output id exists. addNewEpgChannel would otherwise fail
     * on the unique key for an id that is already stored.
     */
    public boolean hasEpgidKey(String epgidKey) {
        if (checkConnection()) {
            return false;
        }
        int count = 0;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            String queryBuilder = "SELECT Count(epgid) FROM EPGCHANNELS WHERE epgid = ? LIMIT 1;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, epgidKey);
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

    /**
     * Creates the prefix table. The name is lower case here and upper case in the other prefix
     * methods, and H2 folds unquoted names to upper case, so all of them refer to PREFIXES.
     */
    public void createPrefixTable() {
        if (checkConnection()) {
            return;
        }
        Statement stmt = null;
        try {
            connection.setAutoCommit(false);
            stmt = connection.createStatement();
            String table = "CREATE TABLE IF NOT EXISTS prefixes ("
                    + "prefixid INT NOT NULL AUTO_INCREMENT,"
                    + "prefix VARCHAR,"
                    + "PRIMARY KEY (prefixid)"
                    + ")";

            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            try {
                connection.setAutoCommit(true);
                if (stmt != null && !stmt.isClosed()) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                errorHandler(ex);
            }
        }
    }

    /**
     * Inserts a prefix string and returns a Prefix with the generated id. Returns null without a
     * connection or on failure.
     */
    public Prefix addNewPrefix(String prefix) {
        if (checkConnection()) {
            return null;
        }
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            String queryBuilder = "INSERT INTO PREFIXES (prefix) " +
                    "VALUES (?)";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, prefix);
            preparedStatement.executeUpdate();

            Statement statement = connection.createStatement();
            rs = statement.executeQuery("SELECT LAST_INSERT_ID()");
            if (rs.next()) {
                return new Prefix(rs.getInt(1), prefix);
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(rs, preparedStatement);
        }
        return null;
    }

    /**
     * Counts PREFIXES rows with the prefix's id, with the same 0-or-more reading as the other
     * exist checks.
     */
    private boolean doesPrefixExist(Prefix prefix) {
        if (checkConnection()) {
            return false;
        }
        int count = 0;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            String queryBuilder = "SELECT Count(prefixid) FROM PREFIXES WHERE prefixid = ? LIMIT 1;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setInt(1, prefix.getId());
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

    /**
     * Deletes the prefix row only when its id exists, so an unknown id does nothing.
     */
    public void removePrefix(Prefix prefix) {
        if (checkConnection()) {
            return;
        }
        try {
            if (doesPrefixExist(prefix)) {
                PreparedStatement preparedStatement = null;
                try {
                    String queryBuilder = "DELETE FROM PREFIXES WHERE prefixid = ?";
                    preparedStatement = connection.prepareStatement(queryBuilder);
                    preparedStatement.setInt(1, prefix.getId());
                    preparedStatement.executeUpdate();

                } finally {
                    close(null, preparedStatement);
                }
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Replaces the text of the prefix with the given id, and leaves nothing changed when the id is
     * unknown.
     */
    public void updatePrefix(Prefix prefix) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;

        try {
            String queryBuilder = "UPDATE PREFIXES " +
                    "SET prefix = ? " +
                    "WHERE prefixid = ?;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, prefix.getPrefix());
            preparedStatement.setInt(2, prefix.getId());
            preparedStatement.executeUpdate();

        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(null, preparedStatement);
        }
    }

    /**
     * Returns every stored prefix in the order the query returns them, or an empty list without a
     * connection.
     */
    public ArrayList<Prefix> getAutoRemovePrefixes() {
        ArrayList<Prefix> prefixes = new ArrayList<>();
        if (checkConnection()) {
            return prefixes;
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            String queryBuilder = "SELECT * " +
                    "FROM PREFIXES;";

            preparedStatement = connection.prepareStatement(queryBuilder);
            resultSet = preparedStatement.executeQuery();
            int prefixIdColumn = resultSet.findColumn("prefixid");
            int prefixColumn = resultSet.findColumn("prefix");
            while (resultSet.next()) {
                prefixes.add(new Prefix(resultSet.getInt(prefixIdColumn), resultSet.getString(prefixColumn)));
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(resultSet, preparedStatement);
        }
        return prefixes;
    }



    /*
       Standard process of using any of these mehtods
       1. assign a boolean to the returning result of "checkConnection"
       2. if the boolean is false (meaning connection is still alive) then continue to run the inner code
             - DO NOT WITHOUT A FINALLY STATEMENT AND ALWAYS KEEP STATEMENTS AND RESULT SET NULL
       3. catch any SQL errors and "finally" wrap up the connection
     */
    

    // LAYOUTS TABLE METHODS //
    public void createLayoutsTable() {
        // Creates LAYOUTS. layoutid is unique but not auto-increment, so every Layout brings its
        // own id, which also names its LAYOUTCHANNELS and LAYOUTGROUPS tables.
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                connection.setAutoCommit(false);
                stmt = connection.createStatement();
                String table = "CREATE TABLE IF NOT EXISTS LAYOUTS ("
                        + "layoutid INT NOT NULL UNIQUE,"
                        + "name VARCHAR,"
                        + "cloudsyncenabled BOOLEAN,"
                        + "uploadrawepg BOOLEAN,"
                        + "uploadzippedepg BOOLEAN,"
                        + "m3ufilename VARCHAR,"
                        + "epgfilename VARCHAR,"
                        + "outputdirectory VARCHAR,"
                        + "useoutputdirectory BOOLEAN,"
                        + "cloudfolder VARCHAR,"
                        + "m3ulink VARCHAR,"
                        + "tinyurlm3ulink VARCHAR,"
                        + "epglink VARCHAR,"
                        + "tinyurlepglink VARCHAR,"
                        + "epggzlink VARCHAR,"
                        + "tinyurlepggzlink VARCHAR,"
                        + "usechannelnumbers BOOLEAN,"
                        + "enabled BOOLEAN,"
                        + "projectorder INT,"
                        + "users VARCHAR,"
                        + "outputlayoutepg BOOLEAN,"
                        + "startingchannelnumber INT,"
                        + "newsourcecategories VARCHAR,"
                        + "m3uenabled BOOLEAN,"
                        + "xcenabled BOOLEAN,"
                        + "daystokeep INT,"
                        + "epgoverride BOOLEAN,"
                        + "title VARCHAR,"
                        + "description VARCHAR,"
                        + "to_remove VARCHAR,"
                        + "PRIMARY KEY (layoutid))";
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
            } catch (SQLException sqlException) {
                errorHandler(sqlException);
            } finally {
                try {
                    connection.setAutoCommit(true);
                    if (stmt != null) {
                        if (!stmt.isClosed()) {
                            stmt.close();
                        }
                    }
                } catch (SQLException sqlException) {
                    errorHandler(sqlException);
                }
            }
        }
    }

    /**
     * Counts LAYOUTS rows with the layout's id. Returns false without a connection or when the
     * query fails.
     */
    private boolean doesLayoutExist(Layout layout) {
        if (checkConnection()) {
            return false;
        }

        String queryBuilder;
        int count = 0;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            queryBuilder = "SELECT Count(layoutid) FROM LAYOUTS WHERE layoutid = ? LIMIT 1;";
            preparedStatement = connection.prepareStatement(queryBuilder);

            preparedStatement.setInt(1, layout.getLayoutId());
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                count = resultSet.getInt(1);
            }
        } catch (SQLException sqlException) {
            errorHandler(sqlException);
        } finally {
            close(resultSet, preparedStatement);
        }
        return count > 0;
    }

    /**
     * Inserts a layout under its own id. users and newsourcecategories are stored as JSON integer
     * arrays such as [1,3], and the three EPG component lists as text from the EPG manager. A
     * repeated id fails on the unique key and is reported.
     */
    public void addNewLayout(Layout layout) {
        if (!checkConnection()) {
            String queryBuilder;
            PreparedStatement preparedStatement = null;
            ObjectMapper mapper = new ObjectMapper();
            try {
                queryBuilder = "INSERT INTO LAYOUTS (layoutid, name, cloudsyncenabled, uploadrawepg, uploadzippedepg, m3ufilename, epgfilename, cloudfolder, m3ulink, tinyurlm3ulink, epglink, tinyurlepglink, epggzlink, tinyurlepggzlink, enabled, projectorder, outputdirectory, useoutputdirectory, users, outputlayoutepg, startingchannelnumber, newsourcecategories, m3uenabled, xcenabled, daystokeep, epgoverride, title, description, to_remove) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                preparedStatement = connection.prepareStatement(queryBuilder);

                preparedStatement.setInt(1, layout.getLayoutId());
                preparedStatement.setString(2, layout.getName());
                preparedStatement.setBoolean(3, layout.isCloudSyncEnabled());
                preparedStatement.setBoolean(4, layout.isUploadRawEPG());
                preparedStatement.setBoolean(5, layout.isUploadZippedEPG());
                preparedStatement.setString(6, layout.getM3uFileName());
                preparedStatement.setString(7, layout.getEpgFileName());
                preparedStatement.setString(8, layout.getCloudFolder());
                preparedStatement.setString(9, layout.getM3ULink());
                preparedStatement.setString(10, layout.getTinyURLM3ULink());
                preparedStatement.setString(11, layout.getEPGLink());
                preparedStatement.setString(12, layout.getTinyURLEPGLink());
                preparedStatement.setString(13, layout.getEPGGZLink());
                preparedStatement.setString(14, layout.getTinyURLEPGGZLink());
                preparedStatement.setBoolean(15, layout.isEnabled());
                preparedStatement.setInt(16, layout.getOrder());
                preparedStatement.setString(17, layout.getOutputDirectory());
                preparedStatement.setBoolean(18, layout.isUseCustomOutputDirectory());
                // getEnabledUsersArray is written as JSON, and loadLayouts reads that text back as
                // a list of Integer.
                preparedStatement.setString(19, mapper.writer().writeValueAsString(layout.getEnabledUsersArray()));
                preparedStatement.setBoolean(20, layout.isOutputLayoutEpg());
                preparedStatement.setInt(21, layout.getStartingChannelNumber());
                preparedStatement.setString(22, mapper.writer().writeValueAsString(layout.getNewSourceCategories()));
                preparedStatement.setBoolean(23, layout.isM3UEnabled());
                preparedStatement.setBoolean(24, layout.isXCEnabled());
                preparedStatement.setInt(25, layout.getDaysToKeep());
                preparedStatement.setBoolean(26, layout.isEpgOverride());
                preparedStatement.setString(27, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TITLE)));
                preparedStatement.setString(28, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.DESCRIPTION)));
                preparedStatement.setString(29, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TO_REMOVE)));
                preparedStatement.executeUpdate();
            } catch (SQLException | JsonProcessingException sqlException) {
                errorHandler(sqlException);
            } finally {
                close(null, preparedStatement);
            }
        }
    }

    /**
     * Drops the layout's LAYOUTCHANNELS and LAYOUTGROUPS tables and then deletes its LAYOUTS row,
     * only when that row exists. Each step is attempted even if an earlier one fails.
     */
    public void removeLayout(Layout layout) {
        if (!checkConnection()) {
            if (doesLayoutExist(layout)) {
                String queryBuilder;
                PreparedStatement preparedStatement = null;
                try {
                    queryBuilder = "DROP TABLE LAYOUTCHANNELS" + layout.getLayoutId();
                    preparedStatement = connection.prepareStatement(queryBuilder);
                    preparedStatement.executeUpdate();
                } catch (SQLException sqlException) {
                    errorHandler(sqlException);
                } finally {
                    close(null, preparedStatement);
                }
                try {
                    queryBuilder = "DROP TABLE LAYOUTGROUPS" + layout.getLayoutId();
                    preparedStatement = connection.prepareStatement(queryBuilder);
                    preparedStatement.executeUpdate();
                } catch (SQLException sqlException) {
                    errorHandler(sqlException);
                } finally {
                    close(null, preparedStatement);
                }
                try {
                    queryBuilder = "DELETE FROM LAYOUTS WHERE layoutid = ?";
                    preparedStatement = connection.prepareStatement(queryBuilder);
                    preparedStatement.setInt(1, layout.getLayoutId());
                    preparedStatement.executeUpdate();
                } catch (SQLException sqlException) {
                    errorHandler(sqlException);
                } finally {
                    close(null, preparedStatement);
                }
            }
        }
    }

    /**
     * Rewrites every column of a layout row by id, turning users and newsourcecategories into JSON
     * the same way addNewLayout does.
     */
    public void updateLayout(Layout layout) {
        if (!checkConnection()) {
            String queryBuilder;
            PreparedStatement preparedStatement = null;
            ObjectMapper mapper = new ObjectMapper();
            try {
                queryBuilder = "UPDATE LAYOUTS SET name = ?, cloudsyncenabled = ?, uploadrawepg = ?, uploadzippedepg = ?, m3ufilename = ?, epgfilename = ?, cloudfolder = ?, m3ulink = ?, tinyurlm3ulink = ?, epglink = ?, tinyurlepglink = ?, epggzlink = ?, tinyurlepggzlink = ?, enabled = ?, projectorder = ?, outputdirectory = ?, useoutputdirectory = ?, users = ?, outputlayoutepg = ?, startingchannelnumber = ?, newsourcecategories = ?, m3uenabled = ?, xcenabled = ?, daystokeep = ?, epgoverride = ?, title = ?, description = ?, to_remove = ? WHERE layoutid = ?;";
                preparedStatement = connection.prepareStatement(queryBuilder);

                preparedStatement.setString(1, layout.getName());
                preparedStatement.setBoolean(2, layout.isCloudSyncEnabled());
                preparedStatement.setBoolean(3, layout.isUploadRawEPG());
                preparedStatement.setBoolean(4, layout.isUploadZippedEPG());
                preparedStatement.setString(5, layout.getM3uFileName());
                preparedStatement.setString(6, layout.getEpgFileName());
                preparedStatement.setString(7, layout.getCloudFolder());
                preparedStatement.setString(8, layout.getM3ULink());
                preparedStatement.setString(9, layout.getTinyURLM3ULink());
                preparedStatement.setString(10, layout.getEPGLink());
                preparedStatement.setString(11, layout.getTinyURLEPGLink());
                preparedStatement.setString(12, layout.getEPGGZLink());
                preparedStatement.setString(13, layout.getTinyURLEPGGZLink());
                preparedStatement.setBoolean(14, layout.isEnabled());
                preparedStatement.setInt(15, layout.getOrder());
                preparedStatement.setString(16, layout.getOutputDirectory());
                preparedStatement.setBoolean(17, layout.isUseCustomOutputDirectory());
                preparedStatement.setString(18, mapper.writer().writeValueAsString(layout.getEnabledUsersArray()));
                preparedStatement.setBoolean(19, layout.isOutputLayoutEpg());
                preparedStatement.setInt(20, layout.getStartingChannelNumber());
                preparedStatement.setString(21, mapper.writer().writeValueAsString(layout.getNewSourceCategories()));
                preparedStatement.setBoolean(22, layout.isM3UEnabled());
                preparedStatement.setBoolean(23, layout.isXCEnabled());
                preparedStatement.setInt(24, layout.getDaysToKeep());
                preparedStatement.setBoolean(25, layout.isEpgOverride());
                preparedStatement.setString(26, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TITLE)));
                preparedStatement.setString(27, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.DESCRIPTION)));
                preparedStatement.setString(28, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TO_REMOVE)));
                preparedStatement.setInt(29, layout.getLayoutId());

                preparedStatement.executeUpdate();
            } catch (SQLException | JsonProcessingException sqlException) {
                errorHandler(sqlException);
            } finally {
                close(null, preparedStatement);
            }
        }
    }

    /**
     * Reads each layout row, builds a Layout, registers it with the layout manager, and then has
     * it load its channels and groups. A JSON failure in any row stops the loop, and the layouts
     * registered before it stay loaded.
     */
    public void loadLayouts() {
        if (!checkConnection()) {
            String queryBuilder;
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            ObjectMapper mapper = new ObjectMapper();
            try {
                queryBuilder = "SELECT * FROM LAYOUTS ;";
                preparedStatement = connection.prepareStatement(queryBuilder);
                resultSet = preparedStatement.executeQuery();

                int layoutIdCol = resultSet.findColumn("layoutid");
                int projectName = resultSet.findColumn("name");
                int syncEnabled = resultSet.findColumn("cloudsyncenabled");
                int rawEpg = resultSet.findColumn("uploadrawepg");
                int zippedEpg = resultSet.findColumn("uploadzippedepg");
                int m3u = resultSet.findColumn("m3ufilename");
                int epg = resultSet.findColumn("epgfilename");
                int cloud = resultSet.findColumn("cloudfolder");
                int mLink = resultSet.findColumn("m3ulink");
                int tmLink = resultSet.findColumn("tinyurlm3ulink");
                int eLink = resultSet.findColumn("epglink");
                int teLink = resultSet.findColumn("tinyurlepglink");
                int egzLink = resultSet.findColumn("epggzlink");
                int tegzLink = resultSet.findColumn("tinyurlepggzlink");
                int enabledNum = resultSet.findColumn("enabled");
                int orderNum = resultSet.findColumn("projectorder");
                int outputDirecNum = resultSet.findColumn("outputdirectory");
                int usersNum = resultSet.findColumn("users");
                int outputEpgNum = resultSet.findColumn("outputlayoutepg");
                int channelNumCol = resultSet.findColumn("startingchannelnumber");
                int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
                int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");
                int m3uEnabledCol = resultSet.findColumn("m3uenabled");
                int xcEnabledCol = resultSet.findColumn("xcenabled");
                int daysToKeepCol = resultSet.findColumn("daystokeep");
                int epgOverrideColumn = resultSet.findColumn("epgoverride");
                int titleColumn = resultSet.findColumn("title");
                int descriptionColumn = resultSet.findColumn("description");
                int to_removeColumn = resultSet.findColumn("to_remove");

                // Column indexes were resolved once, before this loop, so each row is read by
                // position.
                while (resultSet.next()) {
                    int layoutId = resultSet.getInt(layoutIdCol);
                    String name = resultSet.getString(projectName);
                    boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                    boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                    boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                    String m3uFilename = resultSet.getString(m3u);
                    String epgFilename = resultSet.getString(epg);
                    String cloudFolder = resultSet.getString(cloud);
                    String m3uLink = resultSet.getString(mLink);
                    String tinyM3uLink = resultSet.getString(tmLink);
                    String epgLink = resultSet.getString(eLink);
                    String tinyEpgLink = resultSet.getString(teLink);
                    String epgGZLink = resultSet.getString(egzLink);
                    String tinyEpgGZLink = resultSet.getString(tegzLink);
                    boolean enabled = resultSet.getBoolean(enabledNum);
                    int order = resultSet.getInt(orderNum);
                    String outputDirec = resultSet.getString(outputDirecNum);
                    String users = resultSet.getString(usersNum);
                    // users holds JSON text for a list of user numbers such as [2,5].
                    ArrayList<Integer> usersArray = mapper.readValue(users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                    boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                    int channelNum = resultSet.getInt(channelNumCol);
                    // A null or empty output directory becomes the output folder under the working
                    // directory. For example, it becomes /home/app/output when user.dir is
                    // /home/app.
                    if (outputDirec == null || outputDirec.isEmpty()) {
                        outputDirec = System.getProperty("user.dir") + "/output";
                    }
                    String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                    // newsourcecategories holds JSON text for a list of source ids, which the
                    // Layout constructor receives.
                    ArrayList<Integer> sourceIds = mapper.readValue(newSourceCategories, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));

                    boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);
                    boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                    boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);
                    int daysToKeep = resultSet.getInt(daysToKeepCol);
                    boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);

                    ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));

                    ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));

                    ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));

                    Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename, cloudFolder, m3uLink,
                            tinyM3uLink, epgLink, tinyEpgLink, epgGZLink, tinyEpgGZLink, enabled, order, outputDirec, useoutputDirec, usersArray, outputEpg,
                            channelNum, sourceIds, m3uEnabled, xcEnabled, daysToKeep, epgOverride,
                            title, description, toRemove);

                    // Registration happens before loadChannels and loadGroups, so the manager
                    // already holds the layout while its channels and groups load.
                    IPTVBoss.getLayoutManager().addLayout(layout);
                    layout.loadChannels();
                    layout.loadGroups();
                }

            } catch (SQLException | JsonProcessingException sqlException) {
                errorHandler(sqlException);
            } finally {
                close(resultSet, preparedStatement);
            }
        }
    }

    // LAYOUT CHANNELS TABLE METHODS //
    public void createLayoutChannelsTable(Layout layout) {
        // Creates LAYOUTCHANNELS plus the layout id, for example LAYOUTCHANNELS2. channelid is
        // supplied by the caller and is unique within the layout. Each row points back to a source
        // channel through sourceid, channelkey, categoryid and categorytype.
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                connection.setAutoCommit(false);
                stmt = connection.createStatement();
                String table = "CREATE TABLE IF NOT EXISTS LAYOUTCHANNELS" + layout.getLayoutId() + "("
                        + "channelid INT NOT NULL UNIQUE,"
                        + "sourceid INT,"
                        + "channelorder INT,"
                        + "groupid INT,"
                        + "channelkey VARCHAR,"
                        + "enabled BOOLEAN,"
                        + "customchannelnumber INT,"
                        + "categoryid VARCHAR,"
                        + "categorytype VARCHAR,"
                        + "PRIMARY KEY (channelid))";
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
            } catch (SQLException sqlException) {
                errorHandler(sqlException);
            } finally {
                try {
                    connection.setAutoCommit(true);
                    if (stmt != null) {
                        if (!stmt.isClosed()) {
                            stmt.close();
                        }
                    }
                } catch (SQLException sqlException) {
                    errorHandler(sqlException);
                }
            }
        }
    }

    /**
     * Inserts a layout channel into the table of its layout. categorytype stores the enum text
     * that Category.Type.valueOf reads back. A repeated channelid fails on the primary key and is
     * reported.
     */
    public void addNewLayoutChannel(LayoutChannel channel) {
        if (!checkConnection()) {
            String queryBuilder;
            PreparedStatement preparedStatement = null;
            try {
                queryBuilder = "INSERT INTO LAYOUTCHANNELS" + channel.getLayoutId() + " (channelid , channelkey, sourceid, groupid, channelorder, enabled, customchannelnumber, categorytype, categoryid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                preparedStatement = connection.prepareStatement(queryBuilder);

                preparedStatement.setInt(1, channel.getId());
                preparedStatement.setString(2, channel.getChannelKey());
                preparedStatement.setInt(3, channel.getSourceId());
                preparedStatement.setInt(4, channel.getGroupId());
                preparedStatement.setInt(5, channel.getOrder());
                preparedStatement.setBoolean(6, channel.isEnabled());
                preparedStatement.setInt(7, channel.getCustomChannelNumber());
                preparedStatement.setString(8, channel.getType().toString());
                preparedStatement.setString(9, channel.getCategoryId());

                preparedStatement.executeUpdate();
            } catch (SQLException sqlException) {
                errorHandler(sqlException);
            } finally {
                close(null, preparedStatement);
            }
        }
    }




	/**
	 * Update a specific LayoutChannel in a Layout
	 * 
	 * @param chan the LayoutChannel to update in the Layout
	 */
	public void updateLayoutChannel(LayoutChannel chan) {
		// Changes the group, order, enabled flag, custom number and category of the row with the
		// channel's id. The source, key and type columns keep their inserted values.
		if (checkConnection()) return;

		PreparedStatement preparedStatement = null;
		try {
			StringBuilder queryBuilder = new StringBuilder();
			// The table name carries the layout id, so layout 2 gives UPDATE LAYOUTCHANNELS2 SET
			// groupid = ?, channelorder = ?, enabled = ?, customchannelnumber = ?, categoryid = ?
			// WHERE channelid = ?;
			queryBuilder.append("UPDATE LAYOUTCHANNELS").append(chan.getLayoutId()).append(" SET ");
			queryBuilder.append("groupid = ?").append(", ");
			queryBuilder.append("channelorder = ?").append(", ");
			queryBuilder.append("enabled = ?").append(", ");
			queryBuilder.append("customchannelnumber = ?").append(", ");
			queryBuilder.append("categoryid = ?");
			queryBuilder.append(" WHERE channelid = ?;");

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			preparedStatement.setInt(1, chan.getGroupId());
			preparedStatement.setInt(2, chan.getOrder());
			preparedStatement.setBoolean(3, chan.isEnabled());
			preparedStatement.setInt(4, chan.getCustomChannelNumber());
			preparedStatement.setString(5, chan.getCategoryId());
			preparedStatement.setInt(6, chan.getId());
			preparedStatement.executeUpdate();

		} catch (SQLException sqlException) {
			errorHandler(sqlException);
		} finally {
			close(null, preparedStatement);
		}
	}

	/**
	 * Remove a LayoutChannel from the specified Layout
	 * 
	 * @param channel LayoutChannel to remove
	 */
	public void removeLayoutChannel(LayoutChannel channel) {
		// Deletes the row with the channel's id from the table of the channel's layout.
		if (checkConnection()) return;

		PreparedStatement preparedStatement = null;
		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("DELETE FROM LAYOUTCHANNELS").append(channel.getLayoutId()).append(" WHERE ");
			queryBuilder.append("channelid = ?");

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			preparedStatement.setInt(1, channel.getId());
			preparedStatement.executeUpdate();
		} catch (SQLException sqlException) {
			errorHandler(sqlException);
		} finally {
			close(null, preparedStatement);
		}
	}

	/**
	 * Get a list of all Sources for the LayoutChannels in a Layout
	 * 
	 * @param layout Layout to get the Source list from
	 * @return The list of Sources
	 */
	public ArrayList<Source> getLayoutSources(Layout layout) {
		ArrayList<Source> sources = new ArrayList<Source>();
		// Each distinct source id is looked up in the source manager, and the result is added as
		// returned, so the list has one entry per distinct id. Returns an empty list without a
		// connection.
		if (checkConnection()) return sources;

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("SELECT DISTINCT Sourceid FROM LAYOUTCHANNELS_").append(layout.getLayoutId());

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				Source source = IPTVBoss.getSourceManager().getSource(resultSet.getInt(1));
				sources.add(source);
			}
		} catch (SQLException sqlException) {
			errorHandler(sqlException);
		} finally {
			close(resultSet, preparedStatement);
		}
		return sources;
	}

	/**
	 * Get a list of all LayoutChannels in the specified Layout
	 * 
	 * @param layout Layout to get the list of LayoutChannels from
	 * @return The list of LayoutChannels for the specified Layout
	 */
	public ArrayList<LayoutChannel> getLayoutChannels(Layout layout) {
		ArrayList<LayoutChannel> channels = new ArrayList<LayoutChannel>();
		// Builds a LayoutChannel for every row of the layout's table, taking the layout id from
		// the Layout argument. Returns an empty list without a connection, and a failure keeps the
		// channels read so far.
		if (checkConnection()) return channels;

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("SELECT * FROM LAYOUTCHANNELS").append(layout.getLayoutId());

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			resultSet = preparedStatement.executeQuery();

			int chanIdCol = resultSet.findColumn("channelid");
			int channelKeyCol = resultSet.findColumn("channelkey");
			int sourceIdCol = resultSet.findColumn("sourceid");
			int groupIdCol = resultSet.findColumn("groupid");
			int channelOrerCol = resultSet.findColumn("channelorder");
			int enabledCol = resultSet.findColumn("enabled");
			int customChannelNumCol = resultSet.findColumn("customchannelnumber");
			int categoryTypeCol = resultSet.findColumn("categorytype");
			int categoryIdCol = resultSet.findColumn("categoryid");
			// Column indexes were resolved before this loop. A category type that is not a
			// Category.Type constant makes valueOf throw IllegalArgumentException, which the catch
			// below does not handle.
			while (resultSet.next()) {

				int chanId = resultSet.getInt(chanIdCol);
				String channelKey = resultSet.getString(channelKeyCol);
				int sourceId = resultSet.getInt(sourceIdCol);
				int groupId = resultSet.getInt(groupIdCol);
				int channelOrder = resultSet.getInt(channelOrerCol);
				boolean enabled = resultSet.getBoolean(enabledCol);
				int customChannelNum = resultSet.getInt(customChannelNumCol);
				String categoryId = resultSet.getString(categoryIdCol);
				Category.Type type = Category.Type.valueOf(resultSet.getString(categoryTypeCol));

				LayoutChannel layoutChannel = new LayoutChannel(chanId, layout.getLayoutId(), channelKey, sourceId,
					groupId, channelOrder, enabled, customChannelNum, type, categoryId);
				channels.add(layoutChannel);

			}
		} catch (SQLException sqlException) {
			errorHandler(sqlException);
		} finally {
			close(resultSet, preparedStatement);
		}
		return channels;
	}

	/**
	 * Get all the LayoutChannels in a specific Group and Layout
	 * 
	 * @param layout Layout to get Channels from
	 * @param gId specified Group id
	 * @return ArrayList of LayoutChannels in the Layout and Group
	 */
	public ArrayList<LayoutChannel> getLayoutChannels(Layout layout, int gId) {
		ArrayList<LayoutChannel> channels = new ArrayList<LayoutChannel>();
		// Reads rows the same way as the one-argument version, limited by a bound parameter to
		// rows whose groupid equals gId.
		if (checkConnection()) return channels;

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("SELECT * FROM LAYOUTCHANNELS").append(layout.getLayoutId()).append(" WHERE ");
			queryBuilder.append("groupid = ?");

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			preparedStatement.setInt(1, gId);
			resultSet = preparedStatement.executeQuery();

			int chanIdCol = resultSet.findColumn("channelid");
			int channelKeyCol = resultSet.findColumn("channelkey");
			int sourceIdCol = resultSet.findColumn("sourceid");
			int groupIdCol = resultSet.findColumn("groupid");
			int channelOrerCol = resultSet.findColumn("channelorder");
			int enabledCol = resultSet.findColumn("enabled");
			int customChannelNumCol = resultSet.findColumn("customchannelnumber");
			int categoryTypeCol = resultSet.findColumn("categorytype");
			int categoryIdCol = resultSet.findColumn("categoryid");
			while (resultSet.next()) {

				int chanId = resultSet.getInt(chanIdCol);
				String channelKey = resultSet.getString(channelKeyCol);
				int sourceId = resultSet.getInt(sourceIdCol);
				int groupId = resultSet.getInt(groupIdCol);
				int channelOrder = resultSet.getInt(channelOrerCol);
				boolean enabled = resultSet.getBoolean(enabledCol);
				int customChannelNum = resultSet.getInt(customChannelNumCol);
				String categoryId = resultSet.getString(categoryIdCol);
				Category.Type type = Category.Type.valueOf(resultSet.getString(categoryTypeCol));

				LayoutChannel layoutChannel = new LayoutChannel(chanId, layout.getLayoutId(), channelKey, sourceId,
					groupId, channelOrder, enabled, customChannelNum, type, categoryId);
				channels.add(layoutChannel);

			}
		} catch (SQLException sqlException) {
			errorHandler(sqlException);
		} finally {
			close(resultSet, preparedStatement);
		}
		return channels;
	}

	/**
	 * Get a specific LayoutChannel
	 * 
	 * @param layoutid LayoutId to search in
	 * @param channelId LayoutChannel id to get
	 * @return The LayoutChannel, if found
	 */
	public LayoutChannel getLayoutChannel(String layoutid, int channelId) {
		// The layout id arrives as text and goes into the table name, and the channel id is
		// appended as a number into the WHERE clause instead of being bound. Returns the first
		// matching row, or null when none matches. The same text is parsed with Integer.parseInt
		// for the returned object, so "2" gives 2.
		if (checkConnection()) return null;

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("SELECT * FROM LAYOUTCHANNELS").append(layoutid).append(" WHERE ");
			// For example, ("2", 14) builds SELECT * FROM LAYOUTCHANNELS2 WHERE channelid = 14.
			queryBuilder.append("channelid = ").append(channelId);

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			resultSet = preparedStatement.executeQuery();

			int chanIdCol = resultSet.findColumn("channelid");
			int channelKeyCol = resultSet.findColumn("channelkey");
			int sourceIdCol = resultSet.findColumn("sourceid");
			int groupIdCol = resultSet.findColumn("groupid");
			int channelOrerCol = resultSet.findColumn("channelorder");
			int enabledCol = resultSet.findColumn("enabled");
			int customChannelNumCol = resultSet.findColumn("customchannelnumber");
			int categoryTypeCol = resultSet.findColumn("categorytype");
			int categoryIdCol = resultSet.findColumn("categoryid");
			if (resultSet.next()) {

				int chanId = resultSet.getInt(chanIdCol);
				String channelKey = resultSet.getString(channelKeyCol);
				int sourceId = resultSet.getInt(sourceIdCol);
				int groupId = resultSet.getInt(groupIdCol);
				int channelOrder = resultSet.getInt(channelOrerCol);
				boolean enabled = resultSet.getBoolean(enabledCol);
				int customChannelNum = resultSet.getInt(customChannelNumCol);
				String categoryId = resultSet.getString(categoryIdCol);
				Category.Type type = Category.Type.valueOf(resultSet.getString(categoryTypeCol));

				return new LayoutChannel(chanId, Integer.parseInt(layoutid), channelKey, sourceId, groupId,
					channelOrder, enabled, customChannelNum, type, categoryId);

			}
		} catch (SQLException sqlException) {
			// A failed lookup is treated as not found, without reporting the error
			return null;
		} finally {
			close(resultSet, preparedStatement);
		}
		return null;
	}

	/**
	 * Create the LayoutGroups table if it doesn't already exist
	 * 
	 * @param layout Layout to create the table for
	 */
	public void createLayoutGroupsTable(Layout layout) {
		// Creates LAYOUTGROUPS plus the layout id. categories holds a JSON list of Category
		// objects. linkedlayoutid and linkedgroupid are text columns that hold numbers, with -1
		// for a group that is not linked.
		if (checkConnection()) return;

		Statement stmt = null;
		try {
			connection.setAutoCommit(false);
			stmt = connection.createStatement();
			String table = "CREATE TABLE IF NOT EXISTS LAYOUTGROUPS" + layout.getLayoutId() + "(groupid INT NOT NULL UNIQUE," +
				"name VARCHAR, grouporder INT," +
			"enabled BOOLEAN,categories VARCHAR,categorytype VARCHAR,autoepg BOOLEAN,linkedlayoutid VARCHAR,linkedgroupid VARCHAR,PRIMARY KEY (groupid))";
			assert stmt != null;
			stmt.execute(table);
			connection.commit();
		} catch (SQLException sqlException) {
			errorHandler(sqlException);
		} finally {
			try {
				connection.setAutoCommit(true);
				if (stmt != null && !stmt.isClosed()) {
					stmt.close();
				}
			} catch (SQLException sqlException) {
				errorHandler(sqlException);
			}
		}
	}

	/**
	 * Add a LayoutGroup to the database
	 * 
	 * @param group LayoutGroup to add to the database
	 */
	public void addNewLayoutGroup(LayoutGroup group) {
		// Inserts a group. A LinkedLayoutGroup stores the layout and group ids it links to, and
		// any other group stores -1 in both columns. The readers use that -1 to choose which class
		// to build.
		if (checkConnection()) return;

		PreparedStatement preparedStatement = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("INSERT INTO LAYOUTGROUPS").append(group.getLayoutId());
			queryBuilder.append(" (groupid, name, grouporder, enabled, categories, categorytype, autoepg, linkedlayoutid, linkedgroupid)");
			queryBuilder.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			preparedStatement.setInt(1, group.getGroupId());
			preparedStatement.setString(2, group.getName());
			preparedStatement.setInt(3, group.getOrder());
			preparedStatement.setBoolean(4, group.isEnabled());
			preparedStatement.setString(5, mapper.writer().writeValueAsString(group.getNewChannelCategories()));
			// The type is stored as enum text, and the readers restore it with
			// Category.Type.valueOf.
			preparedStatement.setString(6, group.getType().toString());
			preparedStatement.setBoolean(7, group.isAutoChannelEPG());
			if (group instanceof LinkedLayoutGroup) {
				// setInt on these text columns stores the number as text, so 3 becomes "3", which
				// getInt reads back as 3.
				preparedStatement.setInt(8, ((LinkedLayoutGroup)group).getLinkedLayoutId());
				preparedStatement.setInt(9, ((LinkedLayoutGroup)group).getLinkedGroupId());
			} else {
				preparedStatement.setInt(8, -1);
				preparedStatement.setInt(9, -1);
			}
			preparedStatement.executeUpdate();


		} catch (SQLException | JsonProcessingException sqlException) {
			errorHandler(sqlException);
		} finally {
			close(null, preparedStatement);
		}

	}

	/**
	 * Update a specific LayoutGroup in the database
	 * 
	 * @param group LayoutGroup to update in the database
	 */
	public void updateLayoutGroup(LayoutGroup group) {
		// Updates the name, order, enabled flag, category list and auto-EPG flag. The type and
		// link columns are not in the SET list, so this method cannot change a group's type or
		// link.
		if (checkConnection()) return;
		PreparedStatement preparedStatement = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("UPDATE LAYOUTGROUPS").append(group.getLayoutId()).append(" SET ");
			queryBuilder.append("name = ?").append(", ");
			queryBuilder.append("grouporder = ?").append(", ");
			queryBuilder.append("enabled = ?").append(", ");
			queryBuilder.append("categories = ?").append(", ");
			queryBuilder.append("autoepg = ?");
			queryBuilder.append(" WHERE groupid = ?;");

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			preparedStatement.setString(1, group.getName());
			preparedStatement.setInt(2, group.getOrder());
			preparedStatement.setBoolean(3, group.isEnabled());
			preparedStatement.setString(4, mapper.writer().writeValueAsString(group.getNewChannelCategories()));
			preparedStatement.setBoolean(5, group.isAutoChannelEPG());
			preparedStatement.setInt(6, group.getGroupId());
			preparedStatement.executeUpdate();

		} catch (SQLException | JsonProcessingException sqlException) {
			errorHandler(sqlException);
		} finally {
			close(null, preparedStatement);
		}
	}

	/**
	 * Remove a LayoutGroup from the database
	 * 
	 * @param group LayoutGroup to remove from the database
	 */
	public void removeLayoutGroup(LayoutGroup group) {
		// Deletes the group row by id. Channels whose groupid points to it remain in
		// LAYOUTCHANNELS.
		if (checkConnection()) return;
		PreparedStatement preparedStatement = null;
		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("DELETE FROM LAYOUTGROUPS").append(group.getLayoutId()).append(" WHERE ");
			queryBuilder.append("groupid = ?");

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			preparedStatement.setInt(1, group.getGroupId());
			preparedStatement.executeUpdate();
		} catch (SQLException sqlException) {
			errorHandler(sqlException);
		} finally {
			close(null, preparedStatement);
		}
	}

	/**
	 * Get list of all LayoutGroups in the specified Layout
	 * 
	 * @param layout Layout to get list of LayoutGroups from
	 * @return The list of LayoutGroups for a Layout
	 */
	public HashMap<Category.Type, ArrayList<LayoutGroup>> getLayoutGroups(Layout layout) {
		HashMap<Category.Type, ArrayList<LayoutGroup>> groups = new HashMap<Category.Type, ArrayList<LayoutGroup>>();
		// Groups the layout's groups by category type, one list per type present. As a side effect
		// it appends every group id to the layout's id collection. Returns an empty map without a
		// connection. If reading the rows fails, the helper throws before returning its list, so
		// no groups are added and no ids are appended.
		if (checkConnection()) return groups;

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("SELECT * FROM LAYOUTGROUPS").append(layout.getLayoutId());

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			resultSet = preparedStatement.executeQuery();

			ArrayList<LayoutGroup> groupList = getLayoutGroups(resultSet, layout);
			for (LayoutGroup group : groupList) {
				// computeIfAbsent makes sure a list exists for the group's type before the get on
				// the next line adds to it.
				groups.computeIfAbsent(group.getType(), k -> new ArrayList<LayoutGroup>());
				groups.get(group.getType()).add(group);
				layout.getLayoutGroupIds().add(group.getGroupId());
			}
		} catch (SQLException | JsonProcessingException sqlException) {
			errorHandler(sqlException);
		} finally {
			close(resultSet, preparedStatement);
		}
		return groups;
	}

	/**
	 * Gets list of all Layout Groups from a provided resultSet
	 * 
	 * @param resultSet The resultSet to look through for LayoutGroups
	 * @param layout The Layout the LayoutGroups belong to
	 * @return The list of LayoutGroups that were found
	 * @throws SQLException if unable to handle query
	 * @throws JsonProcessingException if unable to process json from database
	 */
	private ArrayList<LayoutGroup> getLayoutGroups(ResultSet resultSet, Layout layout) throws SQLException, JsonProcessingException {
		// Column indexes are resolved once. Each row's categories JSON becomes a list of Category,
		// and a linkedlayoutid of -1 selects a plain LayoutGroup while any other value builds a
		// LinkedLayoutGroup with both linked ids.
		ObjectMapper mapper = new ObjectMapper();
		ArrayList<LayoutGroup> groups = new ArrayList<LayoutGroup>();
		int groupIdCol = resultSet.findColumn("groupid");
		int nameCol = resultSet.findColumn("name");
		int orderCol = resultSet.findColumn("grouporder");
		int enabledCol = resultSet.findColumn("enabled");
		int categoriesCol = resultSet.findColumn("categories");
		int categoryTypeCol = resultSet.findColumn("categorytype");
		int autoEpgCol = resultSet.findColumn("autoepg");
		int linkedLayoutIdCol = resultSet.findColumn("linkedlayoutid");
		int linkedGroupIdCol = resultSet.findColumn("linkedgroupid");
		while (resultSet.next()) {

			int groupId = resultSet.getInt(groupIdCol);
			String name = resultSet.getString(nameCol);
			// The layout id comes from the argument because the table itself has no layout column.
			int layoutId = layout.getLayoutId();
			int order = resultSet.getInt(orderCol);
			boolean enabled = resultSet.getBoolean(enabledCol);
			boolean autoEpg = resultSet.getBoolean(autoEpgCol);
			String categoriesString = resultSet.getString(categoriesCol);
			ArrayList<Category> categories = mapper.readValue(categoriesString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class));
			Category.Type type = Category.Type.valueOf(resultSet.getString(categoryTypeCol));
			int linkedLayoutId = resultSet.getInt(linkedLayoutIdCol);
			int linkedGroupId = resultSet.getInt(linkedGroupIdCol);

			// For example, a row with linkedlayoutid "4" and linkedgroupid "9" yields a
			// LinkedLayoutGroup given 4 and 9 as its linked ids.
			if (linkedLayoutId == -1) {
				groups.add(new LayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg));
			} else {
				groups.add(new LinkedLayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg, linkedLayoutId, linkedGroupId));
			}
		}

		return groups;
	}

	/**
	 * Get a LayoutGroup from the database
	 * 
	 * @param layoutId Layout id
	 * @param groupid LayoutGroup id
	 * @return The LayoutGroup, if found. Null if not.
	 */
	public LayoutGroup getLayoutGroup(int layoutId, int groupid) {
		// Reads one group by id from the layout's table with the same -1 rule as the list reader.
		// Returns null when no row matches, when there is no connection, or on an SQL or JSON
		// failure.
		if (checkConnection()) return null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("SELECT * FROM LAYOUTGROUPS").append(layoutId).append(" WHERE ");
			queryBuilder.append("groupid = ?");

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			preparedStatement.setInt(1, groupid);
			resultSet = preparedStatement.executeQuery();

			if (resultSet.next()) {
				// The mapper and the column indexes are created only after a row is found, so an
				// empty result skips that work.
				ObjectMapper mapper = new ObjectMapper();
				int groupIdCol = resultSet.findColumn("groupid");
				int nameCol = resultSet.findColumn("name");
				int orderCol = resultSet.findColumn("grouporder");
				int enabledCol = resultSet.findColumn("enabled");
				int categoriesCol = resultSet.findColumn("categories");
				int categoryTypeCol = resultSet.findColumn("categorytype");
				int linkedLayoutIdCol = resultSet.findColumn("linkedlayoutid");
				int linkedGroupIdCol = resultSet.findColumn("linkedgroupid");
				int autoEpgCol = resultSet.findColumn("autoepg");

				int groupId = resultSet.getInt(groupIdCol);
				String name = resultSet.getString(nameCol);
				int order = resultSet.getInt(orderCol);
				boolean enabled = resultSet.getBoolean(enabledCol);
				String categoriesString = resultSet.getString(categoriesCol);
				ArrayList<Category> categories = mapper.readValue(categoriesString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class));
				Category.Type type = Category.Type.valueOf(resultSet.getString(categoryTypeCol));
				int linkedLayoutId = resultSet.getInt(linkedLayoutIdCol);
				int linkedGroupId = resultSet.getInt(linkedGroupIdCol);
				boolean autoEpg = resultSet.getBoolean(autoEpgCol);

				if (linkedLayoutId == -1) {
					return new LayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg);
				} else {
					return new LinkedLayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg, linkedLayoutId, linkedGroupId);
				}

			}
		} catch (SQLException | JsonProcessingException sqlException) {
			errorHandler(sqlException);
		} finally {
			close(resultSet, preparedStatement);
		}
		return null;
	}




    public void createUserTable() {
        // Creates USERS with an auto-increment user_number and a unique user_name, so two users
        // cannot share a name and the second insert fails and is reported.
        if (checkConnection()) return;
        Statement stmt = null;
        try {
            connection.setAutoCommit(false);
            stmt = connection.createStatement();
            String table = "CREATE TABLE IF NOT EXISTS USERS " +
                    "(user_number INT AUTO_INCREMENT," +
                    "user_name VARCHAR UNIQUE," +
                    "password VARCHAR," +
                    "credentials VARCHAR," +
                    "m3ulink VARCHAR," +
                    "tinym3ulink VARCHAR," +
                    "enabled BOOLEAN," +
                    "emailaddress VARCHAR," +
                    "PRIMARY KEY (user_number))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            try {
                connection.setAutoCommit(true);
                if (stmt != null && !stmt.isClosed()) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                errorHandler(ex);
            }
        }
    }

    /**
     * Counts USERS rows with the user's number. Returns false without a connection or when the
     * query fails.
     */
    private boolean doesUserExist(User user) {
        if (checkConnection()) return false;
        int count = 0;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            String queryBuilder = "SELECT Count(" +
                    "user_number" +
                    ")" +
                    " FROM USERS" +
                    " WHERE " +
                    "user_number" + " = ?" +
                    " LIMIT 1;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setInt(1, user.getUserNumber());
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

    /**
     * Inserts an enabled user with a generated password, the credentials as JSON, and empty link
     * and email fields. Returns a User with the generated number and empty link maps. A name
     * already in use fails on the unique key, and the method returns null.
     */
    public User addNewUser(String name, ArrayList<User.Credential> credentials) {
        if (checkConnection()) return null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            String password = getNewPassword();
            String queryBuilder = "INSERT INTO USERS (" +
                    "user_name" + ", " +
                    "password" + ", " +
                    "credentials" + ", " +
                    "m3ulink" + ", " +
                    "tinym3ulink" + ", " +
                    "emailaddress" + ", " +
                    "enabled" + ") VALUES (?, ?, ?, ?, ?, ?, ?)";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, name);
            preparedStatement.setString(2, password);
            preparedStatement.setString(3, mapper.writer().writeValueAsString(credentials));
            // The two link columns start as empty text. updateUser later writes them as JSON maps,
            // the form getUsers parses.
            preparedStatement.setString(4, "");
            preparedStatement.setString(5, "");
            preparedStatement.setString(6, "");
            preparedStatement.setBoolean(7, true);
            preparedStatement.executeUpdate();

            Statement statement = connection.createStatement();
            // LAST_INSERT_ID() returns the user_number just generated, which becomes the returned
            // User's number.
            rs = statement.executeQuery("SELECT LAST_INSERT_ID()");
            if (rs.next()) {
                return new User(rs.getInt(1), name, password, credentials, new HashMap<>(), new HashMap<>(), true, "");
            }
        } catch (SQLException | JsonProcessingException ex) {
            errorHandler(ex);
        } finally {
            close(rs, preparedStatement);
        }
        return null;
    }

    /**
     * Builds an eight-character password from five letters drawn from the given code-point range
     * and three digits, using SecureRandom for both. The characters are then shuffled, so the
     * digits are not always at the end.
     */
    private String getNewPassword() {
        SecureRandom random = new SecureRandom();
        String lowerCaseLetters  = RandomStringUtils.random(5, 97, 122, true, true, null, random);
        // With start and end both 0 the library picks its own range, and the numbers-only flags
        // keep just digits.
        String numbers           = RandomStringUtils.random(3, 0, 0, false, true, null, random);
        String combinedChars = lowerCaseLetters.concat(numbers);
        List<Character> pwdChars    = combinedChars.chars()
                .mapToObj(c -> (char)c)
                .collect(Collectors.toList());
        // Shuffling with the same SecureRandom mixes letters and digits, so "abcde123" might
        // become "b1ec3da2".
        Collections.shuffle(pwdChars, random);
        return pwdChars.stream()
                .collect(StringBuilder::new, StringBuilder::append, StringBuilder::append)
                .toString();
    }

    /**
     * Deletes the user row only when its number exists, so an unknown user does nothing.
     */
    public void removeUser(User user) {
        if (checkConnection()) return;
        try {
            if (doesUserExist(user)) {
                PreparedStatement preparedStatement = null;
                try {
                    String queryBuilder = "DELETE FROM USERS WHERE " +
                            "user_number" + " = ?";
                    preparedStatement = connection.prepareStatement(queryBuilder);
                    preparedStatement.setInt(1, user.getUserNumber());
                    preparedStatement.executeUpdate();
                } finally {
                    close(null, preparedStatement);
                }
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Rewrites the name, credentials, link maps, email and enabled flag by user number. The
     * password column is not in the SET list, so it keeps the value addNewUser generated. The link
     * maps are stored as JSON objects keyed by integer.
     */
    public void updateUser(User user) {
        if (checkConnection()) return;
        PreparedStatement preparedStatement = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            String queryBuilder = "UPDATE USERS SET " +
                    "user_name" + " = ?, " +
                    "credentials" + " = ?, " +
                    "m3ulink" + " = ?, " +
                    "tinym3ulink" + " = ?, " +
                    "emailaddress" + " = ?, " +
                    "enabled" + " = ? " +
                    "WHERE " +
                    "user_number" + " = ?;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, user.getUserName());
            preparedStatement.setString(2, mapper.writer().writeValueAsString(user.getCredentials()));
            preparedStatement.setString(3, mapper.writer().writeValueAsString(user.getM3uLinks()));
            preparedStatement.setString(4, mapper.writer().writeValueAsString(user.getTinyM3uLinks()));
            preparedStatement.setString(5, user.getEmailAddress());
            preparedStatement.setBoolean(6, user.isEnabled());
            preparedStatement.setInt(7, user.getUserNumber());
            preparedStatement.executeUpdate();
        } catch (SQLException | JsonProcessingException ex) {
            errorHandler(ex);
        } finally {
            close(null, preparedStatement);
        }
    }

    /**
     * Builds every user from its row, parsing credentials as a JSON list and both link columns as
     * JSON maps from integer to text. A JSON failure in any row ends the loop, and the users read
     * so far are returned.
     */
    public ArrayList<User> getUsers() {
        ArrayList<User> users = new ArrayList<>();
        if (checkConnection()) return users;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            String queryBuilder = "SELECT * FROM USERS;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            resultSet = preparedStatement.executeQuery();
            int userNumberIndex = resultSet.findColumn("user_number");
            int userNameIndex = resultSet.findColumn("user_name");
            int passwordIndex = resultSet.findColumn("password");
            int credsIndex = resultSet.findColumn("credentials");
            int m3ulinkIndex = resultSet.findColumn("m3ulink");
            int tinyIndex = resultSet.findColumn("tinym3ulink");
            int enabledNum = resultSet.findColumn("enabled");
            int emailAddressIndex = resultSet.findColumn("emailaddress");
            while (resultSet.next()) {
                int userNumber = resultSet.getInt(userNumberIndex);
                String userName = resultSet.getString(userNameIndex);
                String password = resultSet.getString(passwordIndex);
                String creds = resultSet.getString(credsIndex);
                String m3uLink = resultSet.getString(m3ulinkIndex);
                // Both link maps use Integer keys, so JSON keys such as "3" come back as the
                // number 3.
                HashMap<Integer, String> userLinks = mapper.readValue(m3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                String tinyM3uLink = resultSet.getString(tinyIndex);
                HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink, mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                boolean enabled = resultSet.getBoolean(enabledNum);
                String emailAddress = resultSet.getString(emailAddressIndex);
                ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds, mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));
                User user = new User(userNumber, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                users.add(user);
            }
        } catch (SQLException | JsonProcessingException ex) {
            errorHandler(ex);
        } finally {
            close(resultSet, preparedStatement);
        }
        return users;
    }

    /**
     * Looks in the database metadata for a table named NEWTAGS first. When it exists, the CREATE
     * IF NOT EXISTS below does nothing. When it does not, the table is created and seeded with
     * three default tags: " *" and " [NEW]" of type NEW, and " [LIVE]" of type LIVE, each checking
     * titles only. Seeding runs only on that first creation, so deleted defaults do not come back.
     */
    public void createNewTagsTable() {
        if (checkConnection()) return;
        Statement stmt = null;
        try {
            DatabaseMetaData dbm = connection.getMetaData();
            // The name is upper case because H2 stores unquoted identifiers that way, and
            // getTables matches the stored name.
            ResultSet tables = dbm.getTables(null, null, "NEWTAGS", null);
            if (tables.next()) {
                connection.setAutoCommit(false);
                stmt = connection.createStatement();
                String table = "CREATE TABLE IF NOT EXISTS NEWTAGS " +
                        "(tag_id INT AUTO_INCREMENT," +
                        "tagkey VARCHAR," +
                        "type VARCHAR," +
                        "sportsislive BOOLEAN," +
                        "checktitle BOOLEAN," +
                        "checksubtitle BOOLEAN," +
                        "checkdesc BOOLEAN," +
                        "PRIMARY KEY (tag_id))";
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
            } else {
                connection.setAutoCommit(false);
                stmt = connection.createStatement();
                String table = "CREATE TABLE IF NOT EXISTS NEWTAGS " +
                        "(tag_id INT AUTO_INCREMENT," +
                        "tagkey VARCHAR," +
                        "type VARCHAR," +
                        "sportsislive BOOLEAN," +
                        "checktitle BOOLEAN," +
                        "checksubtitle BOOLEAN," +
                        "checkdesc BOOLEAN," +
                        "PRIMARY KEY (tag_id))";
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
                // These inserts run while autocommit is still off. They are committed when the
                // finally block switches autocommit back on, because JDBC commits an open
                // transaction at that switch.
                NewTag asterisk = new NewTag();
                asterisk.setKey(" *");
                asterisk.setType("NEW");
                asterisk.setSportsAreLive(true);
                asterisk.setCheckTitle(true);
                asterisk.setCheckSubtitle(false);
                asterisk.setCheckDescription(false);
                // addNewTag returns the generated id, or -1 when the insert did not happen, and
                // the tag object records that value.
                int id = addNewTag(asterisk);
                asterisk.setId(id);

                NewTag newBracket = new NewTag();
                newBracket.setKey(" [NEW]");
                newBracket.setType("NEW");
                newBracket.setSportsAreLive(true);
                newBracket.setCheckTitle(true);
                newBracket.setCheckSubtitle(false);
                newBracket.setCheckDescription(false);
                id = addNewTag(newBracket);
                newBracket.setId(id);

                NewTag liveBracket = new NewTag();
                liveBracket.setKey(" [LIVE]");
                liveBracket.setType("LIVE");
                liveBracket.setSportsAreLive(true);
                liveBracket.setCheckTitle(true);
                liveBracket.setCheckSubtitle(false);
                liveBracket.setCheckDescription(false);
                id = addNewTag(liveBracket);
                liveBracket.setId(id);
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            try {
                connection.setAutoCommit(true);
                if (stmt != null && !stmt.isClosed()) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                errorHandler(ex);
            }
        }
    }

    /**
     * Creates the same NEWTAGS schema without the existence check and without seeding the default
     * tags.
     */
    public void createNewTagsExportTable() {
        if (checkConnection()) return;
        Statement stmt = null;
        try {
            connection.setAutoCommit(false);
            stmt = connection.createStatement();
            String table = "CREATE TABLE IF NOT EXISTS NEWTAGS " +
                    "(tag_id INT AUTO_INCREMENT," +
                    "tagkey VARCHAR," +
                    "type VARCHAR," +
                    "sportsislive BOOLEAN," +
                    "checktitle BOOLEAN," +
                    "checksubtitle BOOLEAN," +
                    "checkdesc BOOLEAN," +
                    "PRIMARY KEY (tag_id))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            try {
                connection.setAutoCommit(true);
                if (stmt != null && !stmt.isClosed()) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                errorHandler(ex);
            }
        }
    }

    /**
     * Counts NEWTAGS rows with the tag's id. Returns false without a connection or when the query
     * fails.
     */
    private boolean doesNewTagExist(NewTag newTag) {
        if (checkConnection()) return false;
        int count = 0;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            String queryBuilder = "SELECT Count(" +
                    "tag_id" +
                    ")" +
                    " FROM NEWTAGS" +
                    " WHERE " +
                    "tag_id" + " = ?" +
                    " LIMIT 1;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setInt(1, newTag.getId());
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

    /**
     * Inserts a tag and returns its generated tag_id. Returns -1 when there is no connection, when
     * a row with the tag's current id already exists, or when the insert fails. So a NewTag loaded
     * from the database cannot be added again under its id.
     */
    public int addNewTag(NewTag newTag) {
        int key = -1;
        if (checkConnection()) return key;
        if (doesNewTagExist(newTag)) return key;
        PreparedStatement preparedStatement = null;
        try {
            String queryBuilder = "INSERT INTO NEWTAGS (" +
                    "tagkey" + ", " +
                    "type" + ", " +
                    "sportsislive" + ", " +
                    "checktitle" + ", " +
                    "checksubtitle" + ", " +
                    "checkdesc" +
                    ") VALUES (?, ?, ?, ?, ?, ?)";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, newTag.getKey());
            preparedStatement.setString(2, newTag.getType());
            preparedStatement.setBoolean(3, newTag.getSportsAreLive());
            preparedStatement.setBoolean(4, newTag.getCheckTitle());
            preparedStatement.setBoolean(5, newTag.getCheckSubtitle());
            preparedStatement.setBoolean(6, newTag.getCheckDescription());
            preparedStatement.executeUpdate();
            // LAST_INSERT_ID() returns the tag_id just generated on this connection.
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()");
            if (rs.next()) {
                key = rs.getInt(1);
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(null, preparedStatement);
        }
        return key;
    }

    /**
     * Deletes the tag row only when its id exists, so an unknown id does nothing.
     */
    public void removeNewTag(NewTag newTag) {
        if (checkConnection()) return;
        try {
            if (doesNewTagExist(newTag)) {
                PreparedStatement preparedStatement = null;
                try {
                    String queryBuilder = "DELETE FROM NEWTAGS WHERE " +
                            "tag_id" + " = ?";
                    preparedStatement = connection.prepareStatement(queryBuilder);
                    preparedStatement.setInt(1, newTag.getId());
                    preparedStatement.executeUpdate();
                } finally {
                    close(null, preparedStatement);
                }
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Rewrites all tag fields in the row matched by tag id.
     */
    public void updateNewTag(NewTag newTag) {
        if (checkConnection()) return;
        PreparedStatement preparedStatement = null;
        try {
            String queryBuilder = "UPDATE NEWTAGS SET " +
                    "tagkey" + " = ?, " +
                    "type" + " = ?, " +
                    "sportsislive" + " = ?, " +
                    "checktitle" + " = ?, " +
                    "checksubtitle" + " = ?, " +
                    "checkdesc" + " = ? " +
                    "WHERE " +
                    "tag_id" + " = ?;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, newTag.getKey());
            preparedStatement.setString(2, newTag.getType());
            preparedStatement.setBoolean(3, newTag.getSportsAreLive());
            preparedStatement.setBoolean(4, newTag.getCheckTitle());
            preparedStatement.setBoolean(5, newTag.getCheckSubtitle());
            preparedStatement.setBoolean(6, newTag.getCheckDescription());
            preparedStatement.setInt(7, newTag.getId());
            preparedStatement.executeUpdate();
        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(null, preparedStatement);
        }
    }

    /**
     * Reads every tag and hands it to the EPG manager. Nothing is returned, so the manager's tag
     * list is the only result.
     */
    public void loadNewTags() {
        if (checkConnection()) return;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            String queryBuilder = "SELECT * FROM NEWTAGS ;";
            preparedStatement = connection.prepareStatement(queryBuilder);
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                int tagIdNum = resultSet.findColumn("tag_id");
                int tagId = resultSet.getInt(tagIdNum);

                int tagKeyNum = resultSet.findColumn("tagkey");
                String tagKey = resultSet.getString(tagKeyNum);

                int typeNum = resultSet.findColumn("type");
                String type = resultSet.getString(typeNum);

                int sportsIsLiveNum = resultSet.findColumn("sportsislive");
                boolean sportsIsLive = resultSet.getBoolean(sportsIsLiveNum);

                int checkTitleNum = resultSet.findColumn("checktitle");
                boolean checkTitle = resultSet.getBoolean(checkTitleNum);

                int checkSubNum = resultSet.findColumn("checksubtitle");
                boolean checkSubtitle = resultSet.getBoolean(checkSubNum);

                int checkDescNum = resultSet.findColumn("checkdesc");
                boolean checkDesc = resultSet.getBoolean(checkDescNum);

                NewTag newTag = new NewTag();
                newTag.setId(tagId);
                newTag.setKey(tagKey);
                newTag.setType(type);
                newTag.setSportsAreLive(sportsIsLive);
                newTag.setCheckTitle(checkTitle);
                newTag.setCheckSubtitle(checkSubtitle);
                newTag.setCheckDescription(checkDesc);

                IPTVBoss.getEpgManger().addNewTag(newTag);
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(resultSet, preparedStatement);
        }
    }

    /**
     * Removes PROGRAMMES if it is present. IF EXISTS keeps a missing table from raising an error.
     */
    public void dropProgrammesTable() {
        if (checkConnection()) return;
        try {
            PreparedStatement preparedStatement = null;
            try {
                String queryBuilder = "DROP TABLE IF EXISTS PROGRAMMES";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.executeUpdate();
            } finally {
                close(null, preparedStatement);
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Counts seconds from the epoch and reads the local time as if it were UTC, so no time-zone
     * offset is applied. For example, one hour after midnight at the epoch gives 3600.
     */
    private Long getTimestamp(LocalDateTime time) {
        return time.toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * Formats with the class pattern: a four-digit year, month and day, then hours, minutes and
     * seconds, each zero-padded to two digits.
     */
    private String getFormattedTime(LocalDateTime startTime) {
        return startTime.format(formatter);
    }

}
