/*
 * Records one detailed HTTP request as a fact of type HTTP2. It holds the URL, resolved IP and
 * host name, status, headers, byte counts and the duration of each phase. The constructor stamps
 * time with the current GMT time; every other field starts null because all the fields are boxed,
 * and is filled through its setter. toJSON takes the parent's JSON and drops the url, taskId and
 * time keys.
 */
package edu.melvatix.dasu.dynamic.drools;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

import java.util.HashMap;

public class FactHttpExtendedProbeResult extends FactProbeResult {
	private static final long serialVersionUID = 1L;
	public String url;
	public Long time;
	public Boolean failed;
	public String error;
	public String ip;
	public String hostname;
	public String obj;
	public Integer status;
	public HashMap<String, String> headers;
	public Long totalTime;
	public Long initTime;
	public Long connectTime;
	public Long sendHeadTime;
	public Long recvHeadTime;
	public Long firstByteTime;
	public Long restOfBytesTime;
	public Integer headBytes;
	public Integer objBytes;

	public FactHttpExtendedProbeResult(String url) {
		super(ProbeType.valueOf("HTTP2"));
		this.url = url;
		this.time = Util.currentGMTTime();
	}
	
	/**
	 * Primitive arguments are autoboxed, so fields set through this and the other long setters are
	 * never null afterwards.
	 */
	public void setTotalTime(long time) {
		this.totalTime = time;	
	}
	public void setConnect(long time) {
		this.connectTime = time;
	}
	public void setSendHead(long time) {
		this.sendHeadTime = time;
	}
	/**
	 * Writes initTime, not time, so the construction timestamp in time is left unchanged.
	 */
	public void setTime(long time) {
		this.initTime = time;
	}
	public void setFailed(Boolean failed) {
		this.failed = failed;
	}
	public void setError(String error) {
		this.error = error;
	}
	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public void setHeadBytes(Integer headBytes) {
		this.headBytes = headBytes;
	}
	public void setObjBytes(Integer objBytes) {
		this.objBytes = objBytes;
	}
	public void setRestOfBytes(Long restOfBytes) {
		this.restOfBytesTime = restOfBytes;
	}
	public void setFirstByte(Long firstByte) {
		this.firstByteTime = firstByte;
	}
	public void setRecvHead(Long recvHead) {
		this.recvHeadTime = recvHead;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setHost(String hostname) {
		this.hostname = hostname;
	}
	public void setObj(String obj) {
		this.obj = obj;
	}
	
	@Override
	public JSONObject toJSON() {
		// Removing a key that is not present leaves the object unchanged, since JSONObject is a
		// HashMap.
		JSONObject json = super.toJSON();
		json.remove("url");
		json.remove("taskId");
		json.remove("time");
		return json;
	}
}
