/*
 * Orders named tasks so that each parent comes before the tasks that depend on it, and reports
 * tasks that close a dependency cycle. Tasks and links are added or removed by name, then
 * compile() runs a depth-first search from a hidden root linked to every parentless task, followed
 * by searches from any task the root cannot reach. Tasks are emitted in post-order and the list is
 * reversed, while a dependent still in progress marks the current task as cyclic. The getters only
 * show the last compile(), so it must run after the final change.
 */
package com.norbevia.xts.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Scheduler 
{
	private class Task 
	{
	
		private String taskname		= null;
		private Object taskobj		= null;
	
		/**
		 * Names of the tasks that depend on this one; the sort places them after it.
		 */
		private Set dependent	= null;
		/**
		 * Names of this task's parents; after compile() a parentless task also holds the root name
		 * here.
		 */
		private Set parent		= null;
	
	
		private Task(String name, Object obj) 
		{
			taskname		= name;
			taskobj			= obj;
			dependent	= new LinkedHashSet();
			parent		= new LinkedHashSet();	
		}
	
		public String getTaskName() 
		{	
			return taskname;	
		}

		public Object getTaskObj() 
		{	
			return taskobj;	
		}

		public Set getDependent() 
		{	
			return dependent;	
		}

		public Set getParent() 
		{	
			return parent;	
		}

	}	

	//==================================================================================

	private LinkedHashMap taskList 								= null;
	/**
	 * Never stored in taskList; its name only enters the visit maps through topsort_init().
	 */
	private Task roottask													= null;
	private final String roottaskname							=	"$$$root$$$";	
	
	//==================================================================================
	// Public Methods
	//==================================================================================

	public Scheduler() 
	{
		taskList 				= new LinkedHashMap();
		roottask				= new Task( this.roottaskname, null );
		visitedList 		=	null;
	}

	//==================================================================================

	public boolean addTask(String name, Object obj) 
	{
		// A duplicate name is refused and the first task keeps its object.
		if( taskList.containsKey( name ) )
		{
			return false;
		}

		Task oTask 		= new Task( name, obj );
	
		taskList.put( name, oTask );
	
		return true;	
	}
 
	//==================================================================================

	public boolean removeTask(	String name )
	{
		if( taskList.containsKey( name ) == false )
		{
			return false;
		}

		// The task entry and every dependency link that names it are removed.
		taskList.remove( name );
		roottask.getDependent().remove( name );

		Iterator iter = taskList.values().iterator();

		while( iter.hasNext() ) 
		{
			Task task = (Task)iter.next();
			task.getDependent().remove( name );
			task.getParent().remove( name );
		}

		return true;	
	}
 
	//==================================================================================
 
	public boolean addDependency( String child, String parent )
	{
		if( taskList.containsKey( parent ) == false )
		{
			return false;
		}

		if( taskList.containsKey( child ) == false )
		{
			return false;
		}
		
		// A self-link is refused here; longer cycles are accepted and only reported by compile().
		if( child.equals(parent) == true )
		{
			return false;	
		}

		// It is a valid dependency
	
		if( ((Task)taskList.get( parent )).getDependent().add( (String)child ) == false ) 
		{
			// A link that already exists returns false and changes nothing.
			return false;		
		}	
	
		if( ((Task)taskList.get( child )).getParent().add( (String)parent ) == false )	
		{
			return false;		
		}
	
		return true;
	}
 
	//==================================================================================
 
	public boolean removeDependency( String child, String parent )
	{
		if( taskList.containsKey( parent ) == false )
		{
			return false;
		}

		if( taskList.containsKey( child ) == false )
		{
			return false;
		}
		
		// It is a valid dependency to be removed
	
		if( ((Task)taskList.get( parent )).getDependent().remove( (String)child ) == false ) 
		{
			return false;		
		}	
	
		if( ((Task)taskList.get( child )).getParent().remove( (String)parent ) == false )	
		{
			return false;		
		}
	
		return true;
	}
 
	//==================================================================================
 
	public void compile() 
	{

		Iterator iter = taskList.values().iterator();
		
		while( iter.hasNext() ) 
		{	
			Task task = (Task)iter.next();	
			
			// Parentless tasks are attached to the root so a single search reaches them. These
			// links persist, so they are still present on a later compile(). A cycle with no
			// parentless member is not reached from the root and is searched separately below.
			if( task.getParent().size() == 0)
			{
				roottask.getDependent().add( task.getTaskName()	);
				task.getParent().add( roottask.getTaskName() );		
			}	
		}

		// Every visit flag starts false, so each compile() searches the whole current graph
		// afresh.
		topsort_init();	
	
		topsort( roottask );

		// The root is taken off the end and put back after the separate searches, so it stays last.
		sortedObjList.remove( sortedObjList.size() - 1 );

		Iterator iter2 = taskList.values().iterator();

		while( iter2.hasNext() ) 
		{
			Task task = (Task)iter2.next();
			// A task still unvisited here has no path from a parentless task, so it lies on or
			// below a cycle; each such search starts at the first of them in insertion order.
			if( ((Boolean)visitedList.get( task.getTaskName() )).booleanValue() == false )
			{
				topsort( task );
			}
		}

		sortedObjList.add( roottask.getTaskObj() );

		// Example: tasks A and B with addDependency("B","A"): the root search emits B, A, root;
		// dropping and re-adding the root gives [B, A, null], and the reversal without the root
		// yields [A, B].
		topsort_reverselist();
	}

	//==================================================================================	

	public boolean isCyclic() 
	{
		// Valid only after compile(); before it the final lists are null and this call throws
		// NullPointerException.
		return ( finalcyclicKeyList.size() > 0 ); 	
	}

	//==================================================================================

	public ArrayList getCyclicKeyList() 
	{
		return finalcyclicKeyList;	
	}
	
	//==================================================================================	

	public ArrayList getSortedObjList() 
	{
		return finalsortedObjList;	
	}

	//==================================================================================

	public ArrayList getCyclicObjList() 
	{
		return finalcyclicObjList;	
	}


	//==================================================================================
	// Private Methods
	//==================================================================================	

	private Map visitedList		=	null;
	private Map evaluatedList	=	null;

	private ArrayList sortedObjList		=	null;
	private ArrayList cyclicKeyList		=	null;
	private ArrayList cyclicObjList		=	null;

	private  void topsort_init() 
	{
		visitedList			=	new HashMap();
		evaluatedList		=	new HashMap();
		cyclicKeyList		=	new ArrayList();
		sortedObjList		=	new ArrayList();
		cyclicObjList		=	new ArrayList();

		visitedList.put(this.roottaskname, new Boolean( false ) );
		evaluatedList.put(this.roottaskname, new Boolean( false ) );
	
		Iterator iter2 = taskList.keySet().iterator();
	
		while( iter2.hasNext() ) 
		{	
			String key = (String)iter2.next();	
			visitedList.put(key, new Boolean( false ));
			evaluatedList.put(key, new Boolean( false ));		
		}	
	}

	//==================================================================================

	private void topsort( Task task ) 
	{
		// A task is marked visited on entry but evaluated only after all its dependents finish, so
		// a dependent that is visited and not evaluated is still on the recursion stack. Recursion
		// depth grows with the longest dependency chain.
		visitedList.put(task.getTaskName(), new Boolean(true)); 
	
		Iterator iter = task.getDependent().iterator();
	
		while( iter.hasNext() ) 
		{
			String name = (String)iter.next();	
			Boolean isVisited = (Boolean)visitedList.get( name );			
			if( isVisited.booleanValue() == false ) 
			{
				Task child = (Task)taskList.get(name); 
				topsort( child );
			}
			else 
			{
				Boolean evaluated = (Boolean)evaluatedList.get(name);
				if(evaluated.booleanValue() == false) 
				{
					// The task that reaches back is recorded once per such dependent, so it can
					// appear more than once. Example: X and Y depending on each other, searched
					// from X, record only Y.
					cyclicKeyList.add( task.getTaskName() );
					cyclicObjList.add( task.getTaskObj() );
				}
			}
		}
	
		// Post-order puts a task after all its dependents; the later reversal turns this into
		// parents first.
		sortedObjList.add( task.getTaskObj() );
	
		evaluatedList.put( task.getTaskName(), new Boolean( true )	);
			
	}

	//==================================================================================

	//Reverse the list

	private ArrayList finalsortedObjList	=	null;
	private ArrayList finalcyclicKeyList	=	null;
	private ArrayList finalcyclicObjList	=	null;	

	//==================================================================================

	private void topsort_reverselist() 
	{
		int i = 0;
		
		finalcyclicKeyList = new ArrayList();
		
		for( i = cyclicKeyList.size() - 1 ; i >= 0 ; i-- ) 
		{
			finalcyclicKeyList.add( cyclicKeyList.get( i ) );		
		}
		
		// The working lists are dropped; only the final lists remain for the getters.
		cyclicKeyList = null;
		
		finalsortedObjList = new ArrayList();
		
		// Starting at size - 2 skips the root object that compile() put back as the last element.
		for( i = sortedObjList.size() - 2 ; i >= 0 ; i-- ) 
		{ 
			//Don't include root		
			finalsortedObjList.add( sortedObjList.get( i ) );		
		}
	
		sortedObjList = null;
	
		finalcyclicObjList = new ArrayList();
	
		for( i = cyclicObjList.size() - 1 ; i >= 0 ; i-- ) 
		{	
			finalcyclicObjList.add( cyclicObjList.get( i ) );		
		}	
		
		cyclicObjList = null;	
	}

	//==================================================================================

}
