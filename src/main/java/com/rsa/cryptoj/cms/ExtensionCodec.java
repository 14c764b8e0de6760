/*
 * Converts X.509 extension settings held in the jsafe spec objects into DER "Extensions" sequences
 * for certificates, CRLs, CRL entries and certification requests, and turns a request's extension
 * table back into a request spec. Each public encoder walks the spec's optional fields in a fixed
 * order and encodes each present field through a private helper with Asn1Codec.build and a named
 * ASN.1 type. It then wraps the result in an Extension with its Oid and, except for requests, a
 * critical flag looked up by the matching ObjectID. Pre-encoded other extensions are appended
 * last. The decoder runs one helper per known extension against a shared set of OIDs; each helper
 * removes what it handles, and the leftovers become raw extensions. Encoder and decoder share
 * sentinels: -1 for an absent int, Integer.MAX_VALUE for an unlimited path length, and 0 and -1
 * for absent subtree bounds.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.AccessDescription;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.DistributionPoint;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.GeneralSubtree;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.X509ExtensionRequestSpec;
import com.rsa.jsafe.cert.X509ExtensionSpec;
import com.rsa.jsafe.crl.X509CRLEntryExtensionSpec;
import com.rsa.jsafe.crl.X509CRLExtensionSpec;

import java.io.IOException;
import java.security.cert.PolicyQualifierInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static and the class keeps no state between calls, so any method can be called
 * in any order.
 */
public class ExtensionCodec
{
	
	/**
	 * Length that decoded key usage arrays are padded to; for example, a two-bit string [true,
	 * false] becomes nine booleans whose last seven are false.
	 */
	private static final int KEY_USAGE_BITS = 9;
	
	/**
	 * The value is first serialized to bytes because an Extension carries its value as an octet
	 * string of DER. Only encodeExtensionRequest uses this helper, so request extensions never
	 * carry a critical flag.
	 */
	private static DerValue encodeExtension(Oid oid, DerValue value) 
	{
		return Asn1Codec.build("Extension", new Object[] {oid.getValue(), null, 
				Asn1Codec.toBytes(value)});
	}
	
	// The critical flag is left out (DEFAULT FALSE) unless the extension is critical.
	private static DerValue encodeExtensionWithCritical(Oid oid, 
			boolean critical, 
			DerValue value) 
	{
		// Passing null for the middle field leaves it out of the encoding, while Boolean.TRUE
		// writes it explicitly.
		if(!critical)
			return Asn1Codec.build("Extension", new Object[] {oid.getValue(), null, 
					Asn1Codec.toBytes(value)});
		else
			return Asn1Codec.build("Extension", new Object[] {oid.getValue(), Boolean.TRUE, 
					Asn1Codec.toBytes(value)});
	}
	
	/**
	 * Each known extension is paired twice: once with an Oid for the encoding, and once with an
	 * ObjectID constant for the criticality lookup. The two must name the same extension when a
	 * field is added. The output order is the order of these if blocks, followed by the other
	 * extensions.
	 */
	public static DerValue encodeCrlExtensions(X509CRLExtensionSpec crlExtensionSpec)
	{
		List l = new ArrayList();
		// The set is queried with contains for every present known extension, so it must be
		// non-null whenever any of them is set.
		Set crit= crlExtensionSpec.getCriticalExtOIDS();
		if(crlExtensionSpec.getAuthKeyId() != null)
		{
			l.add(encodeExtensionWithCritical(Oid.authorityKeyId, 
					crit.contains(ObjectID.AUTH_KEY_ID_EXTN), 
					crlExtensionSpec.getAuthKeyId().getASN1Value()));	
		}
		if(crlExtensionSpec.getBaseCRLNumber() != null)
		{
			// The base CRL number is stored under the delta CRL indicator OID, because that
			// extension's value is the number of the base CRL a delta CRL refers to.
			DerValue value = Asn1Codec.build("BaseCRLNumber", 
					crlExtensionSpec.getBaseCRLNumber());
			l.add(encodeExtensionWithCritical(Oid.deltaCrlIndicator, 
					crit.contains(ObjectID.DELTA_CRL_INDICATOR_EXTN), value));
		}
		if(crlExtensionSpec.getCRLNumber() != null)
		{
			DerValue value = Asn1Codec.build("CRLNumber", 
					crlExtensionSpec.getCRLNumber());
			l.add(encodeExtensionWithCritical(Oid.crlNumber, 
					crit.contains(ObjectID.CRL_NUMBER_EXTN),  value));
		}
		if(crlExtensionSpec.getFreshestCRL() != null)
		{
			DerValue value = encodeFreshestCrl(crlExtensionSpec.getFreshestCRL());
			l.add(encodeExtensionWithCritical(Oid.freshestCrl, 
					crit.contains(ObjectID.FRESHEST_CRL_EXTN), value));
		}
		if(crlExtensionSpec.getAuthorityAccessInformation() != null)
		{
			DerValue value = encodeAuthorityInfoAccess(
					crlExtensionSpec.getAuthorityAccessInformation());
			l.add(encodeExtensionWithCritical(Oid.authorityInfoAccess, 
					crit.contains(ObjectID.AUTH_INFO_ACCESS_EXTN), value));
		}
		if(crlExtensionSpec.getIssuerAlternativeNames() != null)
		{
			DerValue value = encodeIssuerAltNames(crlExtensionSpec.getIssuerAlternativeNames());
			l.add(encodeExtensionWithCritical(
					Oid.issuerAltName, 
					crit.contains(ObjectID.ISSUER_ALT_NAME_EXTN), 
					value));
		}
		if(crlExtensionSpec.getIssuingDistributionPoint() != null)
		{
			DerValue value = 
				crlExtensionSpec.getIssuingDistributionPoint().getASN1Value();
			l.add(encodeExtensionWithCritical(
					Oid.issuingDistributionPoint, 
					crit.contains(ObjectID.ISSUING_DIST_POINT_EXTN), 
					value));
		}
		// Each entry must be a byte array holding a complete DER Extension (OID, optional critical
		// flag and value). It is parsed from offset 0 and added unchanged, so the crit set has no
		// effect on it.
		List otherExtensions = crlExtensionSpec.getOtherExtensions();
		if (otherExtensions != null)
		{
			Iterator iterator = otherExtensions.iterator();
			while (iterator.hasNext()) 
			{				  
				l.add(Asn1Codec.build("Extension", (byte []) iterator.next(), 0));	
			}
		}
		return Asn1Codec.build("Extensions", l);
	}

