/*
 * Releases each collected output object when the message context is cleaned, then empties the
 * shared list so a repeated clean finds nothing left to release.
 */
package com.norbevia.xts.request;

import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.xts.output.XTSOutputObject;

import java.util.Iterator;
import java.util.List;

class cleanupObj implements Cleanable
{
	
	private List m_objCleanUpList = null;
	private cleanupObj()
	{
		
	}
	public cleanupObj( List objCleanUpList)
	{
		m_objCleanUpList = objCleanUpList;
	}
	public void clean(MessageContext mc )
	{
		Iterator it = m_objCleanUpList.iterator();
		while( it.hasNext() )
		{
			 // Every list element must be an XTSOutputObject, or this cast throws.
			 XTSOutputObject outputObj = ( XTSOutputObject ) it.next();
			 outputObj.release();
			 outputObj = null;
			
		}
		m_objCleanUpList.clear();
	}
}
