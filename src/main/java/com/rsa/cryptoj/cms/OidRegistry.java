package com.rsa.cryptoj.cms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Known identifiers by category: certificate extensions (0), CRL extensions (1), CRL entry
 * extensions (2), algorithms (3) and OCSP extensions (4).
 */
public class OidRegistry
{
   private static final List<Map<ObjectIdentifier, ObjectIdentifier2>> g;
   private static final Map<ObjectIdentifier, ObjectIdentifier2> h = new HashMap<ObjectIdentifier, ObjectIdentifier2>();
   private static final Map<ObjectIdentifier, ObjectIdentifier2> i = new HashMap<ObjectIdentifier, ObjectIdentifier2>();
   private static final Map<ObjectIdentifier, ObjectIdentifier2> j = new HashMap<ObjectIdentifier, ObjectIdentifier2>();
   private static final Map<ObjectIdentifier, ObjectIdentifier2> k = new HashMap<ObjectIdentifier, ObjectIdentifier2>();
   private static final Map<ObjectIdentifier, ObjectIdentifier2> l = new HashMap<ObjectIdentifier, ObjectIdentifier2>();
   private static final List<ObjectIdentifier2> m = new ArrayList<ObjectIdentifier2>();

   public static final int a = 0;
   public static final int b = 1;
   public static final int c = 2;
   public static final int d = 3;
   public static final int e = 4;

   public static final int f = e;

   static
   {
      // The lists are filled by index, so the five fillers must run in this order: each one calls
      // g.add(index, map) with index equal to the current size, and a different order throws
      // IndexOutOfBoundsException.
      g = new ArrayList<Map<ObjectIdentifier, ObjectIdentifier2>>(5);
      certExtensions();
      crlExtensions();
      crlEntryExtensions();
      algorithms();
      ocspExtensions();
   }

   /**
    * category must be 0 to 4, or g.get throws IndexOutOfBoundsException. The lookup uses
    * ObjectIdentifier's equals and hashCode, so a freshly built identifier matches an entry only if those compare by value.
    */
   public static ObjectIdentifier2 lookup(int category, ObjectIdentifier oid)
   {
      ObjectIdentifier2 algorithm = g.get(category).get(oid);
      // Identifiers missing from the table get a fresh entry
      if(algorithm == null)
      {
         // The fresh entry is never stored, so two misses on the same identifier return two
         // separate objects.
         algorithm = new ObjectIdentifier2(oid, true);
      }
      return algorithm;
   }
   
   public static ObjectIdentifier2 lookup(int category, String s)
   {
      return lookup(category, new ObjectIdentifier(s));
   }
   
   /**
    * This checks only the entries added through addSupported, not everything in the algorithm
    * table. Membership uses ObjectIdentifier2's equals.
    */
   public static boolean isSupported(ObjectIdentifier2 algorithm)
   {
      return m.contains(algorithm);
   }

