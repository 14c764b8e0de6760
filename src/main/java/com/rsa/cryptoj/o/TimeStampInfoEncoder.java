/*
 * Builds a DER TSTInfo from TimeStampParameters and writes it only when the content stream is
 * closed. The constructor copies every parameter into final fields and gives getContentStream a
 * stream whose closer calls writeTstInfo, so nothing is encoded before that close. writeTstInfo
 * fills a positional list of TSTInfo fields, using null for each absent optional one, with helper
 * methods building the imprint, accuracy, TSA name and algorithm identifier. It then encodes the
 * list through the inherited writer and closes the inherited output.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cms.AlgorithmIdentifier;
import com.rsa.cryptoj.cms.AlgorithmRegistry;
import com.rsa.cryptoj.cms.Asn1Codec;
import com.rsa.cryptoj.cms.Asn1Digest;
import com.rsa.cryptoj.cms.Asn1Exception;
import com.rsa.cryptoj.cms.BooleanValue;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.DerValue;
import com.rsa.cryptoj.cms.ExtensionCodec;
import com.rsa.cryptoj.cms.GeneralizedTimeValue;
import com.rsa.cryptoj.cms.IntegerValue;
import com.rsa.cryptoj.cms.NullOutputStream;
import com.rsa.cryptoj.cms.ObjectIdentifier;
import com.rsa.cryptoj.cms.Oid;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.X509ExtensionSpec;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Encoder of TSTInfo structures.
 * This implementation only supports the creation of TSTInfo structures, not tokens.
 */
public final class TimeStampInfoEncoder extends Encoder {

    /** The policy identifier. */
    private final String policyId;
    /**
     * These mirror TimeStampParameters and are read once in the constructor; digestValue holds the
     * array that getDigestValue returns, which that class documents as a copy.
     */
    private final String digestAlgorithm;
    private final byte[] digestValue;
    private final BigInteger serialNumber;
    private final Date generationTime;
    private final Accuracy accuracy;
    private final boolean ordering;
    private final BigInteger nonce;
    private final GeneralName authorityName;
    private final X509ExtensionSpec extensionSpec;
    private final NullOutputStream contentStream;
    
    // *******************************************************************************************

    /**
     * Constructor.
     * @param out The output stream. 
     * @param detachedStream A stream, which can point to a corresponding CMS content. 
     * @param params The time-stamp parameters.
     * @param cps The crypto parameters.
     */
    public TimeStampInfoEncoder(final OutputStream out, 
              final OutputStream detachedStream, 
              final TimeStampParameters params, 
              final CryptoState cps) {
        
        super(out, detachedStream, cps);
        
        // Copy all params
        policyId = params.getPolicyId();
        digestAlgorithm = params.getDigestAlgorithm();
        digestValue = params.getDigestValue();
        serialNumber = params.getSerialNumber();
        generationTime = params.getGenerationTime();
        accuracy = params.getAccuracy();
        ordering = params.getOrdering();
        nonce = params.getNonce();
        authorityName = params.getAuthorityName();
        extensionSpec = params.getExtensionSpec();
        
        // Closing the stream writes the TSTInfo
        final Closeable closer = 
            new Closeable(){
                // Encoding runs inside close, so any failure in writeTstInfo surfaces from the
                // close call on the content stream rather than from a write.
                public void close() throws IOException {
                    writeTstInfo();
                }};
        contentStream = new NullOutputStream(closer);
        
    }

    // *******************************************************************************************

    public ContentType getType(){
        return ContentType.TIMESTAMP_INFO;
    }

    @Override
    protected OutputStream getContentStream(final ObjectIdentifier contentType) throws IOException {
        // The content type argument is ignored; every call returns the same stream, contentStream.
        return contentStream;
    }    
    
