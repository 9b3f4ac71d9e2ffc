package com.norbevia.xts.baltic.function;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXParserPool;
import com.norbevia.xts.configuration.XTSConfigManager;
import com.norbevia.xts.configuration.XTSConfigurationException;
import com.norbevia.xts.ext.XTSExt;
import com.norbevia.xts.interpreter.instructions.AXTSInstruction;
import com.norbevia.xts.interpreter.instructions.IXTSInstructionResult;
import com.norbevia.xts.interpreter.instructions.UXTSInstructionUtils;
import com.norbevia.xts.interpreter.instructions.XTSInstructionException;
import com.norbevia.xts.interpreter.instructions.function.IXTSFunctionInstruction;
import com.norbevia.xts.interpreter.instructions.function.XTSFunctionResult;
import com.norbevia.xts.util.LocaleUtils;
import com.norbevia.xts.util.SequenceReader;
import com.norbevia.xts.util.xmlutil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XTSGetLocalizedNameFunction is a function for the XTS interpreter.
 * The function returns the appropriate localized name based on a requested
 * locale from a list of names expressed as a sequence of name elements.
 */						
public final class XTSGetLocalizedNameFunction extends AXTSInstruction implements IXTSFunctionInstruction
{
  //parser related
  private static final String NAMESPACE_FEATURE        = "http://xml.org/sax/features/namespaces";
  private static final String NAMESPACE_PREFIXES_FEATURE        = "http://xml.org/sax/features/namespace-prefixes";
  private static final String LEXICALHANDLER_PROPERTY  = "http://xml.org/sax/properties/lexical-handler";

  //string and character constants used when writing markup
  protected static final char       OPEN_BRACKET_START        = '<';
  protected static final char       OPEN_BRACKET_END          = '>';
  protected static final char[]     CLOSE_BRACKET_START       = {'<', '/'};
  protected static final char       CLOSE_BRACKET_END         = '>';
  protected static final char[]     XMLNS                 = {'x','m','l','n','s'};
  protected static final char       EQUALS                = '=';
  protected static final char       QUOTE                     = '\"';
  protected static final char       SPACE                     = ' ';
  protected static final char       COLON                     = ':';
  protected static final char       ENTITYREF_START           = '&';
  protected static final char       ENTITYREF_END           = ';';

  //param names
  private static final String       PARAM_NAME_XMLENCODE         = "xmlencode";
  private static final String       PARAM_NAME_LOCALE       = "locale";
  private static final String       PARAM_NAME_NAMELIST  = "namelist";
  private static final String       PARAM_NAME_DEFAULT  = "default";
  private static final String       PARAM_NAME_NORMALIZE  = "normalize";

  private boolean           m_bInitialized      = false;      // the flag used to store the state
                                                              // of the instruction
  private String            m_sIdentifier       = null;       // stores the function identifier
  
  /**
   * Returns the identifier of the function instruction.
   * @return The identifier of the function instruction.
   */   
  public String getIdentifier()
  {
    return m_sIdentifier;
  }                                           
    
  /**
   * Initializes the function instruction and stores its identifier.
   * @param env   The instance of the environment that is currently in use.
   * @param identifier The name to be used to initialize this instance
   * @param instAtts The attributes required to initialize the function
   * @param instParams The parameters required to initialize the function
   * @exception com.norbevia.xts.interpreter.instructions.XTSInstructionException
   */
  public void initialize(XTSEnvironment env,
                          String identifier,
                          Map instAtts,
                          Map instParams )
                                          throws XTSInstructionException
  {
    m_sIdentifier = identifier;
    m_bInitialized = true;
  }
  
  /**
   * Terminates the function instruction by marking it as not initialized.
   * @exception com.norbevia.xts.interpreter.instructions.XTSInstructionException
   */   
  public void terminate()
                    throws XTSInstructionException
  {
    m_bInitialized = false;
  }
  
  /**
   * Checks the initialization status of the function instance.
   * @return True, if the function instance is currently initialized, otherwise false.
   */   
  public boolean isInitialized()
  {
    return m_bInitialized;
  }
  
