package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents an X.509 certificate path.  See documentation on
 * <tt>java.security.cert.CertPath</tt> for more details.
 * @see java.security.cert.CertPath
 */
public class PkiCertPath extends CertPath {

    /**
     * The PkiPath encoding format.
     */
    private static final String PKIPATH_ENCODING = "PkiPath";

    /**
     * The PKCS7 encoding format.
     */
    private static final String PKCS7_ENCODING = "PKCS7";

    /**
     * The default encoding format.
     */
    private static final String PKIPATH_DEFAULT_ENCODING = PKIPATH_ENCODING;

    /**
     * The encoding formats this class can handle.
     */
    private static final Collection<String> SUPPORTED_ENCODINGS;

    // All of the certificates on this path as X509 Certificates
    private final java.util.List<X509Certificate> certificates;

    static {
        ArrayList<String> supported = new ArrayList<String>(2);
        supported.add(PKIPATH_ENCODING);
        supported.add(PKCS7_ENCODING);
        // Read-only, so the iterators handed out by getEncodings and encodingIterator cannot
        // remove entries.
        SUPPORTED_ENCODINGS = Collections.unmodifiableCollection(supported);
    }

    /**
     * Construct a new object with the specified List of Certificates.
     * @param list A java.util.list of X509 certificates.
     * @exception CertificateException is thrown if a certificate type other
     * than X.509 is specified.
     */
    public PkiCertPath(java.util.List<? extends Certificate> list) throws CertificateException {
        super("X.509");

        // Verify that all the objects in the java.util.List are X509 certificates
        for (Object obj : list) {
            // Every element is checked before anything is copied. A null element fails instanceof
            // and is reported as a non-X509 entry.
            if (!(obj instanceof X509Certificate)) {
                throw new CertificateException("List contains an object that is not a X509Certificate");
            }
        }

        // Safe copy the certificates passed in so that the list cannot be
        // changed after construction (the List's interface allows this).
        this.certificates = new ArrayList<X509Certificate>((java.util.List<? extends X509Certificate>) list);
    }

    /**
     * These are the possible encodings that can be used in
     * exporting the path: PkiPath and PKCS7.
     * The default encoding is "PkiPath".
     *
     * Encodings are case insensitive.
     */
    @Override
    public Iterator<String> getEncodings() {
        // Iteration order is PkiPath, then PKCS7.
        return SUPPORTED_ENCODINGS.iterator();
    }

    /**
     * Utility method that returns an iterator of the supported encodings
     * through a static interface.
     * @return An iterator of Strings that identify the supported encodings.
     */
    public static Iterator<String> encodingIterator() {
        return SUPPORTED_ENCODINGS.iterator();
    }

    /**
     * Returns the "PkiPath" encoded byte form of this certificate path.
     * It is equivalent to: {@code getEncoded("PkiPath")}.
     * @return The "PkiPath" encoding of this certificate path.
     * @throws CertificateEncodingException If an internal error occurs.
     */
    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return getEncoded(PKIPATH_DEFAULT_ENCODING);
    }

    /**
     * Returns the encoded byte form of this certificate path in the specified
     * encoding.  The Strings "PkiPath", and "PKCS7" are accepted for
     * this method.  The values are case insensitive.
     * @param encoding the encoding of the returned certificate path.
     * @throws CertificateEncodingException If the value specified for the
     * encoding is not recognized or if the an internal error occurs during
     * encoding.
     */
    @Override
    public byte[] getEncoded(String encoding) throws CertificateEncodingException {
        // Names are compared ignoring case. A null encoding throws NullPointerException here.
        if (encoding.equalsIgnoreCase(PKIPATH_ENCODING)) {
            return encodePkiPath();
        }
        if (encoding.equalsIgnoreCase(PKCS7_ENCODING)) {
            return encodePkcs7();
        }
        throw new CertificateEncodingException("Invalid encoding format.");
    }

    /**
     * Get all the certificates that make up this certificate path.
     * @return a java.util.List of X.509 certificates.
     */
    @Override
    public List<X509Certificate> getCertificates() {
        // A read-only view over the copied list; the certificate objects themselves are shared,
        // not copied.
        return Collections.unmodifiableList(this.certificates);
    }

    /**
     * PkiCertPath object constructor
     * @param factory the CryptoState instance that carries out
     * the construction
     * @param trustAnchors the list of trusted certificate authorities
     * @param inputStream an InputStream that contains the PkiPath encoded certificate path
     * @throws CertificateException
     * @throws IOException
     */
    public PkiCertPath(CryptoState factory, List<DeviceType> trustAnchors, InputStream inputStream)
            throws CertificateException, IOException {
        super("X.509");

        ByteBuffer input = Asn1Codec.readBuffer(inputStream);
        // This full decode is used only to count the certificates; the bytes are then walked a
        // second time.
        DerValue pkiPath = Asn1Codec.decodeNamed("PkiPath", input);
        int numberOfCerts = pkiPath.getChildCount();
        // Rewind, then step past the outer PkiPath header, so that each readElement returns one
        // complete certificate encoding.
        input.rewind();
        Asn1Codec.skipHeader(input);

        // Construct the list of certificates
        this.certificates = new ArrayList<X509Certificate>();
        for (int i = 0; i < numberOfCerts; i++) {
            ByteBuffer asnCert = Asn1Codec.readElement(input);
            // Encodings seen before, in this path or in earlier calls, are served from the shared
            // decode cache.
            DeviceCertificate daCert = CertDecoder.parseCached(factory, trustAnchors, asnCert);

            // PkiPath holds the path from its trust anchor down, the reverse of the list order.
            certificates.add(0, daCert);
        }
    }

    /*
     * Encode into the PkiPath Format.
     */
    private byte[] encodePkiPath() throws CertificateEncodingException {
        // The PKIPath is the reversed list of the certificates.
        // The next certificate down the path was its issuer.
        Object[] entries = new Object[certificates.size()];
        // Fills the array back to front. With three certificates, index 0 goes to slot 2, index 1
        // to slot 1 and index 2 to slot 0.
        for (int index = 0, rindex = entries.length - 1; index < entries.length; index++, rindex--) {
            entries[rindex] = Asn1Codec.decodeNamed("Certificate", certificates.get(index).getEncoded(), 0);
        }
        // Construct token as an array to be built.
        DerValue result = Asn1Codec.buildNamed("PkiPath", entries);
        return Asn1Codec.toBytes(result);
    }

    /*
     * Encode to the PKCS7 format
     */
    private byte[] encodePkcs7() throws CertificateEncodingException {
        // Unlike PkiPath, PKCS7 takes the list in its order; DER then sorts the SET OF, so a
        // decoded PKCS7 path need not keep it.
        Object[] entries = new Object[certificates.size()];
        for (int i = 0; i < entries.length; i++) {
            // Load the certificates into an array.
            entries[i] = Asn1Codec.decodeNamed("Certificate", certificates.get(i).getEncoded(), 0);
        }

        // Construct the signed data structure as an array to be built.
        DerValue result = Asn1Codec.buildNamed("Pkcs7CertsCRLs", new Object[] {
                Oid.pkcs7SignedData.getValue(),
                new Object[] {
                /*signedVersion*/1,
                        new Object[] {
                        },
                        /*contentinfo*/new Object[] {
                        Oid.pkcs7Data.getValue(), null
                        },
                        /*certificates*/entries,
                        null,
                        new Object[] {
                        }
                }
        });

        // The SignedData built above carries version 1, an empty digest algorithm set, data
        // content with no content, these certificates, no CRLs and an empty signer set, so it
        // holds certificates only.
        return Asn1Codec.toBytes(result);
    }
}
