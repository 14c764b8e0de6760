package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.CryptoState;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a SignedData. The certificates, CRLs and signer infos follow the content, so they are
 * read when the content stream is closed; verify after that.
 */
public abstract class SignedDataDecoder extends Decoder {

    /**
     * Empty until the content stream is closed and the trailing parts are read.
     */
    protected final List<X509Certificate> decodedCertificates = new ArrayList<X509Certificate>();

    protected final List<X509CRL> decodedCrls = new ArrayList<X509CRL>();

    protected final List<SignerInfo> decodedSignerInfos = new ArrayList<SignerInfo>();

    protected SignedDataDecoder(InputStream cms, InputStream detached, CryptoState state) throws IOException {
        super(cms, detached, state);
    }

    /**
     * Returns the signer infos; they are known once the content stream is closed.
     */
    public SignerInfo[] getSignerInfos() {
        // A new array on each call, empty before the content stream is closed; changing it leaves
        // the list unchanged.
        return decodedSignerInfos.toArray(new SignerInfo[decodedSignerInfos.size()]);
    }

    /**
     * Verifies the signature of one signer, finding its certificate in the given store or among
     * the certificates of the message.
     */
    public abstract boolean verify(SignerInfo signerInfo, CertStore signers) throws CMSException;

    /**
     * Verifies the signature of one signer and builds the path of its certificate to a trust
     * anchor of the trust store.
     */
    public abstract boolean verify(SignerInfo signerInfo, CertStore trustStore, CertStore certificateStore,
        boolean validateRevocationStatus) throws CMSException;

    /**
     * Returns why the last verification failed.
     */
    public abstract String getReason();
}
