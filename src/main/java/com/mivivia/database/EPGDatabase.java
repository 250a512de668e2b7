/*
 * Stores EPG data in an H2 database running in MySQL mode, either a local file under the working
 * directory's cache folder or a TCP server, chosen by the IPTVBoss configuration. Three tables are
 * kept: PROGRAMMES holds one row per programme with its channel id, start timestamp and the whole
 * element as Jackson JSON; CHANNELS holds id, colon-joined names and logo; LANGS holds language
 * strings. Every public operation first calls checkConnection, which reopens the shared connection
 * if close() cleared it, and skips its work when that fails. The create methods must run before
 * the add and get methods, and the drop methods let a caller empty the cache and rebuild it.
 */
package com.mivivia.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.epg.XMLChannel;
import com.mivivia.epg.XMLElement;
import com.mivivia.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

public class EPGDatabase {

    /**
     * Local database file path without H2's file extension; only used when the configuration does
     * not select an external server.
     */
    private final String dbpath;
    /**
     * Shared by every method; set to null by close() and reopened lazily by connect().
     */
    private Connection connection;

    public EPGDatabase(String name) throws ClassNotFoundException, SQLException {
        String path = System.getProperty("user.dir");
        this.dbpath = path + "/cache/" + name;
        // Registers the H2 driver with DriverManager before any getConnection call, and throws
        // ClassNotFoundException when H2 is not on the classpath.
        Class.forName("org.h2.Driver");

        // The external server address and credentials come from the configuration, while the local
        // file always uses fixed credentials.
        if (IPTVBoss.getConfig().isUseExternalDatabase()) {
            connection = DriverManager.getConnection("jdbc:h2:tcp://" + IPTVBoss.getConfig().getDatabaseServer() + ";mode=mysql;TRACE_LEVEL_FILE=0",
                    IPTVBoss.getConfig().getDatabaseServerUsername(), IPTVBoss.getConfig().getDatabaseServerPassword());
        } else {
            connection = DriverManager.getConnection("jdbc:h2:file:" + dbpath + ";mode=mysql;TRACE_LEVEL_FILE=0", "iptvboss", "EPG_DB_PASSWORD_PLACEHOLDER");
        }

        // The connection was just opened, so connect() does nothing here; it only reopens after
        // close().
        this.connect();
    }

    /**
     * Opens a connection only when the field is null, using the same URL rules as the constructor,
     * so configuration changes made since construction take effect on reconnect. It does not check
     * whether an existing connection is still usable.
     */
    private void connect() throws SQLException {
        if (connection == null) {
            if (IPTVBoss.getConfig().isUseExternalDatabase()) {
                connection = DriverManager.getConnection("jdbc:h2:tcp://" + IPTVBoss.getConfig().getDatabaseServer() + ";mode=mysql;TRACE_LEVEL_FILE=0",
                        IPTVBoss.getConfig().getDatabaseServerUsername(), IPTVBoss.getConfig().getDatabaseServerPassword());
            } else {
                connection = DriverManager.getConnection("jdbc:h2:file:" + dbpath + ";mode=mysql;TRACE_LEVEL_FILE=0", "iptvboss", "EPG_DB_PASSWORD_PLACEHOLDER");
            }
        }
    }

    // Returns true when no connection could be established
    public boolean checkConnection() {
        try {
            this.connect();
        } catch (SQLException e) {
            // close() resets the field to null, so the next operation tries to connect again.
            close();
            return true;
        }
        return false;
    }

    /**
     * The field is cleared even when closing throws, so a later connect() always opens a fresh
     * connection.
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException e) {
            this.errorHandler(e);
        }
        connection = null;
    }

    /**
     * Either argument may be null; the result set is closed before the statement that produced it.
     */
    private void close(ResultSet resultSet, PreparedStatement preparedStatement) {
        try {
            if (resultSet != null) resultSet.close();
            if (preparedStatement != null) preparedStatement.close();
        } catch (SQLException e) {
            this.errorHandler(e);
        }
    }

    private void errorHandler(Exception e) {
        IPTVBoss.getErrorHandler().handleError("SQL Database Error", "A Database Error has occurred. See full error report below for further details", e);
    }

