/*
 * Captures the status code, status line, last Date header value and full body text of an HTTP
 * response in public fields; the constructor reads the body right away.
 */
package jp.co.velnelix.CloudAV;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

final class CloudResponse
{
	public int		statusCode;
	public String	statusLine;
	public String	body;
	public String	date;
	private CloudApiClient owner;
	
	CloudResponse(CloudApiClient owner, HttpResponse httpResponse) throws IOException
	{
		this.owner = owner;
		this.statusCode = httpResponse.getStatusLine().getStatusCode();
		this.statusLine = httpResponse.getStatusLine().toString();
		 
		Header dateHeader = httpResponse.getLastHeader("Date");
		// With no Date header, date is null.
		this.date = dateHeader != null ? dateHeader.getValue() : null;

		this.body = CloudApiClient.readBody(httpResponse);
	}
}