    private void writeTstInfo() throws IOException{
        
        try {
            
            // Entries are positional and must follow the TSTInfo field order; a null entry stands
            // for an absent optional field, so each later value keeps its place.
            final List<DerValue> valueList = new ArrayList<DerValue>();
            
            // Version
            valueList.add(new IntegerValue(1L));
            
            // PolicyId
            valueList.add(new ObjectIdentifier(policyId));
            
            // Imprint
            valueList.add(encodeImprint());
            
            // Serial number
            valueList.add(new IntegerValue(serialNumber));

            // Generation time
            valueList.add(new GeneralizedTimeValue(generationTime));

            // Accuracy
            valueList.add(encodeAccuracy());
            
            // Ordering
            // Note that this is a DEFAULT, so the encoding here is in DER.
            if(ordering){
                valueList.add(new BooleanValue(ordering));            
            } else {
                // A false ordering is left out rather than written, so only a true ordering is
                // ever encoded.
                valueList.add(null);
            }

            // Nonce
            if(nonce != null){
                valueList.add(new IntegerValue(nonce));
            } else {
                valueList.add(null);
            }

            // TSA
            if(authorityName != null){
                // The TSA name and the extensions are both retagged with context tags, 0 and 1,
                // after being built.
                valueList.add(encodeTsa());
            } else {
                valueList.add(null);
            }

            // Extensions
            if(extensionSpec != null){
                valueList.add(ExtensionCodec.encodeCertificateExtensions(extensionSpec)
                                .withType(Asn1Codec.contextTag(1)));
            } else {
                valueList.add(null);
            }
            
            // Encode TSTInfo and write out
            Asn1Codec.build("TSTInfo", valueList).encodeDer(writer);
            
        } catch (final Asn1Exception ex) {
            // Only Asn1Exception is converted here; its message is kept but the exception itself
            // is not chained, and an IllegalArgumentException from encodeImprint passes through
            // unchanged.
            throw new CMSException ("Could not encode data: " + ex.getMessage());
        } finally {
            // output is closed whether or not encoding succeeded.
            output.close();
        }
        
    }
    
    /**
     * The imprint holds the algorithm identifier followed by the digest octets. A digest name that
     * AlgorithmRegistry.getDigestOid cannot map causes IllegalArgumentException from
     * encodeAlgorithmId(Oid, String).
     */
    private DerValue encodeImprint(){
        final List<DerValue> list = new ArrayList<DerValue>();
        // AlgId
        list.add(encodeAlgorithmId(AlgorithmRegistry.getDigestOid(digestAlgorithm),
                                   digestAlgorithm));
        list.add(new Asn1Digest(digestValue));
        return Asn1Codec.build("MessageImprint", list);
    }

    private DerValue encodeAccuracy(){
        
        // With no accuracy the whole Accuracy field is absent from the TSTInfo.
        if(accuracy == null){
            return null;
        }
        
        final List<DerValue> list = new ArrayList<DerValue>();
        
        // Each component is written only when positive, so a zero one is left out; for example
        // seconds 0, millis 500 and micros 0 give an Accuracy holding only millis 500.
        if(accuracy.getSeconds() > 0){
            list.add(new IntegerValue(accuracy.getSeconds()));
        } else {
            list.add(null);
        }

        if(accuracy.getMillis() > 0){
            list.add(new IntegerValue(accuracy.getMillis()));
        } else {
            list.add(null);
        }

        if(accuracy.getMicros() > 0){
            list.add(new IntegerValue(accuracy.getMicros()));
        } else {
            list.add(null);
        }

        return Asn1Codec.build("Accuracy", list);
        
    }
    
    private DerValue encodeTsa(){
        
        final List<DerValue> list = new ArrayList<DerValue>();
        // The authority name's own encoding is decoded back as a GeneralName, wrapped in a
        // CMSGeneralName, and that wrapper is then given context tag 0.
        list.add(Asn1Codec.decode("GeneralName", authorityName.getEncoded()));

        return Asn1Codec.build("CMSGeneralName", list).withType(
                Asn1Codec.contextTag(0));
        
    }
    
    private DerValue encodeAlgorithmId(final Oid oid, final String algorithmName){
        
        // A null OID means AlgorithmRegistry had no mapping for the digest name.
        if (oid == null) { 
            throw new IllegalArgumentException("Algorithm not supported: " + algorithmName);
        }

        // The identifier is built from the OID alone; the algorithm name only feeds the error
        // message.
        return new AlgorithmIdentifier(oid).toDer();
        
    }
    
    
}
