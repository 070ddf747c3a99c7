/*
 * Times an HTTP download for a probe subtask and reports its throughput. probeIp returns null when
 * the module is inactive. It reads optional request headers from the subtask params and checks
 * that the URL ends in a file name. It then hands the URL to fileUrl, which drains the response
 * body while counting bytes, turns the count and elapsed time into seconds and kilobits per
 * second, and reports the resulting fact before returning it. getData fetches a page as one
 * string, optionally replaying a cookie, and main is a standalone check that prints the server's
 * socket address and body length.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.dynamic.drools.FactHttpProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import sun.net.NetworkClient;
import sun.net.www.http.HttpClient;

public class DasuHttpModule extends DasuProbeModule<FactHttpProbeResult>{
	/**
	 * Shared instance, created on the first getInstance call and returned by every later call.
	 */
	private static DasuHttpModule self;
	private final int chunkSize = 1024;
	
	public DasuHttpModule() {
		super("DasuHttpModule",3);
	}
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances; setDaemon(true) is
	 * applied only when the instance is created.
	 */
	public static synchronized DasuHttpModule getInstance() {
		if (self == null) {
			self = new DasuHttpModule();
			self.setDaemon(true);
			return self;
		}
		return self;	
	}

	@Override
	public boolean isIdle() {
		return idle;
	}
	
	
	/**
	 * If anything fails before reporting, ret stays the placeholder holding only the address and
	 * target, and nothing is reported; localFileName appears only in log text.
	 */
	public FactHttpProbeResult fileUrl(String fAddress, String localFileName, Integer taskId, String target, Map<String,String> headers) {
		FactHttpProbeResult ret = new FactHttpProbeResult(fAddress);
		ret.setTarget(target);
		
		URLConnection urlConnection = null;
		 Long startTime=0L;
		  Long endTime=0L;
		  
		InputStream inputStream = null;
		try {
			int bytesWritten = 0;
		
			URL url = new URL(fAddress);
		
			urlConnection = url.openConnection();
			
			// Request properties must be set before the connection opens; without headers the
			// connection is opened implicitly by getInputStream.
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					urlConnection.setRequestProperty(e.getKey(), e.getValue());
				}
				urlConnection.connect();
			}
			
			
			  // With headers the connection is already open here, so the timing excludes connect;
			  // without them it includes it.
			  startTime=Util.currentTimeMillis();
			inputStream = urlConnection.getInputStream();
			
			// drain the response, only counting the bytes received
			byte[] buf = new byte[chunkSize];
			int bytesRead;
			while ((bytesRead = inputStream.read(buf)) != -1) {
					bytesWritten = bytesWritten + bytesRead;
			 }
			
		 	 endTime = Util.currentTimeMillis();
		 	float dldTime = (endTime - startTime)/1000.0f; 
		 	// Example: 2,048,000 bytes in 2000 ms gives dldTime 2.0 and dldRate 2,048,000 × 8 /
		 	// 2.0 / 1024 = 8000.
		 	float dldRate = (bytesWritten*8.0f)/dldTime/1024.0f;
		
			
			 
			ret = new FactHttpProbeResult(fAddress,dldTime,dldRate,bytesWritten, taskId);
			ret.setTarget(target);
			
			reportProbeResult(ret);
			
			 LOGGER.info("HTTP: Downloaded Successfully.");
				LOGGER.info("HTTP: File name:\"" + localFileName
						+ "\"\nNo ofbytes: " + bytesWritten);
				LOGGER.info("HTTP: File Size: "
						+ (bytesWritten / 1024.0f / 1024.0f) + " MB");
				LOGGER.info("HTTP: Dld Time: "
						+ ((endTime - startTime) / 1000.0f) + " seconds");
				Float downloadSpeed = (bytesWritten * 8.0f / ((endTime - startTime) / 1000.0f));
				LOGGER.info("HTTP: Dld Speed: "
						+ (downloadSpeed / 1024.0f) + " kbps");	
		
	}
	catch (Exception e) {
	  // Every exception, whatever its cause, is logged with the same timeout text.
	  LOGGER.info("HTTP: Timeout: "+fAddress);
	}
	finally {
		try {
			if (inputStream != null)
				inputStream.close();
		  } 
		catch (IOException e) {
			  LOGGER.info("HTTP: File not found!: "+localFileName);
		  }
	}
	
	return ret;
	}
		 
	@Override 
	protected FactHttpProbeResult probeIp(ProbeTask.ProbeSubTask pst) {
		if (!isActive()) {
			return null;
		}
		
		Map<String,String> headers= null;
		// The "headers" entry is expected to hold a map of header names to values.
		if (pst.getParams()!=null && pst.getParams().containsKey("headers")) {
			headers = (Map<String,String>) pst.getParams().get("headers");
		}
		
		FactHttpProbeResult ret = new FactHttpProbeResult(pst.getToProbe());
		ret.setTarget(pst.getTarget());
		
		String fileName;
		int slashIndex = pst.getToProbe().lastIndexOf('/');
		int periodIndex = pst.getToProbe().lastIndexOf('.');
		fileName = pst.getToProbe().substring(slashIndex + 1);
		
		if (periodIndex >= 1 && slashIndex >= 0 && slashIndex < pst.getToProbe().length() - 1) {	
			ret = fileUrl(pst.getToProbe(), fileName, pst.getTaskId(), pst.getTarget(), headers);
		} else {
			LOGGER.warning("ERROR: path or file name");
		}
		
		// The subtask is attached on both paths, including when the URL was rejected.
		ret.setPst(pst);
		
		return ret;
	}
	
	/**
	 * Returns the body with line terminators dropped, or null after printing the stack trace on
	 * any failure.
	 */
	public String getData(String urls,boolean setCookie){
		try { 
			URL url = new URL(urls);
			
			HttpURLConnection conn  = null; 
			if (url.getProtocol().equals("https"))
				conn  = (HttpsURLConnection) url.openConnection(); 
			else 
			   conn  = (HttpURLConnection) url.openConnection(); 
			
			if(setCookie)
			{
				// fetch the cookie first, then repeat the request with it
				String cookie = conn.getHeaderField( "Set-Cookie" );
				// That first response is only read for its cookie.
				conn.disconnect();
				if (url.getProtocol().equals("https"))
					conn  = (HttpsURLConnection) url.openConnection(); 
				else 
				   conn  = (HttpURLConnection) url.openConnection(); 
				// The cookie goes on the fresh connection before connect so it is part of the
				// second request.
				conn.setRequestProperty( "Cookie", cookie);
			}
			
			 conn.connect();
			 InputStream inputStream = conn.getInputStream();
			 InputStreamReader inputStreamReader = new InputStreamReader(inputStream);  
			 BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			 String line = null;                  
			 String res = new String();
			 try {
				while((line = bufferedReader.readLine()) != null){  
					res = res.concat(line);
					} 
			 } finally {
				 // Also closes the response stream.
				 bufferedReader.close();
			 }
			
			return res;
			
		} catch (Exception e) { 
				e.printStackTrace(); 
		} 
		return null;
	}

	/**
	 * Standalone check: connects to a fixed URL and prints the server address and the body length.
	 */
	public static void main(String[] args) {
				
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) new URL("http://a57.foxnews.com/www.foxnews.com/ucat/images/121/91/293514_Henderson_Alvarez.jpg").openConnection();
		
		conn.connect();
		
		// reach the connection's internal socket to print the server address
		Field field = conn.getClass().getDeclaredField("http");
        // These field names belong to the JDK's internal HTTP client classes, reached by
        // reflection.
        field.setAccessible(true);

        
        HttpClient httpClient = (HttpClient) field.get(conn);

        
        field = sun.net.NetworkClient.class.getDeclaredField("serverSocket");
        field.setAccessible(true);
        
        
        Socket socket = (Socket) field.get(httpClient);
        
        System.out.println(socket.getInetAddress().getHostAddress());
        
        InputStream inputStream = conn.getInputStream();
		 InputStreamReader inputStreamReader = new InputStreamReader(inputStream);  
		 BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		 String line = null;                  
		 String res = new String();
		while((line = bufferedReader.readLine()) != null){  
			res = res.concat(line);		}
		System.out.println(res.length());
		
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return;
		 
	}
	
	@Override
	public Integer getNumberActiveProbes() {
		// Reports one active probe while the module is busy and zero when idle.
		if(!isIdle()) return 1; return 0;
	}
	
	
}
