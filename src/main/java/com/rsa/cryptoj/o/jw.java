package com.rsa.cryptoj.o;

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
public final class jw extends Encoder {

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
    private final jj o;
    
    // *******************************************************************************************

    /**
     * Constructor.
     * @param out The output stream. 
     * @param detachedStream A stream, which can point to a corresponding CMS content. 
     * @param params The time-stamp parameters.
     * @param cps The crypto parameters.
     */
    public jw(final OutputStream out, 
              final OutputStream detachedStream, 
              final jx params, 
              final cf cps) {
        
        // All parameters are read once here, and the TSTInfo written later uses these values.
        super(out, detachedStream, cps);
        
        // Copy all params
        e = params.a();
        f = params.b();
        g = params.c();
        h = params.d();
        i = params.e();
        j = params.f();
        k = params.g();
        l = params.h();
        m = params.i();
        n = params.j();
        
        // Closing the stream writes the TSTInfo
        final Closeable closer = 
            new Closeable(){
                public void close() throws IOException {
                    a();
                }};
        o = new jj(closer);
        
    }

    // *******************************************************************************************

    public ContentType getType(){
        return ContentType.TIMESTAMP_INFO;
    }

    @Override
    protected OutputStream a(final ab contentType) throws IOException {
        // The content type argument is ignored; every call returns the same stream o.
        return o;
    }    
    
    private void a() throws IOException{
        
        try {
            
            // Slots follow the TSTInfo field order: version, policy, imprint, serial number,
            // genTime, accuracy, ordering, nonce, tsa, extensions. Absent optional fields are
            // added as null rather than skipped, so positions never shift.
            final List<d> valueList = new ArrayList<d>();
            
            // Version
            valueList.add(new w(1L));
            
            // PolicyId
            valueList.add(new ab(e));
            
            // Imprint
            valueList.add(b());
            
            // Serial number
            valueList.add(new w(h));

            // Generation time
            valueList.add(new u(i));

            // Accuracy
            valueList.add(c());
            
            // Ordering
            // Note that this is a DEFAULT, so the encoding here is in DER.
            if(k){
                // Ordering is written only when true. False is left out, as DER requires for a
                // value equal to its DEFAULT.
                valueList.add(new m(k));            
            } else {
                valueList.add(null);
            }

            // Nonce
            if(l != null){
                valueList.add(new w(l));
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
                valueList.add(on.a(n)
                                .d(a.c(1)));
            } else {
                valueList.add(null);
            }
            
            // Encode TSTInfo
            d derValue = a.a("TSTInfo", valueList);

            // Write out
            derValue.c(b);
            
        } catch (final b ex) {
            throw new CMSException ("Could not encode data: " + ex.getMessage());
        } finally {
            // a_2 is closed whether or not encoding succeeded.
            a_2.close();
        }
        
    }
    
    /**
     * The imprint holds the algorithm identifier followed by the digest octets. A digest name that
     * os.a cannot map causes IllegalArgumentException from a(ot, String).
     */
    private d b(){
        final List<d> list = new ArrayList<d>();
        // AlgId
        list.add(a(os.a(f), f));
        list.add(new ae(g));
        return a.a("MessageImprint", list);
    }

    private d c(){
        
        // A null accuracy becomes an absent field rather than an empty Accuracy.
        if(j == null){
            return null;
        }
        
        final List<d> list = new ArrayList<d>();
        
        // Components equal to zero are omitted: seconds 1, millis 0, micros 500 encodes only
        // seconds and micros.
        if(j.getSeconds() > 0){
            list.add(new w(j.getSeconds()));
        } else {
            list.add(null);
        }

        if(j.getMillis() > 0){
            list.add(new w(j.getMillis()));
        } else {
            list.add(null);
        }

        if(j.getMicros() > 0){
            list.add(new w(j.getMicros()));
        } else {
            list.add(null);
        }

        return a.a("Accuracy", list);
        
    }
    
    private d d(){
        
        final List<d> list = new ArrayList<d>();
        list.add(a.a("GeneralName", m.getEncoded()));

        return a.a("CMSGeneralName", list).d(
                a.c(0));
        
    }
    
    /**
     * The identifier is built from the OID alone; no parameters are passed.
     */
    private d a(final ot oid, final String algorithmName){
        
        if (oid == null) { 
            throw new IllegalArgumentException("Algorithm not supported: " + algorithmName);
        }

        og algId = new og(oid);
        return algId.a();
        
    }
    
    
}
