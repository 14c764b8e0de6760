/*
 * Converts between CRMF ASN.1 structures, held as DerValue trees, and the spec objects
 * CertTemplateSpec, RegInfoSpec, ControlsSpec and EncryptedValue. Decoders read fields by their
 * position in the schema. Controls are routed by OID through a static handler table. Unrecognised
 * controls and regInfo entries are kept as encoded AttributeTypeAndValue bytes, and the encoders
 * decode them back and append them after the known entries. Encoders fill Object arrays in schema
 * order, with null for absent fields, and pass them to Asn1Codec.create with the schema name. The
 * utf8Pairs regInfo is a text format of "name?value%" pairs, written by joinUtf8Pairs and read by
 * parseUtf8Pairs.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.crmf.ArchiveEncryptedKey;
import com.rsa.jsafe.cert.crmf.ArchiveEncryptedKeyLegacy;
import com.rsa.jsafe.cert.crmf.ArchiveFromParameters;
import com.rsa.jsafe.cert.crmf.ArchiveGeneratedPrivKey;
import com.rsa.jsafe.cert.crmf.ArchiveOptions;
import com.rsa.jsafe.cert.crmf.CertTemplateSpec;
import com.rsa.jsafe.cert.crmf.ControlsSpec;
import com.rsa.jsafe.cert.crmf.ControlsSpec.PubMethod;
import com.rsa.jsafe.cert.crmf.ControlsSpec.SinglePubInfo;
import com.rsa.jsafe.cert.crmf.EncryptedValue;
import com.rsa.jsafe.cert.crmf.RegInfoSpec;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * Every member is static, and the only shared state is the static tables set up when the class is
 * initialised.
 */
public class CrmfCodec
{

    /** A codec class used to encode/decode the various components of CRMF data. **/
    
    private static final Date cutoffDate = new Date(2524608000000L);
    
    /**
     * Group 1 is the name: one non-digit character, then any characters other than '?' and '%', or
     * the escapes "%3f" and "%25". A literal '?' follows, then group 3, the value, under the same
     * character rules, then a closing '%'. For example, "a?b%c?d%" matches twice. Only lowercase
     * escapes are accepted, so "%3F" stops the match.
     */
    private static final Pattern utf8PairPattern = Pattern.compile("([^0-9]([^?%]|%3f|%25)*)\\?(([^?%]|%3f|%25)*)%");
    
    /**
     * The array index is the integer publication method read from the encoding: 0 DONT_CARE, 1
     * X500, 2 WEB, 3 LDAP.
     */
    private static final PubMethod[] publicationMethods = new PubMethod[]{PubMethod.DONT_CARE, PubMethod.X500, PubMethod.WEB, PubMethod.LDAP};
    
    /**
     * The keys are the decoded OID values of the six known controls. decodeControls finds a
     * handler by looking up the control's decoded OID, so the lookup depends on ObjectIdentifier
     * equality.
     */
    private static final Map<ObjectIdentifier,ControlHandler> controlHandlers = buildControlHandlers();
    
    /**
     * The order of the replacements matters. The escaped form of a literal "%3f" is "%253f", which
     * contains no "%3f", so the first replace leaves it alone and the second turns it back into
     * "%3f". Replacing "%25" first would produce "%3f" and then a wrong '?'.
     */
    private static String unescape(String source)
    {
        return source.replaceAll("%3f", "?").replaceAll("%25", "%");
    }
    
    /**
     * Consumes the whole string as consecutive matches of utf8PairPattern and unescapes each name
     * and value. The result is all-or-nothing: either every character belongs to a pair, or a
     * CertRequestException is thrown.
     */
    public static Map<String,String> parseUtf8Pairs(String nvpSet)
        throws CertRequestException
    {
        // A LinkedHashMap keeps the pairs in input order. When a name repeats, the later value
        // replaces the earlier one but the entry keeps its first position.
        Map<String,String> pairs = new LinkedHashMap<String,String>();
        Matcher matcher = utf8PairPattern.matcher(nvpSet);
        // Starting at -1 means that input with no match at all fails the final check, and that
        // includes the empty string, because -1 never equals its length of 0.
        int lastEnd = -1;
        // lookingAt matches only at the start of the current region, so the pairs must be
        // contiguous, and any stray text ends the loop.
        while (matcher.lookingAt())
        {
            pairs.put(unescape(matcher.group(1)), unescape(matcher.group(3)));
            lastEnd = matcher.end();
            // Moves the region start past the pair just read, so the next lookingAt begins there.
            matcher.region(lastEnd, nvpSet.length());
        }
        // Catches leftover text. For "a?b%junk", the loop stops with lastEnd 4 while the length is
        // 8, so the input is rejected.
        if (lastEnd != nvpSet.length())
            throw new CertRequestException("RegInfo utf8pairs attribute contained invalidly formatted data.");
        return pairs;
    }
    
