/*
 * Holds the outcome of one synchronous send: a success flag, the HTTP status (-1 until a status
 * line is parsed), the parsed JSON reply and any caught exception. toString shows the exception if
 * there is one; otherwise it shows the status and, for a 200, the response.
 */
package edu.melvatix.cs.aqualab.cattle;

import org.json.simple.JSONObject;

public class ReportResult {

	public static int HTTP_STATUS_NEVER_SENT = -1;

	public boolean success = false;
	public int HTTPStatus = HTTP_STATUS_NEVER_SENT;
	public JSONObject response = null;
	public Exception exception;
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("success: ");
		sb.append(success);
		if (exception != null) {
			sb.append(", exception: ");
			sb.append(exception.toString());
		} else {
			sb.append(", HTTP_CODE: ");
			sb.append(HTTPStatus);
			if (HTTPStatus == 200) {
				sb.append(", response: ");
				if (response == null) {
					sb.append("null");
				} else {
					sb.append(response.toString());
				}
			}
		}
		
		return sb.toString();
	}
}
