/*
 * Runs the security morphlets under /sec with the XTS processor, which is started once for the
 * class and stopped after it. Each test builds a new root, adds input elements, and runs a
 * morphlet. The morphlet writes its results as child elements of that root, and the test reads
 * them back. Refused runs are checked through the message text that XTSTestSupport.failure
 * returns. CAMFactory makes the tokens and signatures the provider should accept or refuse, and
 * checks what the provider signs.
 */
package com.norbevia.xts.baltic;

import static org.junit.Assert.*;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.xts.XTSTestSupport;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The CAM provider (security.class.norbevia.cam) through encrypt, decrypt, signReportSpec, getRequestExternal and requiredCapability. */
public class SecurityProviderTest
{
    /**
     * Holds a non-ASCII pair, apostrophes, a plus and a slash, so each encode option visibly
     * changes some of it: ü and ß each become two UTF-8 bytes under url, and the apostrophes get
     * backslashes under javascript.
     */
    private static final String CLEAR = "Grüße 'a+b'/c";

    @BeforeClass
    public static void start() throws Exception { XTSTestSupport.start(); }

    @AfterClass
    public static void stop() throws Exception { XTSTestSupport.stop(); }

    /** Runs the morphlet on a root holding the given elements (name, text pairs). */
    private static Document run(String morphlet, String... nameText) throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        // Takes the varargs two at a time; the i + 1 bound drops a trailing name that has no text
        // instead of reading past the array.
        for (int i = 0; i + 1 < nameText.length; i += 2)
            doc.getRootElement().addElement(nameText[i]).setText(nameText[i + 1]);
        XTSTestSupport.run(morphlet, doc);
        return doc;
    }

    /** Runs the morphlet and expects it to fail with the sentence somewhere in its messages. */
    private static void fails(String morphlet, Document doc, String sentence) throws Exception
    {
        String msg = XTSTestSupport.failure(morphlet, doc);
        assertTrue(msg, msg.contains(sentence));
    }

    @Test
    public void encryptThenDecryptGivesBackTheTextWithEachEncodeOption() throws Exception
    {
        // Each pair is the encode attribute and the text decrypt should give back: url
        // percent-encodes the UTF-8 bytes (ü as %C3%BC, space %20, ' %27, + %2B, / %2F),
        // javascript puts a backslash before each apostrophe, and the empty, xml and html options
        // leave this text as it is.
        String[][] cases = { { "", CLEAR }, { "url", "Gr%C3%BC%C3%9Fe%20%27a%2Bb%27%2Fc" }, { "xml", CLEAR },
                             { "html", CLEAR }, { "javascript", "Grüße \\'a+b\\'/c" } };
        for (String[] c : cases)
        {
            Document doc = XTSTestSupport.newRoot();
            doc.getRootElement().addElement("in").addAttribute("encode", c[0]).setText(CLEAR);
            XTSTestSupport.run("/sec/encrypt.xts", doc);
            String cipher = doc.getRootElement().elementText("enc");
            // The cipher text must differ from the clear text, or the round trip would pass
            // without any encryption.
            assertNotEquals(c[0], CLEAR, cipher);
            // Under url the cipher text is percent-encoded as well, so it is decoded before
            // decrypt reads it.
            if (c[0].equals("url"))
                cipher = URLDecoder.decode(cipher, "UTF-8");
            doc.getRootElement().addElement("cipher").setText(cipher);
            XTSTestSupport.run("/sec/decrypt.xts", doc);
            assertEquals(c[0], c[1], doc.getRootElement().elementText("dec"));
        }
    }

    @Test
    public void decryptingChangedTextFailsWithItsMessage() throws Exception
    {
        Document doc = XTSTestSupport.newRoot();
        doc.getRootElement().addElement("in").addAttribute("encode", "").setText(CLEAR);
        XTSTestSupport.run("/sec/encrypt.xts", doc);
        char[] cipher = doc.getRootElement().elementText("enc").toCharArray();
        // Swaps the character at index 20 between A and B, so it always differs from the original;
        // the cipher text must have at least 21 characters.
        cipher[20] = cipher[20] == 'A' ? 'B' : 'A';
        doc.getRootElement().addElement("cipher").setText(new String(cipher));
        fails("/sec/decrypt.xts", doc, "The data could not be decrypted.");
    }

    @Test
    public void signReportSpecSignsAndRequestExternalAnswersOnlyForTokensTheProviderMade() throws Exception
    {
        Document doc = run("/sec/sign.xts", "passport", "pp1", "state", CAMFactory.createSecureStateToken("pp1", true));
        String signed = doc.getRootElement().elementText("signed");
        assertTrue(signed, signed.startsWith("<report><name>R1</name></report>"));
        // The signed text must begin with the unchanged report and still pass CAMFactory's own
        // check of the protection that follows it.
        assertTrue(signed, CAMFactory.verifyProtectedSpec(signed.getBytes(StandardCharsets.UTF_8)));
        assertEquals("true", doc.getRootElement().elementText("external"));

        // a token made for another passport is not verified, so the answer is false
        doc = run("/sec/sign.xts", "passport", "pp1", "state", CAMFactory.createSecureStateToken("pp2", true));
        assertEquals("false", doc.getRootElement().elementText("external"));
    }

    /** A root whose envParam carries a biBusHeader with passport pp1 and the capabilities, signed as given. */
    private static Document capabilityRoot(String signature, String... items)
    {
        Document doc = XTSTestSupport.newRoot();
        Element header = doc.getRootElement().addElement("envParam").addElement("biBusHeader");
        header.addElement("CAM").addElement("CAMPassport").addElement("id").setText("pp1");
        Element cache = header.addElement("userCapabilityCache");
        Element caps = cache.addElement("userCapabilities");
        for (String item : items)
            caps.addElement("item").setText(item);
        // With no signature given, the capabilities are signed over their own XML for pp1, which
        // the provider accepts; a given signature replaces that, so a test can pass one made over
        // other XML.
        cache.addElement("signature").setText(signature != null ? signature : CAMFactory.signTrustToken(caps.asXML(), "pp1"));
        return doc;
    }

    @Test
    public void requiredCapabilityPassesOnlyWithCapabilitiesTheProviderVerifies() throws Exception
    {
        Document doc = capabilityRoot(null, "canRun");
        XTSTestSupport.run("/sec/capability.xts", doc);
        assertNotNull(doc.getRootElement().element("ran"));

        // a signature the provider did not make, and a verified set without the capability
        doc = capabilityRoot(CAMFactory.signTrustToken("<x/>", "pp1"), "canRun");
        fails("/sec/capability.xts", doc, "The session does not have the capability needed for this request.");
        doc = capabilityRoot(null, "other");
        // The signature is valid here, so the refusal comes from the missing canRun capability,
        // and the run stops before it writes ran.
        fails("/sec/capability.xts", doc, "The user does not have the capability needed for object");
        assertNull(doc.getRootElement().element("ran"));
    }
}