    /**
     * Reads an ASN.1-encoded CertTemplate value and produces a CertTemplateSpec object
     * that contains the same information as the ASN.1 data.
     * 
     * @param certTemplate  A DerValue containing an ASN.1 CertTemplate.
     * @param provider  The provider that will be used to parse the public key.
     * @return  A CertTemplateSpec object based on the provided ASN.1 data.
     */
    public static CertTemplateSpec decodeCertTemplate(DerValue certTemplate, CryptoState provider)
        throws CertRequestException
    {
        CertTemplateSpec templateSpec = new CertTemplateSpec();
        
        // Process the issuer field.
        DerValue issuerTag = certTemplate.getChild(3);
        // Child indexes follow CertTemplate field order and match the positions that
        // encodeCertTemplate fills: 3 issuer, 4 validity, 5 subject, 6 publicKey, 9 extensions.
        // Version, serialNumber, signingAlg and the UID fields are not read.
        if (issuerTag != null)
        {
            // The issuer is explicitly tagged, so the content under the [3] header is a complete
            // RDNSequence. It is decoded and re-encoded to get DER bytes for X500Principal.
            DerValue issuer = Asn1Codec.decode("RDNSequence", ((NameBytesValue)issuerTag).getContentBuffer());
            templateSpec.setIssuer(new X500Principal(Asn1Codec.getEncoding(issuer)));
        }
        
        // Process the validity field.
        DerValue validityTag = certTemplate.getChild(4);
        if (validityTag != null)
        {
            // The OptionalValidity children are notBefore at 0 and notAfter at 1. Either may be
            // missing, in which case null is passed to setValidity for that bound.
            DerGeneralizedTime notBefore = (DerGeneralizedTime)validityTag.getChild(0);
            DerGeneralizedTime notAfter = (DerGeneralizedTime)validityTag.getChild(1);
            templateSpec.setValidity(notBefore == null ? null : notBefore.getDate(), notAfter == null ? null : notAfter.getDate());
        }
        
        // Process the subject field.
        DerValue subjectTag = certTemplate.getChild(5);
        if (subjectTag != null)
        {
            DerValue subject = Asn1Codec.decode("RDNSequence", ((NameBytesValue)subjectTag).getContentBuffer());
            templateSpec.setSubject(new X500Principal(Asn1Codec.getEncoding(subject)), false);
        }
        
        // Process the public key.
        DerValue publicKeyTag = certTemplate.getChild(6);
        if (publicKeyTag != null)
        {
            Asn1Type keyInfoType = Asn1Schema.INSTANCE.lookup("SubjectPublicKeyInfo");
            // An implicit [6] tag replaces the SEQUENCE tag of SubjectPublicKeyInfo, so the
            // content is decoded with the SubjectPublicKeyInfo schema carrying context tag 6.
            DerValue skeletalKeyInfo = Asn1Codec.decode(keyInfoType.withImplicitTag(Asn1Codec.contextTag(6)), ((OctetStringValue)publicKeyTag).duplicateBuffer());
            // Puts back the ordinary SubjectPublicKeyInfo tag so that EcParameterReader receives a
            // standard structure.
            DerValue publicKeyInfo = skeletalKeyInfo.withImplicitTag(keyInfoType.getTag());
            try
            {
                PublicKey publicKey = new EcParameterReader(publicKeyInfo, provider, DeviceLists.DEFAULT).getPublicKey();
                templateSpec.setPublicKey(publicKey);
            }
            catch (GeneralSecurityException e)
            {
                // Key construction failures are wrapped with their cause kept; ASN.1 errors from
                // the decode calls above are not caught here.
                throw new CertRequestException("Request contains unrecognized public key.", e);
            }
        }
        
        // Process the extensions and add them as well.
        DerValue extensionsTag = certTemplate.getChild(9);
        if (extensionsTag != null)
        {
            // The [9] extensions are read through an ExtensionTable keyed by the
            // certificate-extension OID registry.
            templateSpec.setExtensions(ExtensionCodec.decodeExtensionRequest(new ExtensionTable(extensionsTag, OidRegistry.CERT_EXTENSIONS)));
        }
        
        return templateSpec;
    }
    
    /**
     * Walks each AttributeTypeAndValue entry. utf8Pairs and certReq entries become typed fields of
     * the RegInfoSpec, and all other entries are kept as raw encodings.
     */
    public static RegInfoSpec decodeRegInfo(DerValue regInfos, CryptoState provider)
        throws CertRequestException
    {
        RegInfoSpec regInfoSpec = new RegInfoSpec();
        for (int i = 0; i < regInfos.getChildCount(); i++)
        {
            DerValue regInfo = regInfos.getChild(i);
            DerValue type = regInfo.getChild(0);
            OctetStringValue value = (OctetStringValue)regInfo.getChild(1);
            // The entry type is compared with the decoded OID value of each known regInfo type.
            if (type.equals(Oid.regInfoUtf8Pairs.getValue()))
            {
                // Parsing the name-value pairs is a matter of splitting on a particular character.
                // It isn't really ASN.1.
                String nvpSet = Asn1Codec.decode(UTF8StringType.INSTANCE, value.duplicateBuffer()).toString();
                regInfoSpec.setNameValuePairs(parseUtf8Pairs(nvpSet));
            }
            else if (type.equals(Oid.regInfoCertReq.getValue()))
            {
                // A certReq value is itself a CertRequest: the request ID at child 0, the template
                // at child 1, and optional controls at child 2. Absent controls give a null
                // ControlsSpec.
                DerValue certRequest = Asn1Codec.decode("CertRequest", value.getBytes(), 0);
                BigInteger certId = ((IntegerValue)certRequest.getChild(0)).getBigInteger();
                DerValue templateValue = certRequest.getChild(1);
                CertTemplateSpec templateSpec = decodeCertTemplate(templateValue, provider);
                DerValue controlsValue = certRequest.getChild(2);
                ControlsSpec controlsSpec = null;
                if (controlsValue != null)
                    controlsSpec = decodeControls(controlsValue, provider);
                regInfoSpec.setCertRequest(certId, templateSpec, controlsSpec);
            }
            else
            {
                // The whole entry, type and value together, is re-encoded so that encodeRegInfo
                // can decode it back as an AttributeTypeAndValue.
                regInfoSpec.addOtherRegInfo(Asn1Codec.encode(regInfo));
            }
        }
        
        return regInfoSpec;
    }
    
