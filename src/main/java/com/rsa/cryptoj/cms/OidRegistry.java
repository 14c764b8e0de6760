/*
 * Keeps a registry of known object identifiers in five category maps, built once when the class
 * initializes. Each filler method fills one HashMap, keyed by each entry's identifier value, then
 * appends it to tables at the index of its category constant, so a category number selects its
 * map. lookup returns the registered Oid for a category and identifier, or a newly built Oid when
 * it is absent, without storing it. isSupported checks a separate list that only addSupported
 * fills, a subset of the algorithm table. Some Oid instances sit in more than one category map.
 */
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
   /**
    * Indexed by the category constants; after initialization it holds exactly five maps, so index
    * 0 is certExtensionTable and index 4 is ocspExtensionTable.
    */
   private static final List<Map<ObjectIdentifier, Oid>> tables;
   private static final Map<ObjectIdentifier, Oid> certExtensionTable = new HashMap<ObjectIdentifier, Oid>();
   private static final Map<ObjectIdentifier, Oid> crlExtensionTable = new HashMap<ObjectIdentifier, Oid>();
   private static final Map<ObjectIdentifier, Oid> crlEntryExtensionTable = new HashMap<ObjectIdentifier, Oid>();
   private static final Map<ObjectIdentifier, Oid> algorithmTable = new HashMap<ObjectIdentifier, Oid>();
   private static final Map<ObjectIdentifier, Oid> ocspExtensionTable = new HashMap<ObjectIdentifier, Oid>();
   /**
    * Filled in insertion order by addSupported only; contains scans it linearly, which for the 18
    * entries added below is a short walk.
    */
   private static final List<Oid> supportedAlgorithms = new ArrayList<Oid>();

   public static final int CERT_EXTENSIONS = 0;
   public static final int CRL_EXTENSIONS = 1;
   public static final int CRL_ENTRY_EXTENSIONS = 2;
   public static final int ALGORITHMS = 3;
   public static final int OCSP_EXTENSIONS = 4;

   /**
    * Valid category arguments run from 0 to LAST_CATEGORY inclusive; tables ends with
    * LAST_CATEGORY + 1 maps.
    */
   public static final int LAST_CATEGORY = OCSP_EXTENSIONS;

   static
   {
      // The lists are filled by index, so the five fillers must run in this order: each one calls
      // tables.add(index, map) with index equal to the current size, and a different order throws
      // IndexOutOfBoundsException.
      tables = new ArrayList<Map<ObjectIdentifier, Oid>>(5);
      certExtensions();
      crlExtensions();
      crlEntryExtensions();
      algorithms();
      ocspExtensions();
   }

   /**
    * category must be 0 to 4, or tables.get throws IndexOutOfBoundsException. The lookup uses
    * ObjectIdentifier's equals and hashCode, so a freshly built identifier matches an entry only if those compare by value.
    */
   public static Oid lookup(int category, ObjectIdentifier oid)
   {
      // For example, lookup(CRL_EXTENSIONS, Oid.crlNumber.getValue()) returns the shared
      // Oid.crlNumber instance, while lookup(ALGORITHMS, Oid.crlNumber.getValue()) finds nothing
      // because crlNumber is only in the CRL table, and takes the branch below.
      Oid algorithm = tables.get(category).get(oid);
      // Identifiers missing from the table get a fresh entry
      if(algorithm == null)
      {
         // The new Oid is returned to the caller but not put into any table, so two lookups of the
         // same unknown identifier give two separate objects, and whether they compare equal
         // depends on Oid's equals.
         algorithm = new Oid(oid, true);
      }
      return algorithm;
   }
   
   public static Oid lookup(int category, String s)
   {
      // A new ObjectIdentifier is built from the string on every call, so a match relies on value
      // equality in ObjectIdentifier, as described for the other overload.
      return lookup(category, new ObjectIdentifier(s));
   }
   
   /**
    * This checks only the entries added through addSupported, not everything in the algorithm
    * table. Membership uses Oid's equals.
    */
   public static boolean isSupported(Oid algorithm)
   {
      // For example, Oid.sha256WithRsa was added through addSupported and gives true, while
      // Oid.sha256Alg was only put into algorithmTable and gives false, even though
      // lookup(ALGORITHMS, ...) finds both.
      return supportedAlgorithms.contains(algorithm);
   }

   private static void certExtensions()
   {
      // Keying by getValue() lets lookup map a parsed identifier back to the shared constant; a
      // second put with the same key would replace the earlier entry.
      certExtensionTable.put(Oid.authorityKeyId.getValue(), Oid.authorityKeyId);
      certExtensionTable.put(Oid.subjectKeyId.getValue(), Oid.subjectKeyId);
      certExtensionTable.put(Oid.keyUsage.getValue(), Oid.keyUsage);
      certExtensionTable.put(Oid.privateKeyUsagePeriod.getValue(), Oid.privateKeyUsagePeriod);
      certExtensionTable.put(Oid.certificatePolicies.getValue(), Oid.certificatePolicies);
      certExtensionTable.put(Oid.policyMappings.getValue(), Oid.policyMappings);
      certExtensionTable.put(Oid.subjectAltName.getValue(), Oid.subjectAltName);
      certExtensionTable.put(Oid.issuerAltName.getValue(), Oid.issuerAltName);
      certExtensionTable.put(Oid.subjectDirAttrs.getValue(), Oid.subjectDirAttrs);
      certExtensionTable.put(Oid.basicConstraints.getValue(), Oid.basicConstraints);
      certExtensionTable.put(Oid.nameConstraints.getValue(), Oid.nameConstraints);
      certExtensionTable.put(Oid.policyConstraints.getValue(), Oid.policyConstraints);
      certExtensionTable.put(Oid.extKeyUsage.getValue(), Oid.extKeyUsage);
      certExtensionTable.put(Oid.crlDistributionPoints.getValue(), Oid.crlDistributionPoints);
      certExtensionTable.put(Oid.inhibitAnyPolicy.getValue(), Oid.inhibitAnyPolicy);
      certExtensionTable.put(Oid.freshestCrl.getValue(), Oid.freshestCrl);
      certExtensionTable.put(Oid.authorityInfoAccess.getValue(), Oid.authorityInfoAccess);
      certExtensionTable.put(Oid.subjectInfoAccess.getValue(), Oid.subjectInfoAccess);
      certExtensionTable.put(Oid.netscapeCertType.getValue(), Oid.netscapeCertType);
      // Each of these identifiers maps to its own entry.
      certExtensionTable.put(Oid.netscapeBaseUrl.getValue(), Oid.netscapeBaseUrl);
      certExtensionTable.put(Oid.netscapeRevocationUrl.getValue(), Oid.netscapeRevocationUrl);
      certExtensionTable.put(Oid.netscapeCaRevocationUrl.getValue(), Oid.netscapeCaRevocationUrl);
      certExtensionTable.put(Oid.netscapeRenewalUrl.getValue(), Oid.netscapeRenewalUrl);
      certExtensionTable.put(Oid.netscapeCaPolicyUrl.getValue(), Oid.netscapeCaPolicyUrl);
      certExtensionTable.put(Oid.netscapeSslServerName.getValue(), Oid.netscapeSslServerName);
      certExtensionTable.put(Oid.netscapeComment.getValue(), Oid.netscapeComment);
      certExtensionTable.put(Oid.ocspNoCheck.getValue(), Oid.ocspNoCheck);
      // Must run first: tables is empty here, so index 0 equals its size.
      tables.add(CERT_EXTENSIONS, certExtensionTable);
   }

   private static void crlExtensions()
   {
      // authorityKeyId and issuerAltName are the same instances put in the certificate table, so
      // lookup in either category returns the same object.
      crlExtensionTable.put(Oid.authorityKeyId.getValue(), Oid.authorityKeyId);
      crlExtensionTable.put(Oid.issuerAltName.getValue(), Oid.issuerAltName);
      crlExtensionTable.put(Oid.crlNumber.getValue(), Oid.crlNumber);
      crlExtensionTable.put(Oid.issuingDistributionPoint.getValue(), Oid.issuingDistributionPoint);
      // Needs tables to hold exactly one map already, which holds only if certExtensions ran
      // first.
      tables.add(CRL_EXTENSIONS, crlExtensionTable);

   }

   private static void crlEntryExtensions()
   {
      // These four entries are repeated in the OCSP table; adding an entry here does not add it
      // there.
      crlEntryExtensionTable.put(Oid.reasonCode.getValue(), Oid.reasonCode);
      crlEntryExtensionTable.put(Oid.holdInstructionCode.getValue(), Oid.holdInstructionCode);
      crlEntryExtensionTable.put(Oid.invalidityDate.getValue(), Oid.invalidityDate);
      crlEntryExtensionTable.put(Oid.certificateIssuer.getValue(), Oid.certificateIssuer);
      // Index 2 requires the two earlier fillers to have run.
      tables.add(CRL_ENTRY_EXTENSIONS, crlEntryExtensionTable);
   }

   /**
    * This keeps algorithmTable and supportedAlgorithms in step; entries put into algorithmTable
    * directly below are in the algorithm table but not in supportedAlgorithms.
    */
   private static void addSupported(Oid algorithm)
   {
      // A repeated identifier would overwrite the map entry but add a second list element, so the
      // two can hold different counts.
      algorithmTable.put(algorithm.getValue(), algorithm);
      supportedAlgorithms.add(algorithm);
   }
   
   private static void algorithms()
   {
      // These 18 signature algorithm entries are the only ones isSupported accepts.
      addSupported(Oid.md5WithRsa);
      addSupported(Oid.sha1WithRsa);
      addSupported(Oid.sha1WithRsaOiw);
      addSupported(Oid.sha224WithRsa);
      addSupported(Oid.sha256WithRsa);
      addSupported(Oid.sha384WithRsa);
      addSupported(Oid.sha512WithRsa);
      addSupported(Oid.sha512_224WithRsa);
      addSupported(Oid.sha512_256WithRsa);
      addSupported(Oid.dsaSha1Sig);
      addSupported(Oid.dsaSha1SigOiw);
      addSupported(Oid.ecdsaWithSpecified);
      addSupported(Oid.ecdsaSha1Alg);
      addSupported(Oid.ecdsaSha224Sig);
      addSupported(Oid.ecdsaSha256Sig);
      addSupported(Oid.ecdsaSha384Sig);
      addSupported(Oid.ecdsaSha512Sig);
      addSupported(Oid.rsaSsaPssAlg);
      // From here on the entries go into the ALGORITHMS table only, so isSupported returns false for them.
      algorithmTable.put(Oid.ecPublicKey.getValue(), Oid.ecPublicKey);
      algorithmTable.put(Oid.rsaEncryption.getValue(), Oid.rsaEncryption);
      algorithmTable.put(Oid.dsaPublicKey.getValue(), Oid.dsaPublicKey);
      algorithmTable.put(Oid.dsaPublicKeyOiw.getValue(), Oid.dsaPublicKeyOiw);
      algorithmTable.put(Oid.dhPublicKey.getValue(), Oid.dhPublicKey);
      algorithmTable.put(Oid.dhKeyAgreement.getValue(), Oid.dhKeyAgreement);
      algorithmTable.put(Oid.pkcs12Des2Sha1.getValue(), Oid.pkcs12Des2Sha1);
      algorithmTable.put(Oid.pkcs12Des3Sha1.getValue(), Oid.pkcs12Des3Sha1);
      algorithmTable.put(Oid.pkcs12Rc2_128Sha1.getValue(), Oid.pkcs12Rc2_128Sha1);
      algorithmTable.put(Oid.pkcs12Rc2_40Sha1.getValue(), Oid.pkcs12Rc2_40Sha1);
      algorithmTable.put(Oid.pkcs12Rc4_128Sha1.getValue(), Oid.pkcs12Rc4_128Sha1);
      algorithmTable.put(Oid.pkcs12Rc4_40Sha1.getValue(), Oid.pkcs12Rc4_40Sha1);
      algorithmTable.put(Oid.sha1Alg.getValue(), Oid.sha1Alg);
      algorithmTable.put(Oid.sha224Alg.getValue(), Oid.sha224Alg);
      algorithmTable.put(Oid.sha256Alg.getValue(), Oid.sha256Alg);
      algorithmTable.put(Oid.sha384Alg.getValue(), Oid.sha384Alg);
      algorithmTable.put(Oid.sha512Alg.getValue(), Oid.sha512Alg);
      algorithmTable.put(Oid.sha512_224Alg.getValue(), Oid.sha512_224Alg);
      algorithmTable.put(Oid.sha512_256Alg.getValue(), Oid.sha512_256Alg);
      algorithmTable.put(Oid.md5Alg.getValue(), Oid.md5Alg);
      algorithmTable.put(Oid.md2Alg.getValue(), Oid.md2Alg);
      algorithmTable.put(Oid.ripemd160Alg.getValue(), Oid.ripemd160Alg);
      algorithmTable.put(Oid.mgf1Alg.getValue(), Oid.mgf1Alg);
      algorithmTable.put(Oid.rsaPublicKeyAlt.getValue(), Oid.rsaPublicKeyAlt);
      algorithmTable.put(Oid.rsaOaep.getValue(), Oid.rsaOaep);
      algorithmTable.put(Oid.aes128Ecb.getValue(), Oid.aes128Ecb);
      algorithmTable.put(Oid.aes192Ecb.getValue(), Oid.aes192Ecb);
      algorithmTable.put(Oid.aes256Ecb.getValue(), Oid.aes256Ecb);
      algorithmTable.put(Oid.aes128Cbc.getValue(), Oid.aes128Cbc);
      algorithmTable.put(Oid.aes192Cbc.getValue(), Oid.aes192Cbc);
      algorithmTable.put(Oid.aes256Cbc.getValue(), Oid.aes256Cbc);
      algorithmTable.put(Oid.aes128Ofb.getValue(), Oid.aes128Ofb);
      algorithmTable.put(Oid.aes192Ofb.getValue(), Oid.aes192Ofb);
      algorithmTable.put(Oid.aes256Ofb.getValue(), Oid.aes256Ofb);
      algorithmTable.put(Oid.aes128Cfb.getValue(), Oid.aes128Cfb);
      algorithmTable.put(Oid.aes192Cfb.getValue(), Oid.aes192Cfb);
      algorithmTable.put(Oid.aes256Cfb.getValue(), Oid.aes256Cfb);
      algorithmTable.put(Oid.desEde3Cbc.getValue(), Oid.desEde3Cbc);
      algorithmTable.put(Oid.desxCbc.getValue(), Oid.desxCbc);
      algorithmTable.put(Oid.desCfb.getValue(), Oid.desCfb);
      algorithmTable.put(Oid.desCfb.getValue(), Oid.desCfb);
      algorithmTable.put(Oid.desCbc.getValue(), Oid.desCbc);
      algorithmTable.put(Oid.rc5CbcPad.getValue(), Oid.rc5CbcPad);
      algorithmTable.put(Oid.rc2Alg.getValue(), Oid.rc2Alg);
      algorithmTable.put(Oid.rc4Alg.getValue(), Oid.rc4Alg);
      algorithmTable.put(Oid.aes128Wrap.getValue(), Oid.aes128Wrap);
      algorithmTable.put(Oid.aes192Wrap.getValue(), Oid.aes192Wrap);
      algorithmTable.put(Oid.aes256Wrap2.getValue(), Oid.aes256Wrap2);
      algorithmTable.put(Oid.aes128WrapPad.getValue(), Oid.aes128WrapPad);
      algorithmTable.put(Oid.aes192WrapPad.getValue(), Oid.aes192WrapPad);
      algorithmTable.put(Oid.aes256WrapPad.getValue(), Oid.aes256WrapPad);
      algorithmTable.put(Oid.cmsRc2Wrap.getValue(), Oid.cmsRc2Wrap);
      algorithmTable.put(Oid.cms3DesWrap.getValue(), Oid.cms3DesWrap);
      // Index 3 works only after the three extension tables are in place.
      tables.add(ALGORITHMS, algorithmTable);
   }

   private static void ocspExtensions()
   {
      // Filled last, after the algorithm table, so its index 4 equals the list size at that point.
      ocspExtensionTable.put(Oid.ocspAcceptableResponses.getValue(), Oid.ocspAcceptableResponses);
      ocspExtensionTable.put(Oid.ocspArchiveCutoff.getValue(), Oid.ocspArchiveCutoff);
      ocspExtensionTable.put(Oid.ocspCrlId.getValue(), Oid.ocspCrlId);
      ocspExtensionTable.put(Oid.ocspNonce.getValue(), Oid.ocspNonce);
      ocspExtensionTable.put(Oid.ocspServiceLocator.getValue(), Oid.ocspServiceLocator);
      // The OCSP table also holds the four CRL entry extensions, so those identifiers resolve in both
      // categories.
      ocspExtensionTable.put(Oid.reasonCode.getValue(), Oid.reasonCode);
      ocspExtensionTable.put(Oid.holdInstructionCode.getValue(), Oid.holdInstructionCode);
      ocspExtensionTable.put(Oid.invalidityDate.getValue(), Oid.invalidityDate);
      ocspExtensionTable.put(Oid.certificateIssuer.getValue(), Oid.certificateIssuer);
      // After this call tables holds five maps, and no method in this class writes to any of the
      // maps again.
      tables.add(OCSP_EXTENSIONS, ocspExtensionTable);
   }
}