  /**
   * Matches the name entries with the given locale conditions
   * @param localeList the locale list for matching
   * @param nameList the list of "name" elements declared in the namelist
   * @return the localized string, <b>null</b> if no match is found
   */
  private String match(String localeList, ArrayList nameList)
                                           throws XTSConfigurationException
  {
    int i=0;
    // An empty name list or locale list yields null, so execute keeps the default name.
    if(nameList==null || nameList.size()==0) return null;
    if(localeList == null || localeList.length()==0) return null;

    //Normalize the locale list, checking for an exact match per locale first
    ArrayList normalizedLocaleList = new ArrayList();
    // The locale list is comma separated, like an Accept-Language header. For example,
    // "fr-CA;q=0.8, en" gives the tokens "fr-CA" and "en" after trimming and cutting at ';'.
    // Q-values are ignored, and list order decides: the first exact match returns at once.
    StringTokenizer st = new StringTokenizer(localeList, ",");
    while (st.hasMoreTokens()) {
      String locale = st.nextToken().trim();
      // strip qvalue
      int idx = locale.indexOf(";");
      if(idx!=-1) locale = locale.substring(0, idx);
      Locale lo = LocaleUtils.toLocale(LocaleUtils.toNormalizedString(locale));
      // Locales the configuration rejects as content locales are skipped here and also take no
      // part in the mapped passes below.
      if (!XTSConfigManager.getInstance().validateContentLocale(lo)) continue;
      for(int j=0; j<nameList.size(); j++) {
        nameEntry ne = (nameEntry)nameList.get(j);
        // A name element without a locale attribute gives an entry with a null locale, which can
        // never be an exact match.
        if(lo.equals(ne.getLocale())) return ne.getBuffer().toString();
      }

      normalizedLocaleList.add(lo);
    }

    //Check the mapped locales 
    ArrayList mappedlocalelist = new ArrayList();
    // In the second pass, each accepted locale is mapped through the configuration and compared
    // exactly with the entry locales, still in request order.
    for(i=0; i<normalizedLocaleList.size(); i++) {
      Locale lo = (Locale)normalizedLocaleList.get(i);
      Locale maplocale = XTSConfigManager.getInstance().mapContentLocale(lo);
      if(maplocale==null) continue;
      for(int j=0; j<nameList.size(); j++) {
        nameEntry ne = (nameEntry)nameList.get(j);
        if(maplocale.equals(ne.getLocale())) return ne.getBuffer().toString();
      }

      mappedlocalelist.add(maplocale);
    }

    //Check the mapped locales against the namelist locales
    for(i=0; i<mappedlocalelist.size(); i++) {
      Locale lo = (Locale)mappedlocalelist.get(i);
      Locale maplocale = XTSConfigManager.getInstance().mapContentLocale(lo);
      if(maplocale==null) continue;
      for(int j=0; j<nameList.size(); j++) {
        nameEntry ne = (nameEntry)nameList.get(j);
        Locale nelocale = XTSConfigManager.getInstance().mapContentLocale(ne.getLocale());
        if(maplocale.equals(nelocale)) return ne.getBuffer().toString();
      }
    }

    // No pass matched, so the caller falls back to the default name.
    return null;
  }
  
