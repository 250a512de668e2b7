/*
 * Loads a whole EPG feed into an EPGDatabase: programme elements become XMLElement trees and
 * channel elements become XMLChannel records. A programme's child elements are nested by pushing
 * the enclosing element on a stack at each start tag and popping it at each end tag. new and live
 * become flags on the programme instead of children. addElement marks whether the current
 * programme or channel is kept. The closing programme or channel tag hands it to the database, and
 * the closing tv tag reports every title language seen.
 */
package com.mivivia.epg.SAXHandlers;

import com.mivivia.database.EPGDatabase;
import com.mivivia.epg.XMLChannel;
import com.mivivia.epg.XMLElement;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class EpgElementParser extends DefaultHandler {

	private StringBuilder data = null;
	private XMLChannel channel;
	private ArrayList<String> names = null;
	boolean bDisplayName;


	private final EPGDatabase database;
	
	private XMLElement xmlElement;
	private Stack<XMLElement> previousElement;
	private XMLElement currentElement;
	boolean addElement;

	/**
	 * Distinct lang values of title elements, gathered across all programmes and sent to the
	 * database once, at the end of tv.
	 */
	private final ArrayList<String> langs;
	
	public EpgElementParser(EPGDatabase database) {
		this.database = database;
		langs = new ArrayList<>();
	}

	@Override
    public void startElement(java.lang.String uri, java.lang.String localName,java.lang.String qName, Attributes attributes)
		{
		
        if (qName.equalsIgnoreCase("programme")) {

        	// Clearing channel tells endElement that the tags inside belong to a programme, not a
        	// channel.
        	channel = null;
        	xmlElement = new XMLElement();
        	setElement(xmlElement, qName, attributes);
        	// A programme without a channel attribute is skipped: its children are not built and
        	// it is never stored.
        	if (xmlElement.getA().get("channel") != null) {
        		addElement = true;
        	}
        	currentElement = xmlElement;
         	
       } else if (qName.equalsIgnoreCase("channel")) {
    	   xmlElement = null;
    	   names = null;
    	   channel = new XMLChannel();
    	   String id = attributes.getValue("id");
    	   if (id != null) {
    		   addElement = true;
    		   channel.setId(id);
    	   }
       } else if (addElement) {
    	   if (xmlElement != null) {
    		   if (qName.equalsIgnoreCase("new")) {
        		   xmlElement.setN(true);
        	   } else if (qName.equalsIgnoreCase("live")) {
        		   xmlElement.setL(true);
        	   }  else {
            	   XMLElement nextElement = new XMLElement();
            	   setElement(nextElement, qName, attributes);
            	   // Children are grouped by tag name, so two title elements become one list of
            	   // two under "title" in the parent.
            	   if (!currentElement.getS().containsKey(qName)) {
            		   currentElement.getS().put(nextElement.getQ(), new ArrayList<>());
            	   }
	        	   currentElement.getS().get(nextElement.getQ()).add(nextElement);
	        	   
	        	   if (previousElement == null) previousElement = new Stack<>();
	        	   previousElement.add(currentElement);
	        	   
	        	   currentElement = nextElement;
        	   }
        	   
    		   if (qName.equalsIgnoreCase("title")) {
    			   String lang = attributes.getValue("lang");
    			   if (lang != null) {
    				   if (!langs.contains(lang)) {
    					   langs.add(lang);
    				   }
    			   }
    		   }
    		   
    	   } else if (channel != null) {
    		   if (qName.equalsIgnoreCase("display-name")) {
               		bDisplayName = true;
               } else if (qName.equalsIgnoreCase("icon")) {
            	   	String logo = attributes.getValue("src");
            	   	channel.setLogo(logo);
               }
           }
       }
       data = new StringBuilder();
	}


	@Override
    public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) 
   	{
			if (bDisplayName) { 
				if (names == null) names = new ArrayList<>();
				names.add(data.toString());
         		bDisplayName = false;
         	}
	
			// The else branch runs only for an exact-case channel end tag of a kept channel. The
			// first branch handles programme contents, since channel is null there, and passes
			// over the display-name and icon end tags inside a channel.
			if (!addElement || !qName.equals("channel") || channel == null) {
				if (addElement && channel == null) {
					if (!qName.equalsIgnoreCase("new")) {
						if (!qName.equalsIgnoreCase("live")) {
							if (qName.equalsIgnoreCase("programme")) {
								database.addNewProgram(xmlElement);
								currentElement = null;
								previousElement = null;
								xmlElement = null;
								addElement = false;
							} else {
								// data is reset only at start tags, so an element's text is
								// whatever was read since the latest start tag within it.
								currentElement.setT(data.toString());
	             
								currentElement = previousElement.pop();
							}
						}
					}
				}
			} else {
				if (names == null) names = new ArrayList<>();
         		channel.setNames(names);
            	database.addNewChannel(channel);
            	names = null;
            	addElement = false;
         	}
         	
			if (qName.equalsIgnoreCase("tv")) {
				if (!langs.isEmpty()) {
					for (String lang : langs) {
						database.addNewLang(lang);
					}
				}
			}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		data.append(new String(ch, start, length));
	}	
	
	public void setElement(XMLElement element, String qName, Attributes attributes) {
		element.setQ(qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			element.getA().put(attributes.getQName(i), attributes.getValue(i));
		}
	}
	
}