	/**
	 * Follows the same pattern as encodeCrlExtensions, with three known fields: invalidity date,
	 * reason code and certificate issuer.
	 */
	public static DerValue encodeCrlEntryExtensions(
			X509CRLEntryExtensionSpec crlExtensionSpec) 
	{
		List l = new ArrayList();
		Set crit= crlExtensionSpec.getCriticalExtOIDS();
		if(crlExtensionSpec.getInvalidityDate() != null)
		{
			// The date is wrapped directly as a GeneralizedTime value rather than going through a
			// named Asn1Codec type.
			DerValue value = new GeneralizedTimeValue(
					crlExtensionSpec.getInvalidityDate());
			l.add(encodeExtensionWithCritical(Oid.invalidityDate, 
					crit.contains(ObjectID.INVALIDITY_DATE_EXTN), value));	
		}
		// -1 marks a missing reason code; any other value, including 0, is encoded.
		if(crlExtensionSpec.getCRLReason() != -1)
		{
			DerValue value = Asn1Codec.build("CRLReason", crlExtensionSpec.getCRLReason());
			l.add(encodeExtensionWithCritical(Oid.reasonCode, 
					crit.contains(ObjectID.REASON_EXTN), 
					value));	
		}
		if(crlExtensionSpec.getCertificateIssuers() != null)
		{
			DerValue value = 
				encodeCertificateIssuer(crlExtensionSpec.getCertificateIssuers());
			l.add(encodeExtensionWithCritical(Oid.certificateIssuer, 
					crit.contains(ObjectID.CERT_ISSUER_EXTN), value));
		}
		List otherExtensions = crlExtensionSpec.getOtherExtensions();
		if (otherExtensions != null)
		{
			Iterator iterator = otherExtensions.iterator();
			while (iterator.hasNext()) 
			{				
				l.add(Asn1Codec.build("Extension", (byte [])iterator.next(),0));	
			}
		}
		return Asn1Codec.build("Extensions", l);
	}

	/**
	 * Each GeneralName already knows its own DER encoding, so it is reparsed into a DerValue and
	 * the values are gathered into the SEQUENCE. An empty list yields an empty sequence. Several
	 * helpers below repeat this pattern.
	 */
	private static DerValue encodeCertificateIssuer(List certificateIssuers) 
	{
		Object values[] = new Object[certificateIssuers.size()];
		for(int i = 0; i < certificateIssuers.size(); i++)
			values[i] = Asn1Codec.build("GeneralName", 
					((GeneralName)certificateIssuers.get(i)).getEncoded(),0);
		return Asn1Codec.build("CertificateIssuer", values);
	}