   private static void certExtensions()
   {
      h.put(ObjectIdentifier2.authorityKeyId.getValue(), ObjectIdentifier2.authorityKeyId);
      h.put(ObjectIdentifier2.subjectKeyId.getValue(), ObjectIdentifier2.subjectKeyId);
      h.put(ObjectIdentifier2.keyUsage.getValue(), ObjectIdentifier2.keyUsage);
      h.put(ObjectIdentifier2.privateKeyUsagePeriod.getValue(), ObjectIdentifier2.privateKeyUsagePeriod);
      h.put(ObjectIdentifier2.certificatePolicies.getValue(), ObjectIdentifier2.certificatePolicies);
      h.put(ObjectIdentifier2.policyMappings.getValue(), ObjectIdentifier2.policyMappings);
      h.put(ObjectIdentifier2.subjectAltName.getValue(), ObjectIdentifier2.subjectAltName);
      h.put(ObjectIdentifier2.issuerAltName.getValue(), ObjectIdentifier2.issuerAltName);
      h.put(ObjectIdentifier2.subjectDirAttrs.getValue(), ObjectIdentifier2.subjectDirAttrs);
      h.put(ObjectIdentifier2.basicConstraints.getValue(), ObjectIdentifier2.basicConstraints);
      h.put(ObjectIdentifier2.nameConstraints.getValue(), ObjectIdentifier2.nameConstraints);
      h.put(ObjectIdentifier2.policyConstraints.getValue(), ObjectIdentifier2.policyConstraints);
      h.put(ObjectIdentifier2.extKeyUsage.getValue(), ObjectIdentifier2.extKeyUsage);
      h.put(ObjectIdentifier2.crlDistributionPoints.getValue(), ObjectIdentifier2.crlDistributionPoints);
      h.put(ObjectIdentifier2.inhibitAnyPolicy.getValue(), ObjectIdentifier2.inhibitAnyPolicy);
      h.put(ObjectIdentifier2.freshestCrl.getValue(), ObjectIdentifier2.freshestCrl);
      h.put(ObjectIdentifier2.ocspAccessMethod.getValue(), ObjectIdentifier2.ocspAccessMethod);
      h.put(ObjectIdentifier2.ocspNoCheck.getValue(), ObjectIdentifier2.ocspNoCheck);
      h.put(ObjectIdentifier2.netscapeCertType.getValue(), ObjectIdentifier2.netscapeCertType);
      // Each of these identifiers maps to its own entry.
      h.put(ObjectIdentifier2.netscapeBaseUrl.getValue(), ObjectIdentifier2.netscapeBaseUrl);
      h.put(ObjectIdentifier2.netscapeRevocationUrl.getValue(), ObjectIdentifier2.netscapeRevocationUrl);
      h.put(ObjectIdentifier2.netscapeCaPolicyUrl.getValue(), ObjectIdentifier2.netscapeCaPolicyUrl);
      h.put(ObjectIdentifier2.netscapeSslServerName.getValue(), ObjectIdentifier2.netscapeSslServerName);
      h.put(ObjectIdentifier2.netscapeComment.getValue(), ObjectIdentifier2.netscapeComment);
      h.put(ObjectIdentifier2.netscapeLostPwdUrl.getValue(), ObjectIdentifier2.netscapeLostPwdUrl);
      h.put(ObjectIdentifier2.netscapeRenewalUrl.getValue(), ObjectIdentifier2.netscapeRenewalUrl);
      h.put(ObjectIdentifier2.ocspResponseType.getValue(), ObjectIdentifier2.ocspResponseType);
      g.add(a, h);
   }

   private static void crlExtensions()
   {
      i.put(ObjectIdentifier2.authorityKeyId.getValue(), ObjectIdentifier2.authorityKeyId);
      i.put(ObjectIdentifier2.issuerAltName.getValue(), ObjectIdentifier2.issuerAltName);
      i.put(ObjectIdentifier2.subjectKeyIdAlt.getValue(), ObjectIdentifier2.subjectKeyIdAlt);
      i.put(ObjectIdentifier2.holdInstructionCode.getValue(), ObjectIdentifier2.holdInstructionCode);
      g.add(b, i);

   }

   private static void crlEntryExtensions()
   {
      j.put(ObjectIdentifier2.keyAttributes.getValue(), ObjectIdentifier2.keyAttributes);
      j.put(ObjectIdentifier2.certificatePolicyAlt.getValue(), ObjectIdentifier2.certificatePolicyAlt);
      j.put(ObjectIdentifier2.policyMappingAlt.getValue(), ObjectIdentifier2.policyMappingAlt);
      j.put(ObjectIdentifier2.invalidityDate.getValue(), ObjectIdentifier2.invalidityDate);
      g.add(c, j);
   }

   /**
    * This keeps k and m in step; entries put into k directly below are in the algorithm table
    * but not in m.
    */
   private static void addSupported(ObjectIdentifier2 algorithm)
   {
      k.put(algorithm.getValue(), algorithm);
      m.add(algorithm);
   }
   
