/*
 * Rebuilds selected elements of one source's feed as XMLElement trees and passes each to the EPG
 * writer as soon as its end tag arrives. The element name to collect is given by startElement. new
 * and live children become flags; other children nest through a stack of parent elements and get
 * their text at their end tags. Filtering relies on the channel attribute, so only programme
 * elements can be written.
 */
package com.mivivia.epg.SAXHandlers;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.XMLElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class EpgElementParserCustom extends DefaultHandler {

	private StringBuilder data = null;

	private final EpgSource source;
	/**
	 * Keyed by source id; each list holds the output ids whose programmes are written.
	 */
	private final HashMap<Integer,ArrayList<String>> epgIds;
	
	private XMLElement xmlElement;
	private Stack<XMLElement> previousElement;
	private XMLElement currentElement;
	boolean addElement;
	
	private final String startElement;
	
	public EpgElementParserCustom(EpgSource source, HashMap<Integer,ArrayList<String>> epgIds, String startElement) {
		this.source = source;
		this.epgIds = epgIds;
		this.startElement = startElement;
	}

	@Override
    public void startElement(java.lang.String uri, java.lang.String localName,java.lang.String qName, Attributes attributes)
		{
		
        if (qName.equalsIgnoreCase(startElement)) {

        	xmlElement = new XMLElement();
        	setElement(xmlElement, qName, attributes);
        	// Only programmes of channels selected for output are written
        	if (epgIds.get(source.getSourceid()) != null) {
           		if (startElement.equalsIgnoreCase("programme")) {
	           		if (xmlElement.getA().get("channel") != null) {
	           			EpgChannel epgChannel = source.getEpgChannel(xmlElement.getA().get("channel"));
	           			if (epgChannel != null) {
	           				// The channel attribute is looked up in the source and the match is
	           				// made on that channel's output id, so programmes of channels the
	           				// source doesn't know are dropped.
	           				if (epgIds.get(source.getSourceid()).contains(epgChannel.getOutputId()) ) {
			           			addElement = true;
	           				}
	           			}
	           		}
           		}
        	}	
        	// currentElement is set even for a skipped element; with addElement false its children
        	// are ignored and endElement does nothing.
        	currentElement = xmlElement;
         	
       } else if (addElement) {
    	   if (qName.equalsIgnoreCase("new")) {
    		   xmlElement.setN(true);
    	   } else if (qName.equalsIgnoreCase("live")) {
    		   xmlElement.setL(true);
    	   }  else {
        	   XMLElement nextElement = new XMLElement();
        	   setElement(nextElement, qName, attributes);
        	   if (!currentElement.getS().containsKey(qName)) {
        		   currentElement.getS().put(nextElement.getQ(), new ArrayList<>());
        	   }
        	   currentElement.getS().get(nextElement.getQ()).add(nextElement);
        	   
        	   if (previousElement == null) previousElement = new Stack<>();
        	   previousElement.add(currentElement);
        	   
        	   currentElement = nextElement;
    	   }
       }
       data = new StringBuilder();
	}


	@Override
    public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) 
   	{
			if (addElement) {
				if (!qName.equalsIgnoreCase("new") && !qName.equalsIgnoreCase("live")) {
					if (qName.equalsIgnoreCase(startElement)) {
						// The stack, tree and flag are cleared after writing, so the next start
						// element begins a fresh tree.
						IPTVBoss.getEpgWriter().writeXMLElement(xmlElement, startElement, source);
						currentElement = null;
						previousElement = null;
						xmlElement = null;
						addElement = false;
					} else {
						currentElement.setT(data.toString());
						currentElement = previousElement.pop();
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
