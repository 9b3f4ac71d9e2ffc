/*
 * Keeps a directory tree under a size limit by deleting the oldest marked directories, a marked
 * directory being one with a direct child named m_marker. scan measures a whole tree from scratch,
 * and add measures one more file or tree. Both record marked directories in m_orderList, sort it
 * oldest first by modification time, and call cleanup once the running total exceeds the maximum.
 * All public methods are synchronized because they share the list and the total.
 */
package com.norbevia.xts.util;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;

public class DirectoryManager {
    private class dirent implements Comparable {
        private File    m_path;
        private long    m_size;
        private long    m_modifytime;
        public dirent(File path, long size) {
            m_path = path;
            m_size = size;
            // The time is read once here, so sorting uses the value seen when the directory was
            // scanned.
            m_modifytime = path.lastModified();
        }
        public File getPath() {return m_path;}
        public long getSize() {return m_size;}
        public int compareTo(Object o) {
            if(m_modifytime == ((dirent)o).m_modifytime) return 0;
            if(m_modifytime > ((dirent)o).m_modifytime) return 1;
            return -1;
        }
    }
    private LinkedList      m_orderList = new LinkedList();
    private long            m_curSize = 0;
    private long            m_maxSize = 0;
    private String          m_marker;

    public DirectoryManager(long maxSize, String marker){
        m_maxSize = maxSize;
        m_marker = marker;
    }
    public synchronized void scan(File oFile){
        if(!oFile.exists()) return;
        m_orderList.clear();
        m_curSize = getsize(oFile);
        Collections.sort(m_orderList);
        if(m_curSize > m_maxSize){
            cleanup(null);
        }
    }
    public synchronized void add(File oFile) {
        if(!oFile.exists()) return;
        m_curSize += getsize(oFile);
        Collections.sort(m_orderList);
        if(m_curSize > m_maxSize){
            cleanup(oFile);
        }
    }

    public synchronized void clear() {
       m_curSize = 0;
       m_orderList.clear();
    }

    // deletes the oldest marked directories until the size is below the maximum,
    // stopping at oFile if given
    private void cleanup(File oFile){
        while(m_orderList.size() != 0){
            dirent entry = (dirent) m_orderList.getFirst();
            // When called from add, the loop stops on reaching the just-added directory, so it and
            // every entry after it are kept even if the total stays above the limit.
            if((oFile != null) && entry.getPath().equals(oFile))break;
            entry = (dirent) m_orderList.removeFirst();
            deletedir(entry.getPath());
            m_curSize -= entry.getSize();
            // Stops as soon as the total drops below the limit; with a limit of 100, a total of
            // 150 and oldest entries of 30 and 40, the second deletion brings it to 80 and ends
            // the loop.
            if(m_curSize < m_maxSize) break;
        }
    }

    private void deletedir(File oFile)
    {
        if(!oFile.exists())
            return;

        // Children are deleted first, because File.delete does not remove a directory that still
        // has contents.
        if (oFile.isDirectory())
        {
            File[] list = oFile.listFiles();
            if(list == null)
                return;
            else
            {
                for (int i = 0; i < list.length; i++)
                    deletedir(list[i]);
            }
        }

        oFile.delete();
    }

    // computes the size of oFile and records directories containing the marker file
    private long getsize(File oFile)
    {
        if(!oFile.exists()) return 0;
        boolean setMark = false;
        if(oFile.isDirectory())
        {
            File[] list = oFile.listFiles();
            if(list == null)
            {
                return 0;
            }
            else
            {
                long totalsize = 0;
                for (int i = 0; i < list.length; i++){
                    if(list[i].getName().equals(m_marker)) setMark = true;
                    totalsize += getsize(list[i]);
                }
                if(setMark){
                    dirent entry = new dirent(oFile, totalsize);
                    m_orderList.add(entry);
                }
                return totalsize;
            }
        }else{
            return oFile.length();
        }
    }
}
