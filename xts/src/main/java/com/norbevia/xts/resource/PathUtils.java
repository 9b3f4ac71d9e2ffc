package com.norbevia.xts.resource;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public final class PathUtils {

    public static final String NORMALIZE_PATH_SEPARATOR = "/";

    public static final char NORMALIZE_PATH_SEPARATOR_CHAR = '/';

    public static final String NORMALIZE_CLASS_SEPARATOR = ".";

    public static final char NORMALIZE_CLASS_SEPARATOR_CHAR = '.';

    public static final String CURRENT_DIR = ".";

    public static final String PARENT_DIR = "..";

    // Convert mixed relative separators (/, \) into one resource separator (/).
    public static String normalizeToPath(String path) {
        // After the first replace only '/' remains. For example, "a\b/c" becomes "a/b/c".
        return path.replace('\\', '/').replace('/', PathUtils.NORMALIZE_PATH_SEPARATOR_CHAR);
    }

    // Convert a path into a syntactically correct class name.
    // This will replace periods and minus signs with underscores and
    // the relative directory separators with periods.
    public static String normalizeToClass(String path) {
        // Dots must be replaced before separators become dots. For example, "my-dir/file.xml"
        // becomes "my_dir.file_xml".
        return path.replace('.', '_').replace('-', '_').replace('\\', NORMALIZE_CLASS_SEPARATOR_CHAR).replace('/',
                NORMALIZE_CLASS_SEPARATOR_CHAR);
    }

    /**
     * Calculate a path to a given file/directory relative to the current
     * working directory.
     * <p>
     *
     * For example, if the current working directory is "C:\x\y\z" and the
     * target is "C:\m\n\p", the returned string will be
     * "..\..\..\m\n\p".
     *
     * @return a string representing the target relative to the current
     *         working directory
     * @exception IOException It is thrown if an I/O error occurs.
     */
    private static String calculateRelative(File target) throws IOException {
        // Canonical forms resolve "." and "..", so the prefix and equality checks below compare
        // like with like.
        File cwdFile = new File(CURRENT_DIR).getCanonicalFile();
        String cwdPath = cwdFile.getCanonicalPath();
        File targetFile = target.getCanonicalFile();
        String targetPath = target.getCanonicalPath();

        // If they are the same.
        if (targetPath.equals(cwdPath)) {
            return CURRENT_DIR;
        }

        // If the target contains cwdPath.
        if (targetPath.startsWith(cwdPath + File.separator)) {
            // For example, working directory "/a/b" and target "/a/b/c/d" give "c/d".
            return targetPath.substring(cwdPath.length() + File.separator.length());
        }

        // Otherwise, relatives.
        LinkedList cwdList = new LinkedList();
        // Both ancestor lists are built root-first, so their shared leading entries are the common
        // ancestors.
        for (File dir = cwdFile; dir != null; dir = dir.getParentFile()) {
            cwdList.addFirst(dir);
        }
        LinkedList fullList = new LinkedList();
        for (File dir = targetFile; dir != null; dir = dir.getParentFile()) {
            fullList.addFirst(dir);
        }
        // Drop the shared ancestors. What remains in cwdList needs "..", and what remains in
        // fullList is appended by name.
        while (!cwdList.isEmpty() && !fullList.isEmpty()
                && ((File) cwdList.getFirst()).equals(((File) fullList.getFirst()))) {
            cwdList.removeFirst();
            fullList.removeFirst();
        }
        StringBuffer ret = new StringBuffer();
        // Create ".." directories for elements of the cwd list.
        for (int i = 0; i < cwdList.size(); ++i) {
            ret.append(File.separator).append(PARENT_DIR);
        }
        // Add the names of the remaining files in the fullList.
        for (int i = 0; i < fullList.size(); ++i) {
            ret.append(File.separator).append(((File) fullList.get(i)).getName());
        }
        // Strip the leading separator added by the first append.
        return ret.substring(File.separator.length());
    }

    /**
     * Builds a path to a given file/directory relative to the current
     * working directory.
     * <p>
     *
     * For example, if the current working directory is "C:\x\y\z" and
     * the path passed in is "..\..\..\m\n\p", then the return value 
     * will be "../../../m/n/p".
     *
     * @param path - an absolute or relative file system path.
     * @return a string representing the normalized relative path.
     * @exception IOException Thrown if an I/O error occurs.
     */
    public static String buildPath(String path) throws IOException {
        return buildPath(".", path);
    }

    /**
     * Build a path to a given file/directory relative to the input base.
     * <p>
     *
     * For example, if the base is "C:\x\y\z" and the path is "..\..\m\n\p" 
     * the result will be "C:/x/m/n/p".
     * <p>
     * 
     * The result is an absolute path if the base is absolute, otherwise a
     * path relative to the current working directory.
     * 
     * @param base - the base.
     * @param path - the path to be combined with the base.
     * @return a string representing a normalized path.
     * @exception IOException Thrown if an I/O error occurs.
     */
    public static String buildPath(String base , String path) throws IOException {
        File baseFile = new File(base);
        File fullFile = new File(baseFile, path);

        // If the base is absolute, build from its absolute path.
        // Otherwise, build from its relative path.
        if (baseFile.isAbsolute()) {
            // An absolute base yields an absolute canonical path using '/' only.
            return PathUtils.normalizeToPath(fullFile.getCanonicalPath());
        }
        return normalizeToPath(calculateRelative(fullFile));
    }

    /**
     * Given a root and a path, determine whether the path is a child of
     * the root. The path is resolved against the root and both are
     * compared in canonical form.
     *   
     * @param root - root to test against.
     * @param path - proposed child path relative to root.
     * @return true/false depending on parent test.
     */
    public static boolean isChild(String root, String path) throws IOException
    {
        // Both sides are canonical, so a path like "x/../../y" cannot pass as a child.
        String rootPath = new File(root).getCanonicalFile().getCanonicalPath();
        String pathPath = new File(root, path).getCanonicalFile().getCanonicalPath();

        // Ensure that rootPath ends in a separator.
        if (!rootPath.endsWith(File.separator))
            rootPath += File.separator;

        // Determine whether pathPath derived from root starts with rootPath.
        // Both are canonical since one could be based on a symlink while the other a direct name.
        return pathPath.startsWith(rootPath);
    }

}
