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
    private final String e;
    private final String f;
    private final byte[] g;
    private final BigInteger h;
    private final Date i;
    private final Accuracy j;
    private final boolean k;
    private final BigInteger l;
    private final GeneralName m;
    private final X509ExtensionSpec n;
    private final NullOutputStream o;
    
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
        
        // All parameters are read once here, and the TSTInfo written later uses these values.
        super(out, detachedStream, cps);
        
        // Copy all params
        e = params.getPolicyId();
        f = params.getDigestAlgorithm();
        g = params.getDigestValue();
        h = params.getSerialNumber();
        i = params.getGenerationTime();
        j = params.getAccuracy();
        k = params.getOrdering();
        l = params.getNonce();
        m = params.getAuthorityName();
        n = params.getExtensionSpec();
        
        // Closing the stream writes the TSTInfo
        final Closeable closer = 
            new Closeable(){
                public void close() throws IOException {
                    a();
                }};
        o = new NullOutputStream(closer);
        
    }

    // *******************************************************************************************

    public ContentType getType(){
        return ContentType.TIMESTAMP_INFO;
    }

    @Override
    protected OutputStream getContentStream(final ObjectIdentifier contentType) throws IOException {
        // The content type argument is ignored; every call returns the same stream o.
        return o;
    }    
    
    private void a() throws IOException{
        
        try {
            
            // Slots follow the TSTInfo field order: version, policy, imprint, serial number,
            // genTime, accuracy, ordering, nonce, tsa, extensions. Absent optional fields are
            // added as null rather than skipped, so positions never shift.
            final List<DerValue> valueList = new ArrayList<DerValue>();
            
            // Version
            valueList.add(new IntegerValue(1L));
            
            // PolicyId
            valueList.add(new ObjectIdentifier(e));
            
            // Imprint
            valueList.add(b());
            
            // Serial number
            valueList.add(new IntegerValue(h));

            // Generation time
            valueList.add(new GeneralizedTimeValue(i));

            // Accuracy
            valueList.add(c());
            
            // Ordering
            // Note that this is a DEFAULT, so the encoding here is in DER.
            if(k){
                // Ordering is written only when true. False is left out, as DER requires for a
                // value equal to its DEFAULT.
                valueList.add(new BooleanValue(k));            
            } else {
                valueList.add(null);
            }

            // Nonce
            if(l != null){
                valueList.add(new IntegerValue(l));
            } else {
                valueList.add(null);
            }

            // TSA
            if(m != null){
                valueList.add(d());
            } else {
                valueList.add(null);
            }

            // Extensions
            if(n != null){
                valueList.add(ExtensionCodec.encodeCertificateExtensions(n)
                                .withType(Asn1Codec.contextTag(1)));
            } else {
                valueList.add(null);
            }
            
            // Encode TSTInfo
            DerValue derValue = Asn1Codec.build("TSTInfo", valueList);

            // Write out
            derValue.encodeDer(writer);
            
        } catch (final Asn1Exception ex) {
            throw new CMSException ("Could not encode data: " + ex.getMessage());
        } finally {
            // a_2 is closed whether or not encoding succeeded.
            output.close();
        }
        
    }
    
    /**
     * The imprint holds the algorithm identifier followed by the digest octets. A digest name that
     * os.a cannot map causes IllegalArgumentException from a(ot, String).
     */
    private DerValue b(){
        final List<DerValue> list = new ArrayList<DerValue>();
        // AlgId
        list.add(a(AlgorithmRegistry.getDigestOid(f), f));
        list.add(new Asn1Digest(g));
        return Asn1Codec.build("MessageImprint", list);
    }

    private DerValue c(){
        
        // A null accuracy becomes an absent field rather than an empty Accuracy.
        if(j == null){
            return null;
        }
        
        final List<DerValue> list = new ArrayList<DerValue>();
        
        // Components equal to zero are omitted: seconds 1, millis 0, micros 500 encodes only
        // seconds and micros.
        if(j.getSeconds() > 0){
            list.add(new IntegerValue(j.getSeconds()));
        } else {
            list.add(null);
        }

        if(j.getMillis() > 0){
            list.add(new IntegerValue(j.getMillis()));
        } else {
            list.add(null);
        }

        if(j.getMicros() > 0){
            list.add(new IntegerValue(j.getMicros()));
        } else {
            list.add(null);
        }

        return Asn1Codec.build("Accuracy", list);
        
    }
    
    private DerValue d(){
        
        final List<DerValue> list = new ArrayList<DerValue>();
        list.add(Asn1Codec.decode("GeneralName", m.getEncoded()));

        return Asn1Codec.build("CMSGeneralName", list).withType(
                Asn1Codec.contextTag(0));
        
    }
    
    /**
     * The identifier is built from the OID alone; no parameters are passed.
     */
    private DerValue a(final Oid oid, final String algorithmName){
        
        if (oid == null) { 
            throw new IllegalArgumentException("Algorithm not supported: " + algorithmName);
        }

        AlgorithmIdentifier algId = new AlgorithmIdentifier(oid);
        return algId.toDer();
        
    }
    
    
}
