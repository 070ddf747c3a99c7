/*
 * Captures the result of one DNS lookup as a fact of type DNS: the server, the name looked up,
 * options, type, timings and the response. The response Message is copied section by section into
 * the inner MessageSerializable, which implements Serializable and backs every section read. The
 * constructor builds that wrapper first and then derives simpleResponse from its answer section,
 * so the two steps must stay in that order. The failed and timeout flags start false and change
 * only through their setters.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.xbill.DNS.Message;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class FactDnsProbeResult extends FactProbeResult {

	private static final long serialVersionUID = 1L;

	public String server = null;
	public String toLookup = null;
	public String options = null;
	/**
	 * requestTime and responseTime are boxed Long values that start at -1, and the constructor or
	 * setters can replace them with null.
	 */
	public Long requestTime = Long.valueOf(-1L);
	public String type = null;
	/**
	 * Set only by the constructor or the setResponse overloads; getResponse and readMessage both
	 * return this same object.
	 */
	private MessageSerializable response = null;
	public Long responseTime = Long.valueOf(-1L);
	public int taskId = -1;
	public String simpleResponse = null;
	public boolean failed = false;
	public boolean timeout = false;
	/**
	 * A non-static inner class, so each instance holds a reference to its enclosing
	 * FactDnsProbeResult, and serializing the wrapper also serializes that outer object.
	 */
	public class MessageSerializable implements Cloneable, Serializable {
		private static final long serialVersionUID = 2L;
		
		/**
		 * List position equals the section number, so get(Section.ANSWER) returns the answer
		 * section.
		 */
		private List<Record[]> sectionsRecord = new LinkedList<Record[]>();
		private List<RRset[]> sectionsRRSets = new LinkedList<RRset[]>();

		/**
		 * Returned in place of a null section so callers can loop without null checks.
		 */
		private Record[] emptyRecordArray = new Record[0];
		private RRset[] emptyRRsetArray = new RRset[0];
		
		public MessageSerializable(Message msg) {
			// Copies sections 0 to 3 (question, answer, authority, additional in dnsjava). A null
			// Message throws NullPointerException here, so the outer constructor and
			// setResponse(Message) need a non-null response.
			for (int i = 0; i <= 3; i++) {
				sectionsRecord.add(i, msg.getSectionArray(i));
				sectionsRRSets.add(i, msg.getSectionRRsets(i));
			}
		}

		/**
		 * An index outside 0 to 3 throws IndexOutOfBoundsException from the list.
		 */
		public Record[] getSectionArray(int index) {
			if (sectionsRecord.get(index) == null) {
				return emptyRecordArray;
			} else {
				return sectionsRecord.get(index);
			}
		}
		
		public RRset[] getSectionRRsets(int index) {
			if (sectionsRRSets.get(index) == null) {
				return emptyRRsetArray;
			} else {
				return sectionsRRSets.get(index);
			}
		}
		
		/**
		 * Writes a header line, then each record's toString followed by a carriage return. Two
		 * answer records give three lines; an empty section gives only the header.
		 */
		public String getAnswer() {
			StringBuilder sb = new StringBuilder();
			sb.append(";;ANSWER SECTION:\r");
			for (int i = 0; i < this.getSectionArray(Section.ANSWER).length; i++) {
				sb.append(this.getSectionArray(Section.ANSWER)[i].toString() + "\r");
			}
			return sb.toString();
		}

		/**
		 * Uses the same line format as getAnswer.
		 */
		public String getQuestion() {
			StringBuilder sb = new StringBuilder();
			sb.append(";;QUESTION SECTION:\r");
			for (int i = 0; i < this.getSectionArray(Section.QUESTION).length; i++) {
				sb.append(this.getSectionArray(Section.QUESTION)[i].toString() + "\r");
			}
			return sb.toString();
		}

		public String getAdditional() {
			StringBuilder sb = new StringBuilder();
			sb.append(";;ADDITIONAL SECTION:\r");
			for (int i = 0; i < this.getSectionArray(Section.ADDITIONAL).length; i++) {
				sb.append(this.getSectionArray(Section.ADDITIONAL)[i].toString() + "\r");
			}
			return sb.toString();
		}

		public String getAuthority() {
			StringBuilder sb = new StringBuilder();
			sb.append(";;AUTHORITY SECTION:\r");
			for (int i = 0; i < this.getSectionArray(Section.AUTHORITY).length; i++) {
				sb.append(this.getSectionArray(Section.AUTHORITY)[i].toString() + "\r");
			}
			return sb.toString();
		}

	}

	public FactDnsProbeResult(String server, String toLookup, String options, Long requestTime, 
			Message response, Long responseTime, String type, int taskId) {
		super(ProbeType.valueOf("DNS"));
		this.server = server;
		this.toLookup = toLookup;
		this.options = options;
		this.requestTime = requestTime;
		this.response = new MessageSerializable(response);
		this.responseTime = responseTime;
		this.type = type;
		this.taskId = taskId;
		// Must run after response is assigned; otherwise simpleResponse would come from a null
		// response and always be "".
		this.simpleResponse = this.getSimpleResponse();
	}

	public MessageSerializable getResponse() {
		return this.response;
	}

	// Address of the first A record in the answer section, or "" if none
	public String getSimpleResponse() {
		if (response != null) {
			try {

				// Records of other types, such as CNAME, are skipped, so an answer holding only a
				// CNAME yields "".
				for (Record rec : response.getSectionArray(Section.ANSWER)) {

					if (rec.getType() == Type.A) {
						return rec.rdataToString();
					}	
				}
				return "";
			} catch (Exception e) {
				return "";
			}

		}	else {
			return "";
		}
	}

	/**
	 * Throws NullPointerException if response was set to null through
	 * setResponse(MessageSerializable).
	 */
	public Record[] readSection(int section) {
		return this.response.getSectionArray(section);
	}

	public String getOptions() {
		return options;
	}

	public MessageSerializable readMessage() {
		return this.response;
	}

	/**
	 * Neither overload recomputes simpleResponse, which keeps the value derived from the earlier
	 * response unless setSimpleResponse is called.
	 */
	public void setResponse(MessageSerializable response) {
		this.response = response;
	}

	public void setResponse(Message response) {
		this.response = new MessageSerializable(response);
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public Long getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Long requestTime) {
		this.requestTime = requestTime;
	}

	public Long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(Long responseTime) {
		this.responseTime = responseTime;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getToLookup() {	
		return this.toLookup;	
	}

	public void setToLookup(String toLookup) {
		this.toLookup = toLookup;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public void setSimpleResponse(String simpleResponse) {
		this.simpleResponse = simpleResponse;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public boolean isTimeout() {
		return timeout;
	}

	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

}