    /**
     * Reads the ASN.1 element representing the CRMF controls field, and produces
     * a ControlsSpec object capturing the relevant data.
     * 
     * @param controls  A DerValue containing an ASN.1 Controls type.
     * @param provider  The provider that will be used to parse the ProtocolEncrKey.
     * @return  A ControlsSpec object based on the ASN.1 data.
     */
    public static ControlsSpec decodeControls(DerValue controls, CryptoState provider)
        throws CertRequestException
    {
        ControlsSpec controlsSpec = new ControlsSpec();
        for (int i = 0; i < controls.getChildCount(); i++)
        {
            DerValue control = controls.getChild(i);
            DerValue oid = control.getChild(0);
            // A control with no handler is stored as its full encoding and written back by
            // encodeControls after the known controls.
            ControlHandler handler = controlHandlers.get(oid);
            if (handler == null)
            {
                controlsSpec.addControl(Asn1Codec.encode(control));
            }
            else
            {
                // The handler receives the raw control value and decodes it with its own schema.
                handler.handle((OctetStringValue)control.getChild(1), controlsSpec, provider);
            }
        }
        return controlsSpec;
    }
    
    /**
     * Reads an ASN.1 EncryptedValue and produces an EncryptedValue object capturing the
     * relevant data.
     * 
     * @param encryptedValue  The ASN.1 EncryptedValue to parse.
     * @return  An EncryptedValue object equivalent to the ASN.1 data.
     */
    public static EncryptedValue decodeEncryptedValue(DerValue encryptedValue)
    {
        EncryptedValue result = new EncryptedValue();
        
        // Read the ASN.1 elements.
        DerValue intendedAlg = encryptedValue.getChild(0);
        DerValue symmAlg = encryptedValue.getChild(1);
        DerValue encSymmKey = encryptedValue.getChild(2);
        DerValue keyAlg = encryptedValue.getChild(3);
        DerValue valueHint = encryptedValue.getChild(4);
        DerValue encValue = encryptedValue.getChild(5);
        // encValue is the only mandatory field, so it is read without a null check. The other five
        // children are optional and are checked one by one below.
        result.setEncryptedValue(((BitStringValue)encValue).getBytes());
        
        // Populate the result object from the value of the intendedAlg field.
        if (intendedAlg != null)
        {
            // Each AlgorithmIdentifier has its OID at child 0 and optional parameters at child 1.
            // The parameters are kept as raw bytes, and encodeAlgorithmId embeds them again
            // unchanged.
            ObjectIdentifier oid = (ObjectIdentifier)intendedAlg.getChild(0);
            OctetStringValue value = (OctetStringValue)intendedAlg.getChild(1);
            result.setIntendedAlg(new ObjectID(oid.getOidValue()), value == null ? null : value.getBytes());
        }
        
        // Populate the result object from the value of the symmAlg field.
        if (symmAlg != null)
        {
            ObjectIdentifier oid = (ObjectIdentifier)symmAlg.getChild(0);
            OctetStringValue value = (OctetStringValue)symmAlg.getChild(1);
            result.setSymmetricAlg(new ObjectID(oid.getOidValue()), value == null ? null : value.getBytes());
        }
        
        // Set the encSymmKey field.
        if (encSymmKey != null)
        {
            result.setEncryptedSymmetricKey(((BitStringValue)encSymmKey).getBytes());
        }
        
        // Populate the result object from the value of the keyAlg field.
        if (keyAlg != null)
        {
            ObjectIdentifier oid = (ObjectIdentifier)keyAlg.getChild(0);
            OctetStringValue value = (OctetStringValue)keyAlg.getChild(1);
            result.setKeyAlg(new ObjectID(oid.getOidValue()), value == null ? null : value.getBytes());
        }
        
        // Set the valueHint field.
        if (valueHint != null)
        {
            // The valueHint is copied out as raw bytes.
            result.setValueHint(((ByteStringValue)valueHint).getBytes());
        }
        
        return result;
    }
    