  /**
   * Method is invoked by the function engine to execute the function. 
   * The <b>instParams</b> are used to pass the parameters required by 
   * the function. On execution, the localized name is returned, or the
   * default name if no match is found.
   * @param env   The instance of the environment reference that is in use.
   * @param instAtts not used
   * @param instParams the function parameters:
   * <ul>
   * <li>xmlencode - "true" to xml-encode the result
   * <li>locale - the locale condition for matching
   * <li>namelist - the sequence of "name" elements
   * <li>default - the default return string if no match is found
   * <li>normalize - required, but not used
   * </ul>
   */   
  public IXTSInstructionResult execute(XTSEnvironment env,
                                        java.util.Map instAtts,
                                        java.util.Map instParams)
                                        throws XTSInstructionException
  {
    // An instance that is not initialized or has been terminated returns null instead of throwing.
    if(!m_bInitialized)
      return null;

    boolean bXMLEncode = false;

    //below are the parameters used by the method
    String xmlEncode = UXTSInstructionUtils.getParameter( PARAM_NAME_XMLENCODE,
                                                          instParams );
    // Only the exact, case-sensitive string "true" turns encoding on.
    if (xmlEncode!=null && xmlEncode.equals("true"))
      bXMLEncode = true;

    String localeList = UXTSInstructionUtils.getParameter( PARAM_NAME_LOCALE,
                                                instParams );
    // Locale, namelist, default and normalize are all required; an absent or empty value fails the
    // call.
    if( localeList == null || localeList.length() == 0 ) {          
       String[] aStringMessageParameters = new String[] { PARAM_NAME_LOCALE, m_sIdentifier } ;
       throw new XTSInstructionException(  "function.emptyparameter",
                                           aStringMessageParameters );
    }

    String namelist = UXTSInstructionUtils.getParameter( PARAM_NAME_NAMELIST,
                                                instParams );
    if( namelist == null || namelist.length() == 0 ) {          
       String[] aStringMessageParameters = new String[] { PARAM_NAME_NAMELIST, m_sIdentifier } ;
       throw new XTSInstructionException(  "function.emptyparameter",
                                           aStringMessageParameters );
    }

    String defaultname = UXTSInstructionUtils.getParameter( PARAM_NAME_DEFAULT,
                                                instParams );
    if( defaultname == null || defaultname.length() == 0 ) {          
       String[] aStringMessageParameters = new String[] { PARAM_NAME_DEFAULT, m_sIdentifier } ;
       throw new XTSInstructionException(  "function.emptyparameter",
                                           aStringMessageParameters );
    }

    String normalize = UXTSInstructionUtils.getParameter( PARAM_NAME_NORMALIZE,
                                                instParams );
    if( normalize == null || normalize.length() == 0 ) {          
       String[] aStringMessageParameters = new String[] { PARAM_NAME_NORMALIZE, m_sIdentifier } ;
       throw new XTSInstructionException(  "function.emptyparameter",
                                           aStringMessageParameters );
    }

    // The default is the result unless match finds an entry. Encoding applies to whichever value
    // is chosen.
    String result = defaultname;

    // The name list is a run of sibling name elements, so it is wrapped in a synthetic root to
    // form one document. That root is depth 0, which is why the handler takes name elements opened
    // at depth 1 as entries.
    try {
    //wrap the namelist's xml directly
    SequenceReader sr = new SequenceReader(
	   					new StringReader("<xtsdummy>"), 
		    				new SequenceReader(
		    					new StringReader(namelist),
		    					new StringReader("</xtsdummy>")
		    				));

	  // Parse the input document
    fnHandler handler = new fnHandler();

		// The parser is borrowed from a shared pool and returned in the finally block even when
		// parsing throws. The handlers are set on every call because the reader is reused.
		AXTSPoolObject parser = XTSSAXParserPool.getInstance().acquire();
		try {
			XMLReader reader = ((SAXParser) parser.get()).getXMLReader();
	    reader.setContentHandler(handler);
	    // Without the lexical handler, startEntity never fires and entity references inside names
	    // could not be written back as references.
	    reader.setProperty(LEXICALHANDLER_PROPERTY, handler);
	    reader.parse(new InputSource(sr));
		} finally {
			XTSSAXParserPool.getInstance().put(parser);
		}

    //match 
    String matchResult = match(localeList, handler.getNameList());
    if(matchResult !=null) result = matchResult;

    if (bXMLEncode)
      result = XTSExt.xmlencode(result);

    }
    catch(SAXException e) {
       throw new XTSInstructionException(	"function.exception",
		    							new String[] { m_sIdentifier }, e);
    } catch(IOException e) {
       throw new XTSInstructionException(	"function.exception",
		    							new String[] { m_sIdentifier }, e);
    } catch(XTSConfigurationException e) {
       String[] aStringMessageParameters = new String[] { m_sIdentifier } ;
       throw new XTSInstructionException(	"function.exception",
		    							aStringMessageParameters, 
		    							e);
    } catch(XTSException e) {
       String[] aStringMessageParameters = new String[] { m_sIdentifier } ;
       throw new XTSInstructionException(	"function.exception",
		    							aStringMessageParameters, 
		    							e);
    }

     return new XTSFunctionResult( result );
  }

  /**
   * One parsed name element. It holds the locale, which is null without a locale attribute, and
   * the markup and text of its content; the name tags themselves are not included.
   */
  class nameEntry
  {
    Locale m_locale;
    StringBuffer m_buffer;

