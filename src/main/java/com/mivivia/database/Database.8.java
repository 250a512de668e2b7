package com.mivivia.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.epg.NewTag;
import com.mivivia.sources.User;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Persists users and new-tag markers over one shared JDBC connection. Every public method first
 * calls checkConnection and returns early when it yields true. SQL and JSON errors go to
 * errorHandler instead of propagating, so callers see null, -1, an empty list or no effect.
 */
public class Database {

    /**
     * Shared by all methods. The autocommit toggling in the create methods changes behaviour for
     * every other caller of this connection until it is restored.
     */
    private Connection connection;

    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance can serve all calls.
     * "uuuu" is the plain year field, so no era is needed.
     */
    private static final DateTimeFormatter formatter =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

    public void createUserTable() {
        if (checkConnection()) return;
        Statement stmt = null;
        try {
            // The DDL runs in an explicit transaction. The finally block turns autocommit back on,
            // because the insert, update and delete methods never call commit themselves and
            // depend on it.
            connection.setAutoCommit(false);
            stmt = connection.createStatement();
            // user_name is UNIQUE, so addNewUser with a name already present fails with an
            // SQLException and returns null.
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
                // Runs even when the DDL failed, so the connection is never left in manual-commit
                // mode.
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
     * Looks the row up by user_number only; the name and other fields are ignored. user_number is
     * the primary key, so the count is 0 or 1. Errors and an early return from checkConnection
     * both read as "does not exist".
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
     * Inserts a user with a fresh random password and enabled set to true. Links and email start
     * as empty strings. Returns the new User, or null on any failure, including a duplicate name.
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
            // Credentials are stored as a JSON array, which getUsers reads back as a list of
            // User.Credential.
            preparedStatement.setString(3, mapper.writer().writeValueAsString(credentials));
            // These columns hold empty strings, not JSON, until updateUser writes them. getUsers
            // parses m3ulink and tinym3ulink as JSON, and an empty string makes readValue throw.
            preparedStatement.setString(4, "");
            preparedStatement.setString(5, "");
            preparedStatement.setString(6, "");
            preparedStatement.setBoolean(7, true);
            preparedStatement.executeUpdate();

            Statement statement = connection.createStatement();
            // LAST_INSERT_ID reports the key generated by the most recent insert on this
            // connection. It must run right after executeUpdate and on the same connection, or it
            // may report another row's key.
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
     * Builds an 8-character password: 5 characters from the code range 97 to 122 (letters and
     * digits allowed) plus 3 digits. For example "kqmtx" + "482" could become "k4qm8tx2".
     */
    private String getNewPassword() {
        SecureRandom random = new SecureRandom();
        String lowerCaseLetters  = RandomStringUtils.random(5, 97, 122, true, true, null, random);
        // With start and end both 0, RandomStringUtils uses its default range. The digits-only
        // flag then limits the result to 0-9.
        String numbers           = RandomStringUtils.random(3, 0, 0, false, true, null, random);
        String combinedChars = lowerCaseLetters.concat(numbers);
        List<Character> pwdChars    = combinedChars.chars()
                .mapToObj(c -> (char)c)
                .collect(Collectors.toList());
        // Without the shuffle the three digits would always sit at the end.
        Collections.shuffle(pwdChars, random);
        return pwdChars.stream()
                .collect(StringBuilder::new, StringBuilder::append, StringBuilder::append)
                .toString();
    }

    /**
     * Deletes only when a row with the user's number exists; otherwise nothing is executed.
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
     * Rewrites every stored column except password, matching the row on user_number. When no row
     * matches, nothing changes and no error is reported.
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
            // Link maps are written as JSON objects keyed by the Integer map keys. getUsers reads
            // them back as HashMap<Integer, String>.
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
     * Returns every stored user, or an empty list when checkConnection stops the call. If a row
     * fails to parse, the loop ends there and the list holds only the users read before it.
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
            // Column positions are looked up once before the loop and reused for every row.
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
                // Throws when the column still holds the empty string written by addNewUser, which
                // ends the whole read.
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
     * If NEWTAGS already exists, only the no-op CREATE IF NOT EXISTS runs. On first creation the
     * table is also seeded with three default tags.
     */
    public void createNewTagsTable() {
        if (checkConnection()) return;
        Statement stmt = null;
        try {
            DatabaseMetaData dbm = connection.getMetaData();
            // The table name is matched exactly as "NEWTAGS", so a database that stores the name
            // in another case would not match and the else branch would run.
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
                // The seed tags are inserted after the commit while autocommit is still off. They
                // become durable when the finally block turns autocommit on, because JDBC commits
                // an open transaction on that switch.
                NewTag asterisk = new NewTag();
                // The leading space is part of the stored key.
                asterisk.setKey(" *");
                asterisk.setType("NEW");
                asterisk.setSportsAreLive(true);
                asterisk.setCheckTitle(true);
                asterisk.setCheckSubtitle(false);
                asterisk.setCheckDescription(false);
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
     * Creates the same NEWTAGS schema as createNewTagsTable but never seeds any rows.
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
     * Matches on tag_id only. Errors and an early return from checkConnection both read as "does
     * not exist".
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
     * Returns the generated tag_id. Returns -1 when checkConnection stops the call, when a row
     * with this tag's id already exists, or on an SQL error.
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
            Statement statement = connection.createStatement();
            // Must follow the insert on the same connection so the key read is this tag's.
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
     * Deletes only when a row with the tag's id exists; otherwise nothing is executed.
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
     * Matches the row on tag_id. An id with no row updates nothing and reports no error.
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
     * Each row is handed on as soon as it is read. If an exception occurs partway through, the
     * tags already handed over stay in place.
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

    public void dropProgrammesTable() {
        if (checkConnection()) return;
        try {
            PreparedStatement preparedStatement = null;
            try {
                // IF EXISTS lets this run without error when the table is absent.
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
     * Treats the local time as UTC, with no zone conversion. A LocalDateTime one minute past the
     * epoch yields 60.
     */
    private Long getTimestamp(LocalDateTime time) {
        return time.toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * Produces a 19-character 24-hour string in the "uuuu-MM-dd HH:mm:ss" layout. Seconds are kept
     * and fractions are dropped.
     */
    private String getFormattedTime(LocalDateTime startTime) {
        return startTime.format(formatter);
    }

}
