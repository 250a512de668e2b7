package com.mivivia.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.epg.enums.EpgComponent;
import com.mivivia.epg.enums.EpgSections;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Holds one shared JDBC connection and keeps the layout settings in LAYOUTS. Each layout also gets
 * its own LAYOUTCHANNELS<id> and LAYOUTGROUPS<id> tables. Every public method does nothing when
 * checkConnection returns true, and SQL or JSON errors go to errorHandler instead of reaching the
 * caller.
 */
public class Database {

    /*
       Standard process of using any of these mehtods
       1. assign a boolean to the returning result of "checkConnection"
       2. if the boolean is false (meaning connection is still alive) then continue to run the inner code
             - DO NOT WITHOUT A FINALLY STATEMENT AND ALWAYS KEEP STATEMENTS AND RESULT SET NULL
       3. catch any SQL errors and "finally" wrap up the connection
     */
    
    private Connection connection;

    // LAYOUTS TABLE METHODS //
    public void createLayoutsTable() {
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                // Auto-commit is turned off only for this CREATE and is switched back on in the
                // finally block. Other methods rely on auto-commit, so the restore must happen
                // even when the CREATE fails.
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

    private boolean doesLayoutExist(Layout layout) {
        // A true result means the connection is not usable, so a dead connection reports the
        // layout as absent. An SQL error has the same result, because count stays 0.
        if (checkConnection()) {
            return false;
        }

        String queryBuilder;
        int count = 0;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            // layoutid is UNIQUE, so the count can only be 0 or 1. LIMIT 1 just caps the single
            // aggregate row.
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
     * A plain INSERT. If a row with the same layoutid already exists, the primary key rejects it
     * and the error goes to errorHandler, so existing rows must go through updateLayout.
     */
    public void addNewLayout(Layout layout) {
        if (!checkConnection()) {
            String queryBuilder;
            PreparedStatement preparedStatement = null;
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Parameter indices follow this column list, not the CREATE TABLE order. For
                // example, cloudfolder is 8 here, but outputdirectory is eighth in the table.
                // Adding a column means adding it here, adding a placeholder, and shifting every
                // index after it.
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
                // Users and new-source categories are stored as JSON arrays of integers, so [3, 7]
                // becomes "[3,7]". loadLayouts reads them back with the same mapper type.
                preparedStatement.setString(19, mapper.writer().writeValueAsString(layout.getEnabledUsersArray()));
                preparedStatement.setBoolean(20, layout.isOutputLayoutEpg());
                preparedStatement.setInt(21, layout.getStartingChannelNumber());
                preparedStatement.setString(22, mapper.writer().writeValueAsString(layout.getNewSourceCategories()));
                preparedStatement.setBoolean(23, layout.isM3UEnabled());
                preparedStatement.setBoolean(24, layout.isXCEnabled());
                preparedStatement.setInt(25, layout.getDaysToKeep());
                preparedStatement.setBoolean(26, layout.isEpgOverride());
                // The title, description and to_remove components are serialised by the EPG
                // manager. loadLayouts turns them back with stringToEpgComponents, so both
                // directions must keep the same format.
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

    public void removeLayout(Layout layout) {
        if (!checkConnection()) {
            // The tables and the row are touched only when a LAYOUTS row exists. A layout with no
            // row keeps any per-layout tables it has.
            if (doesLayoutExist(layout)) {
                String queryBuilder;
                PreparedStatement preparedStatement = null;
                try {
                    // The table name is built by appending the numeric layout id (id 5 gives
                    // LAYOUTCHANNELS5), so it can't be a bound parameter. Each drop has its own
                    // try block, so a failed drop, such as a missing table, still lets the next
                    // step run.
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
                // The LAYOUTS row is deleted last, after both per-layout tables, and it is deleted
                // even if either drop failed.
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

    public void updateLayout(Layout layout) {
        if (!checkConnection()) {
            String queryBuilder;
            PreparedStatement preparedStatement = null;
            ObjectMapper mapper = new ObjectMapper();
            try {
                // layoutid is the WHERE key and is bound last, at 29. The SET columns take 1 to 28
                // in the order listed here, which is not the INSERT order. An id with no row
                // updates nothing and raises no error.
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

                // Column positions are looked up once by name before the loop, so the reads don't
                // depend on table column order.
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

                // Every row becomes a Layout. NULL numeric and boolean columns read as 0 and false
                // under JDBC.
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
                    // A malformed users value throws JsonProcessingException. That exception is
                    // caught outside the loop, so it stops loading for this row and every row
                    // after it.
                    ArrayList<Integer> usersArray = mapper.readValue(users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                    boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                    int channelNum = resultSet.getInt(channelNumCol);
                    // A missing or empty output directory falls back to an "output" folder under
                    // the working directory. For example, /home/app becomes /home/app/output.
                    if (outputDirec == null || outputDirec.isEmpty()) {
                        outputDirec = System.getProperty("user.dir") + "/output";
                    }
                    String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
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

                    // The layout is registered with the manager before its channels and groups are
                    // loaded, and those loads run while this result set is still open.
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
        if (!checkConnection()) {
            Statement stmt = null;
            try {
                // Same pattern as the LAYOUTS table: turn off auto-commit, create, commit, then
                // always restore auto-commit in finally.
                connection.setAutoCommit(false);
                stmt = connection.createStatement();
                // One channel table per layout, named with the layout id (id 5 gives
                // LAYOUTCHANNELS5). It must exist before addNewLayoutChannel writes to it for that
                // layout.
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

    public void addNewLayoutChannel(LayoutChannel channel) {
        if (!checkConnection()) {
            String queryBuilder;
            PreparedStatement preparedStatement = null;
            try {
                // Writes into the per-layout table named from the channel's layout id. channelid
                // is unique there, so inserting an existing channel id fails and goes to
                // errorHandler.
                queryBuilder = "INSERT INTO LAYOUTCHANNELS" + channel.getLayoutId() + " (channelid , channelkey, sourceid, groupid, channelorder, enabled, customchannelnumber, categorytype, categoryid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                preparedStatement = connection.prepareStatement(queryBuilder);

                // Parameter indices follow this column list, not the CREATE TABLE order. For
                // example, channelkey is bound second here but is fifth in the table.
                preparedStatement.setInt(1, channel.getId());
                preparedStatement.setString(2, channel.getChannelKey());
                preparedStatement.setInt(3, channel.getSourceId());
                preparedStatement.setInt(4, channel.getGroupId());
                preparedStatement.setInt(5, channel.getOrder());
                preparedStatement.setBoolean(6, channel.isEnabled());
                preparedStatement.setInt(7, channel.getCustomChannelNumber());
                // The category type is stored as the text of channel.getType().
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

}
