package com.ralrazo.webservice;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/****************************************************************************

 Module:      ServiceRequestForwarder
 Description: This module sends a request to the web service,
							processes the response, and returns the result.

 ****************************************************************************/

public class ServiceRequestForwarder
{

	//	Web Service URL

	private static String msServerURI = null;

	/****************************************************************************

	 Method:      ServiceRequestForwarder
	 Description: Constructor.

	 ****************************************************************************/

	public ServiceRequestForwarder (String asServerURI)
	{

		// The URL is held in a static field, so every new instance replaces it for all callers;
		// postRequest always uses whichever URL was set last.
		msServerURI = asServerURI;

	} //							ServiceRequestForwarder

	/****************************************************************************

	 Method:      main
	 Description: This is a test function used to test the post and response
	 functionality.

	 ****************************************************************************/

	static public void main (String[] args)
	{

		// The instance is built only for its side effect of setting the static URL that
		// postRequest reads.
		new ServiceRequestForwarder("http://demo-host.example:80/demo/servlet/demo");
		System.out.println("Amount=" + postRequest("Export", "OP36783", "1", "CRH", "", "", "", ""));

	} //								main

	/****************************************************************************

	 Method:      postRequest
	 Description: Send five parms to the web server. Returns a string as the returned data.

	 ****************************************************************************/

	public static String postRequest (
			String asAction,
			String asElement,
			String asStep,
			String asParm1,
			String asParm2,
			String asParm3,
			String asParm4,
			String asParm5)
	{

		try
		{
			//	Open the url, send a post.

			URL dataURL = new URL (msServerURI);
			// openConnection does not connect yet; the request properties below must be set before
			// getOutputStream is called.
			URLConnection connection = dataURL.openConnection();

			connection.setUseCaches(false);
			// Turning on output makes the connection send a POST instead of a GET.
			connection.setDoOutput(true);

			//	Construct the data.

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);
			// The body is built in memory first so its byte count is known for Content-Length
			// before anything is sent.
			PrintWriter out = new PrintWriter(byteStream, true);

			StringBuffer postData = new StringBuffer();
			// Each value is URL-encoded as UTF-8; a null argument makes encode throw, which the
			// IOException handler below does not catch.
			postData.append("A=" + URLEncoder.encode(asAction, "UTF-8"));
			postData.append("&ELM=" + URLEncoder.encode(asElement, "UTF-8"));
			postData.append("&S=" + URLEncoder.encode(asStep, "UTF-8"));
			postData.append("&Parm1=" + URLEncoder.encode(asParm1, "UTF-8"));
			postData.append("&Parm2=" + URLEncoder.encode(asParm2, "UTF-8"));
			postData.append("&Parm3=" + URLEncoder.encode(asParm3, "UTF-8"));
			postData.append("&Parm4=" + URLEncoder.encode(asParm4, "UTF-8"));
			postData.append("&Parm5=" + URLEncoder.encode(asParm5, "UTF-8"));
			postData.append("&id=" + URLEncoder.encode("webuser", "UTF-8"));
			postData.append("&pwd=" + URLEncoder.encode("PASSWORD_PLACEHOLDER", "UTF-8"));

			//	Send the data.

			out.print(postData);
			out.flush();

			//	Write the request to the stream.

			String lsOutput = String.valueOf(byteStream.size());

			// The length is the byte count after encoding, e.g. "A=Export" gives 8, not a
			// character count of the raw values.
			connection.setRequestProperty("Content-Length", lsOutput);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// Writing the body here happens after the headers are set; setting headers after this
			// point would fail.
			byteStream.writeTo(connection.getOutputStream());

			//	Process the data returned from the web server.

			BufferedReader in = new BufferedReader(
					new InputStreamReader(
							connection.getInputStream()));

			//	For now, we only care about the first line, which represents the
			//	success/failure.  Everything else is ignored.

			String lsLine = "";

			// Only the first response line is read; an empty response body gives "" rather than
			// "ERROR".
			if ((lsLine = in.readLine()) == null)
			{
				return ("");
			}

			//	Return the string returned from the web server.

			return lsLine;

		} catch (IOException ioe)
		{
			System.out.println("IOException: " + ioe);
		}
		// Reached only after an IOException, so callers see "ERROR" both for I/O failures and for
		// a server that sends that exact line.
		return ("ERROR");

	} //								postRequest

} //								ServiceRequestForwarder