	/**
	 * Covers more fields than the request encoder, adding the authority and subject key
	 * identifiers, issuer alternative names, distribution points and both access-information
	 * extensions. Output order follows the if blocks.
	 */
	public static DerValue encodeCertificateExtensions(X509ExtensionSpec x509ExtensionSpec) 
	{
		List l = new ArrayList();
		Set crit= x509ExtensionSpec.getCriticalExtOIDS();
		boolean[] keyUsage = x509ExtensionSpec.getKeyUsage();
		if(keyUsage != null)
		{
			DerValue value = Asn1Codec.build("KeyUsage", keyUsage);
			l.add(encodeExtensionWithCritical(Oid.keyUsage, 
					crit.contains(ObjectID.KEY_USAGE_EXTN), value));
		}
		// A flag is used here instead of a sentinel, because the basic constraints value itself
		// uses -1 to mean "not a CA", and that value still has to be encoded.
		if(x509ExtensionSpec.isBasicConstraintsSpecified())
		{
			DerValue value = encodeBasicConstraints(x509ExtensionSpec.getBasicConstraints());
			l.add(encodeExtensionWithCritical(Oid.basicConstraints, 
					crit.contains(ObjectID.BASIC_CONSTRAINTS_EXTN), value));
		}
		if(x509ExtensionSpec.getInhibitAnyPolicy() != -1)
		{
			DerValue value = Asn1Codec.build("InhibitAnyPolicy", 
					x509ExtensionSpec.getInhibitAnyPolicy());
			l.add(encodeExtensionWithCritical(Oid.inhibitAnyPolicy, 
					crit.contains(ObjectID.INHIBIT_ANY_POLICY_EXTN), value));
		}
		// The extension is emitted when either value is set. For example, inhibit 2 with require
		// -1 produces a PolicyConstraints that contains only the inhibit field.
		if(x509ExtensionSpec.getInhibitPolicyMapping() != -1 || x509ExtensionSpec.getRequireExplicitPolicy() != -1)
		{
			DerValue value = encodePolicyConstraints(
					x509ExtensionSpec.getInhibitPolicyMapping(), 
					x509ExtensionSpec.getRequireExplicitPolicy());
			l.add(encodeExtensionWithCritical(Oid.policyConstraints, 
					crit.contains(ObjectID.POLICY_CONSTRAINTS_EXTN), value));
		}
		if(x509ExtensionSpec.getPolicyMappings() != null)
		{
			DerValue value = 
				encodePolicyMappings(x509ExtensionSpec.getPolicyMappings());
			l.add(encodeExtensionWithCritical(Oid.policyMappings, 
					crit.contains(ObjectID.POLICY_MAPPINGS_EXTN), value));
		}
		if(x509ExtensionSpec.getCertificatePolicies() != null)
		{
			DerValue value = 
				encodeCertificatePolicies(x509ExtensionSpec.getCertificatePolicies());
			l.add(encodeExtensionWithCritical(Oid.certificatePolicies, 
					crit.contains(ObjectID.CERT_POLICIES_EXTN), value));
		}
		if(x509ExtensionSpec.getExtendedKeyUsage() != null)
		{
			DerValue value = encodeExtKeyUsage(x509ExtensionSpec.getExtendedKeyUsage());
			l.add(encodeExtensionWithCritical(Oid.extKeyUsage, 
					crit.contains(ObjectID.EXTENDED_KEY_USAGE_EXTN), value));
		}
		// Both lists go to one NameConstraints value, so a single non-null list is enough to emit
		// it, with the other side left absent.
		if((x509ExtensionSpec.getNameConstraintsExcluded() != null) || x509ExtensionSpec.getNameConstraintsPermitted() != null)
		{
			DerValue value = encodeNameConstraints(x509ExtensionSpec.getNameConstraintsPermitted(), 
					x509ExtensionSpec.getNameConstraintsExcluded());
			l.add(encodeExtensionWithCritical(Oid.nameConstraints, 
					crit.contains(ObjectID.NAME_CONSTRAINTS_EXTN), value));
		}
		if(x509ExtensionSpec.getSubjectAlternativeNames() != null)
		{
			DerValue value = 
				encodeSubjectAltNames(x509ExtensionSpec.getSubjectAlternativeNames());
			l.add(encodeExtensionWithCritical(Oid.subjectAltName, 
					crit.contains(ObjectID.SUBJECT_ALT_NAME_EXTN), value));
		}
		List subjectDirectoryAttributes 
		= x509ExtensionSpec.getSubjectDirectoryAttributes();
		if(subjectDirectoryAttributes != null)
		{
			DerValue value = encodeSubjectDirectoryAttributes(subjectDirectoryAttributes);
			l.add(encodeExtensionWithCritical(Oid.subjectDirAttrs, 
					crit.contains(ObjectID.SUBJECT_DIR_ATTR_EXTN), value));
		}
		if(x509ExtensionSpec.getAuthorityKeyIdentifier() != null)
		{
			// The authority key identifier builds its own ASN.1 value, so no named Asn1Codec type
			// is needed here.
			DerValue value = x509ExtensionSpec.getAuthorityKeyIdentifier().getASN1Value();
			l.add(encodeExtensionWithCritical(Oid.authorityKeyId, 
					crit.contains(ObjectID.AUTH_KEY_ID_EXTN), value));
		}
		if(x509ExtensionSpec.getSubjectKeyIdentifier() != null)
		{
			DerValue value = 
				Asn1Codec.build("SubjectKeyIdentifier", x509ExtensionSpec.getSubjectKeyIdentifier());
			l.add(encodeExtensionWithCritical(Oid.subjectKeyId, 
					crit.contains(ObjectID.SUBJECT_KEY_ID_EXTN), value));
		}
		if(x509ExtensionSpec.getIssuerAlternativeNames() != null)
		{
			DerValue value = encodeIssuerAltNames(x509ExtensionSpec.getIssuerAlternativeNames());
			l.add(encodeExtensionWithCritical(Oid.issuerAltName, 
					crit.contains(ObjectID.ISSUER_ALT_NAME_EXTN), 
					value));
		}
		if(x509ExtensionSpec.getCrlDistributionPoint() != null)
		{
			DerValue value = encodeCrlDistributionPoints(x509ExtensionSpec.getCrlDistributionPoint());
			l.add(encodeExtensionWithCritical(
					Oid.crlDistributionPoints, 
					crit.contains(ObjectID.CRL_DIST_POINTS_EXTN), value));
		}
		if(x509ExtensionSpec.getFreshestCRL() != null)
		{
			DerValue value = encodeFreshestCrl(x509ExtensionSpec.getFreshestCRL());
			l.add(encodeExtensionWithCritical(Oid.freshestCrl, 
					crit.contains(ObjectID.FRESHEST_CRL_EXTN), value));
		}
		if(x509ExtensionSpec.getAuthorityAccessInformation() != null)
		{
			DerValue value = encodeAuthorityInfoAccess(x509ExtensionSpec.getAuthorityAccessInformation());
			l.add(encodeExtensionWithCritical(Oid.authorityInfoAccess, 
					crit.contains(ObjectID.AUTH_INFO_ACCESS_EXTN), value));
		}
		if(x509ExtensionSpec.getSubjectAccessInformation() != null)
		{
			DerValue value = encodeSubjectInfoAccess(x509ExtensionSpec.getSubjectAccessInformation());
			l.add(encodeExtensionWithCritical(Oid.subjectInfoAccess, 
					crit.contains(ObjectID.SUBJECT_INFO_ACCESS_EXTN), value));
		}
		List otherExtensions = x509ExtensionSpec.getOtherExtensions();
		if (otherExtensions != null)
		{
			Iterator i = otherExtensions.iterator();
			while (i.hasNext()) 
			{				
				l.add(Asn1Codec.build("Extension", (byte[])i.next(), 0));	
			}
		}
		return Asn1Codec.build("Extensions", l);
	}

	
	/**
	 * Same shape as encodeAuthorityInfoAccess; only the named outer type differs.
	 */
	private static DerValue encodeSubjectInfoAccess(
			List accessDescriptionList) {
		Object [] values = new Object[accessDescriptionList.size()];
		for(int i = 0; i < accessDescriptionList.size(); i++)
			values[i] = Asn1Codec.build("AccessDescription", ((AccessDescription) accessDescriptionList.get(i)).getEncoded(), 0);
		return Asn1Codec.build("SubjectInfoAccessSyntax", values);
	}

