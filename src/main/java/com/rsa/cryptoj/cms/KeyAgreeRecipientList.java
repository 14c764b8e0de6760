package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses one KeyAgreeRecipientInfo into one KeyAgreeRecipient per RecipientEncryptedKey, all
 * sharing the originator, UKM and algorithms.
 */
public class KeyAgreeRecipientList
{
  private final List<KeyAgreeRecipient> recipientInfos;
  private static final Map<ObjectIdentifier2, String> algorithmNames = createAlgorithmNames();
  
  public KeyAgreeRecipientList(DerValue info, CryptoState cf)
    throws CMSException
  {
    DerValue originators = info.getNamedElement("originator");
    // The UKM is optional. Without it, null is passed as the UKM to every recipient.
    Asn1Digest originatorUKM = (Asn1Digest)info.getNamedElement("ukm");
    byte[] ukmBytes = null;
    if (originatorUKM != null) {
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
    ObjectIdentifier2 kdfAlgid = AlgorithmRegistry.getKeyAgreementDigest(keyEncryptionAlgorithm.getOid());
    
    byte[] algParams = keyEncryptionAlgorithm.getParameterBytes();
    // The key-agreement algorithm's parameters are themselves the wrap AlgorithmIdentifier.
    AlgorithmIdentifier wrapAlgorithmId = new AlgorithmIdentifier(Asn1Codec.buildFromBytes("AlgorithmIdentifier", algParams, 0));
    String wrapAlgName = AlgorithmRegistry.getSignatureAlgorithmName(wrapAlgorithmId.getOid(), null);
    ObjectIdentifier2 wrapAlgid = wrapAlgorithmId.getOid();
    int effectiveBits = 0;
    // Only the RC2 wrap OID carries an integer parameter, converted here to effective bits. Other
    // wraps pass 0.
    if (wrapAlgid == ObjectIdentifier2.smimeCipherAlg)
    {
      IntegerValue intDer = (IntegerValue)Asn1Codec.decode(IntegerType.INSTANCE, wrapAlgorithmId
        .getParameterBytes());
      effectiveBits = BitConverter.toEffectiveBits(intDer.toInt());
    }
    DerValue recipInfoEnc = info.getNamedElement("recipientEncryptedKeys");
    
    int count = recipInfoEnc.getChildCount();
    // An empty recipientEncryptedKeys sequence gives an empty list, not an error.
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
    // The list is returned directly, so changes made by callers affect this instance.
    return this.recipientInfos;
  }
  
  private static Map<ObjectIdentifier2, String> createAlgorithmNames()
  {
    // Standard and cofactor ECDH schemes map to different names. The two S/MIME OIDs map to DH.
    Map<ObjectIdentifier2, String> map = new HashMap();
    
    map.put(ObjectIdentifier2.ecdhStandardScheme1, "ECDH");
    map.put(ObjectIdentifier2.ecdhStandardScheme2, "ECDH");
    map.put(ObjectIdentifier2.ecdhStandardScheme3, "ECDH");
    map.put(ObjectIdentifier2.ecdhStandardScheme4, "ECDH");
    map.put(ObjectIdentifier2.ecdhStandardScheme5, "ECDH");
    
    map.put(ObjectIdentifier2.ecdhCofactorScheme1, "ECDHC");
    map.put(ObjectIdentifier2.ecdhCofactorScheme2, "ECDHC");
    map.put(ObjectIdentifier2.ecdhCofactorScheme3, "ECDHC");
    map.put(ObjectIdentifier2.ecdhCofactorScheme4, "ECDHC");
    map.put(ObjectIdentifier2.ecdhCofactorScheme5, "ECDHC");
    
    map.put(ObjectIdentifier2.smimeSigningAlg, "DH");
    map.put(ObjectIdentifier2.smimeAuthAlg, "DH");
    
    return Collections.unmodifiableMap(map);
  }
}
