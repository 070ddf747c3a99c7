/*
 * Holds one HTTP download measurement as a fact of type HTTP: the URL, duration, speed, byte count
 * and task id. Both constructors set time to the current GMT time, and the URL-only constructor
 * leaves every numeric measure at -1. toJSON strips url, taskId and time from the parent's JSON.
 */
package edu.melvatix.dasu.dynamic.drools;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

public class FactHttpProbeResult extends FactProbeResult {
	private static final long serialVersionUID = 1L;

	public String url = null;
	public double downloadDuration = -1;
	public double downloadSpeed = -1;
	public int noBytes = -1;
	public int taskId = -1;
	public long time;
	public boolean error = false;

	public FactHttpProbeResult(String url) {
		super(ProbeType.valueOf("HTTP"));
		this.url = url;
		this.time = Util.currentGMTTime();
	}

	/**
	 * Speed is stored as given and is not derived from noBytes and the duration.
	 */
	public FactHttpProbeResult(String url, double dldDuration, double dldSpeed, int noBytes, int taskId) {
		super(ProbeType.valueOf("HTTP"));
		this.url = url;
		this.downloadDuration = dldDuration;
		this.downloadSpeed = dldSpeed;
		this.noBytes = noBytes;
		this.taskId = taskId;
		this.time = Util.currentGMTTime();
	}
	
	//getters

	public String getUrl() {
		return this.url;
	}

	public double getDownloadDuration() {
		return this.downloadDuration;
	}

	public double getDownloadSpeed() {
		return this.downloadSpeed;

	}

	public int getNoBytes() {
		return this.noBytes;
	}
	
	public int getTaskId() {
		return this.taskId;
	}

	public long getTime() {
		return time;
	}
	
	public boolean isError() {
		return error;
	}

	//setters

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDownloadDuration(double downloadDuration) {
		this.downloadDuration = downloadDuration;
	}

	public void setDownloadSpeed(double downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}
	
	public void setNoBytes(int noBytes) {
		this.noBytes = noBytes;
	}

	public void setTaskId(int id) {
		this.taskId = id;
	}
	
	/**
	 * Replaces the time stamped at construction.
	 */
	public void setTime(long time) {
		this.time = time;
	}
	
	public void setError(boolean error) {
		this.error = error;
	}
	
	@Override
	public JSONObject toJSON() {
		// As in the extended HTTP result, these keys are dropped from the parent's JSON, and
		// removing an absent key has no effect.
		JSONObject json = super.toJSON();
		json.remove("url");
		json.remove("taskId");
		json.remove("time");
		return json;
	}

}