	private static DerValue encodeCrlDistributionPoints(List distributionPoints) 
	{
		Object [] values = new Object[distributionPoints.size()];
		for(int i = 0; i < distributionPoints.size(); i++)
			values[i] = Asn1Codec.build("DistributionPoint", ((DistributionPoint) distributionPoints.get(i)).getEncoded(), 0);
		return Asn1Codec.build("CRLDistributionPoints", values);
	}

	/**
	 * The parameters arrive as (inhibit, require), but the array is built in the structure's field
	 * order, require first. A null entry leaves that optional field absent. For example, (-1, 0)
	 * builds {0, null}, so only requireExplicitPolicy is written.
	 */
	private static DerValue encodePolicyConstraints(int inhibitPolicyMapping,
			int requireExplicitPolicy) 
	{
		return Asn1Codec.build("PolicyConstraints", new Object[] {
				(requireExplicitPolicy == -1) ? null : requireExplicitPolicy,
				(inhibitPolicyMapping == -1) ? null : inhibitPolicyMapping});
	}

	private static DerValue encodeSubjectDirectoryAttributes(List subjectDirectoryAttributes) 
	{
		Object [] values = new Object[subjectDirectoryAttributes.size()];
		for(int i = 0; i < subjectDirectoryAttributes.size(); i++)
			values[i] = Asn1Codec.build("Attribute", ((Attribute) subjectDirectoryAttributes.get(i)).getEncoded(), 0);
		return Asn1Codec.build("SubjectDirectoryAttributes", values);
	}

	/**
	 * Each map entry becomes a pair {policy OID string, qualifier array}. A null qualifier list
	 * gives a policy without qualifiers. The output order is the map's iteration order.
	 */
	private static DerValue encodeCertificatePolicies(Map certificatePolicies) 
	{
		Object [] values = new Object[certificatePolicies.size()];
		int i = 0;
		for(Iterator iter = certificatePolicies.keySet().iterator(); 
		iter.hasNext();)
		{
			ObjectID key = (ObjectID) iter.next();
			List val = (List) certificatePolicies.get(key);
			Object[] qualifiers = null;
			if(val != null)
			{
				qualifiers = new Object[val.size()];
				for(int j = 0; j < val.size(); j++)
					qualifiers[j] = Asn1Codec.build("PolicyQualifierInfo", 
							((PolicyQualifierInfo) val.get(j)).getEncoded(), 0);
			}
			values[i++] = new Object[]{key.toString(), qualifiers};
		}
		// The cast passes the whole array as a single Object argument, instead of matching the
		// Object[] form that the other helpers use.
		return Asn1Codec.build("CertificatePolicies", (Object) values);
	}

	/**
	 * The purposes are written as the strings that ObjectID.toString returns, in list order.
	 */
	private static DerValue encodeExtKeyUsage(List extendedKeyUsage) 
	{
		Object [] values = new Object[extendedKeyUsage.size()];
		for(int i = 0; i < extendedKeyUsage.size(); i++)
			values[i] = ((ObjectID) extendedKeyUsage.get(i)).toString();
		return Asn1Codec.build("ExtKeyUsageSyntax", values);
	}

	/**
	 * A null list leaves its side absent. An empty list becomes an empty array, which is passed on
	 * as a value and not as null.
	 */
	private static DerValue encodeNameConstraints(List permittedSubtrees,	List excludedSubtrees) 
	{
		Object [] permitted = null;
		if(permittedSubtrees != null)
		{
			permitted = encodeGeneralSubtrees(permittedSubtrees);
		}
		Object[] excluded = null;
		if(excludedSubtrees!= null)
		{
			excluded = encodeGeneralSubtrees(excludedSubtrees);
		}
		return Asn1Codec.build("NameConstraints", new Object[] {permitted, excluded});
	}
	
