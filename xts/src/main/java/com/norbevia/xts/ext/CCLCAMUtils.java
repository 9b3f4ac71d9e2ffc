/*
 * Runs a named public no-argument method of a CAMCookie, built from the cookie string, through
 * reflection. Each Method is cached by name, and a null result comes back as an empty string.
 */
package com.norbevia.xts.ext;

import com.norbevia.ccl4j.bibus.CAMCookie;
import com.norbevia.ccl4j.bibus.CAMCookieFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class CCLCAMUtils 
{
	static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<String, Method>();
	public static String executeCAMCookieCommand(String command,String camCookie) throws SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException 
	{
		CAMCookie camCookieObj = CAMCookieFactory.createCAMCookie(camCookie);
		Method camCommandMethod = methodMap.get(command);
		if (camCommandMethod == null)
		{
			// getMethod only finds public methods with no parameters. An unknown name throws
			// NoSuchMethodException before anything is cached.
			camCommandMethod = CAMCookie.class.getMethod(command);
			methodMap.put(command, camCommandMethod);
		}
		Object result = camCommandMethod.invoke(camCookieObj);
		return result!=null?((String)result):"";
	}
	
}
