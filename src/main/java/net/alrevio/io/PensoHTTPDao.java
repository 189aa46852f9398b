package net.alrevio.io;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoGuestAccess;
import net.alrevio.model.PensoLocation;

import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to a Penso web service via HTTP to fetch or upload location data.
 * 
 */

public class PensoHTTPDao {

	/**
	 * State of the last response: get sets all three fields, post sets only responseCode.
	 */
	private int responseCode;
	private String contentType;
	private int contentLength;
	
	public enum Type { XML, SMS };

	/**
	 * Issues a HTTP GET request to a Penso webservice.
	 * 
	 * @param pensoLocation
	 *            the {@link PensoLocation} whose data is to be fetched
	 * @return the answer from the server
	 * @throws MalformedURLException 
	 * @throws IOException
	 * @throws IllegalAccessException
	 */
	public byte[] get(PensoLocation pensoLocation, Type type) throws MalformedURLException, IOException, IllegalAccessException {
		// The get URL resource is a format string filled with six values in fixed order: scale id,
		// scale pin, guest pin, sms or empty, an always-empty fifth value, and true or empty for
		// purging guests.
		Logger logger = LoggerFactory.getLogger(this.getClass());

		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

		byte[] result = null;		
		String urlStr = null;
		
		if (pensoLocation.isGuest()) {

			if (type==Type.XML) {
				urlStr = String.format(resourceMap.getString("http.sync.get.url"), "", "", pensoLocation.getGuestPin(), "", "", "");
			} else if (type==Type.SMS) {
				urlStr = String.format(resourceMap.getString("http.sync.get.url"), "", "", pensoLocation.getGuestPin(), "sms", "", "");
			} else {
				// Type is only checked for guests; an owner request uses the same URL whatever the
				// type.
				throw new IllegalArgumentException("Type must either be XML or SMS.");
			}

		} else {

			urlStr = String.format(
					resourceMap.getString("http.sync.get.url"),
					pensoLocation.getScaleId(),
					pensoLocation.getScalePin(),
					"",
					"", 
					"", 
					pensoLocation.isPurgeGuests().booleanValue() ? "true" : ""
					);

		}
		
		logger.info ("fetching data from: {}", urlStr);
		
		URL url = new URL ( urlStr );
		// Any scheme other than http or https yields a different connection class and is rejected
		// before connecting.
		URLConnection uconn = url.openConnection(); 

		// supports http?
		if ( ! (uconn instanceof HttpURLConnection) ) {
			logger.error("Error: IllegalArgumentException (protocol must be HTTP!)");
			throw new IllegalArgumentException (
				"URL protocol must be HTTP."
			);
		} 

		// set up connection
		HttpURLConnection conn = ( HttpURLConnection ) uconn;
		// Connecting and each read give up after 10 seconds with a SocketTimeoutException instead
		// of blocking.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("User-agent", PensoApp.getApplication().getUserAgent());
		
		// send request
		Long startTime = System.currentTimeMillis();
   		logger.debug ("connecting...");
		conn.connect();

		conn.getHeaderFields();
		// Only 200 returns a body. 403 throws IllegalAccessException, 404 throws
		// FileNotFoundException, and any other status throws IOException, each after
		// disconnecting.
		responseCode = conn.getResponseCode(); 
		String responseMessage = conn.getResponseMessage();
		logger.info ("response code: {} {}", responseCode, responseMessage);
		URL responseURL = conn.getURL();		
		logger.debug ("response url: {} ", responseURL);
		
		contentLength = conn.getContentLength();
   		contentType = conn.getContentType();
   		logger.debug ("content type: {} ", contentType);
		logger.debug ("content length: {} ", contentLength);

		logger.debug ("content encoding: {}", conn.getContentEncoding());
		
		// check if request was successful
		if (responseCode == HttpURLConnection.HTTP_OK) {
	   		logger.debug ("reading stream...");
			InputStream in = conn.getInputStream();
			
			// read the whole content into a byte array
			ByteArrayOutputStream out = new ByteArrayOutputStream( );
			byte[] buffer = new byte[8096];
			// The first pass writes zero bytes because amount starts at 0, and reading stops when
			// read returns -1. The whole body is held in memory.
			try {
				for (int amount = 0; amount != -1; amount = in.read(buffer)) {
					out.write(buffer, 0, amount);
				}
			} catch (IOException e) {
				conn.disconnect();
				throw e;
			} finally {
				in.close();
			}
			
			// result
			result = out.toByteArray();
			
			// clean up
			out.close();
	
			Long stopTime = System.currentTimeMillis();
	
			// use it
			if (result != null) {
		   		logger.debug ("fetched {} Bytes in {} ms", result.length, (stopTime - startTime));
				logger.debug ("content: {}", new String(result));
			} else {
				logger.error ("fetching result is null!");
			}
			
			// clean up
	   		logger.debug ("disconnecting");
			conn.disconnect();
	
			// return content
			return result;
			
		} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {

			// clean up
			conn.disconnect();

			// throw new HTTP exception
			throw new IllegalAccessException (
				resourceMap.getString("HTTP.503.text")
			);				

		}  else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {

			// clean up
			conn.disconnect();
			
			// throw new HTTP exception
			throw new FileNotFoundException ( 
				responseMessage
			);
			
		} else { 
			
			// clean up
			conn.disconnect();
			
			// throw new HTTP exception
			throw new IOException ( 
				resourceMap.getString("HTTP.error.text") +
				" " + responseMessage
			);
			
		}
		
	}