	private static DerValue encodeFreshestCrl(List freshestCrl) 
	{
		Object [] values = new Object[freshestCrl.size()];
		for(int i = 0; i < freshestCrl.size(); i++)
			values[i] = Asn1Codec.build("DistributionPoint", ((DistributionPoint) freshestCrl.get(i)).getEncoded(), 0);
		return Asn1Codec.build("FreshestCRL", values);
	}

	private static DerValue encodeIssuerAltNames(List issuerAlternativeNames) 
	{
		Object [] values = new Object[issuerAlternativeNames.size()];
		for(int i = 0; i < issuerAlternativeNames.size(); i++)
			values[i] = Asn1Codec.build("GeneralName", ((GeneralName) issuerAlternativeNames.get(i)).getEncoded(), 0);
		return Asn1Codec.build("IssuerAltName", values);
	}
	
	private static DerValue encodeAuthorityInfoAccess(List accessDescriptionList) 
	{
		Object [] values = new Object[accessDescriptionList.size()];
		for(int i = 0; i < accessDescriptionList.size(); i++)
			values[i] = Asn1Codec.build("AccessDescription", ((AccessDescription) accessDescriptionList.get(i)).getEncoded(), 0);
		return Asn1Codec.build("AuthorityInfoAccessSyntax", values);
	}

	/**
	 * Unlike the certificate and CRL encoders, this one never marks an extension critical. It
	 * places key usage after extended key usage, and it has no key identifier, issuer name,
	 * distribution point or access-information fields.
	 */
	public static DerValue encodeExtensionRequest(X509ExtensionRequestSpec x509Extensions) 
	{
		List l = new ArrayList();
		if(x509Extensions.isBasicConstraintsSpecified())
		{
			DerValue value = encodeBasicConstraints(
					x509Extensions.getBasicConstraints());
			l.add(encodeExtension(Oid.basicConstraints, value));	
		}
		if(x509Extensions.getInhibitAnyPolicy() != -1)
		{
			DerValue value = Asn1Codec.build("InhibitAnyPolicy", 
					x509Extensions.getInhibitAnyPolicy());
			l.add(encodeExtension(Oid.inhibitAnyPolicy,value));	
		}
		if(x509Extensions.getInhibitPolicyMapping() != -1 || x509Extensions.getRequireExplicitPolicy() != -1)
		{
			DerValue value = 
				encodePolicyConstraints(x509Extensions.getInhibitPolicyMapping(), 
						x509Extensions.getRequireExplicitPolicy());
			l.add(encodeExtension(Oid.policyConstraints, value));
		}
		if(x509Extensions.getPolicyMappings() != null)
		{
			DerValue value = 
				encodePolicyMappings(x509Extensions.getPolicyMappings());
			l.add(encodeExtension(Oid.policyMappings, value));
		}
		if(x509Extensions.getCertificatePolicies() != null)
		{
			DerValue value = 
				encodeCertificatePolicies(x509Extensions.getCertificatePolicies());
			l.add(encodeExtension(Oid.certificatePolicies, value));
		}
		if(x509Extensions.getExtendedKeyUsage() != null)
		{
			DerValue value = encodeExtKeyUsage(x509Extensions.getExtendedKeyUsage());
			l.add(encodeExtension(Oid.extKeyUsage, value));
		}
		boolean[] keyUsage = x509Extensions.getKeyUsage();
		if(keyUsage != null)
		{
			DerValue value = Asn1Codec.build("KeyUsage", keyUsage);
			l.add(encodeExtension(Oid.keyUsage, value));
		}
		if((x509Extensions.getNameConstraintsExcluded() != null) || x509Extensions.getNameConstraintsPermitted() != null)
		{
			DerValue value = encodeNameConstraints(x509Extensions.getNameConstraintsPermitted(), 
					x509Extensions.getNameConstraintsExcluded());
			l.add(encodeExtension(Oid.nameConstraints, value));
			
		}
		if(x509Extensions.getSubjectAlternativeNames() != null)
		{
			DerValue value = encodeSubjectAltNames(x509Extensions.getSubjectAlternativeNames());
			l.add(encodeExtension(Oid.subjectAltName, value));
		}
		List subjectDirectoryAttributes = x509Extensions.getSubjectDirectoryAttributes();
		if(subjectDirectoryAttributes != null)
		{
			DerValue value = encodeSubjectDirectoryAttributes(subjectDirectoryAttributes);
			l.add(encodeExtension(Oid.subjectDirAttrs, value));
		}
		List otherExtensions = x509Extensions.getOtherExtensions();
		if (otherExtensions != null)
		{
			Iterator i = otherExtensions.iterator();
			while (i.hasNext()) 
			{				
				l.add(Asn1Codec.build("Extension", (byte[])i.next(), 0));	
			}
		}
		return Asn1Codec.build("Extensions", l);
	}

	private static DerValue encodeSubjectAltNames(List subjectAlternativeNames) 
	{
		Object [] values = new Object[subjectAlternativeNames.size()];
		for(int i = 0; i < subjectAlternativeNames.size(); i++)
			values[i] = Asn1Codec.build("GeneralName", 
					((GeneralName) subjectAlternativeNames.get(i)).getEncoded(),0);
		return Asn1Codec.build("SubjectAltName", values);
	}