    /**
     * Encodes our ControlsSpec object in the format required by CRMF.
     * 
     * @param controlsSpec  The ControlsSpec object to encode.
     * @return  A DerValue object containing the ASN.1 encoding of the ControlsSpec.
     */
    public static DerValue encodeControls(ControlsSpec controlsSpec)
        throws CertRequestException
    {
        // Regenerate all of the attributes that were parsed out.
        List<DerValue> attrs = new ArrayList<DerValue>();
        
        // Add the reg token control if there is one.
        if (controlsSpec.getRegistrationToken() != null)
        {
            // Controls are emitted in a fixed order: token, authenticator, publication info,
            // archive options, old cert ID, protocol key, then unknown controls. A parsed request
            // re-encoded this way can therefore list its controls in a different order from the
            // input.
            DerValue utf8Token = Asn1Codec.create(UTF8StringType.INSTANCE, controlsSpec.getRegistrationToken());
            attrs.add(encodeAttribute(Oid.regCtrlRegToken, utf8Token));
        }
        
        // Add the authenticator control if there is one.
        if (controlsSpec.getAuthenticator() != null)
        {
            DerValue utf8Token = Asn1Codec.create(UTF8StringType.INSTANCE, controlsSpec.getAuthenticator());
            attrs.add(encodeAttribute(Oid.regCtrlAuthenticator, utf8Token));
        }
        
        // Add the publication info control if necessary.
        if (controlsSpec.isPublicationInformationSpecified())
        {
            // pubInfos stays null when no publication list was given, which leaves the optional
            // pubInfos sequence out.
            Object[] pubInfos = null;
            List<SinglePubInfo> pubInfoList = controlsSpec.getPublicationInfos();
            if (pubInfoList != null)
            {
                pubInfos = new Object[pubInfoList.size()];
                for (int i = 0; i < pubInfoList.size(); i++)
                {
                    SinglePubInfo spi = pubInfoList.get(i);
                    GeneralName location = spi.getPubLocation();
                    // The GeneralName is decoded from its encoded bytes so that it can be nested
                    // in the structure; a null location is left out.
                    DerValue locationValue = location == null ? null : Asn1Codec.decode("GeneralName", location.getEncoded(), 0);
                    // Each entry is built as [method id, location], the same order the publication
                    // handler reads back.
                    pubInfos[i] = new Object[]{spi.getPubMethod().id(), locationValue};
                }
            }
            // The action is true → 1 and false → 0. The publication handler maps these back and
            // rejects any other value.
            Object[] pubInfoSpec = new Object[]{controlsSpec.getPublicationInformationAction() ? 1 : 0, pubInfos};
            DerValue publicationInfo = Asn1Codec.create("PKIPublicationInfo", pubInfoSpec);
            attrs.add(encodeAttribute(Oid.regCtrlPkiPublicationInfo, publicationInfo));
        }
        
        // Add the archive options control if there is archive data.
        ArchiveOptions archiveOptions = controlsSpec.getArchiveOptions();
        if (archiveOptions != null)
        {
            DerValue archiveData = encodeArchiveOptions(archiveOptions);
            attrs.add(encodeAttribute(Oid.regCtrlPkiArchiveOptions, archiveData));
        }
        
        // Add the OldCertId control if necessary.
        if (controlsSpec.getOldCertIDSerialNumber() != null)
        {
            // Only the serial number is checked, so setting a serial number requires an issuer
            // too; the issuer's encoding is read without a null check.
            DerValue generalName = Asn1Codec.decode("GeneralName", controlsSpec.getOldCertIDIssuer().getEncoded(), 0);
            DerValue certId = Asn1Codec.create("CertId", new Object[]{generalName, controlsSpec.getOldCertIDSerialNumber()});
            attrs.add(encodeAttribute(Oid.regCtrlOldCertId, certId));
        }
        
        // Add the protocol encryption key if necessary.
        PublicKey protKey = controlsSpec.getProtocolEncryptionKey();
        if (protKey != null)
        {
            // This relies on the key's getEncoded returning SubjectPublicKeyInfo bytes, which is
            // the X.509 encoding Java public keys use.
            DerValue publicKeyInfo = Asn1Codec.decode("SubjectPublicKeyInfo", protKey.getEncoded(), 0);
            attrs.add(encodeAttribute(Oid.regCtrlProtocolEncrKey, publicKeyInfo));
        }
        
        // Add all of the other controls.
        List<byte[]> other = controlsSpec.getOtherControls();
        // Unknown controls are stored as encoded AttributeTypeAndValue bytes by decodeControls, so
        // each is decoded back into that structure and appended.
        if (other != null)
            for (byte[] data : other)
                attrs.add(Asn1Codec.decode("AttributeTypeAndValue", data, 0));
        
        // Generate the set of Controls from our list.
        return Asn1Codec.create("Controls", attrs);
    }
    
    /**
     * Encodes an EncryptedValue object in the format required by CRMF.
     * 
     * @param encryptedValue  The EncryptedValue object to encode.
     * @return  A DerValue object containing the ASN.1 encoding of the EncryptedValue.
     */
    public static DerValue encodeEncryptedValue(EncryptedValue encryptedValue)
    {
        // Generate most of the elements of the ASN.1 EncryptedValue object.
        Object[] components = new Object[]{
                encryptedValue.getIntendedAlgObjectID() == null ? null : encodeAlgorithmId(encryptedValue.getIntendedAlgObjectID().toString(), encryptedValue.getIntendedAlgParams()).withImplicitTag(Asn1Codec.contextTag(0)),
                encryptedValue.getSymmetricAlgObjectID() == null ? null : encodeAlgorithmId(encryptedValue.getSymmetricAlgObjectID().toString(), encryptedValue.getSymmetricAlgParams()).withImplicitTag(Asn1Codec.contextTag(1)),
                encryptedValue.getEncryptedSymmKey(),
                encryptedValue.getKeyAlgObjectID() == null ? null : encodeAlgorithmId(encryptedValue.getKeyAlgObjectID().toString(), encryptedValue.getKeyAlgParams()).withImplicitTag(Asn1Codec.contextTag(3)),
                encryptedValue.getValueHint(),
                encryptedValue.getEncryptedValue()};
        
        // Create the EncryptedValue object from the elements.
        return Asn1Codec.create("EncryptedValue", components);
    }
    
