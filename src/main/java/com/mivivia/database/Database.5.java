package com.mivivia.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.epg.EpgDummyChannel;
import com.mivivia.epg.EpgRealChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.enums.EpgDuration;
import com.mivivia.epg.enums.EpgSections;
import com.mivivia.utils.Prefix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

public class Database {

    private Connection connection;

    /**
     * Writes every stored field of the source, keyed by sourceid. A sourceid with no row updates
     * nothing and raises no error.
     */
    public void updateEpgSource(EpgSource source) {
        // Each method here stops when checkConnection() returns true, returning nothing, an empty
        // list, null or false as its result type allows.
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

            // Parameter numbers follow the placeholder order in the query. sourceid is the last
            // one (19) because it belongs to the WHERE clause.
            preparedStatement = connection.prepareStatement(queryBuilder);
            preparedStatement.setString(1, source.getName());
            preparedStatement.setString(2, source.getUrl());
            preparedStatement.setString(3, source.getLastSync());
            preparedStatement.setBoolean(4, source.syncOnStart());
            // Each section's component list is stored as the text form produced by the EPG
            // manager.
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
            // Languages are stored as a JSON string. A serialisation failure is handled together
            // with the SQL errors below, and nothing is written.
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
            // Column indexes are looked up once, before the loop, so each row is read by position.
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
                // The type is decided by lastsync alone: a non-empty value means a real channel,
                // and an empty one means a dummy. A real channel saved with an empty lastsync
                // therefore comes back as a dummy. EpgDuration.valueOf on its blank duration then
                // throws IllegalArgumentException, which the SQLException catch below does not
                // handle.
                if (!resultSet.getString(epgLastSyncColumn).isEmpty()) {
                    EpgRealChannel channel = new EpgRealChannel();
                    channel.setOriginalId(resultSet.getString(orgEpgIdColumn));
                    channel.setSourceId(resultSet.getInt(sourceIdColumn));
                    channel.setId(resultSet.getString(epgIdColumn));
                    // Names are stored colon-joined, so "News:News HD" gives ["News", "News HD"].
                    // A name that itself contains ':' comes back split in two, and an empty column
                    // gives one empty name.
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
                    channel.setDuration(EpgDuration.valueOf(resultSet.getString(epgDurationColumn)));
                    epgChannels.add(channel);
                }
            }

        } catch (SQLException ex) {
            // Rows read before a failure stay in the returned list, so the result can be partial.
            // It is empty when checkConnection() reports true.
            errorHandler(ex);
        } finally {
            close(resultSet, preparedStatement);
        }
        return epgChannels;
    }

    public void createEpgChannelsTable() {
        if (checkConnection()) {
            return;
        }
        Statement stmt = null;
        try {
            // The CREATE runs in its own transaction, and autocommit is restored in finally so
            // later statements on this connection are not left uncommitted.
            connection.setAutoCommit(false);
            stmt = connection.createStatement();
            // IF NOT EXISTS makes this repeatable, but an existing table is kept as it is, so
            // columns added to this definition later are not added to it.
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
     * epgid is the primary key, so inserting an output id that already exists fails and is only
     * passed to errorHandler. hasEpgidKey can be used to check first.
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
            // Real and dummy channels share one row layout, and each kind blanks the columns it
            // does not use. The blank lastsync written for a dummy is what the loaders use to tell
            // the two kinds apart.
            if (chan instanceof EpgRealChannel) {
                preparedStatement.setString(6, ((EpgRealChannel) chan).getLastSync());
                preparedStatement.setString(7, "");
                preparedStatement.setString(8, "");
                preparedStatement.setString(9, "");
                preparedStatement.setString(10, "");
                preparedStatement.setDouble(11, ((EpgRealChannel) chan).getOffset());
            } else {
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
            // Same layout as addNewEpgChannel. Changing a channel's kind here also swaps which
            // columns are blank, so the row reloads as the new kind.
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
            // The id is bound last because it is the WHERE parameter. epgid, orgepgid and sourceid
            // themselves are never changed by this update.
            preparedStatement.setString(9, chan.getOutputId());
            preparedStatement.executeUpdate();

        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(null, preparedStatement);
        }
    }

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
     * Returns null when no row matches, when checkConnection() reports true, or when the query
     * fails. epgid is unique, so at most one row is read.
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
            if (!resultSet.next()) {
                return null;
            }
            // getEpgChannel reads the row before the finally block closes the result set.
            return getEpgChannel(resultSet);

        } catch (SQLException ex) {
            errorHandler(ex);
        } finally {
            close(resultSet, preparedStatement);
        }
        return null;
    }

    /**
     * Expects the cursor to be on a row already and does not advance it.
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
        // Same rule as in loadEpgSourceChannels: a non-empty lastsync means a real channel. An
        // empty one is read as a dummy, so its duration column must hold an EpgDuration constant
        // name.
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

    public boolean hasEpgidKey(String epgidKey) {
        if (checkConnection()) {
            return false;
        }
        int count = 0;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            // COUNT always yields one row, so the result here is 0 or 1. A failed query leaves
            // count at 0 and reports the key as absent.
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

    public void createPrefixTable() {
        if (checkConnection()) {
            return;
        }
        Statement stmt = null;
        try {
            connection.setAutoCommit(false);
            stmt = connection.createStatement();
            // Unquoted, so this is the same table as PREFIXES in the other queries.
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
     * Returns the stored prefix with its generated id, or null if checkConnection() reports true,
     * the insert fails, or no id comes back.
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
            // LAST_INSERT_ID() is read on the same connection right after the insert, so it gives
            // the prefixid generated for this row.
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

    public void removePrefix(Prefix prefix) {
        if (checkConnection()) {
            return;
        }
        try {
            // A failed existence check counts as absent, so in that case nothing is deleted.
            if (doesPrefixExist(prefix)) {
                PreparedStatement preparedStatement = null;
                try {
                    String queryBuilder = "DELETE FROM PREFIXES WHERE prefixid = ?";
                    preparedStatement = connection.prepareStatement(queryBuilder);
                    preparedStatement.setInt(1, prefix.getId());
                    preparedStatement.executeUpdate();

                } finally {
                    // The statement is closed here, and any SQLException from the check or the
                    // delete reaches the outer catch.
                    close(null, preparedStatement);
                }
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Only the text changes; the id selects the row and is left as it is.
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
     * Returns every row of PREFIXES. The list is empty when checkConnection() reports true or the
     * query fails before any row is read.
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
}