	/**
	 * Each element must be a List whose first two entries are ObjectIDs. The pair order is kept,
	 * and decodePolicyMappings rebuilds the same order. Entries past index 1 are ignored.
	 */
	private static DerValue encodePolicyMappings(List policyMappings) 
	{
		Object [][] values = new Object[policyMappings.size()][2];
		for(int i = 0; i < policyMappings.size(); i++)
		{
			List l = (List) policyMappings.get(i);
			values[i][0] = ((ObjectID) l.get(0)).toString();
			values[i][1] = ((ObjectID) l.get(1)).toString();
		}
		return Asn1Codec.build("PolicyMappings", (Object) values);
	}

	// -1 means not a CA; Integer.MAX_VALUE means a CA without a path length limit.
	private static DerValue encodeBasicConstraints(int basicConstraints) 
	{
		// Tracing the values: 3 gives {true, 3}; Integer.MAX_VALUE gives {true, null}, a CA with
		// no pathLenConstraint; -1 gives {null, null}, leaving both fields out.
		return Asn1Codec.build("BasicConstraints", 
				new Object[] {
				(basicConstraints == -1) ? null : Boolean.valueOf(true),
				(basicConstraints == -1) ? null : (basicConstraints == Integer.MAX_VALUE) ? null : basicConstraints});
	}

	/**
	 * Returns raw triples {GeneralName, minimum, maximum} rather than a DerValue, so
	 * encodeNameConstraints can nest them. A minimum of 0 and a maximum of -1 are written as
	 * absent. For example, min 0 and max -1 give {name, null, null}, while min 2 and max 5 give
	 * {name, 2, 5}.
	 */
	private static Object[] encodeGeneralSubtrees(List subtrees) 
	{
		Object [] values = new Object[subtrees.size()];
		for(int i = 0; i < subtrees.size(); i++)
		{
			GeneralSubtree subtree = (GeneralSubtree) subtrees.get(i);
			GeneralName n = subtree.getBase();
			Integer min = (subtree.getMinimum() == 0) ? null:
				Integer.valueOf(subtree.getMinimum());
			Integer max = (subtree.getMaximum() == -1) ? null :
				Integer.valueOf(subtree.getMaximum());
			values[i] = new Object[]{
					Asn1Codec.build("GeneralName", n.getEncoded(), 0),
					min, 
					max};
		}
		return values;
	}

	/**
	 * The OIDs are copied into an insertion-ordered set, so removing handled OIDs leaves the table
	 * untouched and the leftovers keep the table's order. The helpers are independent except
	 * through this set, so decodeOtherExtensions must stay last. Any Asn1Exception, including the
	 * ones that decodeCertificatePolicies wraps, becomes a CertRequestException.
	 */
	public static X509ExtensionRequestSpec decodeExtensionRequest(ExtensionTable extensionTable) throws CertRequestException
	{
		X509ExtensionRequestSpec extSpec = new X509ExtensionRequestSpec();
		Set oids = new LinkedHashSet(extensionTable.getOids());

		try {
			decodeBasicConstraints(extensionTable, extSpec, oids);
			decodeInhibitAnyPolicy(extensionTable, extSpec, oids);
			decodePolicyConstraints(extensionTable, extSpec, oids);
			decodeKeyUsage(extensionTable, extSpec, oids);
			decodeExtendedKeyUsage(extensionTable, extSpec, oids);
			decodeNameConstraints(extensionTable, extSpec, oids);
			decodeSubjectAltNames(extensionTable, extSpec, oids);
			decodeSubjectDirectoryAttributes(extensionTable, extSpec, oids);
			decodeCertificatePolicies(extensionTable, extSpec, oids);
			decodePolicyMappings(extensionTable, extSpec, oids);
			// Whatever is left in oids is kept as raw extensions.
			decodeOtherExtensions(extensionTable, extSpec, oids);

			return extSpec;
		} catch (Asn1Exception e) {
			throw new CertRequestException("Invalid extension value encountered.");
		}
	}

	/**
	 * For each OID that no helper claimed, the full encoded Extension is stored. This is the same
	 * byte form that the encoders append as other extensions, so such extensions survive a round
	 * trip.
	 */
	private static void decodeOtherExtensions(ExtensionTable extensionTable,
		X509ExtensionRequestSpec extSpec, Set oids) {
		Iterator it = oids.iterator();
		while (it.hasNext()) {
			Oid oid = (Oid) it.next();
			extSpec.addOtherExtension(extensionTable.getEntry(oid).getEncoded());
		}
	}

	/**
	 * getSequence is treated as returning null when the extension is absent. Each mapping child
	 * must have at least two OID children, which become a two-element list as encodePolicyMappings
	 * expects.
	 */
	private static void decodePolicyMappings(ExtensionTable extensionTable,
		X509ExtensionRequestSpec extSpec, Set oids) {
		DerValue seq = extensionTable.getSequence(Oid.policyMappings);
		if (seq != null) {
			List policyMappings = new ArrayList();
			for (int i = 0; i < seq.getChildCount(); i++) {
				DerValue policyMapping = seq.getChild(i);
				List policyPair = new ArrayList(2);
				policyPair.add(0, new ObjectID(policyMapping.getChild(0).toString()));
				policyPair.add(1, new ObjectID(policyMapping.getChild(1).toString()));
				policyMappings.add(policyPair);
			}
			extSpec.setPolicyMappings(policyMappings);
			oids.remove(Oid.policyMappings);
		}
	}