    nameEntry(Locale aLocale, StringBuffer aBuffer) {
      m_locale = aLocale;
      m_buffer = aBuffer;
    }

    void setLocale(Locale aLocale) {
      m_locale = aLocale;
    }

    Locale getLocale() {
      return m_locale;
    }

    StringBuffer getBuffer() {
      return m_buffer;
    }
  }

  /**
   * One namespace declaration from prefix to URI. The default namespace uses an empty prefix.
   */
  class nsEntry
  {
    String m_prefix;
    String m_url;

    nsEntry(String aprefix, String aurl) {
      m_prefix = aprefix;
      m_url = aurl;
    }

    String getPrefix() {
      return m_prefix;
    }

    String getURL() {
      return m_url;
    }
  }

  /**
   * Collects each depth-1 name element of the wrapped list as a nameEntry. Child elements, text
   * and entity references are written back as markup into that entry's buffer.
   */
  class fnHandler extends DefaultHandler implements LexicalHandler
  {
    String m_currentEntity;
    /**
     * Counts open elements: 0 before the wrapper, 1 inside it, 2 inside a name element.
     */
    int m_curDepth;
    ArrayList m_globalNS;
    Locale m_curLocale;
    StringBuffer m_curBuffer;
    /**
     * Non-null only inside a name element. It holds the declarations not yet written onto a child
     * start tag.
     */
    ArrayList m_curNS;
    ArrayList m_nameList;

    fnHandler() {
      m_currentEntity = null;
      m_curDepth = 0;
      m_globalNS = new ArrayList();
      m_curLocale = null;
      m_curBuffer = null;
      m_curNS = null;
      m_nameList = new ArrayList();
    }

    ArrayList getNameList() {
      return m_nameList;
    }

    // Event handlers for customized handling
    public void startPrefixMapping(String prefix, String uri)
                                    throws SAXException
    {
      // A null prefix or URI is stored as empty so that later comparisons and output need no null
      // checks.
      if(prefix==null) prefix="";
      if(uri==null) uri="";

      // Declarations arrive before their element's start tag. Those on the wrapper or on a name
      // element go to the global list; those on children of a name wait here for that child's tag.
      if(m_curNS == null)
        m_globalNS.add(new nsEntry(prefix, uri));
      else
        m_curNS.add(new nsEntry(prefix, uri));
    }

    public void endPrefixMapping(String prefix)
          throws SAXException
    {
      nsEntry ns;
      if(prefix==null) prefix="";

      // only global namespace declarations are removed; inside a name element nothing is done
      if(m_curNS == null) {
        // search from the global namespace declaration
        for(int i=m_globalNS.size()-1; i>=0; i--) {
          // Scanning runs from the end, so the latest declaration of this prefix is removed and an
          // outer one with the same prefix survives.
          ns = (nsEntry)m_globalNS.get(i);
          if(prefix.equals(ns.getPrefix())) {
            m_globalNS.remove(i);
            break;
          }
        }
      }

    }

    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes attributes)
                              throws SAXException
    {
      //clear m_currentEntity
      m_currentEntity = null;

      // Inside a name element every child start tag is copied out. The pending declarations are
      // then cleared because they now appear on that tag.
      if (m_curBuffer != null) {
        wirteStartElement(namespaceURI, localName, qName, attributes);
        m_curNS.clear();
      } else if (m_curDepth==1 && namespaceURI.length()==0 && localName.equals("name")) {
        //check if this is a name element
        for(int i=0; i<attributes.getLength(); i++) {
          // Only an unqualified locale attribute counts; without one m_curLocale stays null.
          if(attributes.getURI(i).length() == 0 && attributes.getLocalName(i).equals("locale")) {
            //get the locale
            m_curLocale = LocaleUtils.toLocale(LocaleUtils.toNormalizedString(attributes.getValue(i)));
            break;
          }
        }

        // A non-null buffer marks being inside a name element. A nested name element is therefore
        // copied as ordinary markup by the branch above.
        m_curBuffer = new StringBuffer();
        // The copy of all declarations in scope is written onto each direct child start tag, so the
        // stored fragment carries the prefixes declared outside it.
        m_curNS = new ArrayList(m_globalNS);
      }
  
      m_curDepth++;
    }
  
