package com.norbevia.xts.ext;

import com.norbevia.validator.api.Document;
import com.norbevia.validator.api.IImportResolver;
import com.norbevia.validator.api.ValidatorException;
import com.norbevia.validator.api.ValidatorFactory;
import com.norbevia.validator.api.VerifySession;

import java.io.Reader;
import java.io.StringReader;

/**
 * Signs and checks single values, such as the cc_session cookie or the cpstarget form field, with
 * the validator library.
 * <p>
 * Each identifier is its own validator namespace. This class's import resolver answers every
 * namespace with a document holding one signed parameter of the same name, so
 * <ul>
 * <li>prepare(id, value) returns the value as rewritten by the validator: the signature of the
 * value, "|", then the value;</li>
 * <li>verify(id, signature + "|" + value) returns the value when the signature matches it and ""
 * when it does not (or the text holds no signature, or the value is null).</li>
 * </ul>
 * A prepared value verifies in the same process, or in any process configured with the same
 * validator secret (see the validator library).
 */
public class Validator
{
	private static ValidatorFactory s_factory = null;

	private Validator()
	{
	}

	/**
	 * Supplies, for any namespace, the rules document with one signed parameter named after the
	 * namespace.
	 */
	private static class SignedValueResolver implements IImportResolver
	{
		public Reader xmlDocument(String namespace)
		{
			String name = XMLEncoder.XMLEncode(namespace);
			return new StringReader("<validator namespace=\"" + name + "\"><parameter name=\"" + name
				+ "\" sign=\"true\"/></validator>");
		}
	}

	private static synchronized ValidatorFactory getFactory() throws ValidatorException
	{
		if (s_factory == null)
		{
			ValidatorFactory factory = ValidatorFactory.newInstance();
			// a document is mandatory: without one nothing would be signed or checked
			factory.put(0, true);
			factory.addImportResolver(new SignedValueResolver());
			s_factory = factory;
		}
		return s_factory;
	}

	private static VerifySession createSession(String id) throws ValidatorException
	{
		ValidatorFactory factory = getFactory();
		Document doc = factory.createDocument();
		if (!doc.loadFromNamespace(id))
		{
			throw new ValidatorException("no validator document for " + id);
		}
		return factory.createVerifySession(doc);
	}

	/**
	 * Signs a value.
	 * @param id identifier of the value
	 * @param value the value to sign
	 * @return signature + "|" + value, or "" when the value cannot be signed
	 */
	public static String prepare(String id, String value)
	{
		return run(id, value, true);
	}

	/**
	 * Checks a signed value.
	 * @param id identifier the value was prepared with
	 * @param value signature + "|" + value, as returned by prepare
	 * @return the value without its signature, or "" when the check fails
	 */
	public static String verify(String id, String value)
	{
		return run(id, value, false);
	}

	// Runs the value through a prepare or verify session and returns it as the session left it.
	private static String run(String id, String value, boolean prepare)
	{
		if (id == null || value == null)
		{
			return "";
		}
		try
		{
			ValidatorInputParameters params = new ValidatorInputParameters(1);
			params.addParameter(id, value);
			VerifySession session = createSession(id);
			if (prepare)
			{
				session.prepare(params);
			}
			else
			{
				session.verify(params);
			}
			return params.getParameterValue(id);
		}
		catch (ValidatorException e)
		{
			return "";
		}
	}
}
