// Stand-in for outside code: the Norbevia validator library API (com.norbevia.validator.api),
// which no Maven registry serves. Used by baltic/validation and ext Validator.
package com.norbevia.validator.api;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The rules of one namespace. A rules document reads
 * <pre>
 * &lt;validator namespace="ns"&gt;
 *   &lt;parameter name="x" pattern="[0-9]+"/&gt;
 *   &lt;parameter name="target" sign="true"/&gt;
 * &lt;/validator&gt;
 * </pre>
 * Each parameter element names a parameter; pattern is a java.util.regex expression that each of
 * its values must match whole; sign="true" makes prepare sign its values and verify check and
 * remove the signature. Parameters the document does not name are not checked.
 */
public class Document
{
	static final class Rule
	{
		final String name;
		final Pattern pattern;
		final boolean sign;

		Rule(String name, Pattern pattern, boolean sign)
		{
			this.name = name;
			this.pattern = pattern;
			this.sign = sign;
		}

		public String toString()
		{
			return "<parameter name=\"" + name + "\""
				+ (pattern != null ? " pattern=\"" + pattern.pattern() + "\"" : "")
				+ (sign ? " sign=\"true\"" : "") + "/>";
		}
	}

	private final ValidatorFactory m_factory;
	private final Map<String, Rule> m_rules = new LinkedHashMap<String, Rule>();
	private String m_namespace = "";
	private boolean m_loaded = false;

	Document(ValidatorFactory factory)
	{
		m_factory = factory;
	}

	/**
	 * Loads the document that the factory's import resolvers supply for the namespace.
	 * @return false when no resolver has one
	 */
	public boolean loadFromNamespace(String namespace) throws ValidatorException
	{
		Reader reader = m_factory.resolve(namespace);
		if (reader == null)
		{
			return false;
		}
		loadFromXML(reader);
		if (m_namespace.length() == 0 && namespace != null)
		{
			m_namespace = namespace;
		}
		return true;
	}

	/**
	 * Loads a rules document and closes the reader. A null reader gives a document without rules,
	 * or fails when the factory makes documents mandatory.
	 */
	public void loadFromXML(Reader reader) throws ValidatorException
	{
		m_rules.clear();
		m_namespace = "";
		if (reader == null)
		{
			if (m_factory.isMandatory())
			{
				throw new ValidatorException("no validator document");
			}
			m_loaded = true;
			return;
		}
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Element root = dbf.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
			if (!"validator".equals(root.getNodeName()))
			{
				throw new ValidatorException("validator document root is <" + root.getNodeName() + ">, not <validator>");
			}
			m_namespace = root.getAttribute("namespace");
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeType() != Node.ELEMENT_NODE || !"parameter".equals(n.getNodeName()))
				{
					continue;
				}
				Element e = (Element)n;
				String name = e.getAttribute("name");
				if (name.length() == 0)
				{
					throw new ValidatorException("validator document: <parameter> without a name");
				}
				String pattern = e.getAttribute("pattern");
				m_rules.put(name, new Rule(name, pattern.length() > 0 ? Pattern.compile(pattern) : null,
					"true".equals(e.getAttribute("sign"))));
			}
			m_loaded = true;
		}
		catch (PatternSyntaxException e)
		{
			throw new ValidatorException("validator document: bad pattern " + e.getPattern(), e);
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
			throw new ValidatorException("validator document cannot be read: " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
				// nothing more to read
			}
		}
	}

	boolean isLoaded()
	{
		return m_loaded;
	}

	String getNamespace()
	{
		return m_namespace;
	}

	Rule getRule(String name)
	{
		return m_rules.get(name);
	}
}
