package com.mivivia.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.layouts.LinkedLayoutGroup;
import com.mivivia.sources.Category;
import com.mivivia.sources.Source;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each layout has its own tables, named by appending the layout id to LAYOUTCHANNELS or
 * LAYOUTGROUPS, so every query builds its table name from that id. Only values are bound as
 * parameters, because JDBC cannot bind a table name.
 */
public class Database {

	/**
	 * Shared by all methods, each of which returns early when checkConnection() returns true.
	 */
	private Connection connection;

	/**
	 * Update a specific LayoutChannel in a Layout
	 * 
	 * @param chan the LayoutChannel to update in the Layout
	 */
	public void updateLayoutChannel(LayoutChannel chan) {
		if (checkConnection()) return;

		PreparedStatement preparedStatement = null;
		try {
			StringBuilder queryBuilder = new StringBuilder();
			// The parameter indexes below must follow the order of the placeholders: five SET
			// values, then channelid for the WHERE clause.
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
			// SQL errors go to errorHandler instead of propagating from this method.
			errorHandler(sqlException);
		} finally {
			// An update opens no result set, so null is passed in its place.
			close(null, preparedStatement);
		}
	}

	/**
	 * Remove a LayoutChannel from the specified Layout
	 * 
	 * @param channel LayoutChannel to remove
	 */
	public void removeLayoutChannel(LayoutChannel channel) {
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
		// Returns an empty list when checkConnection() returns true.
		if (checkConnection()) return sources;

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			StringBuilder queryBuilder = new StringBuilder();
			// DISTINCT returns each source id once, so each Source is looked up and added once
			// even when many channels share it.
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
		if (checkConnection()) return channels;

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("SELECT * FROM LAYOUTCHANNELS").append(layout.getLayoutId());

			preparedStatement = connection.prepareStatement(queryBuilder.toString());
			resultSet = preparedStatement.executeQuery();

			// Column indexes are resolved once, before the loop, instead of by name on every row.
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
				// The stored category type must match a Category.Type constant name. Otherwise
				// valueOf throws an unchecked exception, which the SQLException handler does not
				// catch.
				Category.Type type = Category.Type.valueOf(resultSet.getString(categoryTypeCol));

				LayoutChannel layoutChannel = new LayoutChannel(chanId, layout.getLayoutId(), channelKey, sourceId,
					groupId, channelOrder, enabled, customChannelNum, type, categoryId);
				channels.add(layoutChannel);

			}
		} catch (SQLException sqlException) {
			// A failure partway through the loop returns the channels read so far.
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
		// Returns null when checkConnection() returns true, when no row matches, or on any
		// SQLException.
		if (checkConnection()) return null;

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("SELECT * FROM LAYOUTCHANNELS").append(layoutid).append(" WHERE ");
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
			// Only the first matching row is used.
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

				// The layout id comes from the string argument, so layoutid must parse as a
				// decimal integer.
				LayoutChannel layoutChannel = new LayoutChannel(chanId, Integer.parseInt(layoutid), channelKey, sourceId, groupId,
					channelOrder, enabled, customChannelNum, type, categoryId);
				return layoutChannel;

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
		if (checkConnection()) return;

		Statement stmt = null;
		try {
			// Auto-commit is turned off so the CREATE runs in an explicit transaction that is
			// committed below.
			connection.setAutoCommit(false);
			stmt = connection.createStatement();
			// groupid is unique and the primary key, so inserting a group whose id is already in
			// the table fails and goes to errorHandler. IF NOT EXISTS leaves an existing table
			// unchanged.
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
				// Auto-commit is set back to true whether or not the CREATE succeeded, regardless
				// of what it was before this method ran.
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
			// The new-channel categories are stored as a JSON array string, and getLayoutGroups
			// reads the same column back into an ArrayList of Category.
			preparedStatement.setString(5, mapper.writer().writeValueAsString(group.getNewChannelCategories()));
			// Stored as text and parsed back with Category.Type.valueOf, so this text must equal
			// the constant's name.
			preparedStatement.setString(6, group.getType().toString());
			preparedStatement.setBoolean(7, group.isAutoChannelEPG());
			// Linked groups store their link ids, and plain groups store -1 in both columns. The
			// readers build a plain LayoutGroup when linkedlayoutid is -1 and a LinkedLayoutGroup
			// otherwise.
			if (group instanceof LinkedLayoutGroup) {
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
		if (checkConnection()) return;
		PreparedStatement preparedStatement = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			StringBuilder queryBuilder = new StringBuilder();
			// categorytype and the linked layout and group ids are not in the SET list, so they
			// keep the values written on insert.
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
				// Groups are bucketed by category type, so a type with no groups has no key in the
				// map.
				groups.computeIfAbsent(group.getType(), k -> new ArrayList<LayoutGroup>());
				groups.get(group.getType()).add(group);
				// Each call also appends the id of every group it reads to the layout's group id
				// list.
				layout.getLayoutGroupIds().add(group.getGroupId());
			}
		} catch (SQLException | JsonProcessingException sqlException) {
			// On a JSON or SQL failure the map holds whatever groups were added before it.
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
		ObjectMapper mapper = new ObjectMapper();
		ArrayList<LayoutGroup> groups = new ArrayList<LayoutGroup>();
		// Reads every remaining row of the result set, taking the layout id from the argument
		// rather than from the table.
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
			int layoutId = layout.getLayoutId();
			int order = resultSet.getInt(orderCol);
			boolean enabled = resultSet.getBoolean(enabledCol);
			boolean autoEpg = resultSet.getBoolean(autoEpgCol);
			String categoriesString = resultSet.getString(categoriesCol);
			ArrayList<Category> categories = mapper.readValue(categoriesString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class));
			Category.Type type = Category.Type.valueOf(resultSet.getString(categoryTypeCol));
			int linkedLayoutId = resultSet.getInt(linkedLayoutIdCol);
			int linkedGroupId = resultSet.getInt(linkedGroupIdCol);

			// -1 is the value addNewLayoutGroup writes for a group that is not linked.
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
		// Returns null when checkConnection() returns true, when no row matches, or after an error
		// that errorHandler handled.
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

			// Column lookups happen only after a row is found, and the layout id comes from the
			// argument rather than from the table.
			if (resultSet.next()) {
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

}