    /**
     * Runs the DDL in a manual transaction and restores auto-commit in finally, so later inserts
     * commit one row at a time. The index on epgid serves the per-channel lookup in getPrograms.
     */
    public void createProgramsTable() {
        if (!this.checkConnection()) {
            Statement stmt = null;
            try {
                connection.setAutoCommit(false);
                stmt = connection.createStatement();
                String table = "CREATE TABLE IF NOT EXISTS PROGRAMMES (epgid VARCHAR,entrydate TIMESTAMP,entryjson VARCHAR,INDEX (epgid))";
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
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Takes the channel id from the element's channel attribute and the start time from its start
     * attribute, normalised through Utils.getUTCTime. Errors go to the error handler and the
     * programme is not stored.
     */
    public void addNewProgram(XMLElement element) {
        String tvgid = element.getA().get("channel");
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            ObjectMapper mapper = new ObjectMapper();
            try {
                String queryBuilder = "INSERT INTO PROGRAMMES (epgid, entrydate, entryjson) VALUES (?, ?, ?)";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.setString(1, tvgid);
                String starttime = Utils.getUTCTime(element.getA().get("start"));
                // Reads the first 14 characters as yyyyMMddHHmmss and rebuilds them as yyyy-MM-dd
                // HH:mm:ss, the format Timestamp.valueOf requires, so getUTCTime must return at
                // least 14 characters.
                String sqltimestamp = starttime.substring(0, 4) + "-" + starttime.substring(4, 6) + "-"
                        + starttime.substring(6, 8) + " " + starttime.substring(8, 10) + ":" + starttime.substring(10, 12)
                        + ":" + starttime.substring(12, 14);
                // Malformed digits make valueOf throw IllegalArgumentException, which the catch
                // below reports.
                Timestamp timestamp = Timestamp.valueOf(sqltimestamp);
                preparedStatement.setTimestamp(2, timestamp);
                // The whole element is stored as JSON so getPrograms can rebuild it with
                // readValue; the element type must therefore be serialisable and deserialisable by
                // Jackson.
                String json = mapper.writeValueAsString(element);
                preparedStatement.setString(3, json);
                preparedStatement.executeUpdate();
            } catch (SQLException | JsonProcessingException | IllegalArgumentException e) {
                this.errorHandler(e);
            } finally {
                this.close(null, preparedStatement);
            }
        }
    }

    /**
     * Returns every stored programme for the channel id in the order the database yields them,
     * since the query has no ORDER BY. The start argument plays no part in the query. An empty
     * list means no connection or no rows, and null means a query or JSON error.
     */
    public ArrayList<XMLElement> getPrograms(String epgid, long start) {
        ArrayList<XMLElement> elements = new ArrayList<>();
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            ObjectMapper mapper = new ObjectMapper();
            try {
                String queryBuilder = "SELECT * FROM PROGRAMMES WHERE epgid = ?;";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.setString(1, epgid);
                resultSet = preparedStatement.executeQuery();
                // The column index is looked up once, outside the loop, instead of by name for
                // every row.
                int jsonCol = resultSet.findColumn("entryjson");
                while (resultSet.next()) {
                    String json = resultSet.getString(jsonCol);
                    XMLElement element = mapper.readValue(json, XMLElement.class);
                    elements.add(element);
                }
            } catch (SQLException | JsonProcessingException ex) {
                // Returns null without calling the error handler; the finally block still closes
                // the result set and statement.
                return null;
            } finally {
                this.close(resultSet, preparedStatement);
            }
        }
        return elements;
    }

    /**
     * After a drop, createProgramsTable must run again before any insert.
     */
    public void dropProgramsTable() {
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            try {
                String queryBuilder = "DROP TABLE PROGRAMMES";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                // errors while dropping are ignored
            } finally {
                this.close(null, preparedStatement);
            }
        }
    }

