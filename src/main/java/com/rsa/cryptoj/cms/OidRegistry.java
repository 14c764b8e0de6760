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
   private static final List<Map<ObjectIdentifier, Oid>> g;
   private static final Map<ObjectIdentifier, Oid> h = new HashMap<ObjectIdentifier, Oid>();
   private static final Map<ObjectIdentifier, Oid> i = new HashMap<ObjectIdentifier, Oid>();
   private static final Map<ObjectIdentifier, Oid> j = new HashMap<ObjectIdentifier, Oid>();
   private static final Map<ObjectIdentifier, Oid> k = new HashMap<ObjectIdentifier, Oid>();
   private static final Map<ObjectIdentifier, Oid> l = new HashMap<ObjectIdentifier, Oid>();
   private static final List<Oid> m = new ArrayList<Oid>();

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
      g = new ArrayList<Map<ObjectIdentifier, Oid>>(5);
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
   public static Oid lookup(int category, ObjectIdentifier oid)
   {
      Oid algorithm = g.get(category).get(oid);
      // Identifiers missing from the table get a fresh entry
      if(algorithm == null)
      {
         // The fresh entry is never stored, so two misses on the same identifier return two
         // separate objects.
         algorithm = new Oid(oid, true);
      }
      return algorithm;
   }
   
   public static Oid lookup(int category, String s)
   {
      return lookup(category, new ObjectIdentifier(s));
   }
   
   /**
    * This checks only the entries added through addSupported, not everything in the algorithm
    * table. Membership uses Oid's equals.
    */
   public static boolean isSupported(Oid algorithm)
   {
      return m.contains(algorithm);
   }

   private static void certExtensions()
   {
      h.put(Oid.authorityKeyId.getValue(), Oid.authorityKeyId);
      h.put(Oid.subjectKeyId.getValue(), Oid.subjectKeyId);
      h.put(Oid.keyUsage.getValue(), Oid.keyUsage);
      h.put(Oid.privateKeyUsagePeriod.getValue(), Oid.privateKeyUsagePeriod);
      h.put(Oid.certificatePolicies.getValue(), Oid.certificatePolicies);
      h.put(Oid.policyMappings.getValue(), Oid.policyMappings);
      h.put(Oid.subjectAltName.getValue(), Oid.subjectAltName);
      h.put(Oid.issuerAltName.getValue(), Oid.issuerAltName);
      h.put(Oid.subjectDirAttrs.getValue(), Oid.subjectDirAttrs);
      h.put(Oid.basicConstraints.getValue(), Oid.basicConstraints);
      h.put(Oid.nameConstraints.getValue(), Oid.nameConstraints);
      h.put(Oid.policyConstraints.getValue(), Oid.policyConstraints);
      h.put(Oid.extKeyUsage.getValue(), Oid.extKeyUsage);
      h.put(Oid.crlDistributionPoints.getValue(), Oid.crlDistributionPoints);
      h.put(Oid.inhibitAnyPolicy.getValue(), Oid.inhibitAnyPolicy);
      h.put(Oid.freshestCrl.getValue(), Oid.freshestCrl);
      h.put(Oid.ocspAccessMethod.getValue(), Oid.ocspAccessMethod);
      h.put(Oid.ocspNoCheck.getValue(), Oid.ocspNoCheck);
      h.put(Oid.netscapeCertType.getValue(), Oid.netscapeCertType);
      // Each of these identifiers maps to its own entry.
      h.put(Oid.netscapeBaseUrl.getValue(), Oid.netscapeBaseUrl);
      h.put(Oid.netscapeRevocationUrl.getValue(), Oid.netscapeRevocationUrl);
      h.put(Oid.netscapeCaPolicyUrl.getValue(), Oid.netscapeCaPolicyUrl);
      h.put(Oid.netscapeSslServerName.getValue(), Oid.netscapeSslServerName);
      h.put(Oid.netscapeComment.getValue(), Oid.netscapeComment);
      h.put(Oid.netscapeLostPwdUrl.getValue(), Oid.netscapeLostPwdUrl);
      h.put(Oid.netscapeRenewalUrl.getValue(), Oid.netscapeRenewalUrl);
      h.put(Oid.ocspResponseType.getValue(), Oid.ocspResponseType);
      g.add(a, h);
   }

   private static void crlExtensions()
   {
      i.put(Oid.authorityKeyId.getValue(), Oid.authorityKeyId);
      i.put(Oid.issuerAltName.getValue(), Oid.issuerAltName);
      i.put(Oid.subjectKeyIdAlt.getValue(), Oid.subjectKeyIdAlt);
      i.put(Oid.holdInstructionCode.getValue(), Oid.holdInstructionCode);
      g.add(b, i);

   }

   private static void crlEntryExtensions()
   {
      j.put(Oid.keyAttributes.getValue(), Oid.keyAttributes);
      j.put(Oid.certificatePolicyAlt.getValue(), Oid.certificatePolicyAlt);
      j.put(Oid.policyMappingAlt.getValue(), Oid.policyMappingAlt);
      j.put(Oid.invalidityDate.getValue(), Oid.invalidityDate);
      g.add(c, j);
   }

   /**
    * This keeps k and m in step; entries put into k directly below are in the algorithm table
    * but not in m.
    */
   private static void addSupported(Oid algorithm)
   {
      k.put(algorithm.getValue(), algorithm);
      m.add(algorithm);
   }
   
   private static void algorithms()
   {
      addSupported(Oid.md5WithRsa);
      addSupported(Oid.sha1WithRsa);
      addSupported(Oid.desCbcAlg);
      addSupported(Oid.sha224WithRsa);
      addSupported(Oid.sha256WithRsa);
      addSupported(Oid.sha384WithRsa);
      addSupported(Oid.sha512WithRsa);
      addSupported(Oid.sha1WithRsaPss);
      addSupported(Oid.rsaOaep);
      addSupported(Oid.dsaSha1Sig);
      addSupported(Oid.sha1WithDesAlg);
      addSupported(Oid.ecdsaSigAlg);
      addSupported(Oid.ecdsaSha1Alg);
      addSupported(Oid.ecdsaSha224Sig);
      addSupported(Oid.ecdsaSha256Sig);
      addSupported(Oid.ecdsaSha384Sig);
      addSupported(Oid.ecdsaSha512Sig);
      addSupported(Oid.rsaSsaPssAlg);
      // From here on the entries go into table d only, so isSupported returns false for them.
      k.put(Oid.ecPublicKey.getValue(), Oid.ecPublicKey);
      k.put(Oid.rsaEncryption.getValue(), Oid.rsaEncryption);
      k.put(Oid.dsaPublicKey.getValue(), Oid.dsaPublicKey);
      k.put(Oid.dsaSha1Alg.getValue(), Oid.dsaSha1Alg);
      k.put(Oid.dhPublicKey.getValue(), Oid.dhPublicKey);
      k.put(Oid.rsaPkcs1Alg.getValue(), Oid.rsaPkcs1Alg);
      k.put(Oid.pkcs12Rc4Sha1.getValue(), Oid.pkcs12Rc4Sha1);
      k.put(Oid.pkcs12Des3Sha1.getValue(), Oid.pkcs12Des3Sha1);
      k.put(Oid.pkcs12Rc2_40Sha1.getValue(), Oid.pkcs12Rc2_40Sha1);
      k.put(Oid.pkcs12Rc2Sha1.getValue(), Oid.pkcs12Rc2Sha1);
      k.put(Oid.pkcs12Des40Sha1.getValue(), Oid.pkcs12Des40Sha1);
      k.put(Oid.pkcs12Des3Sha1Alt.getValue(), Oid.pkcs12Des3Sha1Alt);
      k.put(Oid.sha1Alg.getValue(), Oid.sha1Alg);
      k.put(Oid.sha224Alg.getValue(), Oid.sha224Alg);
      k.put(Oid.sha256Alg.getValue(), Oid.sha256Alg);
      k.put(Oid.sha384Alg.getValue(), Oid.sha384Alg);
      k.put(Oid.sha512Alg.getValue(), Oid.sha512Alg);
      k.put(Oid.sha512_224Alg.getValue(), Oid.sha512_224Alg);
      k.put(Oid.sha512_256Alg.getValue(), Oid.sha512_256Alg);
      k.put(Oid.hmacMd5.getValue(), Oid.hmacMd5);
      k.put(Oid.hmacMd2.getValue(), Oid.hmacMd2);
      k.put(Oid.ripemd160Alg.getValue(), Oid.ripemd160Alg);
      k.put(Oid.rsaWithSha1Alt.getValue(), Oid.rsaWithSha1Alt);
      k.put(Oid.rsaPublicKeyAlt.getValue(), Oid.rsaPublicKeyAlt);
      k.put(Oid.rsaWithMd5Alt.getValue(), Oid.rsaWithMd5Alt);
      k.put(Oid.aes128Ecb.getValue(), Oid.aes128Ecb);
      k.put(Oid.aes192Ecb.getValue(), Oid.aes192Ecb);
      k.put(Oid.aes256Ecb.getValue(), Oid.aes256Ecb);
      k.put(Oid.aes128Cbc.getValue(), Oid.aes128Cbc);
      k.put(Oid.aes192Cbc.getValue(), Oid.aes192Cbc);
      k.put(Oid.aes256Cbc.getValue(), Oid.aes256Cbc);
      k.put(Oid.aes128Ofb.getValue(), Oid.aes128Ofb);
      k.put(Oid.aes192Ofb.getValue(), Oid.aes192Ofb);
      k.put(Oid.aes256Ofb.getValue(), Oid.aes256Ofb);
      k.put(Oid.aes128Cfb.getValue(), Oid.aes128Cfb);
      k.put(Oid.aes192Cfb.getValue(), Oid.aes192Cfb);
      k.put(Oid.aes256Cfb.getValue(), Oid.aes256Cfb);
      k.put(Oid.rc2Cbc.getValue(), Oid.rc2Cbc);
      k.put(Oid.desEdeCbc.getValue(), Oid.desEdeCbc);
      k.put(Oid.desEcb.getValue(), Oid.desEcb);
      // This repeats the line above; the second put just replaces the same value.
      k.put(Oid.desEcb.getValue(), Oid.desEcb);
      k.put(Oid.desCfb.getValue(), Oid.desCfb);
      k.put(Oid.rc5Cbc.getValue(), Oid.rc5Cbc);
      k.put(Oid.rc2Alg.getValue(), Oid.rc2Alg);
      k.put(Oid.rc4Alg.getValue(), Oid.rc4Alg);
      k.put(Oid.aes128Wrap.getValue(), Oid.aes128Wrap);
      k.put(Oid.aes192Wrap.getValue(), Oid.aes192Wrap);
      k.put(Oid.aes256Wrap2.getValue(), Oid.aes256Wrap2);
      k.put(Oid.aes128Kw.getValue(), Oid.aes128Kw);
      k.put(Oid.aes192Kw.getValue(), Oid.aes192Kw);
      k.put(Oid.aes256Kw.getValue(), Oid.aes256Kw);
      k.put(Oid.smimeCipherAlg.getValue(), Oid.smimeCipherAlg);
      k.put(Oid.smimeEncAlg.getValue(), Oid.smimeEncAlg);
      g.add(d, k);
   }

   private static void ocspExtensions()
   {
      l.put(Oid.ocspCertStatusAlt.getValue(), Oid.ocspCertStatusAlt);
      l.put(Oid.ocspArchiveCutoff.getValue(), Oid.ocspArchiveCutoff);
      l.put(Oid.ocspCaIssuersAlt.getValue(), Oid.ocspCaIssuersAlt);
      l.put(Oid.ocspResponderAlt.getValue(), Oid.ocspResponderAlt);
      l.put(Oid.ocspServiceLocator.getValue(), Oid.ocspServiceLocator);
      // The OCSP table also holds the four CRL entry extensions, so those identifiers resolve in both
      // categories.
      l.put(Oid.keyAttributes.getValue(), Oid.keyAttributes);
      l.put(Oid.certificatePolicyAlt.getValue(), Oid.certificatePolicyAlt);
      l.put(Oid.policyMappingAlt.getValue(), Oid.policyMappingAlt);
      l.put(Oid.invalidityDate.getValue(), Oid.invalidityDate);
      g.add(e, l);
   }
}
