/*
 * Parses one CMS KeyAgreeRecipientInfo into a KeyAgreeRecipient for each entry of its
 * recipientEncryptedKeys. The fields shared by all entries are decoded once and passed to each
 * constructor in encoded order: the originator, the optional UKM, the key-agreement algorithm, its
 * KDF digest, the wrap algorithm carried as that algorithm's parameters, and the RC2 effective
 * bits. The static map acts as the whitelist of accepted key-agreement OIDs.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyAgreeRecipientList
{
  /**
   * Filled in encoded order. An empty recipientEncryptedKeys gives an empty list.
   */
  private final List<KeyAgreeRecipient> recipientInfos;
  private static final Map<Oid, String> algorithmNames = createAlgorithmNames();
  
  public KeyAgreeRecipientList(DerValue info, CryptoState cf)
    throws CMSException
  {
    DerValue originators = info.getNamedElement("originator");
    Asn1Digest originatorUKM = (Asn1Digest)info.getNamedElement("ukm");
    byte[] ukmBytes = null;
    if (originatorUKM != null) {
      // The content bytes of the UKM are passed on as the KDF input, and null is passed when the
      // UKM is absent.
      ukmBytes = originatorUKM.getContentBytes();
    }
    DerValue algId = info.getNamedElement("keyEncryptionAlgorithm");
    AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(algId);
    String algName = keyEncryptionAlgorithm.getName();
    // Only key-agreement OIDs listed in algorithmNames are accepted. algName comes from
    // AlgorithmIdentifier, not from this map.
    if (algorithmNames.get(keyEncryptionAlgorithm.getOid()) == null) {
      throw new CmsWrapperException("This key agreement algorithm " + algName + " is not supported");
    }
    Oid kdfAlgid = AlgorithmRegistry.getKeyAgreementDigest(keyEncryptionAlgorithm.getOid());
    
    byte[] algParams = keyEncryptionAlgorithm.getParameterBytes();
    // The agreement algorithm's parameters are themselves a DER AlgorithmIdentifier naming the
    // key-wrap algorithm.
    AlgorithmIdentifier wrapAlgorithmId = new AlgorithmIdentifier(Asn1Codec.buildFromBytes("AlgorithmIdentifier", algParams, 0));
    String wrapAlgName = AlgorithmRegistry.getSignatureAlgorithmName(wrapAlgorithmId.getOid(), null);
    Oid wrapAlgid = wrapAlgorithmId.getOid();
    int effectiveBits = 0;
    // This is a reference comparison against the shared Oid constant. Only the RC2 wrap has an
    // INTEGER parameter to convert, and effectiveBits stays 0 for other wraps.
    if (wrapAlgid == Oid.cmsRc2Wrap)
    {
      IntegerValue intDer = (IntegerValue)Asn1Codec.decode(IntegerType.INSTANCE, wrapAlgorithmId
        .getParameterBytes());
      effectiveBits = BitConverter.toEffectiveBits(intDer.toInt());
    }
    DerValue recipInfoEnc = info.getNamedElement("recipientEncryptedKeys");
    
    int count = recipInfoEnc.getChildCount();
    this.recipientInfos = new ArrayList(count);
    for (int i = 0; i < count; i++)
    {
      DerValue recipientInfo = recipInfoEnc.getChild(i);
      
      KeyAgreeRecipient krInfo = new KeyAgreeRecipient(originators, algName, ukmBytes, kdfAlgid, wrapAlgName, wrapAlgid, effectiveBits, recipientInfo, cf);
      
      this.recipientInfos.add(krInfo);
    }
  }
  
  public List<KeyAgreeRecipient> getRecipientInfos()
  {
    // Returns the internal list itself.
    return this.recipientInfos;
  }
  
  /**
   * The values are never read. A lookup only checks that the OID is present, and the unmodifiable
   * map cannot change after class initialization.
   */
  private static Map<Oid, String> createAlgorithmNames()
  {
    Map<Oid, String> map = new HashMap();
    
    map.put(Oid.ecdhStandardScheme1, "ECDH");
    map.put(Oid.ecdhStandardScheme2, "ECDH");
    map.put(Oid.ecdhStandardScheme3, "ECDH");
    map.put(Oid.ecdhStandardScheme4, "ECDH");
    map.put(Oid.ecdhStandardScheme5, "ECDH");
    
    map.put(Oid.ecdhCofactorScheme1, "ECDHC");
    map.put(Oid.ecdhCofactorScheme2, "ECDHC");
    map.put(Oid.ecdhCofactorScheme3, "ECDHC");
    map.put(Oid.ecdhCofactorScheme4, "ECDHC");
    map.put(Oid.ecdhCofactorScheme5, "ECDHC");
    
    map.put(Oid.esdh, "DH");
    map.put(Oid.ssdh, "DH");
    
    return Collections.unmodifiableMap(map);
  }
}
