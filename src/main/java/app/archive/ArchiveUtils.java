package app.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives as folders: a path such as /sdcard/a.zip/dir/b.txt names entry dir/b.txt of the
 * archive /sdcard/a.zip. Lists, counts and reads entries, extracts archives and compresses files
 * into new ones. Zip and jar archives are handled (both the zip format); entry names are read and
 * written in the charset the caller names, UTF-8 when it names none or an unknown one.
 */
public class ArchiveUtils
{
    private static final int BUFFER_SIZE = 32768;

    private ArchiveUtils()
    {
    }

    /**
     * The extension (as ArchiveType gives it) of an archive this class opens, or "" for any other
     * name. "a.ZIP" gives "zip", "a.txt" gives "".
     */
    public static String getExtension(String name)
    {
        if (name == null)
            return "";
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1)
            return "";
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        if (ArchiveType.ZIP.getExtension().equals(ext) || ArchiveType.JAR.getExtension().equals(ext))
            return ext;
        return "";
    }

    /**
     * The archive file a path lies in (or is), or null when no part of the path is an existing
     * archive file.
     */
    public static File resolveArchiveFile(String path)
    {
        if (path == null || path.isEmpty())
            return null;
        File f = new File(path);
        while (f != null)
        {
            if (!getExtension(f.getName()).isEmpty() && f.isFile())
                return f;
            f = f.getParentFile();
        }
        return null;
    }

    /**
     * The entry path inside archive for a full path, without leading or trailing '/'; "" for the
     * archive itself.
     */
    static String innerPath(File archive, String path)
    {
        String base = archive.getAbsolutePath();
        String p = (path == null) ? "" : new File(path).getAbsolutePath();
        if (!p.startsWith(base))
            return "";
        String inner = p.substring(base.length()).replace(File.separatorChar, '/');
        while (inner.startsWith("/"))
            inner = inner.substring(1);
        while (inner.endsWith("/"))
            inner = inner.substring(0, inner.length() - 1);
        return inner;
    }

    static Charset charsetOf(String name)
    {
        try
        {
            if (name != null && !name.trim().isEmpty() && Charset.isSupported(name.trim()))
                return Charset.forName(name.trim());
        }
        catch (Exception e)
        {
        }
        return Charset.forName("UTF-8");
    }

    static String entryName(ZipEntry e)
    {
        String n = e.getName().replace('\\', '/');
        while (n.startsWith("/"))
            n = n.substring(1);
        return n;
    }

    /**
     * The entries directly inside folder path of the archive, folders first then files, each by
     * name. Folders that only appear in deeper entry names are listed too. A FileInfo with selected
     * set is a folder (its size is 0). Null when the archive cannot be read or the listener
     * cancels.
     */
    public static FileInfo[] listEntries(File archive, String path, String charsetName, TransferListener listener)
    {
        if (archive == null)
            return null;
        String dir = innerPath(archive, path);
        String prefix = dir.isEmpty() ? "" : dir + "/";
        Map<String, FileInfo> dirs = new LinkedHashMap<String, FileInfo>();
        Map<String, FileInfo> files = new LinkedHashMap<String, FileInfo>();
        ZipFile zip = null;
        try
        {
            zip = new ZipFile(archive, charsetOf(charsetName));
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements())
            {
                if (listener != null && !listener.isFinished())
                    return null;
                ZipEntry e = en.nextElement();
                String name = entryName(e);
                if (!name.startsWith(prefix) || name.length() == prefix.length())
                    continue;
                String rest = name.substring(prefix.length());
                int slash = rest.indexOf('/');
                if (slash >= 0)
                {
                    String sub = rest.substring(0, slash);
                    if (!dirs.containsKey(sub))
                        dirs.put(sub, newInfo(sub, 0, e.getTime(), true));
                }
                else if (e.isDirectory())
                {
                    if (!dirs.containsKey(rest))
                        dirs.put(rest, newInfo(rest, 0, e.getTime(), true));
                }
                else
                    files.put(rest, newInfo(rest, e.getSize(), e.getTime(), false));
            }
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            closeQuietly(zip);
        }
        ArrayList<FileInfo> out = new ArrayList<FileInfo>();
        for (String k : new TreeSet<String>(dirs.keySet()))
            out.add(dirs.get(k));
        for (String k : new TreeSet<String>(files.keySet()))
            out.add(files.get(k));
        return out.toArray(new FileInfo[out.size()]);
    }

    private static FileInfo newInfo(String name, long size, long time, boolean dir)
    {
        FileInfo info = new FileInfo();
        info.name = name;
        info.size = (size < 0) ? 0 : size;
        if (time > 0)
        {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            info.modified = c;
        }
        info.selected = dir;
        return info;
    }

    /**
     * Counts the files at or under path in the archive, like FileUtils.collectStats does on disk:
     * entries[0] the file count, fileSizes.amount their total size, fileTypes.text their lower-case
     * extensions, sorted and comma separated. Names in excludes are left out at the top level;
     * without recursive only the files directly inside path count.
     */
    public static ResultCode countEntries(File archive, String path, String charsetName, Set excludes, boolean recursive,
                                          int[] entries, net.zenvalin.store.StringHolder fileTypes,
                                          net.zenvalin.store.LongHolder fileSizes, TransferListener listener)
    {
        if (archive == null || entries == null || entries.length < 1 || fileTypes == null || fileSizes == null)
            return ResultCode.MRET_ERR_INVALID_PARM;
        entries[0] = 0;
        fileSizes.amount = 0L;
        fileTypes.text = "";
        if (!archive.isFile())
            return ResultCode.MRET_ERR_SRC_NO_EXIST;
        String inner = innerPath(archive, path);
        String prefix = inner.isEmpty() ? "" : inner + "/";
        Set<String> types = new TreeSet<String>();
        boolean found = inner.isEmpty();
        ZipFile zip = null;
        try
        {
            zip = new ZipFile(archive, charsetOf(charsetName));
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements())
            {
                if (listener != null && !listener.isFinished())
                    return ResultCode.MRET_ERR_CANCELED;
                ZipEntry e = en.nextElement();
                String name = entryName(e);
                if (name.equals(inner) && !e.isDirectory())
                {
                    // the path is a single file
                    found = true;
                    entries[0] += 1;
                    fileSizes.amount += Math.max(0, e.getSize());
                    addType(types, name);
                    continue;
                }
                if (!name.startsWith(prefix))
                    continue;
                found = true;
                if (e.isDirectory())
                    continue;
                String rest = name.substring(prefix.length());
                int slash = rest.indexOf('/');
                String top = (slash < 0) ? rest : rest.substring(0, slash);
                if (excludes != null && (excludes.contains(top) || excludes.contains(prefix + top)))
                    continue;
                if (!recursive && slash >= 0)
                    continue;
                entries[0] += 1;
                fileSizes.amount += Math.max(0, e.getSize());
                addType(types, rest);
            }
        }
        catch (Exception ex)
        {
            return ResultCode.MRET_ERR_FAIL;
        }
        finally
        {
            closeQuietly(zip);
        }
        if (!found)
            return ResultCode.MRET_ERR_SRC_NO_EXIST;
        StringBuilder text = new StringBuilder();
        for (String t : types)
        {
            if (text.length() > 0)
                text.append(',');
            text.append(t);
        }
        fileTypes.text = text.toString();
        return ResultCode.MRET_SUCCESS;
    }

    private static void addType(Set<String> types, String name)
    {
        int slash = name.lastIndexOf('/');
        String base = (slash < 0) ? name : name.substring(slash + 1);
        int dot = base.lastIndexOf('.');
        if (dot >= 0 && dot < base.length() - 1)
            types.add(base.substring(dot + 1).toLowerCase(Locale.US));
    }

    /**
     * Copies the entry that path names out of the archive into a temporary file and returns it as
     * a stream that deletes the file when closed. Progress goes to the listener, which can cancel.
     * Null when the entry is missing, cannot be read, or the copy is cancelled; the listener then
     * has been told through onFileFailed.
     */
    public static StreamSource openEntry(File archive, String path, String charsetName, FileHandler handler,
                                         TransferListener listener)
    {
        if (archive == null)
            return null;
        String inner = innerPath(archive, path);
        ZipFile zip = null;
        File temp = null;
        ResultCode rc = ResultCode.MRET_ERR_FAIL;
        try
        {
            zip = new ZipFile(archive, charsetOf(charsetName));
            ZipEntry entry = zip.getEntry(inner);
            if (entry == null || entry.isDirectory())
            {
                rc = ResultCode.MRET_ERR_SRC_NO_EXIST;
                return null;
            }
            int slash = inner.lastIndexOf('/');
            String base = (slash < 0) ? inner : inner.substring(slash + 1);
            temp = File.createTempFile("arc", "." + (base.isEmpty() ? "tmp" : base.replaceAll("[^A-Za-z0-9._-]", "_")));
            long total = Math.max(0, entry.getSize());
            InputStream in = zip.getInputStream(entry);
            OutputStream out = (handler != null) ? handler.openOutput(temp, false) : new java.io.FileOutputStream(temp);
            try
            {
                rc = copy(in, out, total, listener);
            }
            finally
            {
                closeQuietly(in);
                closeQuietly(out);
            }
            if (ResultCode.MRET_SUCCESS != rc)
                return null;
            StreamSource src = new FileStreamSource(temp);
            temp = null;
            return src;
        }
        catch (Exception ex)
        {
            rc = ResultCode.MRET_ERR_FAIL;
            return null;
        }
        finally
        {
            closeQuietly(zip);
            if (temp != null)
            {
                temp.delete();
                if (listener != null)
                    listener.onFileFailed(path, rc, 0, 0);
            }
            else if (ResultCode.MRET_SUCCESS != rc && listener != null)
                listener.onFileFailed(path, rc, 0, 0);
        }
    }

    /**
     * Extracts every entry of the archive file archivePath under the folder destPath, making
     * folders through the handler. Existing files are replaced only with overwrite, else they are
     * skipped and reported with MRET_ERR_EXIST_ALREADY. charsetName names the charset of the entry
     * names. Entries whose names lead outside destPath are skipped.
     */
    public static ResultCode extractArchive(String archivePath, String destPath, FileHandler handler, boolean overwrite,
                                            String charsetName, TransferListener listener)
    {
        if (archivePath == null || destPath == null)
            return ResultCode.MRET_ERR_INVALID_PARM;
        File archive = new File(archivePath);
        if (!archive.isFile())
            return ResultCode.MRET_ERR_SRC_NO_EXIST;
        File dest = new File(destPath);
        ResultCode result = ResultCode.MRET_SUCCESS;
        ZipFile zip = null;
        try
        {
            String destCanon = dest.getCanonicalPath();
            zip = new ZipFile(archive, charsetOf(charsetName));
            long total = 0;
            ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements())
            {
                ZipEntry e = en.nextElement();
                list.add(e);
                total += Math.max(0, e.getSize());
            }
            long done = 0;
            for (ZipEntry e : list)
            {
                if (listener != null && !listener.isFinished())
                    return ResultCode.MRET_ERR_CANCELED;
                String name = entryName(e);
                File out = new File(dest, name);
                String canon = out.getCanonicalPath();
                if (!canon.equals(destCanon) && !canon.startsWith(destCanon + File.separator))
                    continue;
                if (e.isDirectory())
                {
                    if (!out.isDirectory() && (handler == null ? !out.mkdirs() : !handler.check(out)))
                        result = ResultCode.MRET_ERR_FAIL;
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && (handler == null ? !parent.mkdirs() : !handler.check(parent)))
                {
                    result = ResultCode.MRET_ERR_FAIL;
                    if (listener != null)
                        listener.onFileFailed(out.getAbsolutePath(), result, done, total);
                    continue;
                }
                if (out.exists() && !overwrite)
                {
                    done += Math.max(0, e.getSize());
                    if (listener != null)
                        listener.onFileFailed(out.getAbsolutePath(), ResultCode.MRET_ERR_EXIST_ALREADY, done, total);
                    continue;
                }
                InputStream in = null;
                OutputStream os = null;
                ResultCode rc;
                try
                {
                    in = zip.getInputStream(e);
                    os = (handler != null) ? handler.openOutput(out, false) : new java.io.FileOutputStream(out);
                    rc = copy(in, os, 0, null);
                }
                catch (IOException ex)
                {
                    rc = ResultCode.MRET_ERR_FAIL;
                }
                finally
                {
                    closeQuietly(in);
                    closeQuietly(os);
                }
                if (e.getTime() > 0)
                    out.setLastModified(e.getTime());
                done += Math.max(0, e.getSize());
                if (listener != null)
                {
                    if (ResultCode.MRET_SUCCESS == rc)
                        listener.onFileDone(out.getAbsolutePath(), rc, done, total);
                    else
                        listener.onFileFailed(out.getAbsolutePath(), rc, done, total);
                    listener.onProgress(done, total);
                }
                if (ResultCode.MRET_SUCCESS != rc)
                    result = rc;
            }
        }
        catch (Exception ex)
        {
            return ResultCode.MRET_ERR_FAIL;
        }
        finally
        {
            closeQuietly(zip);
        }
        return result;
    }

    /**
     * Compresses the given files (folders with everything in them) into a new archive target,
     * each under its own name at the top of the archive. Null entries in files are skipped.
     */
    public static ResultCode compressFiles(ArchiveType type, File[] files, File target, FileHandler handler,
                                           String charsetName, boolean overwrite, TransferListener listener)
    {
        if (files == null || target == null)
            return ResultCode.MRET_ERR_INVALID_PARM;
        Map<String, File> items = new LinkedHashMap<String, File>();
        for (File f : files)
        {
            if (f != null)
                items.put(f.getName(), f);
        }
        return writeArchive(type, items, target, handler, charsetName, overwrite, listener);
    }

    /**
     * Compresses the named children of baseDir (with everything in folders when recursive) into
     * a new archive target; entry names are relative to baseDir.
     */
    public static ResultCode compressDirectory(ArchiveType type, File baseDir, Collection names, boolean recursive,
                                               File target, FileHandler handler, String charsetName, boolean overwrite,
                                               TransferListener listener)
    {
        if (baseDir == null || names == null || target == null)
            return ResultCode.MRET_ERR_INVALID_PARM;
        Map<String, File> items = new LinkedHashMap<String, File>();
        for (Object o : names)
        {
            if (o == null)
                continue;
            String n = o.toString();
            File f = new File(n);
            if (!f.isAbsolute())
                f = new File(baseDir, n);
            if (!recursive && f.isDirectory())
                continue;
            items.put(f.getName(), f);
        }
        return writeArchive(type, items, target, handler, charsetName, overwrite, listener);
    }

    private static ResultCode writeArchive(ArchiveType type, Map<String, File> items, File target, FileHandler handler,
                                           String charsetName, boolean overwrite, TransferListener listener)
    {
        if (type != null && type != ArchiveType.ZIP && type != ArchiveType.JAR)
            return ResultCode.MRET_ERR_NOT_SUPPORT;
        if (target.exists() && !overwrite)
            return ResultCode.MRET_ERR_EXIST_ALREADY;
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && (handler == null ? !parent.mkdirs() : !handler.check(parent)))
            return ResultCode.MRET_ERR_FAIL;

        long total = 0;
        for (File f : items.values())
            total += sizeOf(f);

        ResultCode result = ResultCode.MRET_SUCCESS;
        ZipOutputStream zip = null;
        boolean complete = false;
        try
        {
            OutputStream os = (handler != null) ? handler.openOutput(target, false) : new java.io.FileOutputStream(target);
            zip = new ZipOutputStream(os, charsetOf(charsetName));
            long[] done = { 0 };
            for (Map.Entry<String, File> item : items.entrySet())
            {
                ResultCode rc = addEntry(zip, item.getKey(), item.getValue(), done, total, listener);
                if (ResultCode.MRET_ERR_CANCELED == rc)
                    return rc;
                if (ResultCode.MRET_SUCCESS != rc)
                    result = rc;
            }
            zip.finish();
            complete = true;
        }
        catch (Exception ex)
        {
            result = ResultCode.MRET_ERR_FAIL;
        }
        finally
        {
            closeQuietly(zip);
            if (!complete)
                target.delete();
        }
        return result;
    }

    private static long sizeOf(File f)
    {
        if (f.isFile())
            return f.length();
        long n = 0;
        File[] children = f.listFiles();
        if (children != null)
        {
            for (File c : children)
                n += sizeOf(c);
        }
        return n;
    }

    private static ResultCode addEntry(ZipOutputStream zip, String name, File f, long[] done, long total,
                                       TransferListener listener) throws IOException
    {
        if (listener != null && !listener.isFinished())
            return ResultCode.MRET_ERR_CANCELED;
        if (f.isDirectory())
        {
            ZipEntry dir = new ZipEntry(name + "/");
            dir.setTime(f.lastModified());
            zip.putNextEntry(dir);
            zip.closeEntry();
            ResultCode result = ResultCode.MRET_SUCCESS;
            File[] children = f.listFiles();
            if (children != null)
            {
                for (File c : children)
                {
                    ResultCode rc = addEntry(zip, name + "/" + c.getName(), c, done, total, listener);
                    if (ResultCode.MRET_ERR_CANCELED == rc)
                        return rc;
                    if (ResultCode.MRET_SUCCESS != rc)
                        result = rc;
                }
            }
            return result;
        }
        if (!f.isFile())
        {
            if (listener != null)
                listener.onFileFailed(f.getAbsolutePath(), ResultCode.MRET_ERR_SRC_NO_EXIST, done[0], total);
            return ResultCode.MRET_ERR_SRC_NO_EXIST;
        }
        ZipEntry e = new ZipEntry(name);
        e.setTime(f.lastModified());
        zip.putNextEntry(e);
        InputStream in = null;
        ResultCode rc;
        try
        {
            in = new FileInputStream(f);
            byte[] buf = new byte[BUFFER_SIZE];
            rc = ResultCode.MRET_SUCCESS;
            int n;
            while ((n = in.read(buf)) >= 0)
            {
                if (listener != null && !listener.isFinished())
                {
                    rc = ResultCode.MRET_ERR_CANCELED;
                    break;
                }
                zip.write(buf, 0, n);
                done[0] += n;
                if (listener != null)
                    listener.onProgress(done[0], total);
            }
        }
        catch (IOException ex)
        {
            rc = ResultCode.MRET_ERR_SRC_OPEN_FAIL;
        }
        finally
        {
            closeQuietly(in);
        }
        zip.closeEntry();
        if (listener != null && ResultCode.MRET_ERR_CANCELED != rc)
        {
            if (ResultCode.MRET_SUCCESS == rc)
                listener.onFileDone(f.getAbsolutePath(), rc, done[0], total);
            else
                listener.onFileFailed(f.getAbsolutePath(), rc, done[0], total);
        }
        return rc;
    }

    private static ResultCode copy(InputStream in, OutputStream out, long total, TransferListener listener)
            throws IOException
    {
        byte[] buf = new byte[BUFFER_SIZE];
        long done = 0;
        int n;
        while ((n = in.read(buf)) >= 0)
        {
            if (listener != null && !listener.isFinished())
                return ResultCode.MRET_ERR_CANCELED;
            out.write(buf, 0, n);
            done += n;
            if (listener != null)
                listener.onProgress(done, total);
        }
        out.flush();
        return ResultCode.MRET_SUCCESS;
    }

    private static void closeQuietly(Object c)
    {
        try
        {
            if (c instanceof ZipFile)
                ((ZipFile) c).close();
            else if (c instanceof java.io.Closeable)
                ((java.io.Closeable) c).close();
        }
        catch (Exception e)
        {
        }
    }
}