	/**
	 * Policies are collected in a HashMap, so the original order is lost, and a repeated policy
	 * OID keeps only its last entry. Policies without qualifiers map to null, matching the
	 * encoder's null-list case.
	 */
	private static void decodeCertificatePolicies(ExtensionTable extensionTable,
		X509ExtensionRequestSpec extSpec, Set oids) {
		DerValue seq = extensionTable.getSequence(Oid.certificatePolicies);
		if (seq != null) {
			Map certificatePolicies = new HashMap();
			for (int i = 0; i < seq.getChildCount(); i++) {
				DerValue policyInformation = seq.getChild(i);
				ObjectIdentifier oid = (ObjectIdentifier) policyInformation.getChild(0);
				DerValue policies = policyInformation.getChild(1);
				ObjectID certPolicyId;
				if (policies == null) {
					certPolicyId = new ObjectID(oid.toString());
					certificatePolicies.put(certPolicyId, null);
				} else {
					List policyIds = new ArrayList();
					for (int j = 0; j < policies.getChildCount(); j++) {
						try {
							DerValue policyQualifierInfoValue = policies.getChild(j);
							// Each qualifier is re-serialized and parsed by
							// java.security.cert.PolicyQualifierInfo. Its IOException is wrapped
							// as an Asn1Exception so that decodeExtensionRequest reports it as a
							// CertRequestException.
							byte[] ba = Asn1Codec.toBytes(policyQualifierInfoValue);
							PolicyQualifierInfo pol = new PolicyQualifierInfo(ba);
							policyIds.add(pol);
						} catch (IOException e) {
							throw new Asn1Exception("Invalid encoding of PolicyQualifierInfo", e);
						}
					}
					certPolicyId = new ObjectID(oid.toString());
					certificatePolicies.put(certPolicyId, policyIds);
				}
			}
			extSpec.setCertificatePolicies((Map<ObjectID, List<PolicyQualifierInfo>>) certificatePolicies);
			oids.remove(Oid.certificatePolicies);
		}
	}

	/**
	 * Each child is read as a PkcsAttribute, and its type Oid is converted to an ObjectID through
	 * its string form before the jsafe Attribute is built.
	 */
	private static void decodeSubjectDirectoryAttributes(ExtensionTable extensionTable,
		X509ExtensionRequestSpec extSpec, Set oids) {
		DerValue seq = extensionTable.getSequence(Oid.subjectDirAttrs);
		if (seq != null) {
			List subjectDirectoryAttributes = new ArrayList();
			for (int i = 0; i < seq.getChildCount(); i++) {
				DerValue value = seq.getChild(i);
				PkcsAttribute pkcsAttribute = new PkcsAttribute(value, false);
				Attribute attribute = new Attribute(new ObjectID(pkcsAttribute.getType()
						.getValue().toString()), pkcsAttribute.getValues());
				subjectDirectoryAttributes.add(attribute);
			}
			extSpec.setSubjectDirectoryAttributes(subjectDirectoryAttributes);
			oids.remove(Oid.subjectDirAttrs);
		}
	}

	/**
	 * Each GeneralName is rebuilt from the DER bytes of its child, which is the inverse of
	 * encodeSubjectAltNames.
	 */
	private static void decodeSubjectAltNames(ExtensionTable extensionTable,
		X509ExtensionRequestSpec extSpec, Set oids) {
		DerValue seq = extensionTable.getSequence(Oid.subjectAltName);
		if (seq != null) {
			List subjectAltNames = new ArrayList();
			for (int i = 0; i < seq.getChildCount(); i++) {
				DerValue generalName = seq.getChild(i);
				subjectAltNames.add(new GeneralName(Asn1Codec.toBytes(generalName)));
			}
			extSpec.setSubjectAlternativeNames(subjectAltNames);
			oids.remove(Oid.subjectAltName);
		}
	}

	/**
	 * An absent permitted or excluded child leaves that list null, while a present but empty one
	 * yields an empty list, so the two cases stay distinct on re-encoding. Missing bounds become 0
	 * and -1, mirroring encodeGeneralSubtrees.
	 */
	private static void decodeNameConstraints(ExtensionTable extensionTable,
		X509ExtensionRequestSpec extSpec, Set oids) {
		DerValue seq = extensionTable.getSequence(Oid.nameConstraints);
		if (seq != null) {
			List permitted = null;
			List excluded = null;
			DerValue permittedSubtrees = seq.getChild(0);
			if (permittedSubtrees != null) {
				permitted = new ArrayList();
				for (int i = 0; i < permittedSubtrees.getChildCount(); i++) {
					DerValue generalSubtree = permittedSubtrees.getChild(i);
					DerValue base = generalSubtree.getChild(0);
					IntegerValue minimumValue = (IntegerValue) generalSubtree.getChild(1);
					IntegerValue maximumValue = (IntegerValue) generalSubtree.getChild(2);
					int minimum = (minimumValue == null) ? 0 : minimumValue.toInt();
					int maximum = (maximumValue == null) ? -1 : maximumValue.toInt();
					permitted.add(new GeneralSubtree(new GeneralName(Asn1Codec
							.toBytes(base)), minimum, maximum));
				}
			}
			DerValue excludedSubtrees = seq.getChild(1);
			if (excludedSubtrees != null) {
				excluded = new ArrayList();
				for (int i = 0; i < excludedSubtrees.getChildCount(); i++) {
					DerValue generalSubtree = excludedSubtrees.getChild(i);
					DerValue base = generalSubtree.getChild(0);
					IntegerValue minimumValue = (IntegerValue) generalSubtree.getChild(1);
					IntegerValue maximumValue = (IntegerValue) generalSubtree.getChild(2);
					int minimum = (minimumValue == null) ? 0 : minimumValue.toInt();
					int maximum = (maximumValue == null) ? -1 : maximumValue.toInt();
					excluded.add(new GeneralSubtree(new GeneralName(Asn1Codec
							.toBytes(base)), minimum, maximum));
				}
			}
			extSpec.setNameConstraints(permitted, excluded);
			oids.remove(Oid.nameConstraints);
		}
	}

