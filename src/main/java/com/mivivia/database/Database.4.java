package com.mivivia.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.enums.EpgComponent;
import com.mivivia.epg.enums.EpgSections;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.Source;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Database {
    private Connection connection;

    /**
     * Builds one Channel per row of the source's own channel table. SQL NULL in numeric or boolean
     * columns comes back as 0 or false under JDBC rules.
     */
    public ArrayList<Channel> getChannels(Source source) {
        ArrayList<Channel> channels = new ArrayList<>();
        // A true result from checkConnection() means no query is run and an empty list is
        // returned.
        if (checkConnection()) {
            return channels;
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Table names cannot be bound as statement parameters, so each source's channels live
            // in a table named by appending its id. For example, source id 3 reads CHANNELS3.
            String stmt = "SELECT * FROM CHANNELS" + source.getSourceId() + ";";
            preparedStatement = connection.prepareStatement(stmt);
            resultSet = preparedStatement.executeQuery();
            // Column positions are looked up once before the loop. A missing column throws
            // SQLException, which is reported and leaves the list empty.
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
                // Upper-cased so stored values like "movie" still match. The result must name a
                // Category.Type constant, and MOVIE is read as VOD.
                int typeCol = resultSet.findColumn("type");
                String type = resultSet.getString(typeCol);
                type = type.toUpperCase();
                if (type.equalsIgnoreCase("MOVIE")) {
                    type = "VOD";
                }
                channel.setType(Category.Type.valueOf(type));
                channel.setCatchupEnabled(resultSet.getBoolean(catchUpCol));
                channel.setOrginalChannelName(resultSet.getString(orgChannelNameCol));
                // The added-to-boss value is read as a long.
                channel.setAddedToBoss(resultSet.getLong(addedToBossCol));
                channel.setCatchupString(resultSet.getString(catchupStringCol));
                channel.setCatchupSource(resultSet.getString(catchupSourceCol));
                int catchupDays = 0;
                try {
                    // The days are stored as text. A null, blank or non-numeric value throws
                    // NumberFormatException and leaves 0.
                    catchupDays = Integer.parseInt(resultSet.getString(catchupDaysCol));
                } catch (NumberFormatException e) {}
                channel.setCatchupDays(catchupDays);
                channel.setIgnoreNameChanges(resultSet.getBoolean(ignoreNameChangesCol));

                channel.setYear(resultSet.getString(yearCol));
                channel.setTitle(resultSet.getString(titleCol));
                // Ratings are read as doubles, and NULL becomes 0.0.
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
                // Episodes are stored as a JSON array of Channel.Episode. Malformed JSON ends the
                // whole load, and only the channels read before it are returned.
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
     * Every public method here reports through this and then returns its default: an empty list,
     * false or null.
     */
    private void errorHandler(Exception e) {
        IPTVBoss.getErrorHandler().handleError("SQL Database Error",
                "A Database Error has occurred. See full error report below for further details", e);
    }

    public void createEpgSourcesTable() {
        if (checkConnection()) {
            return;
        }
        Statement stmt = null;
        try {
            // Auto-commit is turned off around the DDL and restored in the finally block. Later
            // statements on this shared connection therefore commit on their own again, even after
            // a failure.
            connection.setAutoCommit(false);
            stmt = connection.createStatement();
            // IF NOT EXISTS makes this safe to call on every start. It never alters the columns of
            // a table that already exists.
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
     * Returns true when at least one EPGSOURCES row has this id.
     */
    public boolean doesEpgSourceExist(int sourceid) {
        if (checkConnection()) {
            return false;
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        int count = 0;
        try {
            // COUNT always returns exactly one row, so LIMIT 1 does not change the result. A query
            // error is reported and treated as "does not exist".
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
     * Deletes a source's EPG channels and then its source row. Each statement is closed in its own
     * finally block, even if the execute fails.
     */
    public void removeEpgSource(EpgSource source) {
        if (checkConnection()) {
            return;
        }
        try {
            // An id not in EPGSOURCES deletes nothing, including any EPGCHANNELS rows carrying
            // that id.
            if (doesEpgSourceExist(source.getSourceid())) {
                PreparedStatement preparedStatement = null;
                try {
                    // Channel rows are removed before the source row. If the second delete fails,
                    // the source remains and can be removed again.
                    String stmt = "DELETE FROM EPGCHANNELS WHERE sourceid = ?";
                    preparedStatement = connection.prepareStatement(stmt);
                    preparedStatement.setInt(1, source.getSourceid());
                    preparedStatement.executeUpdate();
                } finally {
                    // No result set is opened here, so only the statement is passed to close.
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
     * Loads every EPG source row into the EPG manager. Per-row messages appear in the loading
     * output and also in the progress dialog while one is showing.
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
                int sourceidColumn = resultSet.findColumn("sourceid");
                int urlColumn = resultSet.findColumn("url");
                int last_syncColumn = resultSet.findColumn("last_sync");
                int auto_syncColumn = resultSet.findColumn("auto_sync");
                int titleColumn = resultSet.findColumn("title");
                int descriptionColumn = resultSet.findColumn("description");
                int to_removeColumn = resultSet.findColumn("to_remove");
                int epgorderColumn = resultSet.findColumn("epgorder");
                int customColumn = resultSet.findColumn("custom");
                // JDBC findColumn matches labels case-insensitively, so "list_Name" finds the
                // list_name column.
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
                // The progress dialog is only updated while a progress wait is active.
                if (IPTVBoss.getProgressWaitHandler().inProgress()) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Loading EPG: " + name);
                }
                ArrayList<String> langs;
                String langsString = resultSet.getString(langsColumn);
                // Only an IllegalArgumentException falls back to an empty list. Malformed JSON
                // raises JsonProcessingException instead, which stops loading all remaining
                // sources.
                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<>();
                }
                String preferedLang = resultSet.getString(preferedLangColumn);
                // A null preferred language is normalised to "", matching what new sources are
                // created with.
                if (preferedLang == null) {
                    preferedLang = "";
                }
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);
                // Every loaded source receives the same forceSync flag from the caller.
                EpgSource epgSource = new EpgSource(sourceId, name, url, syncOnStart, lastsync, title, description, toRemove, order, custom, lastOutput, offset, forceSync, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation);
                // Each row is registered with the EPG manager first and then written back through
                // updateEpgSource.
                IPTVBoss.getEpgManger().addEpgSource(epgSource, false);
                updateEpgSource(epgSource);
            }
        } catch (SQLException | JsonProcessingException ex) { errorHandler(ex); } finally {
            close(resultSet, preparedStatement);
        }
    }

    /**
     * Inserts without a sourceid so the database assigns one. Returns null if checkConnection()
     * reports a problem, if the insert fails, or if no generated id comes back.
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
            // LAST_INSERT_ID() is read on the same connection right after the insert. It yields
            // the sourceid the AUTO_INCREMENT column just assigned.
            rs = statement.executeQuery("SELECT LAST_INSERT_ID()");

            if (rs.next()) {
                ArrayList<EpgComponent> titles = IPTVBoss.getEpgManger().stringToEpgComponents(title);
                ArrayList<EpgComponent> descriptions = IPTVBoss.getEpgManger().stringToEpgComponents(description);
                ArrayList<EpgComponent> toRemoves = IPTVBoss.getEpgManger().stringToEpgComponents(to_remove);
                // The stored component strings are parsed back into lists for the returned object.
                // Language settings start empty because this insert does not write them.
                return new EpgSource(rs.getInt(1), name, url, autoSync, last_sync, titles, descriptions, toRemoves, epgorder, custom, last_output, offsetamount, false, color, colorDark, daystokeep, new ArrayList<>(), "", useLogoTemplate, templateLocation);
            }
        } catch (SQLException ex) { errorHandler(ex); } finally {
            close(rs, preparedStatement);
        }
        return null;
    }

    /**
     * Inserts with the source's existing id, so that id must not already be in EPGSOURCES. The
     * langs and preferedlang columns are not written, so they read back as an empty list and "".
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
            // The auto_sync column is filled from isForceSync().
            preparedStatement.setBoolean(5, epgSource.isForceSync());
            // Components are stored in the string form that stringToEpgComponents parses when
            // loading.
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

}
