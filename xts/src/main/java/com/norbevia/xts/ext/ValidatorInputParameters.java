package com.norbevia.xts.ext;

import com.norbevia.validator.api.IParameter;
import com.norbevia.validator.api.IParameterUpdater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class maintains state of the list of parameters 
 *
 */
public class ValidatorInputParameters implements IParameterUpdater
{

	/**
	 * Holds exactly one value when constructed; setValues may later replace the whole array.
	 */
	private class Parameter implements IParameter {
		private String m_name = null;
		private String[] m_values = null;
		
		public Parameter( String name, String value ) {
			m_name = name;
			m_values = new String[1];
			m_values[0] = value;
		}

		public String name()
		{
			return m_name;
		}
		
		public String[] values()
		{
			return m_values;
		}

		public void setValues( String[] values)
		{
			m_values = values;
		}
	}	

	/**
	 * list of parameters
	 */
	private List m_paramList = null;
	/**
	 * Mirrors the number of list entries; only addParameter grows it, and hasNext and next bound
	 * the cursor by it.
	 */
	private int m_listSize = 0;
	private int m_index = -1;
	
	/**
	 * Constructor
	 * @param initialSize
	 */
	public ValidatorInputParameters( int initialSize ) {
		m_paramList = new ArrayList(initialSize);
		// Starts the cursor at the first parameter, so iteration works without calling iterator()
		// first.
		m_index=0;
	}

	/**
	 * Add a parameter to the list
	 * @param name
	 * @param value
	 */
	public void addParameter( String name, String value ) {
		Parameter parm = new Parameter(name, value);
		m_paramList.add(parm);
		m_listSize++;
	}
	
	/**
	 * Get value of a parameter by the name
	 * @param name
	 * @return
	 */
	public String getParameterValue( String name ) {
		Iterator it = m_paramList.iterator();
		while ( it.hasNext() ) {
			Parameter parm = (Parameter)it.next();
			// The first parameter with a matching name wins if names repeat.
			if ( parm.name().equals(name) ) {
				return parm.m_values[0];
			}
		}
		// An unknown name yields an empty string, not null.
		return "";
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.validator.api.IParameterUpdater#hasNext()
	 */
	public boolean hasNext()
	{
		return m_index<m_listSize;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.validator.api.IParameterUpdater#next()
	 */
	public IParameter next()
	{
		if (m_index < m_listSize) {
			return (Parameter)m_paramList.get(m_index++);
		}
		// Past the end this returns null rather than throwing.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.validator.api.IParameterUpdater#iterator()
	 */
	public void iterator()
	{
		// Only rewinds the cursor; parameters added later are still visited.
		m_index = 0;
	}
}
