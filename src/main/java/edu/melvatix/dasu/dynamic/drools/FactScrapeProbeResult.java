/*
 * Carries the result of one SCRAPE probe of a tracker for a hash as a fact object. The
 * four-argument constructor builds a failed result: error is true, and only the identity fields
 * and creation time are filled, while counts stay -1 and lists stay empty. The full constructor
 * stores the peer lists and counts it is given, keeping the caller's list objects rather than
 * copies. The accessors read and write the public fields directly and fire no change events.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FactScrapeProbeResult extends FactProbeResult {
	private static final long serialVersionUID = 1L;
	// hash of torrent file
	public String hash = null;
	public String type = null;
	public String tracker = null;
	/**
	 * timeToWait stays -1 until a value is given; time is set from Util.currentGMTTime in both
	 * constructors.
	 */
	public long timeToWait = -1, time;
	public int taskId = -1;
	public boolean error = false;
	public List<String> ips = new ArrayList<String>();
	public List<Integer> ports = new ArrayList<Integer>();
	public List<Integer> udpPorts = new ArrayList<Integer>();
	public List<Boolean> isSeeds = new ArrayList<Boolean>();
	/**
	 * On the error path these remain -1, which tells a failed scrape apart from one that returned
	 * zero peers.
	 */
	public int numSeeds = -1;
	public int numLeechers = -1;

	public FactScrapeProbeResult(String hash, String type, int taskId,
			String trackerUrl) {
		super(ProbeType.valueOf("SCRAPE"));
		this.hash = hash;
		this.time = Util.currentGMTTime();
		this.type = type;
		this.taskId = taskId;
		this.tracker = trackerUrl;
		// Only this constructor marks the result as failed; the full one leaves error false.
		this.error = true;
	}

	public FactScrapeProbeResult(String hash, String type, long timeToWait,
			int taskId, List<String> ips, List<Integer> ports,
			List<Integer> udpPorts, List<Boolean> isSeeds, int numSeeds,
			int numLeechers, String trackerUrl) {
		super(ProbeType.valueOf("SCRAPE"));
		this.hash = hash;
		this.timeToWait = timeToWait;
		this.taskId = taskId;
		this.type = type;
		this.time = Util.currentGMTTime();
		this.ips = ips;
		this.ports = ports;
		this.udpPorts = udpPorts;
		this.isSeeds = isSeeds;
		this.numSeeds = numSeeds;
		this.numLeechers = numLeechers;
		this.tracker = trackerUrl;
	}

	public String getHash() {
		return hash;
	}

	public ProbeType getProbeType() {
		return probeType;
	}

	public String getType() {
		return type;
	}

	public long getTimeToWait() {
		return timeToWait;
	}

	public int getTaskId() {
		return taskId;
	}

	public boolean isError() {
		return error;
	}

	public List<String> getIps() {
		return ips;
	}

	public List<Integer> getPorts() {
		return ports;
	}

	public long getTime() {
		return time;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setProbeType(ProbeType probeType) {
		this.probeType = probeType;
	}

	/**
	 * Assigns type, the same as setType.
	 */
	public void getType(String type) {
		this.type = type;
	}

	/**
	 * The int and long overloads both just store the wait.
	 */
	public void setTimeToWait(int timeToWait) {
		this.timeToWait = timeToWait;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setIps(List<String> ips) {
		this.ips = ips;
	}

	public void setPorts(List<Integer> ports) {
		this.ports = ports;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getTracker() {
		return tracker;
	}

	public List<Integer> getUdpPorts() {
		return udpPorts;
	}

	public List<Boolean> getIsSeeds() {
		return isSeeds;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTracker(String tracker) {
		this.tracker = tracker;
	}

	public void setUdpPorts(List<Integer> udpPorts) {
		this.udpPorts = udpPorts;
	}

	public void setIsSeeds(List<Boolean> isSeeds) {
		this.isSeeds = isSeeds;
	}

	public int getNumSeeds() {
		return numSeeds;
	}

	public int getNumLeechers() {
		return numLeechers;
	}

	public void setTimeToWait(long timeToWait) {
		this.timeToWait = timeToWait;
	}

	public void setNumSeeds(int numSeeds) {
		this.numSeeds = numSeeds;
	}

	public void setNumLeechers(int numLeechers) {
		this.numLeechers = numLeechers;
	}

}
