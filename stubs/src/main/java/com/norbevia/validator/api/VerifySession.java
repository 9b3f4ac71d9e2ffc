// Stand-in for outside code: the Norbevia validator library API (com.norbevia.validator.api),
// which no Maven registry serves. Used by baltic/validation and ext Validator.
package com.norbevia.validator.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;

/**
 * Applies the rules of one document to parameters.
 * <p>
 * prepare: each value of a parameter with a pattern must match it; each value of a signed
 * parameter is rewritten to signature + "|" + value, the signature being the unpadded URL-safe
 * Base64 of HMAC-SHA256(name, NUL, value).
 * <p>
 * verify: each value of a signed parameter must be signature + "|" + value with a matching
 * signature and is rewritten to the bare value; then each value must match the pattern. A refused
 * value throws VerifyException.
 */
public class VerifySession
{
	private static final char SEPARATOR = '|';

	private final Document m_document;

	VerifySession(Document document)
	{
		m_document = document;
	}

	public void verify(IParameterUpdater parameters) throws ValidatorException
	{
		run(parameters, false);
	}

	public void prepare(IParameterUpdater parameters) throws ValidatorException
	{
		run(parameters, true);
	}

	private void run(IParameterUpdater parameters, boolean prepare) throws ValidatorException
	{
		if (parameters == null)
		{
			return;
		}
		parameters.iterator();
		while (parameters.hasNext())
		{
			IParameter parameter = parameters.next();
			if (parameter == null)
			{
				continue;
			}
			Document.Rule rule = m_document.getRule(parameter.name());
			if (rule == null)
			{
				continue;
			}
			String[] values = parameter.values();
			if (values == null)
			{
				values = new String[0];
			}
			String[] result = new String[values.length];
			for (int i = 0; i < values.length; i++)
			{
				String value = values[i];
				if (rule.sign && !prepare)
				{
					value = checkSignature(rule, value);
				}
				if (rule.pattern != null && !rule.pattern.matcher(value == null ? "" : value).matches())
				{
					throw refuse(rule, "value does not match the pattern");
				}
				if (rule.sign && prepare)
				{
					if (value == null)
					{
						throw refuse(rule, "no value to sign");
					}
					value = sign(rule.name, value) + SEPARATOR + value;
				}
				result[i] = value;
			}
			if (rule.sign)
			{
				parameter.setValues(result);
			}
		}
	}

	/**
	 * The value without its signature, when the signature matches.
	 */
	private String checkSignature(Document.Rule rule, String signed) throws ValidatorException
	{
		int separator = signed == null ? -1 : signed.indexOf(SEPARATOR);
		if (separator == -1)
		{
			throw refuse(rule, "value is not signed");
		}
		String value = signed.substring(separator + 1);
		byte[] expected = sign(rule.name, value).getBytes(StandardCharsets.UTF_8);
		byte[] given = signed.substring(0, separator).getBytes(StandardCharsets.UTF_8);
		if (!MessageDigest.isEqual(expected, given))
		{
			throw refuse(rule, "signature does not match the value");
		}
		return value;
	}

	private static String sign(String name, String value) throws ValidatorException
	{
		Mac mac = ValidatorFactory.newMac();
		mac.update(name.getBytes(StandardCharsets.UTF_8));
		mac.update((byte)0);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
	}

	private VerifyException refuse(Document.Rule rule, String reason)
	{
		return new VerifyException("parameter '" + rule.name + "': " + reason,
			"namespace '" + m_document.getNamespace() + "', rule " + rule);
	}
}
