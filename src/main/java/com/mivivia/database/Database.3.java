package com.mivivia.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.Source;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and writes per-source CATEGORIES and CHANNELS tables, whose names end in the source id,
 * e.g. source id 3 gives CATEGORIES3 and CHANNELS3. Every method returns early without touching
 * the database when checkConnection() is true, and routes SQL errors to errorHandler instead of
 * throwing.
 */
public class Database {

    private Connection connection;

    /**
     * Inserts one category row. The ten placeholders are bound in the order of the column list, so
     * adding a column means updating the list, the placeholder count and every index after it.
     */
    public void addNewCategory(Category category) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        try {
            // The table name is concatenated because a placeholder can bind values, not table
            // names.
            String queryBuilder = "INSERT INTO CATEGORIES" + category.getSourceId() + " (categoryid, name, originalname, lastsync, type, catorder, included, autoclear, ignorenamechanges, defaultepgsourceid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, category.getId());
            preparedStatement.setString(2, category.getName());
            preparedStatement.setString(3, category.getOriginalName());
            preparedStatement.setString(4, category.getLastSync());
            // Stored as the enum's toString(); getCategory reads it back with valueOf, which only
            // works while toString() returns the constant name.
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
     * The category is matched by categoryid alone, and type is not in the SET list, so a
     * category's type stays as it was first inserted.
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
     * Deletes only the category row; its channels in the CHANNELS table are not touched here.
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
     * Groups categories by type. A type with no rows gets no key, and the map is empty when the
     * connection check fails. An SQLException partway through returns the rows read so far.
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
     * Reads one category from the current row. NULL in an int or boolean column comes back as 0 or
     * false under JDBC.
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
        // valueOf throws IllegalArgumentException for a stored name that no longer matches a
        // constant, and getCategories does not catch that.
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

        Category category = new Category(type, id, name, orgName, lastSync, included, order, source.getSourceId(), autoClear, ignoreNameChanges, defaultEpg);
        return category;
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless, but an existing table keeps its old columns;
     * new columns added to this list are not added to it.
     */
    public void createChannelsTable(Source source) {
        if (checkConnection()) {
            return;
        }
        Statement stmt = null;
        try {
            // Auto-commit is turned off for the create and restored in the finally block, so later
            // statements on the shared connection auto-commit again even after a failure.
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
     * Inserts a channel with 39 columns and 39 placeholders; the index of each setter must match
     * the column's position in the list.
     */
    public void addNewChannel(Channel chan) {
        if (checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        // A JsonProcessingException while serialising episodes is handled like an SQL error, and
        // the row is not inserted.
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
            // Stores the URL form returned for these arguments; updateChannel passes the same ones
            // so both paths write the same value.
            preparedStatement.setString(10, chan.getChannelUrl(true, null));
            preparedStatement.setString(11, chan.getLastSync());
            preparedStatement.setString(12, chan.getType().toString());
            preparedStatement.setBoolean(13, chan.catchupEnabled());
            preparedStatement.setString(14, chan.getOrginalChannelName());
            preparedStatement.setLong(15, chan.getAddedToBoss());
            preparedStatement.setString(16, chan.getCatchupString());
            preparedStatement.setString(17, chan.getCatchupSource());
            // catchupdays is a VARCHAR column, so the number is stored as its string form, e.g. 7
            // becomes "7".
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
            // Episodes go into the TEXT column as one JSON string.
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
     * A channel row is identified by channelkey, type and categoryid together. None of the three
     * is in the SET list, so moving a channel to another category needs a remove and a new insert.
     */
    public void updateChannel(Channel chan) {
        // This method uses the instance returned by IPTVBoss.getDatabase() for the check, the
        // connection, error handling and closing, not the instance it is called on.
        if (IPTVBoss.getDatabase().checkConnection()) {
            return;
        }
        PreparedStatement preparedStatement = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Only some columns are rewritten. Metadata such as title, plot, rating and genre
            // keeps whatever was inserted.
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
     * Uses the same three-column key as updateChannel, so a channel with the same key in another
     * category or of another type is left alone.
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

}
