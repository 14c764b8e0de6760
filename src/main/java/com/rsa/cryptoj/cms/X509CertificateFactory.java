package com.rsa.cryptoj.cms;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Implements the CertificateFactorySpi class.
 * X509CertificateFactory supports generating X.509 certificates, certificate path objects,
 * and CRLs.
 *
 */
public class X509CertificateFactory extends CertificateFactorySpi {
    /**
     * Prefix for every certificate and CRL generation error; the catch blocks append the
     * underlying message, or nothing at all.
     */
    private static final String GENERATE_ERROR_PREFIX =
        "Could not generate certificate: ";

    private static final String DECODE_PATH_ERROR =
        "Could not decode certificate path.";

    private static final String PKCS7_ENCODING = "PKCS7";
    private static final String PKI_PATH_ENCODING = "PkiPath";
    private static final String PEM_ENCODING = "PEM";

    /** Read-ahead limit for mark() and size of the wrapping buffer. */
    private static final int BUFFER_SIZE = 8192;

    private final CryptoState provider;
    private final List<DeviceType> checkers;

    /**
     * Path encodings reported by engineGetCertPathEncodings, in this order, with PkiPath first
     * because it is the default.
     */
    private static final Collection<String> CERT_PATH_ENCODINGS;

    static {
        List<String> l = new ArrayList<>(3);
        l.add(PKI_PATH_ENCODING);
        l.add(PKCS7_ENCODING);
        l.add(PEM_ENCODING);
        CERT_PATH_ENCODINGS = Collections.unmodifiableCollection(l);
    }

