/*
 * Sends a map of string fields as a multipart/form-data POST and returns the response body as one
 * string. Connection setup matches the reader: resource-map timeouts, redirects and the
 * application user agent. The whole request body is written and closed before the response is
 * read. The connection is disconnected in a finally block once the body has been read or reading
 * has failed.
 */
package net.alrevio.io;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import net.alrevio.PensoApp;

import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoHttpWriter {
	public PensoHttpWriter() {

	}

	/**
	 * Submit a POST request
	 * @param url http address to submit answer to
	 * @param params params to send
	 * @return response string
	 */
	public String write(URL url, Map<String, String> params) throws IOException {
		// obtain needed objects
		Logger logger = LoggerFactory.getLogger(this.getClass());
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

		
		DataOutputStream dos = null;
		String result = null;


		URLConnection urlconn = url.openConnection();

		/* check if HTTP protocol */
		if ( ! (urlconn instanceof HttpURLConnection) ) {
			logger.error("Error: IllegalArgumentException (protocol must be HTTP!)");
			throw new IllegalArgumentException("URL protocol must be HTTP.");
		}


		/* default conn settings */
		HttpURLConnection conn = (HttpURLConnection) urlconn;
		conn.setConnectTimeout(resourceMap.getInteger("http.connect.timeout"));
		conn.setReadTimeout(resourceMap.getInteger("http.read.timeout"));
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("User-agent", PensoApp.getApplication().getUserAgent());

		
		/* special conn settings */
		conn.setDoInput(true);
		// setDoOutput must be true before getOutputStream is called, otherwise HttpURLConnection
		// refuses to hand out a request body stream.
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		// The boundary is looked up again for every delimiter below and must be the same each
		// time. It also must not occur inside any field value, or the server will split the body
		// wrongly.
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ resourceMap.getString("http.post.boundary"));

		// send the params
		dos = new DataOutputStream(conn.getOutputStream());
		// Each entry becomes one part: a delimiter line, a Content-Disposition line with the key,
		// a blank line, the value and CRLF. For example, {a=1} with boundary B gives "--B",
		// "Content-Disposition: form-data;name=\"a\"", "", "1", then "--B--".
		for (Map.Entry<String, String> element : params.entrySet()) {
			dos.writeBytes("--" + resourceMap.getString("http.post.boundary") + "\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"" + element.getKey() + "\""
					+ "\r\n");
			dos.writeBytes("\r\n");
			// writeBytes keeps only the low byte of each char, so values come through intact only
			// for characters in the single-byte range.
			dos.writeBytes(element.getValue());
			dos.writeBytes("\r\n");
		}
		dos.writeBytes("--" + resourceMap.getString("http.post.boundary") + "--\r\n");
		dos.flush();
		dos.close();

		// connect
		conn.connect();
		
		// get response code
		int responseCode = conn.getResponseCode();
		String responseMessage = conn.getResponseMessage();
		logger.info("POST response code: {} {}", responseCode, responseMessage);
		
		// get response data
		logger.debug("POST: reading stream...");
		InputStreamReader inStream = null;
		try {
		// getInputStream throws an IOException for 4xx and 5xx statuses, so error responses
		// surface as exceptions. The finally block still disconnects.
		inStream = new InputStreamReader(conn.getInputStream());
		BufferedReader in = new BufferedReader(inStream);
		StringBuilder sb = new StringBuilder();
		String str;
		// readLine strips line terminators, so a response of "a\nb" is returned as "ab".
		while((str = in.readLine()) != null)
		{
		  sb.append(str);
		}
		result = sb.toString();

		logger.info("POST: result: {}", result);
		} finally {
		if (inStream != null) inStream.close();
		logger.info("POST: disconnecting");
		conn.disconnect();
		}

		return result;
	}
}