    public void endElement(String namespaceURI,
                           String localName,
                           String qName)
                            throws SAXException
    {
      // Depth is decremented first, so a name element's end tag is seen at depth 1, the same depth
      // at which it opened.
      m_curDepth--;

      if (m_curDepth==1 && namespaceURI.length()==0 && localName.equals("name")) {
        //<name> ends, store the entry
        m_nameList.add(new nameEntry(m_curLocale, m_curBuffer));
        m_curLocale = null;
        m_curBuffer=null;
        m_curNS = null;
      } else if (m_curBuffer != null) {
        writeEndElement(namespaceURI, localName, qName);
        if (m_curDepth==2) m_curNS = new ArrayList(m_globalNS);
      }
    }
  
    public void characters(char ch[], int start, int length)
                            throws SAXException
    {
      if (m_curBuffer != null) {
        // Right after startEntity, this chunk is the entity's replacement text. The reference and
        // the chunk go to xmlutil.outEntityReference, and its return value is appended in place of
        // the raw characters.
        if (m_currentEntity != null) {
          m_currentEntity = xmlutil.outEntityReference(m_currentEntity, ch, start, length);
          m_curBuffer.append(m_currentEntity.toCharArray(), 0, m_currentEntity.length());
        } else {
          m_curBuffer.append(ch, start, length);
        }
      }
      // The entity marker covers a single chunk and is reset even outside a name element.
      m_currentEntity = null;
    }
  
    public void ignorableWhitespace(char ch[], int start, int length)
                                      throws SAXException
    {
      if (m_curBuffer != null) {
        m_curBuffer.append(ch, start, length);
      }
    }
  
    public void startEntity(String name) throws SAXException
    {
      // Builds the reference text from the entity name; for example, "copy" becomes "&copy;".
      m_currentEntity = ENTITYREF_START + name + ENTITYREF_END;
    }
  
    public void endEntity(String name) throws SAXException
    {
    }
  
    /**
     * The remaining lexical callbacks do nothing, so DTDs, comments and CDATA markers are left out
     * of the buffer. CDATA text itself still arrives through characters.
     */
    public void startDTD (String name, String publicId, String systemId)
                            throws SAXException 
    {
    }
  
    public void endDTD () throws SAXException 
    {
    }
  
    public void startCDATA () throws SAXException
    {
    }
  
    public void endCDATA () throws SAXException
    {
    }
  
    public void comment(char ch[], int start, int end) throws SAXException {
    }

    /**
     * Writes the qualified name, then the attributes with encoded values, then the pending
     * namespace declarations. An example is <b class="x" xmlns:p="u">.
     */
    public void wirteStartElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes attributes)
    {
      int j;
      nsEntry ns;

      m_curBuffer.append(OPEN_BRACKET_START);
      m_curBuffer.append(qName);

      for (j = 0; j < attributes.getLength(); j++) {
        m_curBuffer.append(SPACE);
        m_curBuffer.append(attributes.getQName(j));

        m_curBuffer.append(EQUALS);
        m_curBuffer.append(QUOTE);
        m_curBuffer.append(XTSExt.xmlencode(attributes.getValue(j)));
        m_curBuffer.append(QUOTE);
      }

      for (int k=0; k<m_curNS.size(); k++) {
        // output the namespace declarations
        ns = (nsEntry)m_curNS.get(k);
        m_curBuffer.append(SPACE);
        m_curBuffer.append(XMLNS);
        if(ns.getPrefix().length() > 0) {
          m_curBuffer.append(COLON);
          m_curBuffer.append(ns.getPrefix());
        }
        m_curBuffer.append(EQUALS);
        m_curBuffer.append(QUOTE);
        m_curBuffer.append(ns.getURL());
        m_curBuffer.append(QUOTE);
      }
      m_curBuffer.append(OPEN_BRACKET_END);
    }
   
    /**
     * Writes only a closing tag, so an empty child comes out as a start and end pair, never as a
     * self-closing tag.
     */
    public void writeEndElement(String namespaceURI,
                           String localName,
                           String qName)
    {
      m_curBuffer.append(CLOSE_BRACKET_START);
      m_curBuffer.append(qName);
      m_curBuffer.append(CLOSE_BRACKET_END);
    }
  }
}
