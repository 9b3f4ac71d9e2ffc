package com.norbevia.xts.common.pool;

abstract public class AXTSPoolObject {
	
	// Hard reference to the poolable object
	protected Object hardRef = null;
	
	public abstract String getIdentifier();
	public abstract boolean validate();	
	public abstract void put();

	/**
	 * Returns hardRef, which stays null until a subclass assigns it.
	 */
	public Object get() {
		return hardRef;
	}
}
