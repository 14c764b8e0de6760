package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cms.AlgorithmIdentifier;
import com.rsa.cryptoj.cms.Asn1Codec;
import com.rsa.cryptoj.cms.Asn1Digest;
import com.rsa.cryptoj.cms.Asn1Exception;
import com.rsa.cryptoj.cms.Asn1Schema;
import com.rsa.cryptoj.cms.BooleanValue;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.DerValue;
import com.rsa.cryptoj.cms.EmptyInputStream;
import com.rsa.cryptoj.cms.GeneralizedTimeValue;
import com.rsa.cryptoj.cms.IntegerValue;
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
public final class TimeStampTokenDecoderImpl extends TimeStampTokenDecoder {
    
    /** The TimeStampInfo object. */
    private TimeStampInfoImpl timeStampInfo;
    
    // **************************************************************************

    /**
     * Constructor. 
     * @param in The wrapped input stream.
     * @param detachedStream A stream, which contains the content when the TimeStampToken 
     * object does not encapsulate data.
     * @param cp The crypto parameters.
     * @throws IOException on processing the input stream.
     */
    public TimeStampTokenDecoderImpl(final InputStream in, 
              final InputStream detachedStream, 
              final CryptoState cp) 
        throws IOException
    {
        // Java requires the super call first. decodeTstInfo then reads the inherited parser and
        // input fields.
        super(in, detachedStream, cp);
        // Decoding runs in the constructor, so a malformed or unsupported token fails here rather
        // than in getTimeStampInfo.
        decodeTstInfo();
    }

    // **************************************************************************

    /**
     * Decodes the time stamp token.
     * @throws IOException on processing the input stream.
     */
    private void decodeTstInfo() throws IOException
    {
        // Only Asn1Exception is converted here. A ClassCastException from an element of an
        // unexpected type, or a CMSException thrown in this block, passes through as is.
        try {
            
            // Decode SEQUENCE
            final DerValue tstInfo = Asn1Codec.decode(
                Asn1Schema.INSTANCE.lookup("TSTInfo"), parser);
            
            // Versions above 1 are not supported
            final int version = ((IntegerValue)tstInfo.getNamedElement("version")).toInt();
            // Versions 0 and 1 are both accepted; only larger values are rejected.
            if (version > 1) {
                throw new CMSException("Unable to decode: Unsupported TSTInfo version " + version);
            }
            
            // Decode the policy 
            final String policyId = tstInfo.getNamedElement("policy").toString();
            
            // Decode the imprint
            final DerValue messageImprint = tstInfo.getNamedElement("messageImprint");
            final DerValue algId = messageImprint.getNamedElement("hashAlgorithm");
            final String digestAlgorithm = new AlgorithmIdentifier(algId).getName();
            byte[] digestValue = ((Asn1Digest)messageImprint.getNamedElement("hashedMessage")).getBytes();

            // Decode the serial number
            final BigInteger serialNumber = ((IntegerValue)tstInfo.getNamedElement("serialNumber")).toBigInteger();
            
            // Decode the generation time
            final Date generationTime = ((GeneralizedTimeValue)tstInfo.getNamedElement("genTime")).toDate();
 
            // Decode the optional accuracy
            Accuracy accuracy = decodeAccuracy(tstInfo);
            
            // Decode the optional ordering
            boolean ordering = false;
            DerValue orderingValue = tstInfo.getNamedElement("ordering");
            if (orderingValue != null) {
                // An absent ordering field means false, the field's DEFAULT.
                ordering = ((BooleanValue)orderingValue).getValue();
            }
            
            // Decode the optional nonce
            BigInteger nonce = null;
            DerValue nonceValue = tstInfo.getNamedElement("nonce");
            if (nonceValue != null) {
                nonce = ((IntegerValue)nonceValue).toBigInteger();
            }
            
            // Decode the optional tsa
            GeneralName authorityName = null;
            final DerValue tsa = tstInfo.getNamedElement("tsa"); 
            if (tsa != null) {
                // Only the first element inside the tsa field is used; it is re-encoded and parsed
                // as a GeneralName.
                authorityName = new GeneralName(Asn1Codec.encode(tsa.getChild(0)));
            }
            
            // Decode any optional extensions.
            DerValue extensions = 
                tstInfo.getNamedElement("extensions");
            
            // timeStampInfo is assigned before the trailing-byte check. If that check throws, the
            // constructor fails and no decoder is returned.
            timeStampInfo = 
                new TimeStampInfoImpl(policyId, 
                       digestAlgorithm, 
                       digestValue, 
                       serialNumber, 
                       generationTime, 
                       accuracy, 
                       ordering, 
                       nonce, 
                       authorityName, 
                       extensions);
            
            // inputCloser() supplies a Closeable that closes the wrapped input stream.
            contentStream = new EmptyInputStream(inputCloser());
            
            // Handle the end of input stream
            if(input.read() != -1){
                // Any byte left after the TSTInfo makes the token invalid; the stream must be
                // exactly exhausted.
                throw new CMSException("Unexpected value.");
            }
            
        } catch (final Asn1Exception ex) {
            // Only decoding failures of type Asn1Exception are converted. Their message is carried
            // over, but the exception itself is not kept as a cause.
            throw new CMSException(
                "Could not decode data, invalid encoding encountered: " + ex.getMessage());
        }        
    }
    
    /**
     * Closeable that closes the wrapped input stream.
     * @return Closeable
     */
    private Closeable inputCloser(){
        // The EmptyInputStream uses this so that closing the content stream closes the wrapped
        // input.
        return new Closeable() {
            public void close() throws IOException {
                input.close();
            }
        };
    }
    
    /**
     * Decode the accuracy
     * @param tstInfo The tstInfo containing the accuracy
     * @return accuracy
     * @throws CMSException 
     */
    private Accuracy decodeAccuracy(DerValue tstInfo) throws CMSException{
        // A missing accuracy yields null, not an Accuracy of zero.
        final DerValue accuracy = tstInfo.getNamedElement("accuracy");
        if(accuracy == null){
            return null;
        }
        // Absent subfields stay at zero; an accuracy holding only millis 500 gives (0, 500, 0).
        long seconds = 0;
        int millis = 0;
        int micros = 0;
        
        final DerValue secondsValue = accuracy.getNamedElement("seconds");
        if(secondsValue != null){
            // Seconds is read as a long; millis and micros as int.
            seconds = ((IntegerValue)secondsValue).toBigInteger().longValue();
        }

        final DerValue millisValue = accuracy.getNamedElement("millis");
        if(millisValue != null){
            millis = ((IntegerValue)millisValue).toInt();
        }

        final DerValue microsValue = accuracy.getNamedElement("micros");
        if(microsValue != null){
            micros = ((IntegerValue)microsValue).toInt();
        }
        
        // The IllegalArgumentException is replaced rather than chained, so only its message
        // survives.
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
        // This is never null after construction, because decodeTstInfo either assigns it or
        // throws.
        return timeStampInfo;
    }
}
