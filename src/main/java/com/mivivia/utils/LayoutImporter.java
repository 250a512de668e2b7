/*
 * Opens a Database at the given path and, if that fails, reports the error through the
 * application's error handler, leaving importLayout null. importLayouts runs its three steps in a
 * fixed order: EPG sources, then sources, then layouts.
 */
package com.mivivia.utils;

import com.mivivia.IPTVBoss;
import com.mivivia.database.Database;

import java.sql.SQLException;
import java.util.HashMap;

public class LayoutImporter {
	
	private Database importLayout;
	private HashMap<Integer, Integer> sourceIdsMap = new HashMap<Integer, Integer>();
	
	public LayoutImporter(String path) {
		//Create access to the database
		try {
			importLayout = new Database(path);
		} catch (ClassNotFoundException | SQLException e) {
			IPTVBoss.getErrorHandler().handleError("Layout Importer Error", "There was an error importing the Layout(s)", e);
		}
	}

	public void importLayouts() {
		//Add EPG Sources
		addEpgSources();
		//Add Sources		
		addSources();
		//Add Layouts
		addLayouts();
	}
	
	private void addEpgSources() {
		
	}
	
	private void addSources() {
	
	}
	
	private void addLayouts() {
		
	}
}
