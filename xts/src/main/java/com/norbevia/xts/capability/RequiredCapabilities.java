package com.norbevia.xts.capability;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;

import java.io.ByteArrayInputStream;
import java.util.HashSet;

import javax.xml.parsers.SAXParser;

import org.dom4j.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * RequiredCapabilities is a Capability XML "Langauge" Expression parser that enables streamlined evaluation by looking at the enumValeus for each node.
 * 
 *
 */
public class RequiredCapabilities extends Expression {

	/**
	 * Set only by hasCapabilities. evaluateEnumValue must not run before that call.
	 */
	private HashSet capabilities;

	/**
	 * constructor for requiredCapabilities class
	 * 
	 * @param exprRoot
	 *            The Element Class that is the root of an expression
	 */
	public RequiredCapabilities(XTSEnvironment env, Element exprRoot) {
		super(env, exprRoot);
	}
	
	/**
	 * constructor for a single capability
	 * 
	 * @param cap the capability that is required
	 */
	public RequiredCapabilities(XTSEnvironment env, String cap) {
		super(env, null);	
		
		// A null or empty cap leaves the expression empty, so hasCapabilities returns true for any
		// non-null set.
		if(cap != null && cap.length() > 0) {
			setExpressionManually(cap, null, null);
		}		
	}
	
	/**
	 * constructor for list of capabilities.
	 *  
	 * @param expr comma-separated capabilities, all of which are required
	 */
	public RequiredCapabilities(XTSEnvironment env, String expr, boolean rpnExpression) {
		super(env, null);	
		// Tokens are joined with and by setExpressionManually, so every listed capability is
		// required.
		setExpressionManually(expr);		
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xts.capability.Expression#evaluateEnumValue(java.lang.String)
	 * 
	 * Evaluates a string value to see if it's part of the capabilities HashSet list.
	 */
	protected boolean evaluateEnumValue(String value)
	{
		return capabilities.contains(value);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xts.capability.Expression#evaluateProperty(java.lang.String)
	 * 
	 * Always returns empty string. In RequiredCapabilities case, the enumValues are only used and not the Properties.
	 */
	protected String evaluateProperty(String value)
	{
		// Comparisons against a property therefore see "". A numeric comparison then fails to
		// parse and yields false.
		return "";
	}

	/**
	 * @param A HashSet of capabilities of the server
	 * 
	 * @return boolean if the described capabilities are part of the server capabilties
	 */
	public boolean hasCapabilities(HashSet capabilities)
	{
		// A null set yields false, even for an empty expression.
		if(capabilities == null) {
			return false;
		}
		
		// Kept by reference and read during evaluation.
		this.capabilities = capabilities;
		
		return this.evaluateExpression();
	}

	/**
	 * @param A capability XML "Language" Expression string to create a parser for
	 * 
	 * @return the required capabilities read by a SAX parser from the passed capability XML "Language" Expression, or null on failure or empty input
	 */
	public static String parseRequiredCapabilities(String requiredCapabilitiesXML) {
		// This check does not catch null input. getBytes then throws, and the catch returns null.
		if (!"".equals(requiredCapabilitiesXML)) {
			try {
				AXTSPoolObject parser = XTSSAXParserPool.getInstance()
						.acquire();
				try {
					XMLReader reader = ((SAXParser) parser.get())
							.getXMLReader();

					RCparser handler = new RCparser();

					reader.setContentHandler(handler);
					// The standard SAX property routes lexical events, such as comments and CDATA
					// boundaries, to the same handler.
					reader
							.setProperty(
									"http://xml.org/sax/properties/lexical-handler",
									handler);

					InputSource is = new InputSource(new ByteArrayInputStream(
							requiredCapabilitiesXML.getBytes("UTF-8")));

					reader.parse(is);

					return handler.getRequiredCapabilities();
				} finally {
					// The parser returns to the pool on every path, including parse failure.
					XTSSAXParserPool.getInstance().put(parser);
				}
			} catch (Throwable e) {
				return null;
			}
		}
		return null;
	}
	
	

	
}
