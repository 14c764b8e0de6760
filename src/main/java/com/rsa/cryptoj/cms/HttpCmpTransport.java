package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.HttpCMPServerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/** 
 * Implementation of a CMP message exchange over HTTP.
 */
public class HttpCmpTransport implements MessageExchanger {
    /** 
     * Creates the HttpCmpTransport to use a given HttpCMPServerConfig.  
     * The URL and SSLSocketFactory will be specified by the HttpCMPServerConfig.
     * 
     * @param config the http config that will be used.
     */
    public HttpCmpTransport(HttpCMPServerConfig config) {
        // Only http and https URLs are accepted; any other scheme fails here at construction, not
        // at exchange time.
        this.config = config;
        if (this.config.getUrl() == null) {
            throw new CMPException("URL cannot be null");
        } else if (!(this.config.getUrl().getProtocol().equals("http") || 
                this.config.getUrl().getProtocol().equals("https"))) {
            throw new CMPException("Transport implementation only support http and https protocol");
        }
    }
    
    /** 
     * Implementation of the MessageExchanger interface, this method will transfer 
     * and return an array of bytes that are a DER encoded PKIMessage.
     * 
     * @param bytes DER encoded PKIMessage.
     * @return the raw response from the server.
     * @throws CMPException exception encountered during transmit.
     */
    public byte[] exchange(byte[] bytes) {
        OutputStream stream = null;
        BufferedInputStream response = null;
        HttpURLConnection connection = null;
        byte[] result = null;
        try {
            // set the ssl socket factory if needed.
            connection = (HttpURLConnection)config.getUrl().openConnection();
            // A custom socket factory is applied only to https. For https without one, the default
            // factory is used.
            if (config.getUrl().getProtocol().equals("https") && config.getSslSocketFactory() != null) {
                ((HttpsURLConnection)connection).setSSLSocketFactory(config.getSslSocketFactory());
            }
            // set the connection parameters.
            connection.addRequestProperty("Content-Type", "application/pkixcmp");
            // setDoOutput must come before getOutputStream, or writing the body fails.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // write the data to the URL connection.
            stream = new BufferedOutputStream(connection.getOutputStream(), 8 * 1024);
            stream.write(bytes);
            // Flush so the buffered request is fully sent before getInputStream waits for the
            // response.
            stream.flush();
            // read the response
            response = new BufferedInputStream(connection.getInputStream(), 8 * 1024);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int nextByte;
            // Read one byte at a time until end of stream. The input is buffered, so each read
            // rarely reaches the socket.
            while (-1 != (nextByte = response.read())) {
                os.write(nextByte);
            }
            result = os.toByteArray();
        } catch (IOException iox) {
            // IO failures, including HTTP error statuses raised by getInputStream, are wrapped as
            // CMPException.
            throw new CMPException(iox);
        } finally {
            // some clean up
            if (stream != null) 
                try { stream.close(); } catch (IOException e) { }
            if (response != null) 
                try { response.close(); } catch (IOException e) { }
            // disconnect runs even on failure, after both streams are closed.
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }
    
    /** 
     * The HttpCMPServerConfig specified when the HttpCmpTransport was created.
     */
    private final HttpCMPServerConfig config;
}
