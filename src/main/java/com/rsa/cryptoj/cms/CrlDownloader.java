package com.rsa.cryptoj.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;

/**
 * This class has one method for downloading a CRL from the specified URI. It
 * does not check the CRL in any way, so the caller will need to parse it
 * appropriately.
 * 
 * If a connect timeout has been configured, the method will use it.
 */
final class CrlDownloader
{
    private static final DebugLog LOG = new DebugLog();

    /**
     * Bytes per read. A 2500-byte CRL with a declared length takes at least three reads of at most
     * 1000, 1000 and 500 bytes.
     */
    private static final int CRL_READ_BUFFER_SIZE = 1000;

    private CrlDownloader()
    {
    }

    /**
     * Downloads the encoded bytes of a CRL.
     * 
     * @param uri the CRL distribution point's URI
     * @param proxyUri the HTTP proxy to use, or {@code null} for none
     * @return a byte[] representation of the CRL
     */
    static byte[] downloadCrl(URI uri, URI proxyUri)
    {
        // Only IOException is turned into a null return. Runtime exceptions, such as the cast of a
        // non-HTTP connection, reach the caller.
        if (DebugLog.isDebug()) {
            LOG.log("Trying to download CRL from " + uri);
        }

        /*
         * Note: the caller will receive byte[] or null. If it was unable to
         * download, it will receive null.
         */
        byte[] ret = null;

        try {
            ret = fetchCrlBytes(uri, proxyUri);
            if (DebugLog.isDebug()) {
                LOG.log("CRL downloaded from " + uri);
            }
        }
        catch (IOException e) {
            if (DebugLog.isDebug()) {
                LOG.log("Downloading CRL from " + uri + " failed: " +
                    e.getMessage());
            }
        }

        return ret;
    }

    private static byte[] fetchCrlBytes(URI uri, URI proxyUri)
        throws IOException
    {
        URL url;
        HttpURLConnection con;
        InputStream in = null;

        try {
            url = uri.toURL();
            if (proxyUri == null) {
                con = (HttpURLConnection) url.openConnection();
            } else {
                // The proxy address comes only from the host and port of proxyUri. A URI without a
                // port gives -1, which InetSocketAddress rejects with IllegalArgumentException.
                InetSocketAddress socket = new InetSocketAddress(
                    proxyUri.getHost(), proxyUri.getPort());
                Proxy proxy = new Proxy(Proxy.Type.HTTP, socket);
                con = (HttpURLConnection) url.openConnection(proxy);
            }

            // Zero leaves the connection's default connect timeout in place; no read timeout is
            // set.
            if (FipsConfig.getConnectTimeout() != 0) {
                con.setConnectTimeout(FipsConfig.getConnectTimeout());
            }

            in = con.getInputStream();
            // -1 means the length is unknown, which selects the read-to-end branch below.
            int contentLength = con.getContentLength();
            if (contentLength != -1) {
                /*
                 * If the content length is set, then the CRL has a defined
                 * length. Read until that many bytes have arrived or the
                 * stream ends, growing the buffer only as data arrives.
                 */
                ByteArrayOutputStream bOS = new ByteArrayOutputStream();
                byte buf[] = new byte[CrlDownloader.CRL_READ_BUFFER_SIZE];
                int remaining = contentLength;
                int nRead;
                // Reads are capped by remaining, so nothing past the declared length is taken. A
                // stream that ends early returns the shorter array instead of failing.
                while (remaining > 0 &&
                    (nRead = in.read(
                        buf, 0, Math.min(buf.length, remaining))) != -1) {
                    bOS.write(buf, 0, nRead);
                    remaining -= nRead;
                }
                // Only the scratch buffer is cleared; the CRL bytes stay in bOS and the returned
                // array.
                SensitiveWipeable.DEFAULT.clear(buf);
                return bOS.toByteArray();
            } else {
                /*
                 * If the content length has not been set, then this byte array
                 * does not have a defined length.
                 */
                ByteArrayOutputStream bOS = new ByteArrayOutputStream();
                byte buf[] = new byte[CrlDownloader.CRL_READ_BUFFER_SIZE];
                int nRead;
                // Without a declared length there is no size limit: bytes are read until the
                // stream ends.
                while ((nRead = in.read(buf, 0, buf.length)) != -1) {
                    bOS.write(buf, 0, nRead);
                }
                SensitiveWipeable.DEFAULT.clear(buf);
                return bOS.toByteArray();
            }
        } catch (IOException e) {
            // Only the original message is kept in the new exception; the cause is not attached.
            throw new IOException(
                "Could not download CRL from " + uri + ":" + e.getMessage());
        } finally {
            // A failure while closing is ignored so it cannot replace the result or the exception
            // already on its way.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
