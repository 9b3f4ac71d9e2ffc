package com.norbevia.xts.resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Class representing a directory entry. This class is not thread-safe.
 */
public class DirEnt
{

	private String m_name = null;

	private String m_path = null;

	private DirEnt m_parent = null;

	private ArrayList m_children = null;

	public DirEnt(String name)
	{
		m_name = name;
		// The root's path is just its name. Each child extends its parent's path with "/" and its
		// own name.
		m_path = name;
	}

	public String getName()
	{
		return m_name;
	}

	public String getPath()
	{
		return m_path;
	}

	public DirEnt getParent()
	{
		return m_parent;
	}

	public List getChildren()
	{
		// This is the live list, not a copy. It is null until the first child is added.
		return m_children;
	}

	/**
	 * Get the immediate child with the given name. Get the child only from this
	 * object's set of immediate children.
	 * 
	 * @param name
	 * @return the child, or null if there is none
	 */
	public DirEnt getImmediateChild(String name)
	{
		if (m_children != null)
		{
			for (int i = 0; i < m_children.size(); ++i)
			{
				DirEnt childEnt = (DirEnt) m_children.get(i);
				// Names are compared exactly and case-sensitively. addImmediateChild never adds a
				// duplicate name, so the first match is the only match.
				if (childEnt.getName().equals(name))
					return childEnt;
			}
		}
		return null;
	}

	/**
	 * Get the entry at the given path, resolved relative to this object in the
	 * directory tree.
	 * 
	 * @param path
	 * @return the entry, or null if there is none
	 */
	public DirEnt getChild(String path) throws IOException
	{
		// The path is normalized against the working directory before it is walked. The tokenizer
		// drops empty segments, so repeated or leading "/" are ignored.
		String newpath = PathUtils.buildPath(path);
		StringTokenizer st = new StringTokenizer(newpath, "/");
		DirEnt curNode = this;

		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			if (token.equals(PathUtils.CURRENT_DIR))
			{
			}
			else if (token.equals(PathUtils.PARENT_DIR))
			{
				// The root has no parent, so ".." at the root gives null and the lookup fails.
				curNode = curNode.getParent();
			}
			else
			{
				curNode = curNode.getImmediateChild(token);
			}

			if (curNode == null)
			{
				return null;
			}
		}
		return curNode;
	}

	/**
	 * Add a child to this object's set of immediate children.
	 * 
	 * @param child
	 * @return the existing or newly added child
	 */
	public DirEnt addImmediateChild(String child)
	{
		DirEnt childEnt = getImmediateChild(child);
		if (childEnt == null)
		{
			childEnt = new DirEnt(child);
			// For example, root "t" plus child "a" gives the path "t/a".
			childEnt.m_path = m_path + "/" + child;
			childEnt.m_parent = this;

			if (m_children == null)
			{
				m_children = new ArrayList();
			}
			m_children.add(childEnt);
		}

		return childEnt;
	}

	/**
	 * Add an entry at the given path, resolved relative to this object in the
	 * directory tree.
	 * 
	 * @param path
	 * @return the entry, or null if the path leaves the tree
	 */
	public DirEnt addChild(String path) throws IOException
	{
		String newpath = PathUtils.buildPath(path);
		StringTokenizer st = new StringTokenizer(newpath, "/");
		DirEnt curNode = this;

		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			if (token.equals(PathUtils.CURRENT_DIR))
			{
			}
			else if (token.equals(PathUtils.PARENT_DIR))
			{
				curNode = curNode.getParent();
			}
			else
			{
				// Missing intermediate entries are created, and existing ones are reused. Only
				// ".." above the root can yield null here.
				curNode = curNode.addImmediateChild(token);
			}

			if (curNode == null)
			{
				return null;
			}
		}
		return curNode;
	}

	/**
	 * Just for debugging purposes.
	 */
	public void dump()
	{
		dump(0);
	}

	private void dump(int indent)
	{
		StringBuilder prefix = new StringBuilder();
		for (int i = 0; i < indent; ++i)
		{
			prefix.append("    ");
		}
		// Each depth level indents four spaces.
		System.out.println(prefix.toString() + m_name + " (" + m_path + ")");

		if (m_children != null)
		{
			for (int i = 0; i < m_children.size(); ++i)
			{
				((DirEnt) m_children.get(i)).dump(indent + 1);
			}
		}
	}
}
