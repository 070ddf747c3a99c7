/*
 * Holds one browser probe measurement as a fact tagged with the BROWSER probe type. The three
 * constructors fill progressively more fields, from just the URL up to every value. Numeric fields
 * keep -1 when a constructor does not supply them, and string fields start empty. The public
 * fields can be read and written directly as well as through the accessors.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;

public class FactBrowserProbeResult extends FactProbeResult {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Fields are public, so rule code and callers may change them without going through the
	 * setters, and no accessor checks or converts a value.
	 */
	public String url 									= null;
	public int taskId 									= -1;
	public long timestamp 							= -1;
	public boolean error 								= false;
	public String browserType						= "";
	/**
	 * The rendering times are stored exactly as passed in; nothing in this class checks their
	 * order, sign or unit.
	 */
	public long renderingTime1stNoJs	= -1;
	public long renderingTime2ndNoJs	= -1;
	public long renderingTime3rdWithJs= -1;
	public String interfaceName 		= "";
	/**
	 * Unlike interfaceName, this field has no initializer, so it stays null unless the full
	 * constructor or setInterfaceType sets it.
	 */
	public String interfaceType;


	public FactBrowserProbeResult(String url) {
		// Every constructor resolves the same probe type by its name string, so all instances
		// report BROWSER whatever their other fields hold.
		super(ProbeType.valueOf("BROWSER"));
		this.url = url;
	}

	/**
	 * Leaves timestamp and all three rendering times at -1 and browserType empty.
	 */
	public FactBrowserProbeResult(String url, int taskId) {
		super(ProbeType.valueOf("BROWSER"));
		this.url = url;
		this.taskId = taskId;
	}

	// sequenceNumber is accepted but not stored
	public FactBrowserProbeResult(String url, int taskId, long timestamp, String interfaceName, String interfaceType, 
			String browserType, int sequenceNumber, long renderingTime1stNoJs, 
			long renderingTime2ndNoJs, long renderingTime3rdWithJs, boolean error) {
		
		// Each field is overwritten here, so a null interfaceName or browserType replaces the
		// empty-string defaults.
		super(ProbeType.valueOf("BROWSER"));
		this.url 										= url;
		this.taskId 								= taskId;
		this.timestamp 							= timestamp;
		this.interfaceName 					= interfaceName;
		this.interfaceType					= interfaceType;
		this.error 									= error;
		this.browserType 						= browserType;
		this.renderingTime1stNoJs 	= renderingTime1stNoJs;
		this.renderingTime2ndNoJs 	= renderingTime2ndNoJs;
		this.renderingTime3rdWithJs	= renderingTime3rdWithJs;
	}

	// Getters
	public String getUrl() {
		return this.url;
	}

	public int getTaskId() {
		return this.taskId;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public boolean isError() {
		return error;
	}	

	// Setters
	public void setUrl(String url) {
		this.url = url;
	}

	public void setTaskId(int id) {
		this.taskId = id;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	// Setters/getters
	public String getBrowserType() {
		return browserType;
	}

	public void setBrowserType(String browserType) {
		this.browserType = browserType;
	}

	/**
	 * Reads the same field that setRenderingTime1stNoJs writes.
	 */
	public long getrenderingTime1stNoJs() {
		return renderingTime1stNoJs;
	}

	public void setRenderingTime1stNoJs(long renderingTime1stNoJs) {
		this.renderingTime1stNoJs = renderingTime1stNoJs;
	}

	public long getRenderingTime2ndNoJs() {
		return renderingTime2ndNoJs;
	}

	public void setRenderingTime2ndNoJs(long renderingTime2ndNoJs) {
		this.renderingTime2ndNoJs = renderingTime2ndNoJs;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}	

	public String getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(String interfaceType) {
		this.interfaceType = interfaceType;
	}	

	public long getRenderingTime3rdWithJs() {
		return renderingTime3rdWithJs;
	}

	/**
	 * Whatever the parameter is called, this writes the with-JavaScript rendering time.
	 */
	public void setRenderingTime3rdWithJs(long renderingTime3rd) {
		this.renderingTime3rdWithJs = renderingTime3rd;
	}
}