	/**
	 * Each child OID is turned into an ObjectID through its string form, in sequence order.
	 */
	private static void decodeExtendedKeyUsage(ExtensionTable extensionTable,
		X509ExtensionRequestSpec extSpec, Set oids) {
		DerValue seq = extensionTable.getSequence(Oid.extKeyUsage);
		if (seq != null) {
			List extendedKeyUse = new ArrayList();
			for (int i = 0; i < seq.getChildCount(); i++) {
				extendedKeyUse.add(new ObjectID(seq.getChild(i).toString()));
			}
			extSpec.setExtendedKeyUsage(extendedKeyUse);
			oids.remove(Oid.extKeyUsage);
		}
	}

	/**
	 * The value is cast to BitStringValue. Arrays shorter than KEY_USAGE_BITS are padded, and
	 * longer ones are kept as they are.
	 */
	private static void decodeKeyUsage(ExtensionTable extensionTable,
		X509ExtensionRequestSpec extSpec, Set oids) {
		DerValue seq = extensionTable.getSequence(Oid.keyUsage);
		if (seq != null) {
			boolean[] bools = ((BitStringValue) seq).getBits();
			// Pad short bit strings to the full set of key usage bits.
			if (bools.length < KEY_USAGE_BITS) {
				boolean[] tempBools = new boolean[KEY_USAGE_BITS];
				System.arraycopy(bools, 0, tempBools, 0, bools.length);
				bools = tempBools;
			}
			extSpec.setKeyUsage(bools);
			oids.remove(Oid.keyUsage);
		}
	}

	/**
	 * Child 0 is requireExplicitPolicy and child 1 is inhibitPolicyMapping. setPolicyConstraints
	 * takes them in that order, which is the reverse of encodePolicyConstraints' parameters. For
	 * example, only inhibit = 1 gives setPolicyConstraints(-1, 1). If both are absent, no setter
	 * runs, but the OID is still removed.
	 */
	private static void decodePolicyConstraints(ExtensionTable extensionTable,
		X509ExtensionRequestSpec extSpec, Set oids) {
		DerValue seq = extensionTable.getSequence(Oid.policyConstraints);
		if (seq != null) {
			IntegerValue requireExplicitPolicy = (IntegerValue) seq.getChild(0);
			IntegerValue inhibitPolicyMapping = (IntegerValue) seq.getChild(1);
			if (requireExplicitPolicy != null && inhibitPolicyMapping != null) {
				extSpec.setPolicyConstraints(requireExplicitPolicy.toInt(),
						inhibitPolicyMapping.toInt());
			} else if (inhibitPolicyMapping != null) {
				extSpec.setPolicyConstraints(-1, inhibitPolicyMapping.toInt());
			} else if (requireExplicitPolicy != null) {
				extSpec.setPolicyConstraints(requireExplicitPolicy.toInt(), -1);
			}
			oids.remove(Oid.policyConstraints);
		}
	}

	/**
	 * Despite the variable name, the extension value is a bare integer, cast directly to
	 * IntegerValue.
	 */
	private static void decodeInhibitAnyPolicy(ExtensionTable extensionTable,
		X509ExtensionRequestSpec extSpec, Set oids) {
		DerValue seq = extensionTable.getSequence(Oid.inhibitAnyPolicy);
		if (seq != null) {
			extSpec.setInhibitAnyPolicy(((IntegerValue) seq).toInt());
			oids.remove(Oid.inhibitAnyPolicy);
		}
	}

	/**
	 * Inverse of encodeBasicConstraints. If cA is absent or false, the result is -1 and any path
	 * length is ignored. If cA is true without pathLenConstraint, the result is Integer.MAX_VALUE.
	 * If cA is true with pathLenConstraint 0, the result is 0.
	 */
	private static void decodeBasicConstraints(ExtensionTable extensionTable,
		X509ExtensionRequestSpec extSpec, Set oids) {
		DerValue seq = extensionTable.getSequence(Oid.basicConstraints);
		if (seq != null) {
			BooleanValue bValue = (BooleanValue) seq.getNamedElement("cA");
			int basicConstraints;
			if (bValue != null && bValue.getBoolean()) {
				IntegerValue pathLenConstraint = (IntegerValue) seq
						.getNamedElement("pathLenConstraint");
				if (pathLenConstraint == null) {
					basicConstraints = Integer.MAX_VALUE;
				} else {
					basicConstraints = pathLenConstraint.toInt();
				}
			} else {
				basicConstraints = -1;
			}
			extSpec.setBasicConstraints(basicConstraints);
			oids.remove(Oid.basicConstraints);
		}
	}
	

}