    /**
     * This is the inverse of decodeRegInfo: the utf8Pairs entry first, then the certReq entry,
     * then any other entries kept from parsing.
     */
    public static DerValue encodeRegInfo(RegInfoSpec regInfoSpec)
        throws CertRequestException
    {
        List<DerValue> regInfos = new ArrayList<DerValue>();
        
        Map<String,String> nameValuePairs = regInfoSpec.getNameValuePairs();
        if (nameValuePairs != null)
        {
            // An empty map still produces an entry, whose value is the empty string.
            String utf8Pairs = joinUtf8Pairs(nameValuePairs);
            DerValue utf8PairsValue = Asn1Codec.create(UTF8StringType.INSTANCE, utf8Pairs);
            regInfos.add(encodeAttribute(Oid.regInfoUtf8Pairs, utf8PairsValue));
        }
        
        // A null request ID means no certReq entry is written. The template is passed to
        // encodeCertTemplate without a null check, so a request ID requires a template.
        if (regInfoSpec.getCertRequestID() != null)
        {
            ControlsSpec controls = regInfoSpec.getCertRequestControls();
            Object[] certRequestComponents = new Object[]{
                    regInfoSpec.getCertRequestID(),
                    encodeCertTemplate(regInfoSpec.getCertRequestTemplate()),
                    controls == null ? null : encodeControls(controls)};
            DerValue certRequest = Asn1Codec.create("CertRequest", certRequestComponents);
            regInfos.add(encodeAttribute(Oid.regInfoCertReq, certRequest));
        }
        
        List<byte[]> otherRegInfos = regInfoSpec.getOtherRegInfos();
        if (otherRegInfos != null)
        {
            for (byte[] regInfo : otherRegInfos)
                regInfos.add(Asn1Codec.decode("AttributeTypeAndValue", regInfo, 0));
        }
        
        // The regInfo attributes are wrapped with the same Controls schema that encodeControls
        // uses.
        return Asn1Codec.create("Controls", regInfos);
    }
    
    /**
     * Encode a CertTemplateSpec object using the ASN.1 CertTemplate schema.
     * 
     * @param certTemplateSpec  The CertTemplateSpec object to encode.
     * @return  A DerValue object containing the ASN.1 encoding of the CertTemplateSpec.
     */
    public static DerValue encodeCertTemplate(CertTemplateSpec certTemplateSpec)
    {
        // Fields left null are omitted from the CertTemplate.
        DerValue issuer = null;
        DerValue validity = null;
        DerValue subject = null;
        DerValue publicKey = null;
        DerValue extensions = null;
        
        // Encode the fields.
        if (certTemplateSpec.getIssuer() != null)
            issuer = Asn1Codec.decode("RDNSequence", certTemplateSpec.getIssuer().getEncoded(), 0).withExplicitTag(Asn1Codec.contextTag(3));
        // Issuer and subject are explicitly tagged [3] and [5], as ASN.1 requires for a Name,
        // which is a CHOICE. decodeCertTemplate therefore reads a full RDNSequence from inside the
        // tag.
        if (certTemplateSpec.getSubject() != null)
            subject = Asn1Codec.decode("RDNSequence", certTemplateSpec.getSubject().getEncoded(), 0).withExplicitTag(Asn1Codec.contextTag(5));
        // The implicit [6] replaces the SubjectPublicKeyInfo SEQUENCE tag; decodeCertTemplate
        // restores it.
        if (certTemplateSpec.getPublicKey() != null)
            publicKey = Asn1Codec.decode("SubjectPublicKeyInfo", certTemplateSpec.getPublicKey().getEncoded(), 0).withImplicitTag(Asn1Codec.contextTag(6));
        if (certTemplateSpec.getExtensionSpec() != null)
            extensions = ExtensionCodec.encodeExtensionRequest(certTemplateSpec.getExtensionSpec()).withImplicitTag(Asn1Codec.contextTag(9));
        
        // Create the OptionalValidity structure if it is required.
        Date notBefore = certTemplateSpec.getNotBefore();
        Date notAfter = certTemplateSpec.getNotAfter();
        // OptionalValidity is written only when at least one bound is set. Each bound is encoded
        // separately by encodeTime.
        if (notBefore != null || notAfter != null)
        {
            Object[] components = new Object[]{
                    notBefore == null ? null : encodeTime(notBefore),
                    notAfter == null ? null : encodeTime(notAfter)
            };
            DerValue rawValidity = Asn1Codec.create("OptionalValidity", components);
            // Validity is implicitly tagged [4], matching the child index read by
            // decodeCertTemplate.
            validity = rawValidity.withImplicitTag(Asn1Codec.contextTag(4));
        }
        
        // Create the CertTemplate object components and then the structure itself.
        Object[] components = new Object[]{
            null,       // version
            null,       // serialNumber
            null,       // signingAlg
            issuer,     // issuer
            validity,   // validity
            subject,    // subject
            publicKey,  // publicKey
            null,       // issuerUID
            null,       // subjectUID
            extensions  // extensions
        };
        // The ten positions follow CertTemplate field order, so each index here equals the
        // getChild index used when decoding.
        return Asn1Codec.create("CertTemplate", components);
    }
    