    /**
     * Same manual-transaction pattern as createProgramsTable, with the index on epgid.
     */
    public void createEpgChannelsTable() {
        if (!this.checkConnection()) {
            Statement stmt = null;
            try {
                connection.setAutoCommit(false);
                stmt = connection.createStatement();
                String table = "CREATE TABLE IF NOT EXISTS CHANNELS (epgid VARCHAR,names VARCHAR,logo VARCHAR,INDEX (epgid))";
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
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Names are stored as one string; getChannels splits it on colons, so a name that contains a
     * colon comes back as two names.
     */
    public void addNewChannel(XMLChannel channel) {
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            ObjectMapper mapper = new ObjectMapper();
            try {
                String queryBuilder = "INSERT INTO CHANNELS (epgid, names, logo) VALUES (?, ?, ?)";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.setString(1, channel.getId());
                preparedStatement.setString(2, channel.getStringNames());
                preparedStatement.setString(3, channel.getLogo());
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                this.errorHandler(e);
            } finally {
                this.close(null, preparedStatement);
            }
        }
    }

    public void dropChannelsTable() {
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            try {

                String queryBuilder = "DROP TABLE CHANNELS";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                // errors while dropping are ignored
            } finally {
                this.close(null, preparedStatement);
            }
        }
    }

    /**
     * Rebuilds each channel from its three columns. An SQL error part way through is reported, and
     * the channels read so far are still returned.
     */
    public ArrayList<XMLChannel> getChannels() {
        ArrayList<XMLChannel> channels = new ArrayList<>();
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            try {
                String queryBuilder = "SELECT * FROM CHANNELS;";
                preparedStatement = connection.prepareStatement(queryBuilder);
                resultSet = preparedStatement.executeQuery();
                int epgidCol = resultSet.findColumn("epgid");
                int namesCol = resultSet.findColumn("names");
                int logoCol = resultSet.findColumn("logo");
                while (resultSet.next()) {
                    String epgid = resultSet.getString(epgidCol);
                    String names = resultSet.getString(namesCol);
                    String logo = resultSet.getString(logoCol);
                    XMLChannel channel = new XMLChannel();
                    channel.setId(epgid);
                    channel.setLogo(logo);
                    // For example "News:News HD" gives two names. String.split drops trailing
                    // empty pieces, so "News::" gives only "News", while an empty string gives one
                    // empty name.
                    String[] namesArray = names.split(":");
                    ArrayList<String> channelNames = new ArrayList<>(Arrays.asList(namesArray));
                    channel.setNames(channelNames);
                    channels.add(channel);
                }
            } catch (SQLException ex) {
                this.errorHandler(ex);
            } finally {
                this.close(resultSet, preparedStatement);
            }
        }
        return channels;
    }

    /**
     * Holds only the language column, with no uniqueness constraint.
     */
    public void createEpgLangsTable() {
        if (!this.checkConnection()) {
            Statement stmt = null;
            try {
                connection.setAutoCommit(false);
                stmt = connection.createStatement();
                String table = "CREATE TABLE IF NOT EXISTS LANGS (language VARCHAR,INDEX (language))";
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
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * No duplicate check is made on insert; getEpgLanguages removes repeats when reading.
     */
    public void addNewLang(String lang) {
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            ObjectMapper mapper = new ObjectMapper();
            try {
                String queryBuilder = "INSERT INTO LANGS (language) VALUES (?)";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.setString(1, lang);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                this.errorHandler(e);
            } finally {
                this.close(null, preparedStatement);
            }
        }
    }

    public void dropLangsTable() {
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            try {
                String queryBuilder = "DROP TABLE LANGS";
                preparedStatement = connection.prepareStatement(queryBuilder);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                // errors while dropping are ignored
            } finally {
                this.close(null, preparedStatement);
            }
        }
    }

    /**
     * Returns each distinct language once, in the order first seen; for example rows en, de, en
     * give [en, de]. The contains check is a linear scan, so deduplication grows quadratically
     * with the row count.
     */
    public ArrayList<String> getEpgLanguages() {
        ArrayList<String> langs = new ArrayList<>();
        if (!this.checkConnection()) {
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            try {
                String queryBuilder = "SELECT * FROM LANGS;";
                preparedStatement = connection.prepareStatement(queryBuilder);
                resultSet = preparedStatement.executeQuery();
                int langCol = resultSet.findColumn("language");
                while (resultSet.next()) {
                    String lang = resultSet.getString(langCol);
                    if(!langs.contains(lang)) langs.add(lang);
                }
            } catch (SQLException ex) {
                this.errorHandler(ex);
            } finally {
                this.close(resultSet, preparedStatement);
            }
        }
        return langs;
    }
}
