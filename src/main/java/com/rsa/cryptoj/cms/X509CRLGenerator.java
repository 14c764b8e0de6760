/*
 * Builds and signs an X.509 CRL from issuer information and creation parameters, then returns it
 * parsed as a CRLImpl. generate clones the parameters, encodes any extensions, has the
 * CrlValidator check everything and calls encode. encode builds the TBSCertList, signs its bytes
 * and wraps TBS, algorithm and signature into a CertificateList. These steps pass data through
 * instance fields that generate refills on each call in that order.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;
import com.rsa.jsafe.crl.RevokedCertificate;
import com.rsa.jsafe.crl.X509CRLExtensionSpec;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.List;

public final class X509CRLGenerator {
    private final CryptoState provider;
    /**
     * Checks the issuer, parameters and encoded extensions before anything is encoded; getName
     * reports its name.
     */
    private final CrlValidator crlBuilder;
    private final SecureRandom random;
    private CRLCreationParameterSpec paramSpec;
    private IssuerInformation issuerInfo;
    private DerValue algorithmIdentifier;
    private byte[] signatureBytes;
    private DerValue extensionsDer;
    private DerValue tbsCertListDer;
    private byte[] tbsCertListBytes;
    private byte[] encodedCrl;

    public X509CRLGenerator(CryptoState provider, CrlValidator crlBuilder, SecureRandom random) {
        this.provider = provider;
        this.random = random;
        this.crlBuilder = crlBuilder;
    }

    public String getName() {
        return crlBuilder.getName();
    }

    /**
     * Signs exactly the TBS bytes stored by buildTbsCertList, the same bytes CRLImpl later
     * verifies; any key or algorithm failure becomes CRLCreationException.
     */
    private void sign() throws CRLCreationException {
        try {
            Signature signature = AlgorithmFactory.getSignature(
                    issuerInfo.getSignatureAlgorithm(), provider, DeviceLists.DEFAULT);
            signature.initSign(issuerInfo.getIssuerPrivateKey(), random);
            signature.update(this.tbsCertListBytes);
            this.signatureBytes = signature.sign();
        } catch (GeneralSecurityException e) {
            throw new CRLCreationException("Could not sign CRL with given private key.", e);
        }
    }

    public X509CRL generate(IssuerInformation issuerHighLevel,
                            CRLCreationParameterSpec params) throws CRLCreationException {
        if (issuerHighLevel == null) {
            throw new IllegalArgumentException("Issuer information is null");
        } else if (params == null) {
            throw new IllegalArgumentException("CRL creation parameter spec object is null");
        }
        // Works on a clone so later changes to the caller's spec do not affect this CRL.
        paramSpec = (CRLCreationParameterSpec) params.clone();
        X509CRLExtensionSpec crlExtParams = paramSpec.getExtensions();
        // Extensions are encoded before validation because the validator is given their DER
        // form; none from an earlier call may stay.
        this.extensionsDer = crlExtParams == null ? null : ExtensionCodec.encodeCrlExtensions(crlExtParams);
        crlBuilder.validate(
                issuerHighLevel,
                paramSpec,
                extensionsDer);
        // Stored only after validation passes and before encode, since buildTbsCertList and sign
        // both read it.
        this.issuerInfo = issuerHighLevel;
        this.encode();
        ByteBuffer bb = ByteBuffer.wrap(this.encodedCrl);
        try {
            // Parsing the result back gives callers a standard X509CRL and reapplies CRLImpl's
            // checks; a parse failure is wrapped as CRLCreationException.
            return new CRLImpl(provider, DeviceLists.DEFAULT, bb, encodedCrl);
        } catch (CRLException e) {
            throw new CRLCreationException(e);
        }
    }

    private void encode() throws CRLCreationException {
        buildTbsCertList();
        sign();
        // Wraps the raw signature in a BIT STRING type that rejects empty content.
        DerValue signature = Asn1Codec.createValue(BitStringType.DISALLOW_EMPTY, signatureBytes);
        DerValue derCertificate = Asn1Codec.build("CertificateList", new Object[]{
                tbsCertListDer,
                algorithmIdentifier,
                signature});
        encodedCrl = Asn1Codec.encode(derCertificate);
    }

    private void buildTbsCertList()
            throws CRLCreationException {
        Integer version = paramSpec.getVersion().getIntValue();
        // thisUpdate falls back to the current time when none is given; nextUpdate stays null when
        // none is given.
        DerValue thisUpdate = new TimeValue(
                paramSpec.getThisDate() == null ? new Date() : paramSpec.getThisDate());
        DerValue nextUpdate = paramSpec.getNextUpdate() == null ?
                null : new TimeValue(paramSpec.getNextUpdate());

        Oid oid = AlgorithmRegistry.getSignatureOid(issuerInfo.getSignatureAlgorithm());
        // A signature algorithm without a known OID stops generation before anything is signed.
        if (oid == null) {
            throw new CRLCreationException("Unsupported signing algorithm.");
        }
        DerValue extensions = null;
        if (extensionsDer != null) {
            // Takes the child tagged context 0 from the encoded extensions as the TBSCertList
            // extensions field.
            extensions = extensionsDer.getChildByTagIndex(Asn1Codec.contextTag(0));
        }
        List<RevokedCertificate> revokedCerts = paramSpec.getRevokedCertificates();
        Object[] revokedCertsArray = null;
        if (revokedCerts != null) {
            revokedCertsArray = new Object[revokedCerts.size()];
            for (int i = 0; i < revokedCerts.size(); i++) {
                // Each revoked certificate is decoded from its own encoding so it can be embedded
                // as a TBSCertList entry.
                revokedCertsArray[i] = Asn1Codec.decode("TBSCertListEntry", revokedCerts.get(i).getEncoded(), 0);
            }
        }

        // The same identifier goes inside the TBS and in the outer CertificateList, which CRLImpl
        // requires to match.
        this.algorithmIdentifier = (new AlgorithmIdentifier(oid)).toDer();
        tbsCertListDer = Asn1Codec.build(
                "TBSCertList", new Object[]{
                version,
                this.algorithmIdentifier,
                Asn1Codec.decode("Name", issuerInfo.getIssuerName().getEncoded(), 0),
                thisUpdate,
                nextUpdate,
                revokedCertsArray,
                extensions});
        // Stored for sign; this encoding is the exact content that gets signed.
        this.tbsCertListBytes = Asn1Codec.encode(tbsCertListDer);
    }
}