    /**
     * Builds one control or regInfo entry as an AttributeTypeAndValue, with the OID value as type
     * and the given structure as value.
     */
    private static DerValue encodeAttribute(Oid oid, DerValue encodedValue)
    {
        Object[] content = new Object[]{oid.getValue(), encodedValue};
        return Asn1Codec.create("AttributeTypeAndValue", content);
    }
    
    /**
     * Each ArchiveOptions subclass is mapped to a PKIArchiveOptions alternative by its tag: [0]
     * for an encrypted key, [1] for key generation parameters, [2] for the archive-generated-key
     * flag. Any other subclass is rejected.
     */
    private static DerValue encodeArchiveOptions(ArchiveOptions archiveOptions)
        throws CertRequestException
    {
        if (archiveOptions instanceof ArchiveEncryptedKey)
        {
            DerValue envelopedData =
                    Asn1Codec.decode("EnvelopedData", ((ArchiveEncryptedKey)archiveOptions).getEncodedEnvelopedKey(), 0);
            // The inner implicit [0] replaces the SEQUENCE tag of EnvelopedData, and the outer
            // explicit [0] selects the encryptedPrivKey alternative. The archive handler relies on
            // the inner tag number 0 to tell this case apart from the legacy EncryptedValue.
            return Asn1Codec.create("PKIArchiveOptions", envelopedData.withImplicitTag(Asn1Codec.contextTag(0)).withExplicitTag(Asn1Codec.contextTag(0)));
        }
        else if (archiveOptions instanceof ArchiveEncryptedKeyLegacy)
        {
            DerValue encodedValue = encodeEncryptedValue(((ArchiveEncryptedKeyLegacy)archiveOptions).getEncryptedValue());
            // No inner retag is applied, so the EncryptedValue keeps its own tag, and the
            // handler's inner tag check sends it to the legacy branch.
            return Asn1Codec.create("PKIArchiveOptions", encodedValue.withExplicitTag(Asn1Codec.contextTag(0)));
        }
        else if (archiveOptions instanceof ArchiveFromParameters)
        {
            byte[] keyGenParams = ((ArchiveFromParameters)archiveOptions).getKeyGenParameters();
            // The key generation parameters are written as a byte string under implicit [1].
            DerValue parameters = (new ByteStringValue(keyGenParams)).withImplicitTag(Asn1Codec.contextTag(1));
            return Asn1Codec.create("PKIArchiveOptions", parameters);
        }
        else if (archiveOptions instanceof ArchiveGeneratedPrivKey)
        {
            boolean enable = ((ArchiveGeneratedPrivKey)archiveOptions).isArchiveEnabled();
            // The archive flag is written as a BOOLEAN under implicit [2].
            DerValue boolValue = (new BooleanValue(enable)).withImplicitTag(Asn1Codec.contextTag(2));
            return Asn1Codec.create("PKIArchiveOptions", boolValue);
        }
        throw new CertRequestException("Invalid ArchiveOptions object.");
    }

    /**
     * The parameter bytes are decoded as ANY so they are embedded exactly as given. Null
     * parameters leave the parameters field absent.
     */
    private static DerValue encodeAlgorithmId(String algOid, byte[] params)
    {
        return Asn1Codec.create("AlgorithmIdentifier", new Object[]{algOid, params != null ? Asn1Codec.decode(AnyTag.ANY, params, 0) : null});
    }

    /**
     * Writes each entry as escaped name, '?', escaped value, '%'. For example, {a=b, c=d} becomes
     * "a?b%c?d%", which parseUtf8Pairs reads back in the same order.
     */
    private static String joinUtf8Pairs(Map<String,String> nameValuePairs)
    {
        StringBuffer buffer = new StringBuffer();
        for (Map.Entry<String,String> pair : nameValuePairs.entrySet())
        {
            buffer.append(escapeUtf8Pair(pair.getKey())).append("?");
            buffer.append(escapeUtf8Pair(pair.getValue())).append("%");
        }
        return buffer.toString();
    }
    
    /**
     * For example, "a?b%" becomes "a?b%25" and then "a%3fb%25".
     */
    private static String escapeUtf8Pair(String token)
    {
        // Escape '%' first so that the '%' of an escaped '?' is not escaped again.
        return token.replaceAll("\\%", "\\%25").replaceAll("\\?", "\\%3f");
    }
    
    /**
     * Dates strictly before cutoffDate are written as UTCTime, and dates on or after it as
     * GeneralizedTime.
     */
    private static DerValue encodeTime(Date time)
    {
        if (time.before(cutoffDate))
            return Asn1Codec.create(UtcTimeType.INSTANCE, time);
        else
            return Asn1Codec.create(GeneralizedTimeType.INSTANCE, time);
    }
    
