/*
 * Stores Java-serialized Report objects and the client UUID as files in one root directory, with
 * each report in a file named from its UUID. All state is static, so every instance, including the
 * lazily created singleton, shares one root, one cross-process file lock and one in-process
 * monitor. setRoot must run first: it creates and checks the directory and takes an exclusive lock
 * on a lock file there, which a shutdown hook releases. Reads that cannot deserialize a report
 * file delete it, and cleanReports deletes the oldest report files until their total size fits the
 * byte limit.
 */
package edu.melvatix.cs.aqualab.cattle.filesystem;

import edu.melvatix.cs.aqualab.cattle.Report;
import edu.melvatix.cs.aqualab.cattle.exception.CattleInitException;
import edu.melvatix.cs.aqualab.cattle.exception.CattleStateException;
import edu.melvatix.cs.aqualab.cattle.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Everything in this class needs to be synchronized *on a static basis*. 
 * 
 */
public class FilesystemImpl
        implements Filesystem
{

    /**
     * Report files are the root entries whose names start with this prefix; mkFilename builds such
     * names and every listing method filters on it.
     */
    private static final String REPORT_PREFIX = "report-";
    private static final String UUID_FILENAME = "uuid";

    private static final String LOCK_FILENAME = "lock";
    /**
     * The lock and the stream and channel it came from are kept together because closing the
     * channel invalidates the lock; unlockRoot tears down all three.
     */
    private static FileLock sExternalDiskLock = null;
    private static FileOutputStream sExternalDiskLockStream = null;
    private static FileChannel sExternalDiskLockChannel = null;
    
    /**
     * Monitor that serializes disk access among threads of this process, while the file lock
     * guards the directory against other processes.
     */
    private static Object sInternalDiskLock = new Object();

    private static File sRootDir = null;

    /**
     * Byte budget for all report files together, by default 10 * 1024 * 1024 = 10,485,760 bytes;
     * setDiskUsageLimit replaces it and cleanReports enforces it.
     */
    private static long sAllowableReportBytes = 10 * 1024 * 1024;
    
    private static FilesystemImpl instance = null;

    /**
     * Creates the shared instance on the first call and returns it after that; since all fields
     * are static, any instance sees the same root and limits.
     */
    public static FilesystemImpl getInstance()
    {
        if (instance == null)
        {
            instance = new FilesystemImpl();
        }

        return instance;
    }

    /**
     * Gives the report file name as the prefix plus the report UUID's string form, so writing two
     * reports with the same UUID targets the same file.
     */
    public String mkFilename(Report report)
    {
        return new StringBuilder().
            append(REPORT_PREFIX).
            append(report.getUuid().toString()).
            toString();
    }

    /**
     * True only when a root has been set and it is an existing directory that this process can
     * both read and write.
     */
    public boolean isRootUsable()
    {
        if (    sRootDir != null &&
                sRootDir.isDirectory() &&
                sRootDir.canRead() &&
                sRootDir.canWrite() )
        {
            return true;
        }

        return false;
    }
    
    /**
     * Creates the directory and any missing parents, checks its permissions, then takes the disk
     * lock, and throws CattleInitException if either step fails. A later call with another path
     * keeps any lock already held, because lockRoot checks only that a valid lock exists.
     */
    public void setRoot(String root)
    {       
        sRootDir = new File(root);
        
        // Just in case
        sRootDir.mkdirs();

        // The check comes after mkdirs so a missing directory is created first; the result of
        // mkdirs is ignored and this check decides.
        if (!isRootUsable())
        {
            throw new CattleInitException(
                    new StringBuilder().
                        append("Insufficient permissions on ").
                        append(root).
                        toString() );
        }

        // Set up our lock
        if (!lockRoot())
        {
            throw new CattleInitException(
                    new StringBuilder().
                        append("Couldn't lock ").
                        append(root).
                        toString() );
        }
    }

    /**
     * Returns true when a valid lock is already held, otherwise tries once to lock the lock file
     * in sRootDir without blocking. It returns false only when another holder has the lock.
     */
    protected static boolean lockRoot()
    {
        if (sExternalDiskLock != null && sExternalDiskLock.isValid())
        {
            Logging.debug("We already have a lock for %s", sRootDir);
            return true;
        }
        else
        {
            // The lock file lives in the root directory and is removed when the JVM exits
            // normally.
            File lockFile = new File(sRootDir, LOCK_FILENAME);
            lockFile.deleteOnExit();
            
            try
            {
                // Opening the stream creates or truncates the lock file; tryLock returns null
                // instead of waiting when the file is locked elsewhere.
                sExternalDiskLockStream = new FileOutputStream(lockFile);
                sExternalDiskLockChannel = sExternalDiskLockStream.getChannel();
                sExternalDiskLock = sExternalDiskLockChannel.tryLock();
                
                if (sExternalDiskLock == null)
                {
                    // Closes the channel and stream opened above so the failed attempt leaves
                    // nothing open; setRoot then throws.
                    unlockRoot();
                    return false;
                }
                else
                {
                    // The hook releases the lock at JVM shutdown, since close() does not.
                    Runtime.getRuntime().addShutdownHook(new Thread()
                    {
                        
                        @Override
                        public void run()
                        {
                            unlockRoot();
                        }
                    });
                }
            }
            catch (IOException ioe)
            {
                // Execution falls through to return true after this, so setRoot continues without
                // a held lock.
                ioe.printStackTrace();
                Logging.error("IOException: %s. Unsupported platform? Tread carefully.", ioe.getMessage());
                // Closes the stream and channel opened above.
                unlockRoot();
            }
        }

        return true;
    }
    
    /**
     * Releases the lock, then closes the channel and then the stream, swallowing each IOException.
     * The null checks let it run when only some of them were opened, as after a failed tryLock.
     */
    protected static void unlockRoot()
    {
        if (sExternalDiskLock != null)
        {
            try
            {
                sExternalDiskLock.release();
            }
            catch (IOException e)
            {
            }
            sExternalDiskLock = null;
        }
        
        if (sExternalDiskLockChannel != null)
        {
            try
            {
                sExternalDiskLockChannel.close();
            }
            catch (IOException e)
            {
            }
            sExternalDiskLockChannel = null;
        }
        
        if (sExternalDiskLockStream != null)
        {
            try
            {
                sExternalDiskLockStream.close();
            }
            catch (IOException e)
            {
            }
        }
    }
    

    /**
     * Finds the root entry whose name equals reportName and deserializes it. It returns null when
     * nothing matches or the file cannot be read, and deletes the file in the unreadable case. The
     * name is expected in mkFilename form, for example one returned by readReportsNames.
     */
    public Report readReport(final String reportName)
    {
        synchronized (sInternalDiskLock)
        {
            assert(isRootUsable());

            File[] report_files = sRootDir.listFiles(new FilenameFilter()
            {
                public boolean accept(File directory, String fileName)
                {
                    return fileName.equals(reportName);
                }
            });

            // Nothing matched, so the report was removed after its name was listed; callers get
            // null.
            if (report_files.length == 0)
            {
                Logging.warn("readReports(): Report disappeared?! %s", reportName);
                return null;
            }
            
            // A name is matched by equality, so more than one hit means the listing itself is
            // inconsistent; this aborts with CattleStateException.
            if (report_files.length > 1)
            {
                String msg = "readReports(): caught ClassNotFoundException: Something is really, really wrong.";
                Logging.error(msg);
                throw new CattleStateException(msg);
            }
            
            File file = report_files[0];
            
            ObjectInputStream ois = null;
            Report report = null;

            try
            {
                ois = new ObjectInputStream(new FileInputStream(file));
                report = (Report)ois.readObject();
            }
            catch (ClassNotFoundException cnfe)
            {
                // Unlike the other read failures, this aborts the call and leaves the file on
                // disk.
                String msg = "readReports(): caught ClassNotFoundException: Something is really, really wrong.";
                Logging.error(msg);
                throw new CattleStateException(msg);
            }
            catch (FileNotFoundException fnfe)
            {
                // Hmm... race condition
                Logging.warn("readReports(): Report disappeared?! %s", file.getName());
            }
            catch (IOException ioe)
            {
                Logging.warn("readReports(): IOException while reading %s: %s", file.getName(), ioe.getMessage());
            }
            catch (ClassCastException cce)
            {
                Logging.warn("readReports(): Unable to cast report %s to a report. Discarding.", file.getName());
            }
            finally
            {
                if (ois != null)
                {
                    try
                    {
                        ois.close();
                    }
                    catch (IOException e) { }
                }
            }

            // The same null covers a missing file, an I/O error and a non-Report object, and in
            // each case the file is deleted so later reads skip it.
            if (report == null)
            {
                file.delete();
                return null;
            }
            
            // Checked only when assertions are enabled, and confirms the file name matches the
            // UUID stored inside it.
            assert(file.getName().equals(mkFilename(report)));
            return report;
        }
    }
    
    /**
     * Returns the names of all report files without opening them, so it can include files that
     * readReport later finds unreadable and deletes.
     */
    public Set<String> readReportsNames()
    {
        Set<String> report_files = new HashSet<String>();
        
        synchronized (sInternalDiskLock)
        {
            assert(isRootUsable());

            File[] all_files = sRootDir.listFiles();

            for (File file : all_files)
            {
                if (file.getName().startsWith(REPORT_PREFIX))
                {
                    report_files.add(file.getName());
                }
            }

            return report_files;
        }
    }


    /**
     * Deserializes every report file in the root. Files that fail with an I/O or cast error are
     * deleted and left out of the result, while a ClassNotFoundException aborts the whole read.
     */
    public Set<Report> readReports()
    {
        synchronized (sInternalDiskLock)
        {
           
            assert isRootUsable();

            File[] all_files = sRootDir.listFiles();
            Set<File> report_files = new HashSet<File>();

            for (File file : all_files)
            {
                if (file.getName().startsWith(REPORT_PREFIX))
                {
                    report_files.add(file);
                }
            }

            Set<Report> reports = new HashSet<Report>();

            // Each file gets its own stream, which the finally block closes before the next file
            // is opened.
            for (File file : report_files)
            {
                ObjectInputStream ois = null;
                Report report = null;

                try
                {
                    ois = new ObjectInputStream(new FileInputStream(file));
                    report = (Report) ois.readObject();
                }
                catch (ClassNotFoundException cnfe)
                {
                    String msg = "readReports(): caught ClassNotFoundException: Something is really, really wrong.";
                    Logging.error(msg);
                    throw new CattleStateException(msg);
                }
                catch (FileNotFoundException fnfe)
                {
                    // Hmm... race condition
                    Logging.warn("readReports(): Report disappeared?! %s", file.getName());
                }
                catch (IOException ioe)
                {
                    Logging.warn("readReports(): IOException while reading %s: %s", file.getName(), ioe.getMessage());
                }
                catch (ClassCastException cce)
                {
                    Logging.warn("readReports(): Unable to cast report %s to a report. Discarding.", file.getName());
                }
                finally
                {
                    if (ois != null)
                    {
                        try
                        {
                            ois.close();
                        }
                        catch (IOException e) { }
                    }
                }

                // Deleting here means an unreadable file is dropped from disk as a side effect of
                // listing.
                if (report == null)
                {
                    file.delete();
                    continue;
                }

                assert(file.getName().equals(mkFilename(report)));
                reports.add(report);
            }

            return reports;
        }
    }


    /**
     * Serializes the report into its mkFilename file, replacing any earlier file for the same
     * UUID. An IOException is logged and the report is not stored.
     */
    public void writeReport(Report report)
    {
        assert(isRootUsable());

        synchronized (sInternalDiskLock)
        {
            String report_filename = mkFilename(report);
            File report_file = new File(sRootDir, report_filename);

            ObjectOutputStream oos = null;
            try
            {
                oos = new ObjectOutputStream(new FileOutputStream(report_file));
                oos.writeObject(report);
            }
            catch (IOException ioe)
            {
                Logging.warn( "writeReport(): Couldn't write report %s to disk. Discarding.", 
                        report_filename);
            }
            finally
            {
                if (oos != null)
                {
                    try
                    {
                        oos.close();
                    }
                    catch (IOException ioe){ }
                }
            }
        }
    }

    /**
     * Deletes the file named from the report's UUID, or only logs a warning when it does not
     * exist.
     */
    public void deleteReport(Report report)
    {
        assert(isRootUsable());

        synchronized (sInternalDiskLock)
        {
            String report_filename = mkFilename(report);
            File report_file = new File(sRootDir, report_filename);

            if (!report_file.exists())
            {
                Logging.warn( "deleteReport(): Tried to delete nonexistent %s.",
                        report_filename);
                return;
            }

            report_file.delete();
        }
    }

    /**
     * Deletes a report by raw file name. cleanReports uses it because it holds files, not
     * deserialized reports.
     */
    public void deleteReport(String report_filename)
    {
        assert(isRootUsable());

        synchronized (sInternalDiskLock)
        {
            File report_file = new File(sRootDir, report_filename);

            if (!report_file.exists())
            {
                Logging.warn( "deleteReport(): Tried to delete nonexistent %s.",
                        report_filename);
                return;
            }

            
            report_file.delete();
        }
    }

    /**
     * Deletes every report that still deserializes; readReports has already deleted the unreadable
     * ones by the time the loop runs.
     */
    public void deleteAllReports()
    {
        assert(isRootUsable());
        
        synchronized (sInternalDiskLock)
        {
            // Java monitors are reentrant, so readReports and deleteReport can take
            // sInternalDiskLock again while this block holds it.
            Set<Report> reports = readReports();
            for (Report report : reports)
            {
                deleteReport(report);
            }
        }
    }

    /**
     * Returns the saved client UUID, or null when the file is missing or unreadable. For example,
     * on a fresh root the open fails with FileNotFoundException, only a debug line is logged, and
     * null comes back.
     */
    public UUID readClientUUID()
    {
        assert(isRootUsable());
        
        synchronized (sInternalDiskLock)
        {
            File UUIDFile = new File(sRootDir, UUID_FILENAME);

            UUID clientUUID = null;
            ObjectInputStream ois = null;

            try
            {
                ois = new ObjectInputStream(new FileInputStream(UUIDFile));
                clientUUID = (UUID) ois.readObject();
            }
            catch (FileNotFoundException fnfe)
            {
                Logging.debug("readClientUUID(): No saved UUID found.");
            }
            catch (IOException ioe)
            {
                Logging.warn("readClientUUID(): IOError: " + ioe.getMessage());
            }
            catch (ClassNotFoundException cnfe)
            {
                String msg = "readClientUUID(): ClassNotFoundException: Something is really, really wrong.";
                Logging.error(msg);
            }
            catch (ClassCastException cce)
            {
                // This is the only failure that deletes the UUID file, so a later writeClientUUID
                // starts from a clean file.
                Logging.warn("readClientUUID(): Unable to cast UUID file to a UUID. Discarding.");
                UUIDFile.delete();
            }
            finally
            {
                if (ois != null)
                {
                    try
                    {
                        ois.close();
                    }
                    catch (IOException e) { }
                }
            }

            return clientUUID;
        }
    }

    /**
     * Serializes the UUID to the fixed file in the root, overwriting any previous value; an
     * IOException is logged and nothing is stored.
     */
    public void writeClientUUID(UUID clientUUID)
    {
        assert(isRootUsable());
        
        synchronized (sInternalDiskLock)
        {
            File UUIDFile = new File(sRootDir, UUID_FILENAME);

            ObjectOutputStream oos = null;
            try
            {
                oos = new ObjectOutputStream(new FileOutputStream(UUIDFile));
                oos.writeObject(clientUUID);
            }
            catch (IOException ioe)
            {
                Logging.error("writeClientUUID(): Couldn't write UUID to disk.");
            }
            finally
            {
                if (oos != null)
                {
                    try
                    {
                        oos.close();
                    }
                    catch (IOException ioe){ }
                }
            }
        }
    }

    /**
     * Takes the limit in bytes; it has no effect until the next cleanReports call.
     */
    public void setDiskUsageLimit(long bytes)
    {
        sAllowableReportBytes = bytes;
        Logging.debug("setDiskUsageLimit: %,d B", bytes);
    }
    
    /**
     * Does nothing; the disk lock is released by the shutdown hook registered in lockRoot.
     */
    public void close()
    {
        // maybe we should wait for the disk to be unlocked...
        // either that or unlock it...
    }


    /**
     * Totals the sizes of all report files and, if the total exceeds sAllowableReportBytes,
     * deletes files oldest first until at least the excess is removed. For example, with the
     * default 10,485,760 limit and files of 6 MiB, 4 MiB and 3 MiB from oldest to newest, the
     * total is 13,631,488 and the excess 3,145,728. Deleting the 6,291,456-byte oldest file drives
     * the remainder below zero, so one file goes and two remain.
     */
    public void cleanReports()
    {
        assert isRootUsable();

        /*
         * Reports are ordered by last modification time, oldest first, so
         * iteration deletes the oldest reports until usage is back under
         * the limit. Equal timestamps never compare as equal, so no file
         * is dropped from the set.
         */

        TreeSet<File> reports = new TreeSet<File>(
                new Comparator<File>()
                {

                    public int compare(File one, File another)
                    {
                        Long oneCreatedAt = one.lastModified();
                        Long anotherCreatedAt = another.lastModified();

                        // For example, two files both modified at 5000 compare as 5000 against
                        // 5001, so compare returns -1.
                        if (oneCreatedAt.equals(anotherCreatedAt))
                        {
                            anotherCreatedAt++;
                        }

                        return oneCreatedAt.compareTo(anotherCreatedAt);
                    }
                } );

        // The monitor is taken inside readReportsFiles and each deleteReport call rather than
        // around the whole cleanup.
        reports.addAll(readReportsFiles());
        long totalReportBytes = 0;

        for (File file : reports) 
        {
            totalReportBytes += file.length();
        }

        // The usage line is logged only when at least one report file exists.
        if (reports.size() > 0)
        {
            Logging.debug( "cleanReports(): Disk usage %,d by %d reports.",
                    totalReportBytes, reports.size() );
        }

        if (totalReportBytes > sAllowableReportBytes)
        {
            Logging.warn("cleanReports(): Maximum disk usage %,d B exceeded %,d B; cleaning.",
                    totalReportBytes, sAllowableReportBytes);

            long toDeleteBytes = totalReportBytes - sAllowableReportBytes;
            Iterator<File> iter = reports.iterator();

            Integer deleted = 0;
            while (iter.hasNext() && toDeleteBytes > 0)
            {
                File file = iter.next();
                // The file is taken out of the set before deletion, so reports.size() in the final
                // log counts only the files that remain.
                iter.remove();
                // The length is read before deleting, because a deleted file reports a length of
                // 0.
                toDeleteBytes -= file.length();
                deleteReport(file.getName());
                deleted++;
            }
            Logging.warn( "cleanReports(): Removed %,d records, for a total " +
                    "of %,d B; %d records remaining.", deleted,
                    totalReportBytes - sAllowableReportBytes, reports.size() );
        }
    }
    
    /**
     * Returns File handles for every entry whose name has the report prefix, for size and age
     * checks without deserializing.
     */
    public Set<File> readReportsFiles()
    {
        Set<File> report_files = new HashSet<File>();
        
        synchronized (sInternalDiskLock)
        {
            assert isRootUsable();

            File[] all_files = sRootDir.listFiles();

            for (File file : all_files)
            {
                if (file.getName().startsWith(REPORT_PREFIX))
                {
                    report_files.add(file);
                }
            }

            return report_files;
        }
    }


	/**
	 * Returns the byte length of the named report file, -1 when it is absent, and throws
	 * CattleStateException when the name matches more than once.
	 */
	public long getReportSize(final String reportFileName) {
		synchronized (sInternalDiskLock)
        {
			long size = -1;
            assert(isRootUsable());

            File[] report_files = sRootDir.listFiles(new FilenameFilter()
            {
                public boolean accept(File directory, String fileName)
                {
                    return fileName.equals(reportFileName);
                }
            });

            if (report_files.length == 0)
            {
                Logging.warn("readReports(): Report disappeared?! %s", reportFileName);
                return size;
            }
            
            if (report_files.length > 1)
            {
                String msg = "readReports(): caught ClassNotFoundException: Something is really, really wrong.";
                Logging.error(msg);
                throw new CattleStateException(msg);
            }
            
            // The length comes from the file system entry, so the file is not opened or
            // deserialized.
            size = report_files[0].length();
            
            return size;
        }
	}
}
