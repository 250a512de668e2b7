/*
 * Turns each channel element of an EPG XML feed into an EpgRealChannel for one EpgSource. It
 * reuses the source's existing channel for that id, or creates one under a database key not yet
 * taken. startElement resets the text buffer at every tag and flags display-name and icon content.
 * endElement gathers display-name text into a name list. The closing channel tag stamps the source
 * id and sync time, adds the original id and any mapped common names, then adds or updates the
 * channel in the source.
 */
package com.mivivia.epg.SAXHandlers;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.epg.EpgRealChannel;
import com.mivivia.epg.EpgSource;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class EpgChannelParser extends DefaultHandler {

	private EpgRealChannel channel;
	private StringBuilder data = null;
	boolean bDisplayName;
	private final EpgSource source;
	private final String lastSync;

	private ArrayList<String> names = null;
	/**
	 * Maps a name to one replacement name, or to several joined by "::"; read only by
	 * addCommonNames.
	 */
	private final HashMap<String,String> commonNames;

	boolean newChannel;
	boolean bChannel;
	
	public EpgChannelParser(EpgSource source, String lastSync, HashMap<String, String> commonNames) {
		this.source =source;
		this.lastSync = lastSync;
		this.commonNames = commonNames;
	}

	@Override
    public void startElement(java.lang.String uri, java.lang.String localName,java.lang.String qName, Attributes attributes)
		{
			if (qName.equalsIgnoreCase("channel")) {
				names = null;
				newChannel = false;
				bChannel = true;
				String id = attributes.getValue("id");
				EpgChannel chan = source.getEpgChannel(id);
				if (chan instanceof EpgRealChannel) {
					channel = (EpgRealChannel) chan;
				}
				if (chan == null) {
					channel = new EpgRealChannel();
					channel.setOriginalId(id);
					// Append a counter until the key is not yet used in the database
					int count = 1;
					String epgidKey = id;
					while (IPTVBoss.getDatabase().hasEpgidKey(epgidKey)) {
						// Candidate keys are the id, then the id plus 1, 2 and so on: with "abc"
						// and "abc1" taken, the channel gets key "abc2" while its original id
						// stays "abc".
						epgidKey = id+count;
						count++;
					}
					channel.setId(epgidKey);
					newChannel = true;
				}
			} else if (qName.equalsIgnoreCase("display-name")) {
				bDisplayName = true;
			} else if (bChannel && qName.equalsIgnoreCase("icon")) {
				String logo = attributes.getValue("src");
				channel.setLogo(logo);
         	}
			data = new StringBuilder();
    	}


	@Override
    public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) 
   	{
   			// data was reset at the display-name start tag, so at its end tag it holds just that
   			// element's text.
   			if (bDisplayName) { 
   				if (names == null) {
   					names = new ArrayList<String>();
   				}
   				names.add(data.toString());
         		bDisplayName = false;
         	}
         	
         	if (qName.equalsIgnoreCase("channel")) {
         		bChannel = false;
         	}
         	// A channel whose id attribute was missing or empty is not stored.
         	if (qName.equalsIgnoreCase("channel") && channel.getOriginalId() != null && !channel.getOriginalId().equals("")) {
         		channel.setSourceId(source.getSourceid());
         		channel.setLastSync(lastSync);
         		
         		if (names == null) {
         			names = new ArrayList<>();
         		}
         		// The feed's own id is added after the display names, so a channel with no
         		// display-name still gets one name.
         		names.add(channel.getOriginalId());
         		addCommonNames(names);

         		channel.setNames(names);
         	
         		// newChannel is true only when the source had no channel for this id, so an
         		// existing entry is updated in place rather than added twice.
         		if (newChannel) {
         			source.addEpgChannel(channel);
         		} else {
         			source.updateChannel(channel);
         		}

         		names = null;
         		newChannel = false;
         	}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		data.append(new String(ch, start, length));
	}	
	
	/**
	 * Looks each name up as written, and only if that misses, with every "HD" and "DT" removed;
	 * "News HD" falls back to "News " with its trailing space. Additions are deduplicated among
	 * themselves but not against names already in the list. They are appended after the loop so
	 * the list is not changed while it is iterated.
	 */
	private void addCommonNames(ArrayList<String> names) {
		ArrayList<String> namesToAdd = new ArrayList<>();
		for (String name : names) {
			
			String altName = name.replace("HD", "");
			altName = altName.replace("DT", "");

			if (commonNames.get(name) != null) {
				String toAdd = commonNames.get(name);
				if (toAdd.contains("::")) {
					String[] toAdds = toAdd.split("::");
					for (String add : toAdds) {
						if (!namesToAdd.contains(add))
							namesToAdd.add(add);
					}
				} else {
					if (!namesToAdd.contains(toAdd))
						namesToAdd.add(toAdd);
				}
			} else if (commonNames.get(altName) != null) {
				String toAdd = commonNames.get(altName);
				if (toAdd.contains("::")) {
					String[] toAdds = toAdd.split("::");
					for (String add : toAdds) {
						if (!namesToAdd.contains(add))
							namesToAdd.add(add);
					}
				} else {
					if (!namesToAdd.contains(toAdd))
						namesToAdd.add(toAdd);
				}
			}
		}
			
		if (!namesToAdd.isEmpty()) {
			names.addAll(namesToAdd);
		}
	}
	
}
