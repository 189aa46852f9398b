/*
 * Downloads an HTTP resource into a byte array. The method opens a connection and rejects any URL
 * that does not yield an HttpURLConnection. It applies timeouts from the resource map, turns on
 * redirects and sets the application user agent, then reads the status and headers. A 200 response
 * has its whole body buffered in memory; 500, 403, 404 and any other status each become their own
 * exception type with a localized message. Each status branch disconnects before it returns or
 * throws.
 */
package net.alrevio.io;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoGuestAccess;

import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoHttpReader {
	/**
	 * Read bytes from given HTTP url.
	 * @param url URL to fetch data from
	 * @return byte array if all is ok
	 * @throws IllegalArgumentException if url does not contain HTTP:// protocol
	 * @throws IllegalAccessException if HTTP access is denied
	 * @throws IOException otherwise
	 */
	public byte[] read(URL url) throws IllegalArgumentException, IllegalAccessException, IOException {
		// get needed helper objects
		Logger logger = LoggerFactory.getLogger(PensoGuestAccess.class);
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

		// Opening does not contact the server yet; the connection class depends on the URL scheme,
		// and https yields a subclass of HttpURLConnection, so it passes the check below.
		URLConnection uconn = url.openConnection();
        
		if (!(uconn instanceof HttpURLConnection)) {
			logger.error("Error: protocol must be HTTP!");
			throw new IllegalArgumentException("Protocol must be HTTP");
		}

		HttpURLConnection conn = (HttpURLConnection) uconn;

		// some args
		conn.setConnectTimeout(resourceMap.getInteger("http.connect.timeout"));
		conn.setReadTimeout(resourceMap.getInteger("http.read.timeout"));
		// Redirects are followed automatically, so the response code and the URL read below
		// describe the final hop, not the first request.
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("User-agent", PensoApp.getApplication().getUserAgent());

		// log times...
		Long startTime = System.currentTimeMillis();
		
		// fetch data...
		logger.debug("connecting...");
		conn.connect();
		
		// Reading the header fields forces the request to be sent and the response headers to be
		// parsed before the status and content values are queried.
		conn.getHeaderFields();

		// resource might have moved to different url, check response code
		int responseCode = conn.getResponseCode();
		String responseMessage = conn.getResponseMessage();
		logger.debug("response code: {} {}", responseCode, responseMessage);
		URL responseURL = conn.getURL();
		logger.debug("response url: {} ", responseURL);
		
		// get content and content length
		int contentLength = conn.getContentLength();
		String contentType = conn.getContentType();
		logger.debug("content type: {} ", contentType);
		logger.debug("content length: {} ", contentLength);
		logger.debug("content encoding: {}", conn.getContentEncoding());

		// Only exactly 200 counts as success; another 2xx such as 204 falls through to the generic
		// error branch at the end.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			logger.debug("reading stream...");
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8096];
			int amount = 0;
			try {
				// Each pass writes the chunk from the previous read before reading the next one.
				// The initial amount of 0 makes the first write a no-op, and -1 ends the loop
				// before it could be used as a length.
				while (amount != -1) {
					out.write(buffer, 0, amount);
					amount = in.read(buffer);

				}
			} catch (IOException e) {
				// A failed read drops the connection and rethrows the original exception; the
				// finally block still closes the input stream.
				conn.disconnect();
				throw e;
			} finally {
				in.close();
			}
			byte[] result = out.toByteArray();
			out.close();

			Long stopTime = System.currentTimeMillis();
			if (result != null) {
				// Elapsed time is measured from before connect, so it includes connecting and
				// header handling, not just the body transfer.
				logger.debug("fetched {} Bytes in {} ms", result.length, stopTime - startTime);
				logger.debug("disconnecting");
				conn.disconnect();
				return result;
			} else {
				logger.error("fetching result is null!");
				throw new IOException("Result is null");
			}
		} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			conn.disconnect();
			throw new IOException(resourceMap.getString("http.response.500.text"));
		} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
			conn.disconnect();
			throw new IllegalAccessException(resourceMap.getString("http.response.403.text"));
		} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
			conn.disconnect();
			throw new FileNotFoundException(resourceMap.getString("http.response.404.text"));
		} else {
			conn.disconnect();
			// The status message is passed as the format argument, so an unexpected status such as
			// 503 reports the server's own reason text.
			throw new IOException(resourceMap.getString("http.response.error.text", responseMessage));
		}
	}
}