   private static void algorithms()
   {
      addSupported(ObjectIdentifier2.md5WithRsa);
      addSupported(ObjectIdentifier2.sha1WithRsa);
      addSupported(ObjectIdentifier2.desCbcAlg);
      addSupported(ObjectIdentifier2.sha224WithRsa);
      addSupported(ObjectIdentifier2.sha256WithRsa);
      addSupported(ObjectIdentifier2.sha384WithRsa);
      addSupported(ObjectIdentifier2.sha512WithRsa);
      addSupported(ObjectIdentifier2.sha1WithRsaPss);
      addSupported(ObjectIdentifier2.rsaOaep);
      addSupported(ObjectIdentifier2.dsaSha1Sig);
      addSupported(ObjectIdentifier2.sha1WithDesAlg);
      addSupported(ObjectIdentifier2.ecdsaSigAlg);
      addSupported(ObjectIdentifier2.ecdsaSha1Alg);
      addSupported(ObjectIdentifier2.ecdsaSha224Sig);
      addSupported(ObjectIdentifier2.ecdsaSha256Sig);
      addSupported(ObjectIdentifier2.ecdsaSha384Sig);
      addSupported(ObjectIdentifier2.ecdsaSha512Sig);
      addSupported(ObjectIdentifier2.rsaSsaPssAlg);
      // From here on the entries go into table d only, so isSupported returns false for them.
      k.put(ObjectIdentifier2.ecPublicKey.getValue(), ObjectIdentifier2.ecPublicKey);
      k.put(ObjectIdentifier2.rsaEncryption.getValue(), ObjectIdentifier2.rsaEncryption);
      k.put(ObjectIdentifier2.dsaPublicKey.getValue(), ObjectIdentifier2.dsaPublicKey);
      k.put(ObjectIdentifier2.dsaSha1Alg.getValue(), ObjectIdentifier2.dsaSha1Alg);
      k.put(ObjectIdentifier2.dhPublicKey.getValue(), ObjectIdentifier2.dhPublicKey);
      k.put(ObjectIdentifier2.rsaPkcs1Alg.getValue(), ObjectIdentifier2.rsaPkcs1Alg);
      k.put(ObjectIdentifier2.pkcs12Rc4Sha1.getValue(), ObjectIdentifier2.pkcs12Rc4Sha1);
      k.put(ObjectIdentifier2.pkcs12Des3Sha1.getValue(), ObjectIdentifier2.pkcs12Des3Sha1);
      k.put(ObjectIdentifier2.pkcs12Rc2_40Sha1.getValue(), ObjectIdentifier2.pkcs12Rc2_40Sha1);
      k.put(ObjectIdentifier2.pkcs12Rc2Sha1.getValue(), ObjectIdentifier2.pkcs12Rc2Sha1);
      k.put(ObjectIdentifier2.pkcs12Des40Sha1.getValue(), ObjectIdentifier2.pkcs12Des40Sha1);
      k.put(ObjectIdentifier2.pkcs12Des3Sha1Alt.getValue(), ObjectIdentifier2.pkcs12Des3Sha1Alt);
      k.put(ObjectIdentifier2.sha1Alg.getValue(), ObjectIdentifier2.sha1Alg);
      k.put(ObjectIdentifier2.sha224Alg.getValue(), ObjectIdentifier2.sha224Alg);
      k.put(ObjectIdentifier2.sha256Alg.getValue(), ObjectIdentifier2.sha256Alg);
      k.put(ObjectIdentifier2.sha384Alg.getValue(), ObjectIdentifier2.sha384Alg);
      k.put(ObjectIdentifier2.sha512Alg.getValue(), ObjectIdentifier2.sha512Alg);
      k.put(ObjectIdentifier2.sha512_224Alg.getValue(), ObjectIdentifier2.sha512_224Alg);
      k.put(ObjectIdentifier2.sha512_256Alg.getValue(), ObjectIdentifier2.sha512_256Alg);
      k.put(ObjectIdentifier2.hmacMd5.getValue(), ObjectIdentifier2.hmacMd5);
      k.put(ObjectIdentifier2.hmacMd2.getValue(), ObjectIdentifier2.hmacMd2);
      k.put(ObjectIdentifier2.ripemd160Alg.getValue(), ObjectIdentifier2.ripemd160Alg);
      k.put(ObjectIdentifier2.rsaWithSha1Alt.getValue(), ObjectIdentifier2.rsaWithSha1Alt);
      k.put(ObjectIdentifier2.rsaPublicKeyAlt.getValue(), ObjectIdentifier2.rsaPublicKeyAlt);
      k.put(ObjectIdentifier2.rsaWithMd5Alt.getValue(), ObjectIdentifier2.rsaWithMd5Alt);
      k.put(ObjectIdentifier2.aes128Ecb.getValue(), ObjectIdentifier2.aes128Ecb);
      k.put(ObjectIdentifier2.aes192Ecb.getValue(), ObjectIdentifier2.aes192Ecb);
      k.put(ObjectIdentifier2.aes256Ecb.getValue(), ObjectIdentifier2.aes256Ecb);
      k.put(ObjectIdentifier2.aes128Cbc.getValue(), ObjectIdentifier2.aes128Cbc);
      k.put(ObjectIdentifier2.aes192Cbc.getValue(), ObjectIdentifier2.aes192Cbc);
      k.put(ObjectIdentifier2.aes256Cbc.getValue(), ObjectIdentifier2.aes256Cbc);
      k.put(ObjectIdentifier2.aes128Ofb.getValue(), ObjectIdentifier2.aes128Ofb);
      k.put(ObjectIdentifier2.aes192Ofb.getValue(), ObjectIdentifier2.aes192Ofb);
      k.put(ObjectIdentifier2.aes256Ofb.getValue(), ObjectIdentifier2.aes256Ofb);
      k.put(ObjectIdentifier2.aes128Cfb.getValue(), ObjectIdentifier2.aes128Cfb);
      k.put(ObjectIdentifier2.aes192Cfb.getValue(), ObjectIdentifier2.aes192Cfb);
      k.put(ObjectIdentifier2.aes256Cfb.getValue(), ObjectIdentifier2.aes256Cfb);
      k.put(ObjectIdentifier2.rc2Cbc.getValue(), ObjectIdentifier2.rc2Cbc);
      k.put(ObjectIdentifier2.desEdeCbc.getValue(), ObjectIdentifier2.desEdeCbc);
      k.put(ObjectIdentifier2.desEcb.getValue(), ObjectIdentifier2.desEcb);
      // This repeats the line above; the second put just replaces the same value.
      k.put(ObjectIdentifier2.desEcb.getValue(), ObjectIdentifier2.desEcb);
      k.put(ObjectIdentifier2.desCfb.getValue(), ObjectIdentifier2.desCfb);
      k.put(ObjectIdentifier2.rc5Cbc.getValue(), ObjectIdentifier2.rc5Cbc);
      k.put(ObjectIdentifier2.rc2Alg.getValue(), ObjectIdentifier2.rc2Alg);
      k.put(ObjectIdentifier2.rc4Alg.getValue(), ObjectIdentifier2.rc4Alg);
      k.put(ObjectIdentifier2.aes128Wrap.getValue(), ObjectIdentifier2.aes128Wrap);
      k.put(ObjectIdentifier2.aes192Wrap.getValue(), ObjectIdentifier2.aes192Wrap);
      k.put(ObjectIdentifier2.aes256Wrap2.getValue(), ObjectIdentifier2.aes256Wrap2);
      k.put(ObjectIdentifier2.aes128Kw.getValue(), ObjectIdentifier2.aes128Kw);
      k.put(ObjectIdentifier2.aes192Kw.getValue(), ObjectIdentifier2.aes192Kw);
      k.put(ObjectIdentifier2.aes256Kw.getValue(), ObjectIdentifier2.aes256Kw);
      k.put(ObjectIdentifier2.smimeCipherAlg.getValue(), ObjectIdentifier2.smimeCipherAlg);
      k.put(ObjectIdentifier2.smimeEncAlg.getValue(), ObjectIdentifier2.smimeEncAlg);
      g.add(d, k);
   }