    /**
     * Constructor for X509CertificateFactory.
     *
     * @param provider cryptographic services provider
     */
    public X509CertificateFactory(final CryptoState provider, List<DeviceType> checkers)
    {
        // The provider and checker list are passed unchanged to every decoder this factory calls.
        this.provider = provider;
        this.checkers = checkers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Certificate engineGenerateCertificate(InputStream in)
        throws CertificateException {
        /*
         * Certificates can be in PEM or DER encoding.
         *
         * The stream must support mark() and reset().  If it does not we
         * wrap it in a BufferedInputStream.
         */
        InputStream stream = in;
        // mark/reset is needed to sniff the first byte and to rewind for the PEM retry, so a
        // stream without mark support is wrapped.
        if (!in.markSupported()) {
            stream = new BufferedInputStream(in, BUFFER_SIZE);
        }

        DeviceCertificate cert;
        try {
            // see if the stream contains DER
            stream.mark(BUFFER_SIZE);
            // Stays true unless the raw DER path succeeds, so every other path skips the trailing
            // PEM text.
            boolean streamIsPem = true;
            // A leading 0x30 byte means the input is taken as raw DER; any other first byte goes
            // straight to PEM decoding.
            if (isDerSequence(stream)) {
                final BerInputStream bin = BerInputStream.fromStream(stream);
                // If the BER reader cannot advance, the DER guess is dropped and the same bytes
                // are retried as PEM.
                if (!bin.advance()) {
                    cert = generateFromStream(stream, "Invalid certificate encoding.");
                } else {
                    final OctetStringValue value = (OctetStringValue)Asn1Codec.decode(AnyTag.ANY, bin);
                    cert = CertDecoder.parseCached(provider, checkers, value.toByteBuffer());
                    streamIsPem = false;
                }
            } else {
                cert = generateFromStream(stream, "Invalid certificate encoding.");
            }

            if (streamIsPem) {
                // now skip the trailing PEM text
                PemReader.skipBlock(stream);
            }
        } catch (Asn1Exception asn1Ex) {
            // A DER decode failure is retried as PEM from the mark; if that also fails, the PEM
            // error carries the ASN.1 message.
            cert = generateFromStream(stream, asn1Ex.getMessage());
            try {
                // This skip reads from the caller's stream, not the wrapper, so when a wrapper was
                // made the two may not be at the same position.
                PemReader.skipBlock(in);
            } catch (IOException ignored) {
                /* This is an ignored exception so the certificate can be
                 * returned even if the remains of the stream cannot be
                 * parsed.
                 */
            }
        } catch (IOException ieEx) {
            throw new CertificateException(GENERATE_ERROR_PREFIX + ieEx.getMessage());
        }

        return cert;
    }

    /**
     * Rewinds to the mark and decodes one PEM block. The message argument is used only when PEM
     * decoding itself fails; other errors report their own message.
     */
    private DeviceCertificate generateFromStream(InputStream stream,
                                                 String message)
                                                 throws CertificateException,
                                                        CertificateParsingException {
        DeviceCertificate cert;
        try {
            stream.reset();
            byte[] derData = PemReader.readBytes(stream);
            cert = CertDecoder.parseCached(provider, checkers, ByteBuffer.wrap(derData));
        } catch (PemDecodeException pemEx) {
            throw new CertificateParsingException(GENERATE_ERROR_PREFIX + message);
        } catch (Asn1Exception asn1Ex) {
            throw new CertificateParsingException(GENERATE_ERROR_PREFIX + asn1Ex.getMessage());
        } catch (IOException e) {
            throw new CertificateParsingException(GENERATE_ERROR_PREFIX + e.getMessage());
        }

        return cert;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation takes care of concatenated PEM streams or just a
     * simple concatenation of DER (no separator between certs).
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<? extends Certificate> engineGenerateCertificates(InputStream in)
        throws CertificateException {

        // A wrapper made here is also passed to engineGenerateCertificate, which then sees mark
        // support and does not wrap it again.
        InputStream stream = in;
        if (!in.markSupported()) {
            stream = new BufferedInputStream(in, BUFFER_SIZE);
        }
        // Marks the start so the PKCS #7 fallback can reread from the first byte, however much the
        // first pass read (isDerSequence marks the same place with the same limit).
        stream.mark(Integer.MAX_VALUE);

        /*
          First try to read the stream as a sequence of single certificates.
        */
        boolean parsedSome = false;
        // First pass: read back-to-back single certificates (DER or PEM) until available() reports
        // zero.
        try {
            final List<Certificate> certs = new ArrayList<Certificate>();

            // available() is only an estimate; a stream reporting 0 while more data remains ends
            // the loop early. Empty input gives an empty list.
            while (stream.available() > 0) {
                final Certificate cert = engineGenerateCertificate(stream);
                certs.add(cert);
                parsedSome = true;
            }

            return certs;

        } catch (CertificateException e) {
            /*
              If we had some success parsing out certificates then an exception
              is an error.
            */
            if (parsedSome) {
                throw e;
            }
        } catch (IOException e) {
            throw new CertificateException(GENERATE_ERROR_PREFIX);
        }

        /*
          Fall back to a PKCS #7 structure, DER or PEM encoded.
        */
        try {
            // Rewinds to the start so the PKCS #7 attempt sees the whole input.
            stream.reset();

            // A raw DER bundle is parsed in place; anything else is PEM-decoded into memory first.
            if (isDerSequence(stream)) {
                return parsePkcs7Certificates(stream);
            }

            byte[] derData = PemReader.readBytes(stream);
            ByteArrayInputStream bais = new ByteArrayInputStream(derData);
            return parsePkcs7Certificates(bais);
        } catch (PemDecodeException e) {
            throw new CertificateException(GENERATE_ERROR_PREFIX);
        } catch (Asn1Exception e) {
            throw new CertificateException(GENERATE_ERROR_PREFIX);
        } catch (IOException e) {
            throw new CertificateException(GENERATE_ERROR_PREFIX);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default encoding is "PkiPath".
     *
     * @param in the certificate path input stream.
     * @throws CertificateException if the certificate path cannot be decoded
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream in)
        throws CertificateException {
        // Without an encoding argument, PkiPath is used.
        return engineGenerateCertPath(in, PKI_PATH_ENCODING);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation supports the "PkiPath", "PKCS7" and "PEM" encodings.
     *
     * @param in the certificate path input stream.
     * @param encoding the encoding used for the certificate path.
     * @return the decoded certificate path
     * @throws CertificateException if the path cannot be decoded or the
     *         encoding is not supported
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream in, String encoding)
        throws CertificateException {

        InputStream stream = in;
        if (!in.markSupported()) {
            stream = new BufferedInputStream(in, BUFFER_SIZE);
        }

        if (encoding.equals(PKI_PATH_ENCODING)) {
            try {
                return new PkiCertPath(provider, checkers, stream);
            } catch (IOException ioEx) {
                throw new CertificateException(DECODE_PATH_ERROR);
            } catch (Asn1Exception ase) {
                throw new CertificateException(DECODE_PATH_ERROR);
            }
        } else if (encoding.equals(PKCS7_ENCODING)) {
            List<Certificate> certs;
            try {
                // This reads from in, not the buffered stream, so the PKCS7 branch works without
                // mark support.
                certs = parsePkcs7Certificates(in);
                return new PkiCertPath(certs);
            } catch (IOException ioEx) {
                throw new CertificateException(DECODE_PATH_ERROR);
            } catch (Asn1Exception ase) {
                throw new CertificateException(DECODE_PATH_ERROR);
            }
        } else if (encoding.equals(PEM_ENCODING)) {
            try {
                final List<Certificate> certs = new ArrayList<Certificate>();

                // Each loop reads one PEM block, then skips its END line; the loop stops when
                // available() reports zero.
                while (stream.available() > 0) {
                    byte[] derData = PemReader.readBytes(stream);
                    PemReader.skipBlock(stream); /* skip the END PEM block */

                    DeviceCertificate cert = CertDecoder.parseCached(provider, checkers, ByteBuffer.wrap(derData));
                    certs.add(cert);
                }

                return new PkiCertPath(certs);
            } catch (IOException e) {
                throw new CertificateException(DECODE_PATH_ERROR);
            } catch (PemDecodeException e) {
                throw new CertificateException(DECODE_PATH_ERROR);
            }
        } else {
            throw new CertificateException("Unsupported encoding: " + encoding);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CertPath engineGenerateCertPath(List<? extends Certificate> certificates)
        throws CertificateException {
        return new PkiCertPath(certificates);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<String> engineGetCertPathEncodings() {
        // The collection is unmodifiable, so this iterator's remove() throws.
        return CERT_PATH_ENCODINGS.iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CRL engineGenerateCRL(InputStream in)
        throws CRLException {

        // Same DER/PEM detection as engineGenerateCertificate, applied to a single CRL.
        InputStream stream = in;
        if (!in.markSupported()) {
            stream = new BufferedInputStream(in, BUFFER_SIZE);
        }

        CRLImpl crl;
        try {
            // see if the stream contains DER
            stream.mark(BUFFER_SIZE);
            boolean streamIsPem = true;
            if (this.isDerSequence(stream)) {
                final BerInputStream bin = BerInputStream.fromStream(stream);
                if (!bin.advance()) {
                    crl = generateCrlFromStream(stream, "Invalid CRL encoding.");
                } else {
                    final OctetStringValue value = (OctetStringValue)Asn1Codec.decode(AnyTag.ANY, bin);
                    crl = CrlDecoder.parseCached(provider, checkers, value.toByteBuffer());
                    streamIsPem = false;
                }
            } else {
                crl = generateCrlFromStream(stream, "Invalid CRL encoding.");
            }

            if (streamIsPem) {
                // now skip the trailing PEM text
                PemReader.skipBlock(stream);
            }
        } catch (Asn1Exception asn1Ex) {
            // A DER decode failure is retried as PEM from the mark, as for certificates.
            crl = generateCrlFromStream(stream, asn1Ex.getMessage());
            try {
                PemReader.skipBlock(in);
            } catch (IOException ignored) {
                /* This is an ignored exception so the CRL can be
                 * returned even if the remains of the stream cannot be
                 * parsed.
                 */
            }
        } catch (IOException ieEx) {
            throw new CRLException(GENERATE_ERROR_PREFIX + ieEx.getMessage());
        }

        return crl;


    }

    /**
     * CRL counterpart of generateFromStream, with the same rewind and the same message rule.
     */
    private CRLImpl generateCrlFromStream(InputStream stream, String message)
                                            throws CRLException {
        CRLImpl crl;
        try {
            stream.reset();
            byte[] derData = PemReader.readBytes(stream);
            crl = CrlDecoder.parseCached(provider, checkers, ByteBuffer.wrap(derData));
        } catch (PemDecodeException pemEx) {
            throw new CRLException(GENERATE_ERROR_PREFIX + message);
        } catch (Asn1Exception asn1Ex) {
            throw new CRLException(GENERATE_ERROR_PREFIX + asn1Ex.getMessage());
        } catch (IOException e) {
            throw new CRLException(GENERATE_ERROR_PREFIX + e.getMessage());
        }

        return crl;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<? extends CRL> engineGenerateCRLs(InputStream in)
        throws CRLException {

        InputStream stream = in;
        if (!in.markSupported()) {
            stream = new BufferedInputStream(in, BUFFER_SIZE);
        }

        stream.mark(BUFFER_SIZE);
        /*
          First try to read the stream as a sequence of single crls.
        */
        boolean parsedSome = false;
        // First pass reads consecutive CRLs; a failure on the first one falls back to PKCS #7, and
        // a failure after some were read is reported.
        try {
            List<CRL> crls = new ArrayList<CRL>();
            while (stream.available() > 0) {
                crls.add(engineGenerateCRL(stream));
                parsedSome = true;
            }

            return crls;
        } catch (CRLException e) {
            if (parsedSome) {
                throw e;
            }
        } catch (IOException ie) {
            throw new CRLException(GENERATE_ERROR_PREFIX + ie.getMessage());
        }

        /*
          Fall back to a PKCS #7 structure, DER or PEM encoded.
        */
        try {
            stream.reset();

            if (this.isDerSequence(stream)) {
                return parsePkcs7Crls(stream);
            }

            byte[] derData = PemReader.readBytes(stream);
            ByteArrayInputStream bais = new ByteArrayInputStream(derData);
            return parsePkcs7Crls(bais);

        } catch (PemDecodeException ae) {
            throw new CRLException(GENERATE_ERROR_PREFIX + ae.getMessage());
        } catch (Asn1Exception be) {
            throw new CRLException(GENERATE_ERROR_PREFIX + be.getMessage());
        } catch (IOException ioEx) {
            throw new CRLException(GENERATE_ERROR_PREFIX + ioEx.getMessage());
        }
    }

    /**
     * Returns an empty list, not an error, when the content type is not signedData or when the
     * content or certificates field is absent.
     */
    private List<Certificate> parsePkcs7Certificates(InputStream in)
        throws CertificateException, IOException
    {
        final DerValue pkcs7Msg = Asn1Codec.parse("Pkcs7CertsCRLs", in);

        DerValue contentType =
            pkcs7Msg.getNamedElement("contentType");

        // Only signedData content is read; any other content type yields no certificates.
        if (!contentType.equals(
                Oid.pkcs7SignedData.getValue()))
        {
            return new ArrayList<Certificate>();
        }

        DerValue content = pkcs7Msg.getNamedElement("content");
        if (content == null) {
            return new ArrayList<Certificate>();
        }

        DerValue certificates =
            content.getNamedElement("certificates");
        if (certificates == null) {
            return new ArrayList<Certificate>();
        }

        List<Certificate> certs = new ArrayList<Certificate>();
        for (int i = 0; i < certificates.getChildCount(); i++) {
            // The schema types each entry as ANY, so each element is taken as an OctetStringValue
            // holding the full certificate encoding.
            final OctetStringValue certValue= (OctetStringValue)certificates.getChild(i);
            final byte[] derData = certValue.getBytes();
            DeviceCertificate cert = CertDecoder.parseCached(provider, checkers, ByteBuffer.wrap(derData));
            certs.add(cert);
        }

        return certs;
    }

    /**
     * Same rules as parsePkcs7Certificates, but reads the crls field.
     */
    private List<CRL> parsePkcs7Crls(InputStream in)
        throws CRLException, IOException {
        final DerValue pkcs7Msg = Asn1Codec.parse("Pkcs7CertsCRLs", in);

        DerValue contentType =
            pkcs7Msg.getNamedElement("contentType");

        if (!contentType.equals(
                Oid.pkcs7SignedData.getValue()))
        {
            return new ArrayList<CRL>();
        }

        DerValue content = pkcs7Msg.getNamedElement("content");
        if (content == null) {
            return new ArrayList<CRL>();
        }

        DerValue crls =
            content.getNamedElement("crls");
        if (crls == null) {
            return new ArrayList<CRL>();
        }

        List<CRL> crlArray = new ArrayList<CRL>();
        for (int i = 0; i < crls.getChildCount(); i++) {
            final OctetStringValue crlValue = (OctetStringValue)crls.getChild(i);
            final byte[] derData = crlValue.getBytes();
            CRLImpl crl = CrlDecoder.parseCached(provider, checkers, ByteBuffer.wrap(derData));
            crlArray.add(crl);
        }

        return crlArray;
    }

    /**
     * Looks at one byte and always rewinds. This mark replaces any mark the caller set earlier, so
     * later resets return here.
     */
    private boolean isDerSequence(InputStream in) throws IOException {
        in.mark(Integer.MAX_VALUE);
        // On an empty stream read() returns -1, so the input counts as not DER.
        final int tag = in.read();

        // 0x30 is the DER tag of a SEQUENCE
        if (tag == 0x30) {
            in.reset();
            return true;
        }

        in.reset();
        return false;
    }

    static {
        // Registers the ASN.1 definition used to parse PKCS #7 certificate and CRL bundles.
        StringBuffer sb = new StringBuffer();
        // certificates and crls are IMPLICIT [0] and [1] SET OF ANY; the parsers above read these
        // names, so a renamed field here breaks them.
        sb.append("Pkcs7CertsCRLs ::= SEQUENCE {")
         .append("contentType OBJECT IDENTIFIER, content [0] EXPLICIT SEQUENCE {")
         .append("version Version, digestAlgorithms  SET OF AlgorithmIdentifier,")
         .append("contentInfo       SEQUENCE { type OBJECT IDENTIFIER, content [0] ANY OPTIONAL},")
         .append("certificates      [0] IMPLICIT SET OF ANY OPTIONAL,")
         .append("crls              [1] IMPLICIT SET OF ANY OPTIONAL,")
         .append("signerInfos       SET OF ANY } }");
        SchemaRegistry.register(Asn1Schema.PKCS7_SCHEMA, sb);
    }
}
