package com.rsa.cryptoj.o;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.TimeStampInfo;
import com.rsa.jsafe.cms.TimeStampTokenDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * Implementation of TimeStampTokenDecoder.
 */
public final class jv extends TimeStampTokenDecoder {
    
    /** The TimeStampInfo object. */
    private ju a_2;
    
    // **************************************************************************

    /**
     * Constructor. 
     * @param in The wrapped input stream.
     * @param detachedStream A stream, which contains the content when the TimeStampToken 
     * object does not encapsulate data.
     * @param cp The crypto parameters.
     * @throws IOException on processing the input stream.
     */
    public jv(final InputStream in, 
              final InputStream detachedStream, 
              final cf cp) 
        throws IOException
    {
        super(in, detachedStream, cp);
        // Decoding runs in the constructor, so a malformed or unsupported token fails here rather
        // than in getTimeStampInfo.
        b();
    }

    // **************************************************************************

    /**
     * Decodes the time stamp token.
     * @throws IOException on processing the input stream.
     */
    private void b() throws IOException
    {
        try {
            
            // Decode SEQUENCE
            final d tstInfo = a.a(
                au.a.b("TSTInfo"), d);
            
            // Versions above 1 are not supported
            final int version = ((w)tstInfo.a("version")).i();
            // Versions 0 and 1 are both accepted; only larger values are rejected.
            if (version > 1) {
                throw new CMSException("Unable to decode: Unsupported TSTInfo version " + version);
            }
            
            // Decode the policy 
            final String policyId = tstInfo.a("policy").toString();
            
            // Decode the imprint
            final d messageImprint = tstInfo.a("messageImprint");
            final d algId = messageImprint.a("hashAlgorithm");
            final String digestAlgorithm = new og(algId).c();
            byte[] digestValue = ((ae)messageImprint.a("hashedMessage")).h();

            // Decode the serial number
            final BigInteger serialNumber = ((w)tstInfo.a("serialNumber")).g();
            
            // Decode the generation time
            final Date generationTime = ((u)tstInfo.a("genTime")).g();
 
            // Decode the optional accuracy
            Accuracy accuracy = a(tstInfo);
            
            // Decode the optional ordering
            boolean ordering = false;
            d orderingValue = tstInfo.a("ordering");
            if (orderingValue != null) {
                // An absent ordering field means false, the field's DEFAULT.
                ordering = ((m)orderingValue).g();
            }
            
            // Decode the optional nonce
            BigInteger nonce = null;
            d nonceValue = tstInfo.a("nonce");
            if (nonceValue != null) {
                nonce = ((w)nonceValue).g();
            }
            
            // Decode the optional tsa
            GeneralName authorityName = null;
            final d tsa = tstInfo.a("tsa"); 
            if (tsa != null) {
                // Only the first element inside the tsa field is used; it is re-encoded and parsed
                // as a GeneralName.
                authorityName = new GeneralName(a.c(tsa.a(0)));
            }
            
            // Decode any optional extensions.
            am extensions = 
                (am)tstInfo.a("extensions");
            
            a_2 = 
                new ju(policyId, 
                       digestAlgorithm, 
                       digestValue, 
                       serialNumber, 
                       generationTime, 
                       accuracy, 
                       ordering, 
                       nonce, 
                       authorityName, 
                       extensions);
            
            // c() supplies a Closeable that closes the wrapped input stream.
            h_2 = new ji(c());
            
            // Handle the end of input stream
            if(c.read() != -1){
                // Any byte left after the TSTInfo makes the token invalid; the stream must be
                // exactly exhausted.
                throw new CMSException("Unexpected value.");
            }
            
        } catch (final b ex) {
            // Only decoding failures of type b are converted. Their message is carried over, but
            // the exception itself is not kept as a cause.
            throw new CMSException(
                "Could not decode data, invalid encoding encountered: " + ex.getMessage());
        }        
    }
    
    /**
     * Closeable that closes the wrapped input stream.
     * @return Closeable
     */
    private Closeable c(){
        return new Closeable() {
            public void close() throws IOException {
                c.close();
            }
        };
    }
    
    /**
     * Decode the accuracy
     * @param tstInfo The tstInfo containing the accuracy
     * @return accuracy
     * @throws CMSException 
     */
    private Accuracy a(d tstInfo) throws CMSException{
        // A missing accuracy yields null, not an Accuracy of zero.
        final d accuracy = tstInfo.a("accuracy");
        if(accuracy == null){
            return null;
        }
        // Absent subfields stay at zero; an accuracy holding only millis 500 gives (0, 500, 0).
        long seconds = 0;
        int millis = 0;
        int micros = 0;
        
        final d secondsValue = accuracy.a("seconds");
        if(secondsValue != null){
            // Seconds is read as a long; millis and micros as int.
            seconds = ((w)secondsValue).h();
        }

        final d millisValue = accuracy.a("millis");
        if(millisValue != null){
            millis = ((w)millisValue).i();
        }

        final d microsValue = accuracy.a("micros");
        if(microsValue != null){
            micros = ((w)microsValue).i();
        }
        
        try {
            return new Accuracy(seconds, millis, micros);
        } 
        catch (IllegalArgumentException e) {
            // Out-of-range values rejected by Accuracy surface as CMSException with the same
            // message.
            throw new CMSException(e.getMessage());
        }
    }
    
    // **************************************************************************
    
    /* (non-Javadoc)
     * @see com.rsa.jsafe.cms.TimeStampTokenDecoder#getTimeStampInfo()
     */
    public TimeStampInfo getTimeStampInfo() 
        throws CMSException 
    {
        a();
        return a_2;
    }
}
