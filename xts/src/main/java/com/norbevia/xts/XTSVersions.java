/*
 * Reads version numbers from a properties resource once, when the class is loaded, and exposes
 * them as strings and as a small XML element. The static block fills the four parts, a combined
 * string and an "xts" child element under "version"; the getters only read these fields. If the
 * resource cannot be read or parsed, the catch branch sets the defaults 0, 2, 0, 0 instead.
 */
package com.norbevia.xts;

import java.io.InputStream;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XTSVersions
 **/

public final class XTSVersions {
    private static Element m_xts = DocumentHelper.createElement("xts");
    private static String m_xts_majVer = null;
    private static String m_xts_minVer = null;
    private static String m_xts_majBld = null;
    private static String m_xts_minBld = null;
    private static String m_xts_String = null;
    /**
     * Both elements are created before the static block runs because static initializers execute
     * in textual order, so loadXTSVersion can add to them.
     */
    private static Element m_version = DocumentHelper.createElement("version");;
    
    static {
        loadXTSVersion();
    }

    private static void loadXTSVersion() {
        try {
            Class<?> clazz = Class.forName("com.norbevia.xts.XTSVersions");
            InputStream is = clazz.getResourceAsStream("versions.properties");
            try {
                Properties xtsVers = new Properties();
                // A missing resource leaves is null, so load throws and the catch branch supplies
                // the defaults.
                xtsVers.load(is);
                m_xts_majVer = xtsVers.getProperty("MAJVER", "0");
                m_xts_minVer = xtsVers.getProperty("MINVER", "2");
                m_xts_majBld = xtsVers.getProperty("MAJBLD", "0");
                m_xts_minBld = xtsVers.getProperty("MINBLD", "0");
                // The parts are joined with no separator; only the fallback string below contains
                // dots.
                m_xts_String = m_xts_majVer + m_xts_minVer +
                        m_xts_majBld + m_xts_minBld;
                if (m_xts_String != null)
                    m_xts.addText(m_xts_String);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // No problem, use default
            m_xts_majVer = "0";
            m_xts_minVer = "2";
            m_xts_majBld = "0";
            m_xts_minBld = "0";
            m_xts_String = "0.2.0.0";
            if (m_xts_String != null)
                m_xts.addText(m_xts_String);
        }
        m_version.add(m_xts);
    }

    public static Element getVersion() {
        // A copy is returned so callers can attach it to their own documents without altering the
        // shared element.
        return m_version.createCopy();
    }

    public static String getXTSVersion() {
        return m_xts_String;
    }

    public static String getXTSVersionString()
    {
        return (m_xts_majVer + "." + m_xts_minVer + "." + m_xts_majBld + "." + m_xts_minBld);
    }
    
    public static String getXTSMajorBldVersion() {
        return m_xts_majBld;
    }
}
