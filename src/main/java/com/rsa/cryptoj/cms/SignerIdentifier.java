/*
 * Names a signer's certificate either by a subject key identifier or by issuer and serial number.
 * The constructor chosen sets one form and leaves the other's fields null, and isSubjectKeyId
 * tells which form is held. matches compares a certificate using that form, and toString prints
 * it.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Certificate identifier object which holds either the issuer/serial-number
 * parameters, or the SubjectKeyId parameter.
 */
public final class SignerIdentifier
{
    private final byte[] keyIdBytes;
    private final BigInteger serialNumber;
    private final X500Principal issuer;

    public SignerIdentifier(byte[] keyIdBytes)
    {
        this.keyIdBytes = CopyUtil.copyBytes(keyIdBytes);
        this.issuer = null;
        this.serialNumber = null;
    }

    public SignerIdentifier(X500Principal issuer, BigInteger serialNumber)
    {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
        this.keyIdBytes = null;
    }

    public boolean isSubjectKeyId()
    {
        return keyIdBytes != null;
    }

    public byte[] getKeyIdBytes()
    {
        return CopyUtil.copyBytes(this.keyIdBytes);
    }

    public BigInteger getSerialNumber()
    {
        return this.serialNumber;
    }

    public X500Principal getIssuer()
    {
        return this.issuer;
    }

    public String toString()
    {
        // The key-id form prints a hex dump of the identifier; the other form prints issuer and
        // serial.
        if (this.keyIdBytes != null)
        {
            HexDumper hDump = new HexDumper(keyIdBytes);

            return "Subject key identifier: \n" + hDump.toString();
        }
        else
        {
            return "Issuer: " + this.issuer + ", serial No: " + this.serialNumber;
        }
    }

    public boolean matches(X509Certificate cert)
    {
        if (this.keyIdBytes != null)
        {
            // getExtensionValue returns the extension value wrapped in an OCTET STRING, so two
            // decodes are needed: first SubjectKeyIdentifier, then the KeyIdentifier inside its
            // value.
            byte[] ext = cert.getExtensionValue(Oid.subjectKeyId.toString());
            // A certificate without the extension is not the one named.
            if (ext == null)
                return false;
            Asn1Digest extValue = (Asn1Digest) Asn1Codec.decode("SubjectKeyIdentifier", ext);
            Asn1Digest atv = (Asn1Digest) Asn1Codec.decode("KeyIdentifier", extValue.getValue());

            return ByteArrays.areEqual(keyIdBytes, atv.getValue());
        }
        else
        {
            // Both the issuer principal and the serial number must equal the certificate's.
            return issuer.equals(cert.getIssuerX500Principal()) && serialNumber.equals(cert.getSerialNumber());
        }
    }
}