   private static void ocspExtensions()
   {
      l.put(ObjectIdentifier2.ocspCertStatusAlt.getValue(), ObjectIdentifier2.ocspCertStatusAlt);
      l.put(ObjectIdentifier2.ocspArchiveCutoff.getValue(), ObjectIdentifier2.ocspArchiveCutoff);
      l.put(ObjectIdentifier2.ocspCaIssuersAlt.getValue(), ObjectIdentifier2.ocspCaIssuersAlt);
      l.put(ObjectIdentifier2.ocspResponderAlt.getValue(), ObjectIdentifier2.ocspResponderAlt);
      l.put(ObjectIdentifier2.ocspServiceLocator.getValue(), ObjectIdentifier2.ocspServiceLocator);
      // The OCSP table also holds the four CRL entry extensions, so those identifiers resolve in both
      // categories.
      l.put(ObjectIdentifier2.keyAttributes.getValue(), ObjectIdentifier2.keyAttributes);
      l.put(ObjectIdentifier2.certificatePolicyAlt.getValue(), ObjectIdentifier2.certificatePolicyAlt);
      l.put(ObjectIdentifier2.policyMappingAlt.getValue(), ObjectIdentifier2.policyMappingAlt);
      l.put(ObjectIdentifier2.invalidityDate.getValue(), ObjectIdentifier2.invalidityDate);
      g.add(e, l);
   }
}
