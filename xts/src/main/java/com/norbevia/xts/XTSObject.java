package com.norbevia.xts;

import com.norbevia.xts.capability.RequiredCapabilities;
import com.norbevia.xts.common.pool.AXTSPoolObject;
import com.norbevia.xts.common.pool.sax.XTSSAXReaderPool;
import com.norbevia.xts.logging.IXTSLogger;
import com.norbevia.xts.logging.XTSDebugManager;
import com.norbevia.xts.logging.XTSTraceLoggerManager;
import com.norbevia.xts.resource.XTSResourceManager;
import com.norbevia.xts.util.Scheduler;
import com.norbevia.xts.util.StopWatchTimer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * The XTSObject is a Morphlet in OO terms.  Morphlets reside as XML files on the filesystem.  This class extracts a morphlet's
 * blocks and content so that they are ready to be executed.
 */
public final class XTSObject 
{
     /* Constants
     */
    
    private static final int BUFFER_SIZE = 4096;

    /**
     * Attribute names read from the root morphlet element; toString writes the same names back
     * out.
     */
    public static final String MORPHLET = "morphlet";
    public static final String MESSAGES = "messageBase";
    public static final String RESOLVERBASE = "resolverBase";
    public static final String INCLUDECONFIG = "includeConfig";
    public static final String REQUIREDCAPABILITY = "requiredCapability";
    
    public static final String MORPHLET_PACKAGE = "com/norbevia/xts/morphlets";

    /* Member variables
     */

    /**
     * The morphlet's name, this is the relative morphlet file name
     */
    private String m_Name = null;

    /** 
     * The ordered list of execution blocks, ie. the execution path
     */
    private ArrayList m_oSortedExecBlkArray = new ArrayList();
    
    /**
     * Contains the blocks that contain content to be executed
     */
    private Map m_oExecBlkMap = new LinkedHashMap();
    
    /**
     * Contains the blocks that perform test on the execution blocks
     */
    private Map m_oTestBlkMap = new LinkedHashMap();
    
    /**
     * Contains the blocks that are executed in the event of an error
     */
    private Map m_oFaultBlkMap = new LinkedHashMap();
    
    /**
     * These four are filled once by initialize from the root attributes and not changed
     * afterwards.
     */
    private boolean       m_bIncludeConfigInfo = false;
    private String        m_sResolverBase = null;
    private String        m_sRequiredCapability = null;
    private String[]      m_aMessageFileList = null;

	
	/**
	 * Constructor. Takes the name of the morphlet to create an internal representation of the object from the filesystem resource
	 */
    public XTSObject( XTSEnvironment env, String name, boolean fromSource) throws XTSException
    {
        // The name must be set before initialize, because loadTemplate resolves the resource by
        // m_Name.
        m_Name = name;
        initialize( env, fromSource);
    }

     /**
      * Get the name of the morphlet
      * @return name of the morphlet
      */
    public String getName()
    {
        return m_Name;
    }

    /**
     * Gets an execution block by its id
     * @param id id of the block to retrieve
     * @return Retrieved block
     */
    public XTSBlock getExecBlock( String id )
    {
        return (XTSBlock)m_oExecBlkMap.get( id );
    }
    
    /**
     * Gets a test block by its id
     * @param id id of the block to retrieve
     * @return Retrieved block
     */
    public XTSBlock getTestBlock( String id )
    {
        return (XTSBlock)m_oTestBlkMap.get( id );
    }

    /**
     * Gets a fault block by its id
     * @param id id of the block to retrieve
     * @return Retrieved block
     */
    public XTSBlock getFaultBlock( String id )
    {
        return (XTSBlock)m_oFaultBlkMap.get( id );
    }

