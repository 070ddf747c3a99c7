/*
 * A serializable report that holds a JSON payload, where it is bound (host, port, project,
 * dataset), a random UUID that identifies it, and counts of send attempts. Equality and hashing
 * use only the UUID, so two reports with the same payload stay distinct. Host and port start unset
 * (null and -1) and project may be null; ReportManager fills these from its defaults when sending
 * and updates the attempt fields after each synchronous try. getBody serializes whatever JSON
 * object the report holds at that moment.
 */
package edu.melvatix.cs.aqualab.cattle;

import org.json.simple.JSONObject;
import edu.melvatix.cs.aqualab.cattle.logging.Format;
import edu.melvatix.cs.aqualab.cattle.logging.Logging;

import java.io.Serializable;
import java.util.UUID;

public class Report implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A null host and a port of -1 mean unset; the manager swaps in its init defaults at send
     * time.
     */
    protected String mHost = null;
    protected int mPort = -1;
    protected String mProject = null;
    protected String mDataset;
    protected JSONObject mBeef = new JSONObject();
    /**
     * ReportManager.send() replaces this with a new UUID when the same object is queued a second
     * time.
     */
    protected UUID mUUID = UUID.randomUUID();
    protected long createdAt = System.currentTimeMillis();
    /**
     * Set by the first send(); after that, each send() gives the report a new UUID and creation
     * time.
     */
    protected boolean mPreviouslyAsyncSent = false;
    /**
     * Time in milliseconds of the last synchronous attempt; it and attempts are updated in a
     * finally block, so failures count too.
     */
    protected long last_attempt = 0;
    protected int attempts = 0;

    public Report(String dataset) {
        this.mDataset = dataset;
        Logging.debug("Initialized: %s", this.toString());
    }

    public Report(String project, String dataset) {
        this.mProject = project;
        this.mDataset = dataset;
        Logging.debug("Report(): %s... pointed at %s/%s",
                        mUUID.toString().substring(0, 6), project, dataset);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof Report)) {
            return false;
        }
        final Report otherReport = (Report) other;
        // Payload and destination are ignored, so editing a report never changes its place in a
        // set or map.
        return mUUID.equals(otherReport.mUUID);
    }

    @Override
    public int hashCode() {
        return mUUID.hashCode();
    }

    @Override
    public String toString() {
        long age = System.currentTimeMillis() - createdAt;

        StringBuilder sb = new StringBuilder();

        sb.append("<Report ");
        // Five hex characters, e.g. "3f2a9" for a UUID starting 3f2a9c, are enough to tell reports
        // apart in logs.
        sb.append(mUUID.toString().substring(0, 5));
        sb.append("... (");
        sb.append(Format.approximateFamiliarInterval(age));
        sb.append(" old, attempted ");
        sb.append(String.valueOf(attempts));
        sb.append(" times) facing ");
        sb.append(mHost);
        sb.append(":");
        sb.append(String.valueOf(mPort));
        sb.append("/");
        sb.append(mProject);
        sb.append("/");
        sb.append(mDataset);
        sb.append(">");

        return sb.toString();
    }

    public JSONObject getJSONObject() {
        return mBeef;
    }

    public void setJSONObject(JSONObject freshmeat) {
        // Replaces the payload object itself; autokeys added later go into this new object.
        mBeef = freshmeat;
    }

    public String getBody() {
        return mBeef.toJSONString();
    }

    public UUID getUuid() {
        return mUUID;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