	/**
	 * Gets the HTTP response code from a connection.
	 *
	 * @return the responseCode
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Sets the HTTP response code.
	 *
	 * @param responseCode the responseCode to set
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Issues a HTTP POST request to a Penso webservice.<br/>
	 * Scale id, scale pin, guest code and the gzipped content are sent as multipart form data.
	 * 
	 * @param pensoLocation
	 *            the {@link PensoLocation} to be sent
	 * @return the answer from the server
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws IllegalAccessException
	 */
	public String post(PensoLocation pensoLocation, byte[] content) throws MalformedURLException, IOException, IllegalAccessException {
		Logger logger = LoggerFactory.getLogger(this.getClass());
		
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

		
		DataOutputStream dos = null;
	
		String result = null;
		String urlStr = null;

		// Unlike get, this URL takes no values; scale id, pin and guest code travel in the body.
		urlStr = resourceMap.getString("http.sync.post.url");
		
		logger.debug ("posting data to: {}", urlStr );

		URL url = new URL ( urlStr );
		URLConnection uconn = url.openConnection(); 
	
		// supports http?
		if ( ! (uconn instanceof HttpURLConnection) ) {
			logger.error("Error: IllegalArgumentException (protocol must be HTTP!)");
			throw new IllegalArgumentException (
				"URL protocol must be HTTP."
			);
		} 
	
		// set up connection
		HttpURLConnection conn = ( HttpURLConnection ) uconn;
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("User-agent", PensoApp.getApplication().getUserAgent());
		
		// These settings must come before getOutputStream below, which opens the connection;
		// changing them afterwards fails.
		conn.setDoInput(true); // Allow Inputs
		conn.setDoOutput(true); // Allow Outputs
		conn.setUseCaches(false); // Don't use a Cached Copy
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		// This boundary must equal the one written between the parts.
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + resourceMap.getString("http.sync.post.boundary"));  
		
		dos = new DataOutputStream( conn.getOutputStream() );
		
		// set up posted data
		logger.debug ("content size: {}", content.length );

		// add scaleId and/or scalePin
		if (pensoLocation.getScaleId() != null) {
			// Each part is --boundary, CRLF, its header, a blank line and the value. writeBytes
			// keeps only the low byte of each char, so values must be ASCII.
			dos.writeBytes("--" + resourceMap.getString("http.sync.post.boundary") + "\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"" + resourceMap.getString("http.sync.post.scale.id.name") + "\"" + "\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(pensoLocation.getScaleId().toUpperCase());
			dos.writeBytes("\r\n");
		}
		if (pensoLocation.getScalePin() != null) {
			dos.writeBytes("--" + resourceMap.getString("http.sync.post.boundary") + "\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"" + resourceMap.getString("http.sync.post.scale.pin.name") + "\"" + "\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(pensoLocation.getScalePin().toUpperCase());
			dos.writeBytes("\r\n");
		}

		// add guest code
		PensoGuestAccess pga = pensoLocation.getGuestAccess();
		// Without a guest code the part is left out and only an error is logged; the upload still
		// goes ahead.
		if (pga != null && pga.getCode() != null ) {
			logger.debug("posting guest code: {}", pga.getCode().toUpperCase());
			dos.writeBytes("--" + resourceMap.getString("http.sync.post.boundary") + "\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"" + resourceMap.getString("http.sync.post.guest.code.name") + "\"" + "\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(pga.getCode().toUpperCase());
			dos.writeBytes("\r\n");
		} else {
			logger.error("PensoGuestAccess invalid!");
		}
		
		// content field
		dos.writeBytes("--" + resourceMap.getString("http.sync.post.boundary") + "\r\n");
		// The bytes are sent unchanged and must already be gzipped. The part always carries the
		// name upload.xml.gz.
		dos.writeBytes("Content-Disposition: form-data;name=\"content\";filename=\"upload.xml.gz\"" + "\r\n");
		dos.writeBytes("Content-Type: application/x-gzip;charset=UTF-8" + "\r\n");
		dos.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");
		dos.writeBytes("\r\n");
		dos.write(content);
		dos.writeBytes("\r\n");
		
		// close
		dos.writeBytes("--" + resourceMap.getString("http.sync.post.boundary") + "--\r\n");	

		// send it off
		dos.flush();
		// Closing finishes the body, which ends with the boundary followed by -- after the last
		// part.
		dos.close();

		// send request
		logger.info ("connecting");
		// The output stream already opened the connection, so this call has no further effect.
		conn.connect();
		
		responseCode = conn.getResponseCode(); 
		String responseMessage = conn.getResponseMessage();
		logger.info ("response code: {} {}", responseCode, responseMessage);
		
		// process response
		logger.info ("POST: reading stream...");
		// For a status of 400 or above, getInputStream throws IOException, so errors surface here
		// without a status check. The reader uses the platform default charset.
		InputStreamReader inStream = null;
		try {
			inStream = new InputStreamReader( conn.getInputStream() );
			BufferedReader in = new BufferedReader( inStream );
			StringBuilder sb = new StringBuilder();
			String str;
			// readLine drops line breaks, so a multi-line answer comes back joined without separators.
			while((str = in.readLine() ) != null) {
				sb.append( str );
			}
			result = sb.toString();
		} catch (IOException e) {
			// clean up
			conn.disconnect();
			throw e;
		} finally {
			if (inStream != null) inStream.close();
		}
		logger.info ("POST: result: {}", result);
		
		// clean up
		logger.info ("POST: disconnecting");
		conn.disconnect();

		// return result
		return result;
	
	}

	/**
	 * Gets the content type of the response.
	 *
	 * @return the contentTyp
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Sets the content type of the response.
	 *
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Gets the content length of the response.
	 *
	 * @return the contentLength
	 */
	public int getContentLength() {
		return contentLength;
	}

	/**
	 * Sets the content length of the response.
	 *
	 * @param contentLength the contentLength to set
	 */
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

}
