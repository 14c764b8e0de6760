package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

/**
 * Static helpers for OCSP requests: they build the CertID and request extensions, and hash public
 * key data.
 */
public class CertIdUtil
{

   // Return an Extension object holding the given contents.
   public static DerValue nonceExtension(byte[] contents)
   {
      return Asn1Codec.buildNamed("Extension",
         Oid.ocspNonce.getValue(), null,
         contents);
   }


   // Return the Extension object to tell the OCSP responder what sort of responses we accept.
   public static DerValue acceptableResponsesExtension()
   {
      return Asn1Codec.buildNamed("Extension",
         Oid.ocspAcceptableResponses.getValue(), false,
         Asn1Codec.wrapOctetString(Asn1Codec.buildNamed("AcceptableResponses",
            Oid.ocspBasicResponse.getValue())));
   }


   // Take a certificate and public key, and convert to an ASN.1-encoded CertID
   public static byte[] encodeCertId(CryptoState state, List<DeviceType> providers,
      String digestalg, X509Certificate subject, PublicKey issuersKey)
      throws InvalidAlgorithmParameterException
   {
      return Asn1Codec.encodeToBytes(
         buildCertId(digestalg, state, providers, subject, issuersKey));
   }


   // Build a CertID DerValue from the given parameters.
   public static DerValue buildCertId(String digestalg, CryptoState state,
      List<DeviceType> providers, X509Certificate subject, PublicKey issuersKey)
      throws InvalidAlgorithmParameterException
   {
      byte[] keyBytes, nameHash, keyHash;
      // A null digest name is rejected before any key parsing or hashing.
      if(digestalg == null)
         throw new InvalidAlgorithmParameterException(
            "Unsupported message digest algorithm.");

      // Get the public key value
      ByteBuffer tbscertBB = ByteBuffer.wrap(issuersKey.getEncoded());
      // Step over the outer tag and length so that decoding starts inside the encoded issuer key.
      Asn1Codec.skipTag(tbscertBB);
      Asn1Codec.skipLength(tbscertBB);
      // Step over the AlgorithmIdentifier to the subjectPublicKey BIT STRING.
      Asn1Codec.readElement(tbscertBB);
      BitStringValue keyVal = (BitStringValue)Asn1Codec.decodeWith(
         BitStringType.DISALLOW_EMPTY, tbscertBB);
      keyBytes = keyVal.getOctets();

      // Consume whatever remains.
      byte[] discard = new byte[tbscertBB.remaining()];
      tbscertBB.get(discard);
      try
      {
         // Compute hashes
         DigestEngine messageDigest = AlgorithmFactory.getMessageDigest(digestalg, state, providers);
         // The name hash covers the DER form of the subject's issuer name, so the CertID
         // identifies the issuer by name and by key.
         byte[] subjBytes = subject.getIssuerX500Principal().getEncoded();
         messageDigest.engineUpdate(subjBytes, 0, subjBytes.length);
         nameHash = messageDigest.engineDigest();
         // Reset between the two hashes so that the key hash covers only keyBytes and none of the
         // name bytes.
         messageDigest.engineReset();
         messageDigest.engineUpdate(keyBytes, 0, keyBytes.length);
         keyHash = messageDigest.engineDigest();
         messageDigest.engineReset();
      }
      catch(NoSuchAlgorithmException e)
      {
         throw new InvalidAlgorithmParameterException(
            "Unsupported message digest algorithm: " + digestalg);
      }
      // The OID lookup comes after hashing, so a name the digest factory accepts but that has no
      // OID here still fails.
      Oid digestAlg = AlgorithmRegistry.getDigestOid(digestalg);
      if(digestAlg == null)
      {
         throw new InvalidAlgorithmParameterException(
            "Unsupported message digest algorithm: " + digestalg);
      }
      // hashAlgorithm is the digest OID with explicit NULL parameters.
      return Asn1Codec.buildNamed("CertID",
         new Object[]{digestAlg.getValue(), new NullValue()}, nameHash, keyHash,
         subject.getSerialNumber());
   }


   // The part of the CertID that names the certificate, as Asn1Codec.getOctetValue gives it for a
   // CertID read from a response.
   public static byte[] certIdHash(CryptoState state, List<DeviceType> providers,
      String digestalg, X509Certificate subject, PublicKey issuersKey)
      throws InvalidAlgorithmParameterException
   {
      return Asn1Codec.getOctetValue(buildCertId(digestalg, state, providers, subject, issuersKey));
   }


   // Return a hash of the raw keydata for the given public key.
   public static byte[] keyHash(PublicKey publicKey, boolean forCert, CryptoState state,
      List<DeviceType> providers)
   {
      // With forCert the digest is wrapped as a KeyHash encoding; otherwise the raw SHA-1 value
      // (20 bytes) is returned. Both checked failures become an unchecked SecurityException.
      byte[] keyHash;

      try
      {
         // Get key value, then hash it.
         byte[] keyBytes = new EcParameterReader(publicKey, state, providers).getKeyValue();
         DigestEngine messageDigest = AlgorithmFactory.getMessageDigest("SHA1", state, providers);
         messageDigest.engineUpdate(keyBytes, 0, keyBytes.length);
         keyHash = messageDigest.engineDigest();
         messageDigest.engineReset();
      }
      catch(NoSuchAlgorithmException e)
      {
         throw new SecurityException("Could not perform message digest.");
      }
      catch(InvalidKeySpecException e)
      {
         throw new SecurityException("Could not perform message digest.");
      }

      // Now just tag as necessary and return
      if(forCert)
      {
         return Asn1Codec.encodeToBytes(
            Asn1Codec.buildNamed("KeyHash", keyHash)
               .withExplicitTag(Asn1Codec.contextTag(2)));
      }
      return keyHash;
   }


   // Return a hash of the raw keydata for the given public key, using SHA1
   public static byte[] keyHashSha1(PublicKey publicKey, CryptoState state, List<DeviceType> providers)
   {
      byte[] keyHash;

      // Extract raw key data, stripping the tag.
      ByteBuffer tbscertBB = ByteBuffer.wrap(publicKey.getEncoded());
      // Step over the outer tag and length, then the AlgorithmIdentifier, to the subjectPublicKey BIT STRING.
      Asn1Codec.skipTag(tbscertBB);
      Asn1Codec.skipLength(tbscertBB);
      Asn1Codec.readElement(tbscertBB);
      BitStringValue keyVal = (BitStringValue)Asn1Codec.decodeWith(
         BitStringType.DISALLOW_EMPTY, tbscertBB);
      byte[] keyBytes = keyVal.getOctets();

      // Hash the raw key data.
      try
      {
         DigestEngine messageDigest = AlgorithmFactory.getMessageDigest("SHA1", state, DeviceLists.DEFAULT);
         messageDigest.engineUpdate(keyBytes, 0, keyBytes.length);
         keyHash = messageDigest.engineDigest();
         messageDigest.engineReset();
      }
      catch(NoSuchAlgorithmException e)
      {
         throw new SecurityException("Could not perform message digest.");
      }

      // tag it before returning.
      return Asn1Codec.encodeToBytes(
         Asn1Codec.buildNamed("KeyHash", keyHash)
            .withExplicitTag(Asn1Codec.contextTag(2)));
   }
}
