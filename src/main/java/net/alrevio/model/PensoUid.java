/*
 * Produces and retrieves a 32-character hex identifier. generate hashes the current millisecond
 * timestamp with MD5, or uses 16 random bytes when that digest is unavailable, and stores the
 * result in the field that get returns; get yields null until generate has run. fetch does not
 * touch that field: it builds a user-agent and request URL from the application's resource map,
 * performs one HTTP request and returns the body text, or throws according to the status code.
 */
package net.alrevio.model;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import net.alrevio.PensoApp;

import org.apache.commons.codec.binary.Hex;
import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoUid {

    private static String ALGORITHM="MD5";

    /**
     * Set only by generate; the value fetch returns is never stored here.
     */
    private String uid;
    
    /**
    * Generate a new, random uid
    * @return the generated uid
    */
    public String generate(){
        Logger logger = LoggerFactory.getLogger(getClass());
        try{
            // no, no... we are NOT generating cryptographically
            // sound data. just a pseudo-random id. 
            String t=String.valueOf(System.currentTimeMillis());
            MessageDigest md=MessageDigest.getInstance(ALGORITHM);
            // An MD5 digest is 16 bytes, so the hex text built from it is always 32 characters,
            // and it depends only on the decimal millisecond string.
            byte[] bytes = md.digest(t.getBytes());
            String hex = new String(Hex.encodeHex(bytes));
            uid=hex;
            
        } catch(NoSuchAlgorithmException e){
            logger.error("Algorithm {} not available!",ALGORITHM);
            uid=fallback(); 
        }
        logger.debug("generated new uid: {}",uid);
        return uid;
    }    
    
     /**
      * Uses 16 random bytes to match the MD5 length, so callers get the same 32-character hex
      * shape on either path.
      */
     private String fallback(){
        Logger logger = LoggerFactory.getLogger(getClass());
        String uid=null;
        logger.debug("generating uid by fallback method.");
        Random generator = new Random();
        byte[] bytes = new byte[16];
        generator.nextBytes(bytes);
        String hex = new String(Hex.encodeHex(bytes));
        uid=hex;
        return uid;
    } 
     
    public String get(){
        return uid;
    }
     
    /**
     * Returns null without connecting when the URL's connection is not an HttpURLConnection.
     * Throws IllegalAccessException on 403, FileNotFoundException on 404 and IOException for every
     * other status except 200.
     */
    public String fetch(String id, String pin) throws IOException,         IllegalAccessException, FileNotFoundException {
        Logger logger = LoggerFactory.getLogger(getClass());
        ResourceMap resourceMap=PensoApp.getInstance().getContext().getResourceMap(getClass());
        String fetchedUid=null;
        // The http.user-agent resource is a format string filled, in order, with application name
        // and version, OS name and version, user language, Java runtime name and Java version.
        String userAgent=String.format(
                resourceMap.getString("http.user-agent"),
                resourceMap.getString("Application.name"),
                resourceMap.getString("Application.version"),
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("user.language"),
                System.getProperty("java.runtime.name"),
                System.getProperty("java.version")
        );
        // The id and pin are placed into the http.uid.get.url format string in that order.
        String urlStr=String.format(
                resourceMap.getString("http.uid.get.url"),
                id,
                pin 
        );
        URL url = new URL(urlStr);
        URLConnection uconn= url.openConnection();
        if(!(uconn instanceof HttpURLConnection )){
            logger.error("Error: IllegalArgumentException (protocol must be HTTP!)"); 
            return null;
        }
        HttpURLConnection conn=(HttpURLConnection)uconn;
        // Both timeouts are 10 seconds, so a stalled server ends in an IOException instead of
        // blocking the caller.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-agent",  userAgent);
        Long  startTime = System.currentTimeMillis();
        logger.debug("connecting...");
        conn.connect();
        conn.getHeaderFields();
        int responseCode=conn.getResponseCode();
        String responseMessage=conn.getResponseMessage();
        logger.debug("response code: {} {}", responseCode,responseMessage);
        URL responseURL=conn.getURL();
        logger.debug("response url: {} ", responseURL);
        int contentLength=conn.getContentLength();
        String contentType=conn.getContentType();
        logger.debug("content type: {} ",contentType);
        logger.debug("content length: {} ",contentLength);
        logger.debug("content encoding: {}",conn.getContentEncoding());
        if(responseCode==200){
            logger.debug("reading stream...");
            InputStream in=null;
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            byte[] buffer = new byte[8096];
            try{
                in=conn.getInputStream();
                // amount starts at 0, so the first write copies nothing; each later pass writes
                // what read returned, until read reports end of stream with -1.
                for (int amount=0; amount != -1; amount=in.read(buffer)){
                    out.write(buffer, 0, amount);
                }
                in.close();
            } catch(IOException e){
                if(in!=null){
                    try{
                        in.close();
                    } catch(IOException ignored){
                    }
                }
                conn.disconnect();
                throw e;
            }
            byte[] result = out.toByteArray();
            out.close();
            Long stopTime = System.currentTimeMillis();
            if(result!=null){
                logger.debug("fetched {} Bytes in {} ms",result.length,(stopTime-startTime));
                logger.debug("content: {}",result);

                // Decodes the body with the platform default charset and without trimming, so the
                // returned value is the raw response text.
                fetchedUid=new String(result);

            } else {
                logger.error("fetching result is null!");
            }
            logger.debug("disconnecting");
            conn.disconnect();
            
        }
        else if(responseCode==403){
            // pin/id denied
            conn.disconnect();
            throw new IllegalAccessException(resourceMap.getString("HTTP.503.text"));
        }
        else if(responseCode==404){
            // no data found
            conn.disconnect();
            throw new FileNotFoundException(responseMessage);
        }
        // assume error!?
        else {
            conn.disconnect();
            throw new IOException(resourceMap.getString("HTTP.error.text")+" "+responseMessage);
        }
        return fetchedUid;
    }
    
}