    /**
     * Registers one handler for each of the six known control OIDs. Each handler decodes the raw
     * value with its own schema, stores the result in the ControlsSpec, and turns Asn1Exception
     * into CertRequestException.
     */
    private static Map<ObjectIdentifier,ControlHandler> buildControlHandlers()
    {
        Map<ObjectIdentifier,ControlHandler> result = new HashMap<ObjectIdentifier,ControlHandler>();
        
        // Registration Token
        result.put(Oid.regCtrlRegToken.getValue(), new ControlHandler()
        {
            public void handle(OctetStringValue value, ControlsSpec controlsSpec, CryptoState provider)
                throws CertRequestException
            {
                try
                {
                    ByteBuffer tokenBuffer = value.getBuffer();
                    // The token value is decoded as a UTF8String, and its string form becomes the
                    // registration token.
                    DerValue decodedToken = Asn1Codec.decode(UTF8StringType.INSTANCE, tokenBuffer);
                    controlsSpec.setRegistrationToken(decodedToken.toString());
                }
                catch (Asn1Exception e)
                {
                    throw new CertRequestException("Could not decode CRMF Registration Token Control");
                }
            }
        });
        
        // Authenticator
        result.put(Oid.regCtrlAuthenticator.getValue(), new ControlHandler()
        {
            public void handle(OctetStringValue value, ControlsSpec controlsSpec, CryptoState provider)
                throws CertRequestException
            {
                try
                {
                    ByteBuffer authenticatorBytes = value.getBuffer();
                    // The authenticator is read the same way as the registration token, as a
                    // UTF8String.
                    DerValue decodedAuthenticator = Asn1Codec.decode(UTF8StringType.INSTANCE, authenticatorBytes);
                    controlsSpec.setAuthenticator(decodedAuthenticator.toString());
                }
                catch (Asn1Exception e)
                {
                    throw new CertRequestException("Could not decode CRMF Authenticator Control");
                }
            }
        });

        // Publication Information
        result.put(Oid.regCtrlPkiPublicationInfo.getValue(), new ControlHandler()
        {
            public void handle(OctetStringValue value, ControlsSpec controlsSpec, CryptoState provider)
                throws CertRequestException
            {
                try
                {
                    ByteBuffer pubInfoBytes = value.getBuffer();
                    DerValue decodedPubInfo = Asn1Codec.decode("PKIPublicationInfo", pubInfoBytes);
                    IntegerValue action = (IntegerValue)decodedPubInfo.getChild(0);
                    // An action of 0 means no publication information; 1 means publication with an
                    // optional list; any other value is rejected.
                    if (action.intValue() == 0)
                    {
                        controlsSpec.setPublicationInformation(false, null);
                    }
                    else if (action.intValue() == 1)
                    {
                        List<SinglePubInfo> pubInfos = null;
                        
                        DerValue pubInfoSeq = decodedPubInfo.getChild(1);
                        // pubInfos is optional; when it is absent, null is stored instead of an
                        // empty list.
                        if (pubInfoSeq != null)
                        {
                            pubInfos = new ArrayList<SinglePubInfo>();
                            for (int i = 0; i < pubInfoSeq.getChildCount(); i++)
                            {
                                DerValue singleInfo = pubInfoSeq.getChild(i);
                                IntegerValue methodType = (IntegerValue)singleInfo.getChild(0);
                                DerValue pubLocation = singleInfo.getChild(1);
                                
                                // The integer indexes publicationMethods, so a method of 2 gives
                                // PubMethod.WEB, while negative or too-large values are rejected.
                                int methodIndex = methodType.intValue();
                                if (methodIndex < 0 || methodIndex >= PubMethod.values().length)
                                    throw new CertRequestException("Invalid CRMF Publication Information Control encoding.");
                                // The location is optional; when it is present, it is re-encoded
                                // to bytes to build the GeneralName.
                                if (pubLocation == null)
                                    pubInfos.add(new SinglePubInfo(publicationMethods[methodIndex]));
                                else
                                    pubInfos.add(new SinglePubInfo(publicationMethods[methodIndex], new GeneralName(Asn1Codec.encode(pubLocation))));
                            }
                        }
                        controlsSpec.setPublicationInformation(true, pubInfos);
                    }
                    else
                    {
                        throw new CertRequestException("Invalid CRMF Publication Information Control encoding.");
                    }
                }
                catch (Asn1Exception e)
                {
                    throw new CertRequestException("Could not decode CRMF Publication Information Control");
                }
            }
        });
        
        // Archive Options
        result.put(Oid.regCtrlPkiArchiveOptions.getValue(), new ControlHandler()
        {
            public void handle(OctetStringValue value, ControlsSpec controlsSpec, CryptoState provider)
                throws CertRequestException
            {
                try
                {
                    ByteBuffer archiveBytes = value.duplicateBuffer();
                    DerValue options = Asn1Codec.decode("PKIArchiveOptions", archiveBytes);
                    // The outer tag number selects the alternative: 0 for an encrypted key, 1 for
                    // key generation parameters, and any other value for the boolean flag.
                    int archiveType = Asn1Codec.tagNumber(options.getTagInfo().getOuterTag());
                    if (archiveType == 0)
                    {
                        // Within [0], an inner tag number of 0 marks the implicitly tagged
                        // EnvelopedData written by encodeArchiveOptions; any other inner tag is
                        // treated as an EncryptedValue.
                        int encryptedKeyType = Asn1Codec.tagNumber(options.getTagInfo().getInnerTag());
                        if (encryptedKeyType == 0)
                        {
                            // Drop both context-specific headers and put the remaining content
                            // under a SEQUENCE header to obtain the EnvelopedData encoding.
                            archiveBytes.rewind();
                            // rewind returns to position zero, which the code treats as the start
                            // of the PKIArchiveOptions encoding. This skip drops the outer
                            // explicit [0] header.
                            Asn1Codec.skipHeader(archiveBytes);
                            // This size fits exactly, because the new SEQUENCE header uses one tag
                            // byte and the same length as the inner [0] header. For example, with
                            // "A0 L1 A0 L2 content", the remaining bytes are 1 + size(L2) + L2,
                            // and "30 L2 content" has the same size.
                            ByteBuffer correctData = ByteBuffer.allocate(archiveBytes.remaining());
                            // Skips the inner implicit [0] header, leaving only the EnvelopedData
                            // content.
                            Asn1Codec.skipHeader(archiveBytes);
                            Asn1Codec.writeHeader(true, 16, archiveBytes.remaining(), correctData);
                            correctData.put(archiveBytes);
                            // The buffer is rewound so that the rebuilt bytes, header included,
                            // can be copied out.
                            correctData.rewind();
                            byte[] envelopedBytes = new byte[correctData.remaining()];
                            correctData.get(envelopedBytes);
                            controlsSpec.setArchiveOptions(new ArchiveEncryptedKey(envelopedBytes));
                        }
                        else
                        {
                            // The options element itself is read as an EncryptedValue.
                            EncryptedValue encryptedKey = decodeEncryptedValue(options);
                            controlsSpec.setArchiveOptions(new ArchiveEncryptedKeyLegacy(encryptedKey));
                        }
                    }
                    else if (archiveType == 1)
                    {
                        // The [1] alternative is read as raw key generation parameter bytes.
                        byte[] keyGenParams = ((ByteStringValue)options).getBytes();
                        controlsSpec.setArchiveOptions(new ArchiveFromParameters(keyGenParams));
                    }
                    else
                    {
                        // Any remaining alternative is read as the boolean archive flag.
                        boolean archiveGeneratedPrivKey = ((BooleanValue)options).booleanValue();
                        controlsSpec.setArchiveOptions(new ArchiveGeneratedPrivKey(archiveGeneratedPrivKey));
                    }
                }
                catch (Asn1Exception e)
                {
                    throw new CertRequestException("Could not decode CRMF Archive Control.");
                }
            }
        });
        
        // Old Certificate ID
        result.put(Oid.regCtrlOldCertId.getValue(), new ControlHandler()
        {
            public void handle(OctetStringValue value, ControlsSpec controlsSpec, CryptoState provider)
                throws CertRequestException
            {
                try
                {
                    ByteBuffer certIdBytes = value.duplicateBuffer();
                    DerValue decodedId = Asn1Codec.decode("CertId", certIdBytes);
                    DerValue generalName = decodedId.getChild(0);
                    BigInteger serialNumber = ((IntegerValue)decodedId.getChild(1)).getBigInteger();
                    // The issuer GeneralName is re-encoded to bytes for the spec, together with
                    // the serial number.
                    controlsSpec.setOldCertID(new GeneralName(Asn1Codec.encode(generalName)), serialNumber);
                }
                catch (Asn1Exception e)
                {
                    throw new CertRequestException("Could not decode CRMF OldCert ID Control");
                }
            }
        });
        
        // Protocol Encryption Key
        result.put(Oid.regCtrlProtocolEncrKey.getValue(), new ControlHandler()
        {
            public void handle(OctetStringValue value, ControlsSpec controlsSpec, CryptoState provider)
                throws CertRequestException
            {
                try
                {
                    ByteBuffer pubKeyBytes = value.duplicateBuffer();
                    DerValue decodedKey = Asn1Codec.decode("SubjectPublicKeyInfo", pubKeyBytes);
                    // The key is built from the SubjectPublicKeyInfo with the factory's
                    // CryptoState. Key errors keep their cause in the exception below.
                    PublicKey key = new EcParameterReader(decodedKey, provider, DeviceLists.DEFAULT).getPublicKey();
                    controlsSpec.setProtocolEncryptionKey((PublicKey)key);
                }
                catch (Asn1Exception e)
                {
                    throw new CertRequestException("Could not decode CRMF Protocol Encryption Key Control");
                }
                catch (GeneralSecurityException e)
                {
                    throw new CertRequestException("Could not construct Protocol Encryption Key Control", e);
                }
            }
        });
        
        return result;
    }
    
    /**
     * Decodes the value of one control, whose OID has already been matched in controlHandlers, and
     * stores the result in the given ControlsSpec.
     */
    interface ControlHandler
    {
        public void handle(OctetStringValue value, ControlsSpec controlsSpec, CryptoState provider)
            throws CertRequestException;
    }

}
