/*
 * Sends every SAX parse problem to the application logger. Warnings and recoverable errors pass,
 * while fatal errors end the parse unless they match one of four known messages.
 */
package com.mivivia.epg.SAXHandlers;

import com.mivivia.IPTVBoss;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SaxErrorHandler implements ErrorHandler {
	public SaxErrorHandler() {}
	
	/**
	 * Returning normally from warning and error lets the parser carry on.
	 */
	@Override
	public void warning (SAXParseException exception) throws SAXException
	{			
		IPTVBoss.getLogger().write(exception);
	}
	
	@Override
	public void error (SAXParseException exception)	throws SAXException
	{			
		IPTVBoss.getLogger().write(exception);
	}
	
	@Override
	public void fatalError (SAXParseException exception) throws SAXException
	{			
		IPTVBoss.getLogger().write(exception);
		// Bad entity references and a truncated document are only logged
		if (!exception.toString().contains("must end with the ';' delimiter")) {
			if (!exception.toString().contains("was referenced, but not declared")) {
				if (!exception.toString().contains("The entity name must immediately follow the '&' in the entity reference.")) {
					if (!exception.toString().contains("XML document structures must start and end within the same entity.")) {
						// Throwing from the handler makes the parser stop and raise this exception
						// to its caller.
						throw(exception);
					}
				}
			}
		}
	}
}
