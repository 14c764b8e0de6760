/*
 * Checks the shared schema in Asn1Schema.INSTANCE against real encodings. Every name in NAMES must
 * resolve, together with every type it refers to. Samples from outside tools must decode by name
 * and re-encode to the same bytes. Nested structures held in OCTET STRING or ANY fields are
 * unwrapped layer by layer: raw takes the encoding of an ANY, Asn1Digest.getBytes takes the
 * contents of an OCTET STRING, and roundTrip decodes each layer under its own type name and
 * compares. Samples are read from resources under asn1/, and the CMP and PKCS #15 cases build
 * their input at run time.
 */
package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.RegTokenControl;
import org.bouncycastle.cert.crmf.jcajce.JcaCertificateRequestMessageBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * definitions.asn1: every type name the code asks for resolves, and real samples decode by name,
 * layer by layer, and re-encode to the same bytes (an OCSP response, a CMS SignedData and a
 * PKCS #12 file made with openssl; CMP messages made with BouncyCastle).
 */
public class DefinitionsTest {

    /** The names passed as strings across the code (Pkcs7CertsCRLs is registered inline). */
    private static final String[] NAMES = {
        // X.509 (RFC 5280, X.520, Netscape extensions)
        "Certificate", "TBSCertificate", "Validity", "CertificateList", "TBSCertList", "TBSCertListEntry",
        "AlgorithmIdentifier", "SubjectPublicKeyInfo", "Name", "RDNSequence", "AttributeTypeAndValue",
        "DirectoryString", "Time", "Extension", "Extensions", "AuthorityKeyIdentifier", "SubjectKeyIdentifier",
        "KeyIdentifier", "KeyUsage", "PrivateKeyUsagePeriod", "CertificatePolicies", "PolicyInformation",
        "PolicyQualifierInfo", "PolicyMappings", "SubjectAltName", "IssuerAltName", "GeneralName", "AnotherName",
        "ORAddress", "EDIPartyName", "SubjectDirectoryAttributes", "BasicConstraints", "NameConstraints",
        "GeneralSubtree", "PolicyConstraints", "ExtKeyUsageSyntax", "InhibitAnyPolicy", "CRLDistributionPoints",
        "FreshestCRL", "DistributionPoint", "IssuingDistributionPoint", "AuthorityInfoAccessSyntax",
        "SubjectInfoAccessSyntax", "AccessDescription", "CRLNumber", "BaseCRLNumber", "CRLReason",
        "HoldInstructionCode", "InvalidityDate", "CertificateIssuer", "Attribute", "AttributeValues",
        "AttributeValue", "PostalAddress", "NetscapeCertType", "NetscapeBaseURL", "NetscapeRevocationURL",
        "NetscapeCARevocationURL", "NetscapeCertRenewalURL", "NetscapeCAPolicyURL", "NetscapeSSLServerName",
        "NetscapeComment", "ocsp-nocheck", "PkiPath", "Version",
        // CMS (RFC 5652, 5083, 5084, 3370, 2040, 5753, 2631)
        "ContentInfo", "Data", "EnvelopedData", "OriginatorInfo", "CMSRecipientInfos", "RecipientInfo",
        "KEKRecipientInfo", "KEKIdentifier", "OtherKeyAttribute", "KeyAgreeRecipientInfo",
        "OriginatorIdentifierOrKey", "OriginatorPublicKey", "IssuerAndSerialNumber", "RecipientEncryptedKeys",
        "RecipientEncryptedKey", "KeyAgreeRecipientIdentifier", "EncryptedData", "EncryptedContentInfo",
        "SignerInfo", "SignerInfos", "DigestAlgorithmIdentifiers", "CertificateSet", "CertificateChoices",
        "RevocationInfoChoices", "RevocationInfoChoice", "SignedAttributes", "AuthAttributes",
        "ECC-CMS-SharedInfo", "KeySpecificInfo", "OtherInfo", "GCMParameters", "CCMParameters",
        "RC2CBCParameter", "RC5-CBC-Parameters", "CFBParameters",
        // PKCS #1, #5, #8 (RFC 8017, 8018, 5208, 5915, 3279)
        "RSAES-OAEP-params", "RSASSA-PSS-params", "DigestInfo", "PBES2-params", "PBKDF2-Params",
        "PrivateKeyInfo", "EncryptedPrivateKeyInfo", "PrivateKeyAlgorithmIdentifier", "ECPrivateKey",
        "Dss-Parms", "DSASignature", "DomainParameters", "PBEWithIvParams",
        // PKCS #12 (RFC 7292)
        "PFX", "MacData", "AuthenticatedSafe", "SafeContents", "SafeBag", "PKCS8ShroudedKeyBag", "CertBag",
        "pkcs-12PbeParams", "PKCS12Attribute",
        // PKCS #15
        "PKCS15Token", "PKCS15Object", "CommonObjectAttributes", "CommonKeyAttributes",
        "CommonPrivateKeyAttributes", "CommonCertificateAttributes", "X509CertificateAttributes",
        "CredentialIdentifier", "CredentialIdentifierSequence", "Identifier", "PrivateKeyTypeSequence",
        "CertificateTypeSequence", "ObjectTypeSequence", "PrivateRSAKeyAttributes", "OtherPrivateKeyAttributes",
        "RSAPrivateKeyObject", "PrivateKeyObject", "ParamsAndOps",
        // CRMF (RFC 4211)
        "CertReqMessages", "CertReqMsg", "CertRequest", "CertTemplate", "OptionalValidity", "Controls",
        "PKIPublicationInfo", "PKIArchiveOptions", "EncryptedValue", "CertId", "ProofOfPossession", "POPOPrivKey",
        "POPOSigningKey", "POPOSigningKeyInput", "PKMACValue", "PBMParameter", "POPOSigningKeyInputTagged",
        "RequestorName",
        // CMP (RFC 4210)
        "PKIMessage", "PKIHeader", "ProtectedPart", "ProtectedPartSimple", "InfoTypeAndValue", "RevReqContent",
        "RevDetails", "CertConfirmContent", "CMPCertStatus", "PKIStatusInfo",
        // OCSP (RFC 6960)
        "OCSPRequest", "TBSRequest", "CertID", "AcceptableResponses", "KeyHash", "OCSPResponse", "ResponseBytes",
        "BasicOCSPResponse", "ResponseData", "SingleResponse", "RevokedInfo",
        // time-stamp tokens (RFC 3161)
        "TSTInfo", "MessageImprint", "Accuracy", "CMSGeneralName",
    };

    /** The extensions of the sample certificates, by OID, under the names the code decodes them by. */
    private static final Map<String, String> EXTENSIONS = new HashMap<String, String>();

    static {
        // A flat list of OID and type-name pairs, read two at a time by the loop below.
        String[] pairs = { "2.5.29.14", "SubjectKeyIdentifier", "2.5.29.15", "KeyUsage", "2.5.29.17", "SubjectAltName",
            "2.5.29.19", "BasicConstraints", "2.5.29.31", "CRLDistributionPoints", "2.5.29.32", "CertificatePolicies",
            "2.5.29.35", "AuthorityKeyIdentifier", "2.5.29.37", "ExtKeyUsageSyntax",
            "1.3.6.1.5.5.7.1.1", "AuthorityInfoAccessSyntax" };
        for (int i = 0; i < pairs.length; i += 2) {
            EXTENSIONS.put(pairs[i], pairs[i + 1]);
        }
    }

    /** Each name, and every name its components refer to, down to the primitive types. */
    @Test
    public void everyNameResolvesToAType() {
        // An identity set, so each type object is visited once even when several names share it,
        // and recursive types end.
        Set<Asn1Type> seen = Collections.newSetFromMap(new IdentityHashMap<Asn1Type, Boolean>());
        for (String name : NAMES) {
            resolve(Asn1Schema.INSTANCE.getType(name), seen);
        }
    }

    /**
     * A depth-first walk: returning on a type already seen keeps recursive definitions from
     * looping, and assertNotNull fails on any reference that did not resolve.
     */
    private static void resolve(Asn1Type type, Set<Asn1Type> seen) {
        assertNotNull(type);
        if (!seen.add(type)) {
            return;
        }
        // The element type of a SEQUENCE OF is reached through getElementType; other containers
        // list their components through getCount and getItem.
        if (type instanceof SequenceOfType) {
            resolve(((SequenceOfType) type).getElementType(), seen);
        } else if (type.isContainer()) { // SEQUENCE, SET, CHOICE
            for (int i = 0; i < type.getCount(); i++) {
                resolve(type.getItem(i), seen);
            }
        }
    }

    @Test
    public void ocspResponseAndRequestFromOpensslReencodeToTheSameBytes() {
        DerValue response = roundTrip("OCSPResponse", sample("ocsp-response.der"));
        // OCSP response status 0 is successful.
        assertEquals(0, ((TaggedIntegerValue) response.getNamedElement("responseStatus")).toInt());
        DerValue responseBytes = response.getNamedElement("responseBytes");
        assertEquals("1.3.6.1.5.5.7.48.1.1", responseBytes.getNamedElement("responseType").toString());
        // The response field is an OCTET STRING that holds the BasicOCSPResponse encoding, decoded
        // here as its own layer.
        DerValue basic = roundTrip("BasicOCSPResponse", ((Asn1Digest) responseBytes.getNamedElement("response")).getBytes());
        DerValue single = basic.getNamedElement("tbsResponseData").getNamedElement("responses").getChild(0);
        DerValue revoked = single.getNamedElement("certStatus");
        // In the certStatus choice, good is [0] and revoked is [1], so tag number 1 picks the
        // revoked alternative.
        assertEquals(1, Asn1Codec.getTypeCode(revoked.getType().getEffectiveTag()));
        assertEquals(1, ((TaggedIntegerValue) revoked.getNamedElement("revocationReason")).toInt()); // keyCompromise
        assertEquals(BigInteger.valueOf(0x1001), ((IntegerValue) single.getNamedElement("certID").getNamedElement("serialNumber")).toBigInteger());
        // The response carries exactly one certificate.
        assertEquals(1, basic.getNamedElement("certs").getChildCount());
        roundTrip("OCSPRequest", sample("ocsp-request.der"));
    }

    @Test
    public void cmsSignedDataFromOpensslReencodesToTheSameBytes() {
        DerValue contentInfo = roundTrip("ContentInfo", sample("signed-data.der"));
        // content is an ANY, so its raw encoding is decoded as SignedData.
        DerValue signedData = roundTrip("SignedData", raw(contentInfo.getNamedElement("content")));
        DerValue certificates = signedData.getNamedElement("certificates");
        int extensionCount = 0;
        for (int i = 0; i < certificates.getChildCount(); i++) {
            DerValue certificate = roundTrip("Certificate", raw(certificates.getChild(i)));
            DerValue extensions = certificate.getNamedElement("tbsCertificate").getNamedElement("extensions");
            // j and extensionCount go up together, so the count covers the extensions of every
            // certificate in the sample.
            for (int j = 0; j < extensions.getChildCount(); j++, extensionCount++) {
                DerValue extension = extensions.getChild(j);
                // The OID chooses the type each extnValue is decoded under; the map lists the OIDs
                // these samples contain.
                String name = EXTENSIONS.get(extension.getNamedElement("extnID").toString());
                roundTrip(name, ((Asn1Digest) extension.getNamedElement("extnValue")).getBytes());
            }
        }
        assertEquals(12, extensionCount);
        DerValue signerInfo = signedData.getNamedElement("signerInfos").getChild(0);
        // Version 1 is the SignerInfo form whose signer is identified by issuer and serial number.
        assertEquals(1, ((IntegerValue) signerInfo.getNamedElement("version")).toInt());
        assertEquals(4, signerInfo.getNamedElement("signedAttrs").getChildCount());
    }

    @Test
    public void pkcs12FileFromOpensslReencodesToTheSameBytes() {
        DerValue pfx = roundTrip("PFX", sample("keystore.p12"));
        // A PKCS #12 PFX carries version 3.
        assertEquals(3, ((IntegerValue) pfx.getNamedElement("version")).toInt());
        // Encoding the decoded macData and decoding it again checks the MacData type on its own.
        roundTrip("MacData", Asn1Codec.encode(pfx.getNamedElement("macData")));
        byte[] data = raw(pfx.getNamedElement("authSafe").getNamedElement("content"));
        // Two layers: the authSafe content is a Data OCTET STRING, and its contents are the
        // AuthenticatedSafe encoding.
        DerValue safe = roundTrip("AuthenticatedSafe", ((Asn1Digest) roundTrip("Data", data)).getBytes());
        assertEquals(2, safe.getChildCount());
        // openssl's order: the certificates encrypted, then the shrouded key
        DerValue encrypted = roundTrip("EncryptedData", raw(safe.getChild(0).getNamedElement("content")));
        DerValue contentAlgorithm = encrypted.getNamedElement("encryptedContentInfo").getNamedElement("contentEncryptionAlgorithm");
        roundTrip("PBES2-params", raw(contentAlgorithm.getNamedElement("parameters")));
        // The second safe is plain Data, so its contents decode as SafeContents without any
        // decryption.
        byte[] keySafe = ((Asn1Digest) Asn1Codec.decode("Data", raw(safe.getChild(1).getNamedElement("content")))).getBytes();
        DerValue bag = roundTrip("SafeContents", keySafe).getChild(0);
        assertEquals("1.2.840.113549.1.12.10.1.2", bag.getNamedElement("bagId").toString());
        DerValue key = roundTrip("PKCS8ShroudedKeyBag", raw(bag.getNamedElement("bagValue")));
        DerValue pbes2 = roundTrip("PBES2-params", raw(key.getNamedElement("encryptionAlgorithm").getNamedElement("parameters")));
        DerValue kdf = pbes2.getNamedElement("keyDerivationFunc");
        DerValue pbkdf2 = roundTrip("PBKDF2-Params", raw(kdf.getNamedElement("parameters")));
        // The key in this sample was encrypted with 2048 PBKDF2 iterations.
        assertEquals(2048, ((IntegerValue) pbkdf2.getNamedElement("iterationCount")).toInt());
        DerValue attributes = bag.getNamedElement("bagAttributes");
        // The key bag carries two attributes.
        assertEquals(2, attributes.getChildCount());
    }

    @Test
    public void cmpMessagesFromBouncyCastleReencodeToTheSameBytes() throws Exception {
        // New keys are made on each run, so the CMP bytes change from run to run; only the round
        // trip and the structure are asserted.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ca = generator.generateKeyPair();
        KeyPair ee = generator.generateKeyPair();
        X500Name caName = new X500Name("CN=CMP CA");
        X500Name eeName = new X500Name("CN=Alice");
        ContentSigner caSigner = new JcaContentSignerBuilder("SHA256withECDSA").build(ca.getPrivate());
        ContentSigner eeSigner = new JcaContentSignerBuilder("SHA256withECDSA").build(ee.getPrivate());
        Date end = new Date(4102444800000L);
        byte[] transactionId = new byte[16];

        // ir: one request signed over the request, one over poposkInput with a PKMAC
        JcaCertificateRequestMessageBuilder first = new JcaCertificateRequestMessageBuilder(BigInteger.ONE);
        first.setPublicKey(ee.getPublic());
        first.setSubject(eeName).setValidity(new Date(0), end)
            .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
            .addControl(new RegTokenControl("token")).setProofOfPossessionSigningKeySigner(eeSigner);
        JcaCertificateRequestMessageBuilder second = new JcaCertificateRequestMessageBuilder(BigInteger.valueOf(2));
        second.setPublicKey(ee.getPublic());
        // The second request authenticates with a PKMAC, which is why its popo carries the
        // poposkInput read below.
        second.setAuthInfoPKMAC(new PKMACBuilder(new JcePKMACValuesCalculator()), "secret".toCharArray())
            .setProofOfPossessionSigningKeySigner(eeSigner);
        CertReqMessages requests = new CertReqMessages(new CertReqMsg[] {
            first.build().toASN1Structure(), second.build().toASN1Structure() });
        // A password-based MAC protects the message, which puts PBMParameter into protectionAlg.
        byte[] ir = new ProtectedPKIMessageBuilder(new GeneralName(eeName), new GeneralName(caName))
            .setTransactionID(transactionId).setSenderNonce(new byte[16]).setMessageTime(new Date(0))
            .setBody(new PKIBody(PKIBody.TYPE_INIT_REQ, requests))
            .build(new PKMACBuilder(new JcePKMACValuesCalculator()).build("secret".toCharArray()))
            .toASN1Structure().getEncoded();

        DerValue message = roundTrip("PKIMessage", ir);
        DerValue body = message.getNamedElement("body");
        // Body alternative 0 is ir, the initialization request.
        assertEquals(0, Asn1Codec.tagNumber(body.getType().getTag()));
        DerValue withMac = body.getChild(1).getNamedElement("popo");
        // getEncoded gives the whole poposkInput element, its tag included, which is why it
        // decodes under the tagged type.
        byte[] poposkInput = ((OctetStringValue) withMac.getNamedElement("poposkInput")).getEncoded();
        roundTrip("POPOSigningKeyInputTagged", poposkInput);
        DerValue template = body.getChild(0).getNamedElement("certReq").getNamedElement("certTemplate");
        byte[] publicKey = ((OctetStringValue) template.getNamedElement("publicKey")).getEncoded();
        // 0xa6 is the constructed context tag [6] of publicKey in CertTemplate, kept at the front
        // of the element's encoding.
        assertEquals((byte) 0xa6, publicKey[0]);
        DerValue protectionAlg = message.getNamedElement("header").getNamedElement("protectionAlg");
        roundTrip("PBMParameter", raw(protectionAlg.getNamedElement("parameters")));

        // ip: a certificate granted, signed by the CA, with the CA certificate in caPubs and extraCerts
        X509CertificateHolder caCert = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, new Date(0), end,
            caName, ca.getPublic()).build(caSigner);
        X509CertificateHolder eeCert = new JcaX509v3CertificateBuilder(caName, BigInteger.TEN, new Date(0), end,
            eeName, ee.getPublic()).build(caSigner);
        CertResponse granted = new CertResponse(new ASN1Integer(1), new PKIStatusInfo(PKIStatus.granted),
            new CertifiedKeyPair(new CertOrEncCert(new CMPCertificate(eeCert.toASN1Structure()))), null);
        byte[] ip = new ProtectedPKIMessageBuilder(new GeneralName(caName), new GeneralName(eeName))
            .setTransactionID(transactionId).setRecipNonce(new byte[16]).setFreeText(new PKIFreeText("granted"))
            .setBody(new PKIBody(PKIBody.TYPE_INIT_REP, new CertRepMessage(
                new CMPCertificate[] { new CMPCertificate(caCert.toASN1Structure()) }, new CertResponse[] { granted })))
            .addCMPCertificate(caCert).build(caSigner).toASN1Structure().getEncoded();

        DerValue reply = roundTrip("PKIMessage", ip);
        // Child 1 of the ip body is the response list (child 0 holds caPubs), and its first entry
        // is the granted response.
        DerValue response = reply.getNamedElement("body").getChild(1).getChild(0);
        DerValue certificate = response.getNamedElement("certifiedKeyPair").getChild(0);
        // The certificate alternative of certOrEncCert sits under [0].
        assertEquals(Asn1Codec.contextTag(0), certificate.getType().getTag());
        assertArrayEquals(eeCert.getEncoded(), ((OctetStringValue) certificate).getEncoded());
        // extraCerts carries the CA certificate added through addCMPCertificate.
        assertArrayEquals(caCert.getEncoded(), raw(reply.getNamedElement("extraCerts").getChild(0)));
    }

    /**
     * PKCS #15 has no outside sample: a certificate object built as CredentialBase and
     * Pkcs15KeyStore write it (parts put under their tags by the caller) reads back as the key
     * store reads it, the attributes and the value as raw elements.
     */
    @Test
    public void pkcs15CertificateObjectReadsBackAsTheKeyStoreReadsIt() {
        byte[] certificate = Asn1CodecTest.resource("asn1-test-cert.der");
        DerValue cert = Asn1Codec.decode("Certificate", certificate);
        DerValue issuer = cert.getNamedElement("tbsCertificate").getNamedElement("issuer");
        // idType 1, with the sample certificate's issuer and serial number 10 as the value.
        DerValue id = Asn1Codec.build("CredentialIdentifier", 1,
            Asn1Codec.build("IssuerAndSerialNumber", issuer, BigInteger.TEN));
        DerValue ids = Asn1Codec.build("CredentialIdentifierSequence", id, null).getChildByTag(Asn1Codec.contextTag(2));
        // The arguments follow CommonCertificateAttributes order, and the nulls leave optional
        // fields out. implicitTrust is set to TRUE, which the read below checks.
        DerValue common = Asn1Codec.build("CommonCertificateAttributes", new byte[] { 7 }, Boolean.FALSE, null, null,
            null, ids, Boolean.TRUE, new Date(0), new Date(0));
        DerValue attributes = Asn1Codec.build("X509CertificateAttributes",
            cert.getChildByTagIndex(Asn1Codec.contextTag(0)), issuer, issuer.getChildByTagIndex(Asn1Codec.contextTag(0)),
            BigInteger.TEN).getChildByTagIndex(Asn1Codec.contextTag(1));
        DerValue object = Asn1Codec.build("PKCS15Object",
            Asn1Codec.build("CommonObjectAttributes", "alias", new boolean[] { true, false }, null, null, null),
            common, null, attributes);
        DerValue objects = Asn1Codec.build("CertificateTypeSequence", Collections.singletonList(object))
            .getChildByTag(Asn1Codec.contextTag(0)).getChildByTagIndex(Asn1Codec.contextTag(4));
        // The token has version 0 and one object list; everything above this line assembles that
        // single certificate object.
        byte[] token = Asn1Codec.encode(Asn1Codec.build("PKCS15Token", 0, null, Collections.singletonList(objects)));

        // Child 2 of the token is the object list, and its first element is the certificate entry.
        DerValue list = roundTrip("PKCS15Token", token).getChild(2).getChild(0);
        // The entry carries both tags: explicit [4] outside and implicit [0] inside.
        assertEquals(Asn1Codec.contextTag(4), list.getType().getExplicitTag());
        assertEquals(Asn1Codec.contextTag(0), list.getType().getImplicitTag());
        // withUniversalTag retypes CertificateTypeSequence under [0], so the inner bytes decode
        // the way the key store reads them.
        DerValue read = Asn1Codec.decode(Asn1Schema.INSTANCE.getType("CertificateTypeSequence")
            .withUniversalTag(Asn1Codec.contextTag(0)), ((OctetStringValue) list).getEncoded()).getChild(0);
        assertEquals("alias", read.getChild(0).getChild(0).toString());
        DerValue commonRead = Asn1Codec.decode("CommonCertificateAttributes", raw(read.getChild(1)));
        // getOctets gives back the one-byte identifier 7 set during the build.
        assertArrayEquals(new byte[] { 7 }, ((Asn1Digest) commonRead.getChild(0)).getOctets());
        assertEquals(Boolean.TRUE, ((BooleanValue) commonRead.getNamedElement("implicitTrust")).booleanValue());
        DerValue value = Asn1Codec.decode("X509CertificateAttributes", raw(read.getChild(3))).getChild(0);
        assertEquals(Asn1Codec.contextTag(0), value.getType().getExplicitTag());
        // The value under explicit [0] gives back exactly the certificate bytes it was built from.
        assertArrayEquals(certificate, raw(value));
    }

    /** Decodes the bytes as the named type and checks that the value encodes to the same bytes. */
    private static DerValue roundTrip(String name, byte[] der) {
        DerValue value = Asn1Codec.decode(name, der);
        // The type name is used as the assertion message, so a mismatch names the layer that
        // failed.
        assertArrayEquals(name, der, Asn1Codec.encode(value));
        return value;
    }

    /** The element an ANY holds. */
    private static byte[] raw(DerValue any) {
        // Takes the full encoding, tag and length included, because the next decode needs a
        // complete element.
        return ((OctetStringValue) any).getEncoded();
    }

    private static byte[] sample(String name) {
        return Asn1CodecTest.resource("asn1/" + name);
    }
}
