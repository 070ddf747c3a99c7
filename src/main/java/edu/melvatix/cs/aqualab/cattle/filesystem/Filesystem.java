/*
 * Storage of serialized reports and the client UUID under one root directory, with a byte limit
 * that cleanReports enforces. setRoot prepares the root that the read, write and delete methods
 * then use.
 */
package edu.melvatix.cs.aqualab.cattle.filesystem;

import edu.melvatix.cs.aqualab.cattle.Report;

import java.util.Set;
import java.util.UUID;

public interface Filesystem
{      
    String mkFilename(Report report);
    boolean isRootUsable();
    void setRoot(String root);
    
    Set<Report> readReports();
    Report readReport(String reportName);
    void writeReport(Report report);
    void deleteReport(Report report);
    void deleteAllReports();
    
    UUID readClientUUID();
    void writeClientUUID(UUID clientUUID);
    
    void setDiskUsageLimit(long bytes);
    
    void close();

    void cleanReports();
    
    Set<String> readReportsNames();

    long getReportSize(String reportFileName);
}
