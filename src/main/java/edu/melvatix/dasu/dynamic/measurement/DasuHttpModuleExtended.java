/*
 * Times one raw HTTP GET over a plain socket and splits the exchange into phases: connect, sending
 * the request, receiving headers, first body byte and the rest. probeIp derives host and path from
 * the URL and builds the request text; subtask params may override ip, port, hostname, obj,
 * userAgent or the whole request. It reads the full response into memory, recording the running
 * byte count and time after each read. Afterward it finds the blank line ending the headers,
 * parses the status and header fields, and maps the header end and body start onto the first read
 * that covered each. main runs one task with an ip override and prints each result as JSON.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.dynamic.drools.FactHttpExtendedProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public class DasuHttpModuleExtended extends DasuProbeModule<FactHttpExtendedProbeResult>{
	/**
	 * Shared instance, created on the first getInstance call and returned by every later call.
	 */
	private static DasuHttpModuleExtended self;
	
	public DasuHttpModuleExtended() {
		super("DasuHttpModuleExtended",1);
	}
	
	public static synchronized DasuHttpModuleExtended getInstance() {
		if (self == null) {
			self = new DasuHttpModuleExtended();
			self.setDaemon(true);
			return self;
		}
		return self;	
	}

	@Override
	public boolean isIdle() {
		return idle;
		
	}
		 
	@Override 
	protected FactHttpExtendedProbeResult probeIp(ProbeTask.ProbeSubTask pst) {
		if (!isActive()) {
			return null;
		}
		
		// Defaults to 80 even for https URLs, since the request is sent without TLS.
		Integer port = 80;
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.8) Gecko/20100806 Firefox/3.6";
		String hostname = pst.getToProbe().replace("http://", "").replace("https://", "").split("/")[0];
		String obj = "";
		
		String[] parts = pst.getToProbe().replace("http://", "").replace("https://", "").split("/");
		
		for (int i = 1; i<parts.length; i++) {
			obj = obj.concat("/"+parts[i]);
		}
		
		String ip = hostname;
		// Unlike the plain HTTP module, params must be non-null here.
		if (pst.getParams().containsKey("ip")) {
			ip = (String) pst.getParams().get("ip");
		}
		if (pst.getParams().containsKey("port")) {
			// The port value must be stored as an Integer, or the cast throws and the probe is
			// marked failed.
			port = (Integer) pst.getParams().get("port");
		}
		if (pst.getParams().containsKey("hostname")) {
			hostname = (String) pst.getParams().get("hostname");
		}
		if (pst.getParams().containsKey("obj")) {
			obj = (String) pst.getParams().get("obj");
		}
		if (pst.getParams().containsKey("userAgent")) {
			userAgent = (String) pst.getParams().get("userAgent");
		}
		
		StringBuilder sb = new StringBuilder();
		// "Connection: close" makes the server end the stream, so the read loop below sees -1 and
		// stops.
		sb.append("GET "+obj+" HTTP/1.1\r\n");
		sb.append("User-Agent: "+userAgent+"\r\n");
		sb.append("Host: "+hostname+"\r\n");
		sb.append("Connection: close\r\n");
		sb.append("Pragma: no-cache\r\n"); 
		sb.append("Cache-Control: no-cache\r\n");
		sb.append("\r\n");
		
		String header = sb.toString();
		// A "header" param replaces the whole request text; hostname, obj and ip are still
		// recorded in the result.
		if (pst.getParams().containsKey("header")) {
			header = (String) pst.getParams().get("header");
		}
		
		FactHttpExtendedProbeResult ret = new FactHttpExtendedProbeResult(hostname);
		ret.setTarget(pst.getTarget());
		ret.setIp(ip);
		ret.setHost(hostname);
		ret.setObj(obj);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Parallel lists: entry i holds the total bytes received after read i and the time that
		// read returned.
		ArrayList<Integer> byteOffsets = new ArrayList<Integer>();
		ArrayList<Long> times = new ArrayList<Long>();
		
		int chunkSize = 2048;
		byte[] buf = new byte[chunkSize];
		int totalBytes = 0;
		int bytes = 0;
		long currentTime = 0;
		long connected;
		long headersSent;
		// Taken before the socket is created, so the connect phase includes any name lookup in new
		// Socket.
		long initTime = System.currentTimeMillis();
		long doneTime;
		 
		// This is plain TCP with no TLS, so ip:port must accept plaintext HTTP. The socket is
		// closed on every path, a failed write or read included.
		try (Socket socket = new Socket(ip, port)) {
			connected = System.currentTimeMillis();
			PrintWriter writer = new PrintWriter(socket.getOutputStream());
			writer.write(header);
			writer.flush();
			headersSent = System.currentTimeMillis();
			
			// record when each chunk arrives to time the response phases
			InputStream inputStream = socket.getInputStream();
			 while ((bytes = inputStream.read(buf)) != -1) {
				 currentTime = System.currentTimeMillis();
				 totalBytes += bytes;
				 baos.write(buf, 0, bytes);
				 byteOffsets.add(totalBytes);
				 times.add(currentTime);
			 }
			 
			 doneTime = System.currentTimeMillis();
			 socket.close();
			 
			 // find the blank line (CRLF CRLF) that ends the headers
			 byte[] wholeThing = baos.toByteArray();
			 boolean found = false;
			 int offset = 0;
			 // Stops at the first CR LF CR LF; offset is the index of its first CR.
			 for (int i = 0; i <= wholeThing.length-4; i++) {
				 if (wholeThing[i] == 13 && 
						 wholeThing[i+1] == 10 && 
						 wholeThing[i+2] == 13 &&
						 wholeThing[i+3] == 10) {
					 found = true;
					 offset = i;
					 break;
				 }
			 }
			 
			 // These three phases are set even when the header cannot be parsed.
			 ret.setTotalTime(doneTime-initTime);
			 ret.setConnect(connected-initTime);
			 ret.setSendHead(headersSent-connected);
			 
			 if (!found) {
				 ret.setTime(initTime);
				 ret.setError("Parse Error: HTTP header not found");
				 ret.setFailed(true);
				 return ret;
			 }
			 
			 
			 ByteArrayOutputStream headerByteArr = new ByteArrayOutputStream();
			 headerByteArr.write(wholeThing, 0, offset);
			 
			 LOGGER.info("HTTP2: header content:\n"+headerByteArr.toString()+"\n\nend header content");
			 
			 // The status is the second token of the status line, so "HTTP/1.1 200 OK" gives 200;
			 // a malformed line throws into the catch and marks the probe failed.
			 String[] headerLines = headerByteArr.toString().split("\\r\\n");
			 String[] resp = headerLines[0].split("\\s+");
			 int status = Integer.parseInt(resp[1]);
			 HashMap<String, String> headers = new HashMap<String, String>();
			 // Lines without a colon are skipped, and a repeated header name keeps its last value.
			 for(int i = 1; i < headerLines.length; i++) {
				 String line = headerLines[i].trim();
				 int index = line.indexOf(":");
				 if (index != -1) {
					 String key = line.substring(0, index);
					 String val = line.substring(index + 1).trim();
					 headers.put(key, val);
				 }
			 }
			 
			 ret.setHeaders(headers);
			 ret.setStatus(status);
			 
			 // Example: offset 200 with reads ending at 150, 300 and 1000 bytes: both 203 and 204
			 // first fall in the 300 read, so firstByte is 0.
			 int endOfHeaders = offset+3;
			 long eohTime = doneTime;
			 
			 
			 for (int i = 0; i < times.size(); i++) {
				 int byteOffset = byteOffsets.get(i);
				 long time = times.get(i);
				 if (byteOffset >= endOfHeaders) {
					 eohTime = time;
					 break;
				 }
			 }
			 
			 // Header phase runs from the request being flushed to the read that reached the
			 // header end.
			 ret.setRecvHead(eohTime-headersSent);
			 
			 int startOfContent = offset+4;
			 long socTime = doneTime;
			 for (int i = 0; i < times.size(); i++) {
				 int byteOffset = byteOffsets.get(i);
				 long time = times.get(i);
				 if (byteOffset >= startOfContent) {
					 socTime = time;
					 break;
				 }
			 }
			 
			 ret.setFirstByte(socTime-eohTime);
			 ret.setRestOfBytes(doneTime-socTime);
			 
			 // The header bytes include the blank line that ends them. Example: 1000 bytes with
			 // offset 200 gives 204 header bytes and 796 object bytes.
			 ret.setObjBytes(wholeThing.length-startOfContent);
			 ret.setHeadBytes(startOfContent);
			 
			
		} catch (Exception e) {
			// Any failure records the exception text and marks the result failed; the socket is
			// still closed by the try block.
			ret.setError(e.toString());
			ret.setFailed(true);
		}
		// Set on success and error paths; the header-parse failure sets it before its early
		// return.
		ret.setTime(initTime);
		return ret;
	}

	/**
	 * Builds a one-URL task with an ip param so the socket targets that address while the Host
	 * header keeps the URL's name.
	 */
	public static void main(String[] args) {
		
		String obj = "http://a57.foxnews.com/www.foxnews.com/ucat/images/121/91/293514_Henderson_Alvarez.jpg";
		
		int id = 9920231;
		
		int taskId = Integer.parseInt(""+id);
		Integer priority = -1;
		long startTime = -1;
		long endTime = -1;
		ArrayList<String> list = new ArrayList<String>();
		list.add(obj);
		
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ip", "23.72.67.153");
		
		ProbeTask task = new ProbeTask(taskId, priority, startTime, endTime, list, ProbeType.HTTP2);
		task.setParams(params);
		
		for (ProbeTask.ProbeSubTask pst : task.getSubTasks()) {
			System.out.println(DasuHttpModuleExtended.getInstance().probeIp(pst).toJSON());
		}
		return;
		
	}
	
	@Override
	public Integer getNumberActiveProbes() {
		// Reports one active probe while the module is busy and zero when idle.
		if(!isIdle()) return 1; return 0;
	}
	
	
}