    /**
     * Compile all XTS blocks for execution. This pre-processes all blocks, XPath and XSLTs.
     *  
     * @param env per thread environment information
     * @param baseDebugDumpDir directory for debug dumps
     * @param timer object to track XTS stats
     */
    public void compile( XTSEnvironment env, String baseDebugDumpDir, StopWatchTimer timer ) throws XTSException 
    {
        IXTSLogger traceLogger = null;
        if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] )
        {
            traceLogger = XTSTraceLoggerManager.getInstance().getLogger( 4, 0 );
            if( traceLogger != null )
            {
                traceLogger.log( env, 4, "Compile", null, null );
            }
        }
        // The counter runs across all three loops, so debug directory names stay unique across
        // block kinds. With two exec blocks and one test block, the exec blocks get 0 and 1 and
        // the test block gets 2.
        int count = 0;
        XTSBlock block = null;
        Iterator execblkite = m_oExecBlkMap.values().iterator();
        while( execblkite.hasNext() )
        {
            String debugdir = null;
            block = (XTSBlock)execblkite.next();
            // A debug directory is built only when bit 2 of the mode is set. Otherwise the block
            // compiles with a null directory.
            if( ( env.getMode() & 2 ) > 0 )
            {
                StringBuffer tmp = new StringBuffer();
                tmp.append( baseDebugDumpDir ).append( File.separatorChar ).append( XTSDebugManager.getInstance().generateDirName( count, "block", block.getId() ) );
                debugdir = tmp.toString();
            }
            block.compile( env, debugdir, timer );
            count++;
        }
        Iterator testblkite = m_oTestBlkMap.values().iterator();
        while( testblkite.hasNext() )
        {
            String debugdir = null;
            block = (XTSBlock)testblkite.next();
            if( ( env.getMode() & 2 ) > 0 )
            {
                StringBuffer tmp = new StringBuffer();
                tmp.append( baseDebugDumpDir ).append( File.separatorChar ).append( XTSDebugManager.getInstance().generateDirName( count, "block", block.getId() ) );
                debugdir = tmp.toString();
            }
            block.compile( env, debugdir, timer );
            count++;
        }
        Iterator faultblkite = m_oFaultBlkMap.values().iterator();
        while( faultblkite.hasNext() )
        {
            String debugdir = null;
            block = (XTSBlock)faultblkite.next();
            if( ( env.getMode() & 2 ) > 0 )
            {
                StringBuffer tmp = new StringBuffer();
                tmp.append( baseDebugDumpDir ).append( File.separatorChar ).append( XTSDebugManager.getInstance().generateDirName( count, "block", block.getId() ) );
                debugdir = tmp.toString();
            }
            block.compile( env, debugdir, timer );
            count++;
        }
        // The closing entry is written only if a logger was obtained on entry, so it is never
        // logged without the opening entry.
        if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] && traceLogger != null )
        {
            traceLogger.log( env, 5, "Compile", null, null );
        }
    }
    
    /**
     * Execute the morphlet
     * Block organizer schedule execution of blocks
     * 
     * @param env per thread environment information
     * @param rootDoc target document 
     * @param timer object to track XTS stats
     */
    public void execute( XTSEnvironment env, Document rootDoc, StopWatchTimer timer ) throws XTSException 
    {
        IXTSLogger traceLogger = null;
        if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] )
        {
            traceLogger = XTSTraceLoggerManager.getInstance().getLogger( 4, 0 );
            if( traceLogger != null )
            {
                traceLogger.log( env, 4, "Execute", null, null );
            }
        }

        // The capability check runs before the organizer is built, so a missing capability stops
        // the morphlet before any block runs.
        checkRequiredCapabilities( env, rootDoc, m_sRequiredCapability );

        XTSBlockOrganizer organizer = null;
		try
		{
			if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] && traceLogger != null )
			{
				traceLogger.log( env, 2, "XTSBlockOrganizer", null, null );
			}
			// Only exec blocks come pre-sorted. Test and fault blocks are passed as maps and
			// looked up by id.
			organizer = new XTSBlockOrganizer( m_oSortedExecBlkArray, m_oExecBlkMap, m_oTestBlkMap, m_oFaultBlkMap, this, timer );
                        organizer.start( rootDoc, env );
			if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] && traceLogger != null )
			{
				traceLogger.log( env, 3, "XTSBlockOrganizer", null, null );
			}
        }
        catch( XTSException e )
        {
            // Only XTSException is wrapped with the morphlet name. Other exceptions pass through
            // unchanged.
            String args[] = { m_Name };
            throw new XTSException( "object.organizercreationfailed", args, e );
        }

        if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] && traceLogger != null )
        {
            traceLogger.log( env, 5, "Execute", null, null );
        }
    }
    
    /**
     * Checks that all required product capabilities are available
     * 
     * @param env per thread environment information
     * @param rootDoc target document 
     * @param requiredCapabilities list of required product capabilities
     */
    private void checkRequiredCapabilities(XTSEnvironment env, Document rootDoc, String requiredCapabilities) throws XTSException {
        // A morphlet with no requiredCapability attribute has no requirement and always passes.
        if ( requiredCapabilities != null ) {
            RequiredCapabilities rc = new RequiredCapabilities(env, requiredCapabilities, true);
            boolean hasCapability = rc.hasCapabilities(env.getUserCapabilities());
            if ( !hasCapability ) {
                String[] args = {m_Name};
                throw new XTSException( "object.missingcapability", args );
            }
        }
    }
    
    /**
     * Returns a string representation of the object
     */
    @Override
    public String toString()
    {
        XTSBlock block = null;
        StringBuffer sRet = new StringBuffer( BUFFER_SIZE );
        // This rebuilds a morphlet element. Blocks are written grouped as exec, then test, then
        // fault, not in document order.
        sRet.append( "<" ).append( "xts" ).append( ":" ).append( XTSObject.MORPHLET ).append( " xmlns:" ).append( "xts" ).append( "=\"" ).append( "http://developer.norbevia.com/schemas/xts/" ).append( "\"" );
        // The message files are joined with commas. The entries were trimmed when parsed, so any
        // spaces around commas are not reproduced.
        if( (m_aMessageFileList != null) && (m_aMessageFileList.length > 0) )
        {
            sRet.append( " " ).append( XTSObject.MESSAGES ).append( "=\"" ).append( m_aMessageFileList[0] );
            for( int i = 1; i < m_aMessageFileList.length; i++ )
                sRet.append( "," ).append( m_aMessageFileList[i] );
            sRet.append( "\"" );
        }
        // includeConfig is written only when true, since false is the default on reading.
        if( m_bIncludeConfigInfo )
        {
            sRet.append( " " ).append( XTSObject.INCLUDECONFIG ).append( "=\"true\"" );
        }
        // The resolver base is written without the leading slash that initialize stripped.
        if( m_sResolverBase != null )
        {
            sRet.append( " " ).append( XTSObject.RESOLVERBASE ).append( "=\"" ).append( m_sResolverBase ).append( "\"" );
        }
        if( m_sRequiredCapability != null )
        {
            sRet.append( " " ).append( XTSObject.REQUIREDCAPABILITY ).append( "=\"" ).append( m_sRequiredCapability ).append( "\"" );
        }
        sRet.append( ">" );
        Iterator execblkite = m_oExecBlkMap.values().iterator();
        while( execblkite.hasNext() )
        {
            block = (XTSBlock)execblkite.next();
            sRet.append( block.toString() );
        }
        Iterator testblkite = m_oTestBlkMap.values().iterator();
        while( testblkite.hasNext() )
        {
            block = (XTSBlock)testblkite.next();
            sRet.append( block.toString() );
        }
        Iterator faultblkite = m_oFaultBlkMap.values().iterator();
        while( faultblkite.hasNext() )
        {
            block = (XTSBlock)faultblkite.next();
            sRet.append( block.toString() );
        }
        sRet.append( "</" ).append( "xts" ).append( ":" ).append( XTSObject.MORPHLET ).append( ">" );
        return sRet.toString();
    }

    /**
     * Initialize the template by parsing the file and extracting its blocks
     * 
     * @param env per thread environment information
     * @param fromSource boolean, if true read template from templates directory
     */
    private void initialize( XTSEnvironment env, boolean fromSource ) throws XTSException
    {
        IXTSLogger traceLogger = null;
        if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] )
        {
            traceLogger = XTSTraceLoggerManager.getInstance().getLogger( 4, 0 );
            if( traceLogger != null )
            {
                traceLogger.log( env, 4, "Initialize", null, null );
            }
        }

    		// loadTemplate has already checked the root element's name and namespace.
    		Element rootele = loadTemplate( env, fromSource );

        // <morphlet includeConfig="boolean"? resolverBase="resolver base"? requiredCapability="required capability list"? messageBase="message location list"? />
        String sIncludeConfigInfo = rootele.attributeValue( XTSObject.INCLUDECONFIG );
        // Only the exact lowercase string "true" enables this. "TRUE" or "yes" leave it false.
        if( (sIncludeConfigInfo != null) && (sIncludeConfigInfo.equals( Boolean.TRUE.toString() )) )
        {
            m_bIncludeConfigInfo = true;
        }
        m_sResolverBase = rootele.attributeValue( XTSObject.RESOLVERBASE );
        // Only one leading slash is removed: "/res/base" becomes "res/base", and "//x" becomes
        // "/x".
        if( (m_sResolverBase != null) && (m_sResolverBase.startsWith( "/" )) )
            m_sResolverBase = m_sResolverBase.substring( "/".length() );

        m_sRequiredCapability = rootele.attributeValue( XTSObject.REQUIREDCAPABILITY );

        // createBlockLists fills the exec map, so it must run before sorting. Only exec blocks get
        // an execution order.
        createBlockLists( env, rootele );
        m_oSortedExecBlkArray = sortBlockMap( m_oExecBlkMap, m_Name );

        if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] && traceLogger != null )
        {
            traceLogger.log( env, 5, "Initialize", null, null );
        }
    }
    
    /**
     * Turn comma separated list to a String array
     * 
     * @param msgFileList comma separated list of message file names
     * @return String array of message file names
     */
    private String[] generateMessageFileList( String msgFileList ) throws XTSException
    {
        // A missing messageBase attribute gives null, not an empty array.
        if( msgFileList == null )
            return null;
        // Consecutive commas produce no empty entry: "a,,b" gives two names. An empty attribute
        // gives a zero-length array.
        StringTokenizer st = new StringTokenizer( msgFileList, "," );
        String[] messageFileList = new String[st.countTokens()];
        for( int i = 0; st.hasMoreTokens(); i++ )
        {
            messageFileList[i] = st.nextToken().trim();
        }
        return messageFileList;
    }

    /**
     * Create the block lists
     * 
     * @param env per thread environment information
     * @param morphlet Dom4j element representation of morphlet
     */
    private void createBlockLists( XTSEnvironment env, Element morphlet ) throws XTSException
    {
        // The maps are replaced, not cleared, so a second call starts from empty.
        m_oExecBlkMap = new LinkedHashMap();
        m_oTestBlkMap = new LinkedHashMap();
        m_oFaultBlkMap = new LinkedHashMap();
        // The message list is parsed before any block is built, because every XTSBlock receives
        // it.
        m_aMessageFileList = generateMessageFileList( morphlet.attributeValue( XTSObject.MESSAGES ) );
        List nsList = morphlet.additionalNamespaces();
        // Only children matching the block QName become blocks. Other child elements are ignored.
        List eleList = morphlet.elements( XTSBlock.XTS_BLOCK_QNAME );
        Element blkele = null;
        XTSBlock oBlk = null;
        Namespace ns = null;
        boolean bFound;
        List blkNSList = null;
        Namespace blkNS = null;
        for( int i = 0; i < eleList.size(); i++ )
        {
            blkele = (Element)eleList.get( i );
            // Once detached, the block no longer inherits the morphlet's namespace declarations.
            // The loop below copies them onto the block.
            blkele.detach();
            
            /* We have to traverse these elements to add any
             * namespace declarations from the morphlet element.
             * This is to support the loading of referenced XML
             * that uses prefixes that were declared originally
             * in the morphlet
             */
            blkNSList = blkele.declaredNamespaces();
            // The block's own namespace is counted as declared, so a morphlet declaration with the
            // same prefix is not added over it.
            blkNSList.add( blkele.getNamespace() );
            for( int k = 0; k < nsList.size(); k++ )
            {
                ns = (Namespace)nsList.get( k );
                bFound = false;
                for( int j = 0; (j < blkNSList.size()) && !bFound; j++ )
                {
                    blkNS = (Namespace)blkNSList.get( j );
                    // The match is on prefix only. If the block already declares a prefix, the
                    // block's URI is kept even when the morphlet's URI differs.
                    if( blkNS.getPrefix().equals( ns.getPrefix() ) )
                    {
                        bFound = true;
                    }
                }
                if( !bFound )
                {
                    // addNamespace returns the element, so blkele stays the same block.
                    blkele = blkele.addNamespace( ns.getPrefix(), ns.getURI() );
                }
            }
            try
            {
                // A block whose id is already in the same map replaces the earlier one there.
                oBlk = new XTSBlock( env, this, blkele, m_aMessageFileList );
                // type 1 is a test block, type 2 a fault block
                if( oBlk.getType() == 1 )
                    m_oTestBlkMap.put( oBlk.getId(), oBlk );
                else if( oBlk.getType() == 2 )
                    m_oFaultBlkMap.put( oBlk.getId(), oBlk );
                else
                    m_oExecBlkMap.put( oBlk.getId(), oBlk );
            }
            catch( XTSException e )
            {
                String args[] = { m_Name };
                // Any single block failure aborts the whole morphlet, reported under the
                // morphlet's name.
                throw new XTSException( "object.blockcreationfailed", args, e );
            }
        }
    }

    /**
     * Sort blocks by dependencies
     * 
     * @param blkmap List of blocks
     * @param name name of the morphlet
     * @return Sorted list in the order they are to be executed
     */
    protected static ArrayList sortBlockMap( Map blkmap, String name ) throws XTSException
    {
        /* 
         * Reverse the order of the blocks
         */
        if( blkmap.size() > 0 )
        {
            ArrayList tempBlockList = new ArrayList();
            
            Iterator it = blkmap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry)it.next();
                tempBlockList.add(e.getValue());
            }            
            HashMap reverse_blkmap = new LinkedHashMap( );
            
            /* insert blocks in reverse order */
            for (int i=tempBlockList.size()-1; i>=0; i--)
            {
                XTSBlock blk = (XTSBlock) tempBlockList.get(i);
                reverse_blkmap.put(blk.getId(), blk);
            }
            
            // Only the local reference is replaced, so the caller's map keeps its order. Blocks a,
            // b, c are fed to the scheduler as c, b, a.
            blkmap = reverse_blkmap;
        }

        Scheduler oScheduler = new Scheduler();
        String sParentId = null;
        String sChildId = null;
        /* 
         * Add all the blocks to the scheduler
         */
        ArrayList dependencyList = new ArrayList();
        Iterator ite = blkmap.entrySet().iterator();
        while (ite.hasNext())
        {
            Map.Entry entry = (Map.Entry)ite.next();
            String id = (String)entry.getKey();
            XTSBlock blk = (XTSBlock) entry.getValue();
            // All blocks are registered before any dependency is added, so a block may depend on
            // one declared after it.
            if( ! oScheduler.addTask( id, blk ) )
            {
                String args[] = { id, name };
                throw new XTSException( "object.duplicateblockid", args );
            }
            // The dependency attribute is a whitespace-separated list of block ids.
            String sDependency = blk.getDependency();
            if( (sDependency != null) && (sDependency.length() > 0) )
            {
                /* 
                 * The current block is inserted at the start, since it
                 * is the dependent. The new dependency will be of the form
                 *   blk_id<blk_depend_id>+
                 */
                sDependency = id + " " + sDependency;
                // Block "b" with dependency "a c" becomes "b a c", meaning b depends on a and on
                // c.
                dependencyList.add(sDependency);
            }
        }
        /* Add all the dependencies to the scheduler */
        for (int i=0; i<dependencyList.size(); i++)
        {
            // The first token is always the dependent block's id. Every remaining token is one of
            // its parents.
            StringTokenizer st = new StringTokenizer( (String)dependencyList.get(i) );
            sChildId = st.nextToken();
            while( st.hasMoreTokens() )
            {
                sParentId = st.nextToken();
                // A rejected dependency fails the morphlet, naming the dependent block.
                if( ! oScheduler.addDependency( sChildId, sParentId ) )
                {
                    String args[] = { sChildId, name };
                    throw new XTSException( "object.invaliddependency", args );
                }
            }
        }
        /* Sort the blocks for execution */
        oScheduler.compile();
        // A cycle fails the morphlet and reports the scheduler's list of cyclic keys.
        if( oScheduler.isCyclic() )
        {
            String args[] = { oScheduler.getCyclicKeyList().toString(), name };
            throw new XTSException( "object.cyclicblockdependency", args );
        }

        // The returned list is the order the organizer walks the exec blocks.
        return oScheduler.getSortedObjList();
    }

    /**
     * Load the morphlet template and instantiate a Dom4j Element representation
     * 
     * @param env per thread environment information
     * @return instatiated Dom4j Element
     */
    private Element loadTemplate( XTSEnvironment env, boolean fromSource ) throws XTSException
    {
        Document oDocument;

        if( XTSTraceLoggerManager.getInstance().isEnabled[4][0] )
        {
            IXTSLogger traceLogger = XTSTraceLoggerManager.getInstance().getLogger( 4, 0 );
            if( traceLogger != null )
            {
                traceLogger.log( env, 8, "load template: "+ this.m_Name + " from: " + (fromSource?"Tempate":"JAR"), null, null );
            }

        }
        /* Create template, and make sure the properties are correct */
        InputStream is = null;
        // fromSource selects the templates lookup. Otherwise the resource is read from the JAR.
        if( fromSource )
            is = XTSResourceManager.getInstance().getResourceFromTemplates( m_Name );
        else
            is = XTSResourceManager.getInstance().getResource( m_Name );
        // A missing resource is reported with the locale's display name, the same as a parse
        // failure.
        if( is == null )
        {
            String args[] = { m_Name, env.getLocale().getDisplayName() };
            throw new XTSException( "object.creationfailed", args );
        }

        AXTSPoolObject reader = null;
        try
        {
            // A failure to get a pooled reader is reported as a creation failure for this
            // morphlet.
            reader = XTSSAXReaderPool.getInstance().acquire();
        }
        catch( XTSException e )
        {
            closeQuietly( is );
            String args[] = { m_Name, env.getLocale().getDisplayName() };
            throw new XTSException( "object.creationfailed", args, e );
        }
        try
        {
            oDocument = ((SAXReader)reader.get() ).read( new InputSource( is ) );
        }
        catch( Exception e )
        {
            String args[] = { m_Name, env.getLocale().getDisplayName() };
            throw new XTSException( "object.creationfailed", args, e );
        }
        finally
        {
            // The reader goes back to the pool even when parsing fails. This block is reached only
            // after acquire succeeded, so a null is never returned.
            XTSSAXReaderPool.getInstance().put( reader );
            closeQuietly( is );
        }
        
        Element rootele = oDocument.getRootElement();
        // The root is checked by local name and exact namespace URI. The prefix used in the file
        // does not matter.
        if( !rootele.getName().equals( XTSObject.MORPHLET ) )
        {
            String args[] = { rootele.getName() };
            throw new XTSException( "object.invalidrootelement", args );
        }
        
        if( !rootele.getNamespaceURI().equals( "http://developer.norbevia.com/schemas/xts/" ) )
        {
            String args[] = { rootele.getNamespaceURI() };
            throw new XTSException( "object.invalidnamespaceuri", args );
        }
        
        return rootele;
    }

    public boolean isIncludeConfigInfo()
    {
        return m_bIncludeConfigInfo;
    }

    public String getResolverBase()
    {
        return m_sResolverBase;
    }

    private static void closeQuietly( InputStream is )
    {
        try
        {
            is.close();
        }
        catch( IOException e )
        {
        }
    }

}
