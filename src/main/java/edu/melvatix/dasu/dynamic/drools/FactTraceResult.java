/*
 * Holds one TRACEROUTE result (source, destination, hop entries, time) as a fact whose setters
 * announce changes through the inherited pcs. Each setter swaps the field first and then fires an
 * event with copies of the old and new values, so listeners get snapshots they cannot change
 * through the fact. setTarget and taskId fire no events. toJSON replaces the superclass's entries
 * value with an array of each TraceEntry's own JSON.
 */
package edu.melvatix.dasu.dynamic.drools;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.TraceEntry;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;

public class FactTraceResult extends FactProbeResult {
	private static final long serialVersionUID = 1L;
	public String source;
	public String dest;
	public ArrayList<TraceEntry> entries;
	/**
	 * Stamped when the object is built; setTimestamp can overwrite it.
	 */
	public long timestamp = Util.currentGMTTime();
	public int destType;

	public FactTraceResult() {
		super(ProbeType.valueOf("TRACEROUTE"));
	}

	public String getSource() {
		return source;
	}

	public String getDest() {
		return dest;
	}

	public ArrayList<TraceEntry> getEntries() {
		return entries;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getDestType() {
		return destType;
	}

	public void setSource(String source) {
		String temp = this.source;
		this.source = source;
		pcs.firePropertyChange("source", temp == null ? null : new String(temp),
				source == null ? null : new String(source));
	}

	public void setDest(String dest) {
		String temp = this.dest;
		this.dest = dest;
		pcs.firePropertyChange("dest", temp == null ? null : new String(temp),
				dest == null ? null : new String(dest));
	}

	public void setEntries(ArrayList<TraceEntry> entries) {
		ArrayList<TraceEntry> temp = this.entries;
		this.entries = entries;
		// The ArrayList copies are shallow: the TraceEntry objects themselves are shared.
		pcs.firePropertyChange("entries", temp == null ? null : new ArrayList<TraceEntry>(temp),
				entries == null ? null : new ArrayList<TraceEntry>(entries));
	}

	public void setTimestamp(long timestamp) {
		Long temp = this.timestamp;
		this.timestamp = timestamp;
		pcs.firePropertyChange("timestamp", new Long(temp), new Long(timestamp));
	}

	public void setDestType(int destType) {
		Integer temp = this.destType;
		this.destType = destType;
		pcs.firePropertyChange("destType", new Integer(temp), new Integer(destType));
	}

	public int taskId = -1;
	public String target;

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTarget() {
		return this.target;
	}

	/**
	 * entries must be non-null here, because the loop walks it to build the replacement array.
	 */
	public JSONObject toJSON() {
		JSONObject jo = super.toJSON();
		jo.remove("entries");
		JSONArray arr = new JSONArray();
		for (TraceEntry te : entries)
			arr.add(te.toJSON());
		jo.put("entries", arr);
		return jo;
	}
	
	
}
