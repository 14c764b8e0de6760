/*
 * Converts DH, X9.42 DH, EC and DSA domain parameters between KeyBuilder parameter objects and
 * flat arrays of byte arrays with one slot per field. decodeParams picks a decoder from the
 * algorithm string, and each decoder reads slots by fixed index and passes them to a KeyBuilder
 * factory. encodeParams picks an encoder from both the name and the parameter type, and each
 * encoder fills the slots its decoder reads. For EC, the form code from classifyFieldForm decides
 * how slot 2 is packed and unpacked.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;

public class DomainParamCodec {
  /**
   * The exact names "DH" and "X942DH" are tested first, then any name containing "EC", then "DSA",
   * so "ECDSA" goes to the EC decoder. Any other name raises the exception with the name as its
   * message.
   */
  public static DomainParams decodeParams(String algorithm, byte[][] p1, KeyBuilder km)
      throws InvalidAlgorithmParameterException {
    if (algorithm.equals("DH")) {
      return decodeDhParams(p1, km);
    }
    if (algorithm.equals("X942DH")) {
      return decodeX942DhParams(p1, km);
    }
    if (algorithm.indexOf("EC") != -1) {
      return decodeEcParams(p1, km);
    }
    if (algorithm.indexOf("DSA") != -1) {
      return decodeDsaParams(p1, km);
    }
    throw new InvalidAlgorithmParameterException(algorithm);
  }

  /**
   * Slots are prime, generator and an optional maximum exponent length; a null third slot means 0,
   * which is what encodeDhParams writes for a zero length.
   */
  private static PQGParams decodeDhParams(byte[][] encodedValues, KeyBuilder builder)
      throws InvalidAlgorithmParameterException {
    if (encodedValues == null || encodedValues.length != 3) {
      throw new InvalidAlgorithmParameterException("Could not create DH parameters");
    }
    int e = (((encodedValues[2] == null)) ? 0 : ByteConversions.bytesToInt(encodedValues[2]));
    return builder.newDHParams(encodedValues[0], encodedValues[1], null, e);
  }

  /**
   * Needs at least three slots; j, seed and counter are read only when the array is long enough. A
   * seed without a counter is rejected, and a counter without a seed is ignored and becomes 0.
   */
  static DHParams decodeX942DhParams(byte[][] encodedValues, KeyBuilder builder)
      throws InvalidAlgorithmParameterException {
    byte[] j = encodedValues.length > 3 ? encodedValues[3] : null;
    byte[] seed = (encodedValues.length > 4) ? encodedValues[4] : null;
    byte[] cbuf = (encodedValues.length > 5) ? encodedValues[5] : null;

    if (seed != null && cbuf == null) {
      throw new InvalidAlgorithmParameterException("If seed is present, counter MUST be present");
    }
    int counter = (seed == null) ? 0 : ByteConversions.bytesToInt(cbuf);
    DHParams dhParams = builder.newDHParams(encodedValues[0], encodedValues[1], encodedValues[2],
        j, seed, counter);
    return dhParams;
  }

  /**
   * A single slot is a curve name. Otherwise the slots are version, form code, field, a, b, seed,
   * base point, order and optional cofactor; the 12-slot form adds digest ids in 9 and 11 and a
   * base seed in 10.
   */
  private static ECParams decodeEcParams(byte[][] encodedValues, KeyBuilder builder)
      throws InvalidAlgorithmParameterException {
    if (encodedValues.length == 1)
      return builder.newECParams(new String(encodedValues[0]));
    int version = ByteConversions.bytesToInt(encodedValues[0]);
    byte[] pseed = null, bseed = null;
    String digest = null;
    String periodDigest = null;
    // "SHA1" is passed as the second argument only when the matching seed is non-null.
    if (encodedValues.length == 12) {
      pseed = CopyUtil.copyBytes(encodedValues[5]);
      digest = DigestUtil.getDigestName(encodedValues[9], (pseed == null) ? null : "SHA1");
      bseed = CopyUtil.copyBytes(encodedValues[10]);
      periodDigest = DigestUtil.getDigestName(encodedValues[11], (bseed == null) ? null : "SHA1");
    } else {
      // The short form routes slot 5 by version: version 3 treats it as the base seed, version 2
      // as both seeds, and any other version as the seed only. Both digest names stay null.
      if (version == 3) {
        bseed = CopyUtil.copyBytes(encodedValues[5]);
      } else if (version == 2) {
        bseed = CopyUtil.copyBytes(encodedValues[5]);
        pseed = CopyUtil.copyBytes(encodedValues[5]);
      } else {
        pseed = CopyUtil.copyBytes(encodedValues[5]);
      }
    }
    byte[][] basePoint = ByteArrays.decodeTwoPart(encodedValues[6]);
    int fType = ByteConversions.bytesToInt(encodedValues[1]);
    // Form 4 keeps slot 2 as the prime bytes. A null cofactor slot becomes 0, which mirrors the
    // null that encodeEcParams writes for a zero cofactor.
    if (fType == 4)
      return builder.newECParams(encodedValues[2], encodedValues[3], encodedValues[4], pseed,
          basePoint[0], basePoint[1],
          (encodedValues[8] == null) ? 0 : ByteConversions.bytesToInt(encodedValues[8]),
          encodedValues[7], digest, ByteConversions.bytesToInt(encodedValues[0]),
          bseed, periodDigest);
    int degree = 0;
    int[] midTerms = null;
    // Slot 2 is split into 4-byte fields: the degree alone for form 3, then one mid term for form
    // 1 (8 bytes), or three for form 2 (16 bytes). Any other code leaves the degree at 0 and
    // midTerms null.
    if (fType == 3) {
      degree = ByteConversions.bytesToInt(encodedValues[2]);
    } else if (fType == 1) {
      byte[] degreeBytes = new byte[4];
      byte[] trinomialBytes = new byte[4];
      System.arraycopy(encodedValues[2], 0, degreeBytes, 0, 4);
      System.arraycopy(encodedValues[2], 4, trinomialBytes, 0, 4);

      midTerms = new int[1];
      midTerms[0] = ByteConversions.bytesToInt(trinomialBytes);
      degree = ByteConversions.bytesToInt(degreeBytes);
    } else if (fType == 2) {
      byte[] degreeBytes = new byte[4];
      byte[] k1Bytes = new byte[4];
      byte[] k2Bytes = new byte[4];
      byte[] k3Bytes = new byte[4];
      System.arraycopy(encodedValues[2], 0, degreeBytes, 0, 4);
      System.arraycopy(encodedValues[2], 4, k1Bytes, 0, 4);
      System.arraycopy(encodedValues[2], 8, k2Bytes, 0, 4);
      System.arraycopy(encodedValues[2], 12, k3Bytes, 0, 4);
      midTerms = new int[3];
      midTerms[0] = ByteConversions.bytesToInt(k1Bytes);
      midTerms[1] = ByteConversions.bytesToInt(k2Bytes);
      midTerms[2] = ByteConversions.bytesToInt(k3Bytes);
      degree = ByteConversions.bytesToInt(degreeBytes);
    }
    return builder.newECParams(degree, midTerms, encodedValues[3], encodedValues[4],
        pseed, basePoint[0], basePoint[1],
        (encodedValues[8] == null) ? 0 : ByteConversions.bytesToInt(encodedValues[8]),
        encodedValues[7], digest, ByteConversions.bytesToInt(encodedValues[0]), bseed,
        periodDigest);
  }

  /**
   * Three slots give plain p, q and g. Longer arrays follow the encodeDsaParamsExtended layout,
   * skipping the seed type in slot 3: slot 4 is the seed and slot 5 is the counter, with null
   * giving 0.
   */
  private static PQGParams decodeDsaParams(byte[][] encodedValues, KeyBuilder builder)
      throws InvalidAlgorithmParameterException {
    if (encodedValues.length == 3) {
      return builder.newPQGParams(encodedValues[0], encodedValues[1], encodedValues[2]);
    }
    return builder.newDSAParams(encodedValues[0], encodedValues[1], encodedValues[2], encodedValues[4],
        (encodedValues[5] == null) ? 0 : ByteConversions.bytesToInt(encodedValues[5]), null);
  }

  /**
   * X942DH also needs a non-null q. Unmatched combinations return an empty array, while the EC
   * encoder returns null for an unrecognized field form.
   */
  public static byte[][] encodeParams(String algorithmName, DomainParams pd) {
    if (pd instanceof ECParams && algorithmName.equals("EC"))
      return encodeEcParams((ECParams)pd, false);
    if (pd instanceof ECParams && algorithmName.equals("ECParametersExtended"))
      return encodeEcParams((ECParams)pd, true);
    if (pd instanceof DHParams && ((DHParams)pd).getQ() != null
        && algorithmName.equals("X942DH"))
      return encodeX942DhParams((DHParams)pd);
    if (pd instanceof PQGParams && algorithmName.equals("DH"))
      return encodeDhParams((PQGParams)pd);
    if (pd instanceof PQGParams && algorithmName.equals("DSA"))
      return encodeDsaParams((PQGParams)pd);
    if (pd instanceof PQGParams && algorithmName.equals("DSAParametersExtended")) {
      return encodeDsaParamsExtended((PQGParams)pd);
    }
    return new byte[0][];
  }

  /**
   * The seed type and seed are filled only for DSAParams, and the counter only when a seed exists;
   * otherwise those three slots stay null.
   */
  private static byte[][] encodeDsaParamsExtended(PQGParams pd) {
    byte[] counterBytes = null, seedValue = null;
    byte[] seedType = null;
    if (pd instanceof DSAParams) {
      DSAParams dsaParams = (DSAParams)pd;
      seedType = new byte[] { 2 };
      seedValue = CopyUtil.copyBytes(dsaParams.getSeed());
      if (seedValue != null) {
        counterBytes = ByteConversions.intToBytes(dsaParams.getCounter());
      }
    }
    return new byte[][] { pd.getP().toOctetString(), pd.getQ().toOctetString(), pd.getG().toOctetString(),
        seedType, seedValue, counterBytes };
  }

  private static byte[][] encodeDsaParams(PQGParams dp) {
    return new byte[][] { dp.getP().toOctetString(), dp.getQ().toOctetString(), dp.getG().toOctetString() };
  }

  /**
   * For DHParams the third slot is the maximum exponent length, or null when it is 0. Other
   * PQGParams store q's bit length there instead, so a 160-bit q decodes back as an exponent
   * length of 160.
   */
  private static byte[][] encodeDhParams(PQGParams dp) {
    if (dp instanceof DHParams) {
      DHParams dhParams = (DHParams)dp;
      int e = dhParams.getMaxExponentLen();
      byte[] e_;
      if (e == 0)
        e_ = null;
      else
        e_ = ByteConversions.intToMinimalBytes(e);
      return new byte[][] { dp.getP().toOctetString(), dp.getG().toOctetString(), e_ };
    }
    int encodedQ = (dp.getQ()).getBitLength();
    return new byte[][] { dp.getP().toOctetString(), dp.getG().toOctetString(),
        ByteConversions.intToMinimalBytes(encodedQ) };
  }

  /**
   * The counter goes in only alongside a seed, as the first four bytes of its intToBytes form.
   */
  private static byte[][] encodeX942DhParams(DHParams dp) {
    byte[] seedCounter, cntArr;
    if (dp.getSeed() == null) {
      cntArr = null;
      seedCounter = null;
    } else {
      cntArr = ByteConversions.intToBytes(dp.getCounter());
      seedCounter = ByteArrays.copyRange(cntArr, 0, 4);
    }
    return new byte[][] { dp.getP().toOctetString(), dp.getG().toOctetString(),
        (dp.getQ() != null) ? dp.getQ().toOctetString() : null,
        (dp.getJ() != null) ? dp.getJ().toOctetString() : null,
        dp.getSeed(),
        seedCounter
    };
  }

  /**
   * Uses nine slots, or twelve with includeSeeds. Slot 2 is filled after the form code is known.
   */
  private static byte[][] encodeEcParams(ECParams ecParams, boolean includeSeeds) {
    byte[][] outerEncoding = new byte[includeSeeds ? 12 : 9][];
    byte version = (byte)ecParams.getVersion();
    int fType = classifyFieldForm(ecParams);
    outerEncoding[0] = new byte[] { version };
    outerEncoding[1] = ByteConversions.intToMinimalBytes(fType);
    outerEncoding[3] = ecParams.getA().toOctetString();
    outerEncoding[4] = ecParams.getB().toOctetString();
    outerEncoding[5] = ecParams.getSeed();
    outerEncoding[6] = ecParams.getBase().getEncoded();
    outerEncoding[7] = ecParams.getOrder().toOctetString();
    // Only the low two bytes of the cofactor are kept.
    byte[] cofactorBytes = new byte[2];
    // A zero cofactor becomes a null slot.
    if (ecParams.getCofactor() != 0) {
      byte[] c = ByteConversions.intToBytes(ecParams.getCofactor());
      System.arraycopy(c, 2, cofactorBytes, 0, 2);
    } else {
      cofactorBytes = null;
    }
    outerEncoding[8] = cofactorBytes;
    if (fType == 4)
      outerEncoding[2] = ecParams.getFieldPrime().toOctetString();
    else if (fType == 3)
      outerEncoding[2] = ByteConversions.intToBytes(ecParams.getFieldSize());
    else if (fType == 1) {
      outerEncoding[2] = new byte[8];
      ByteConversions.writeInt(ecParams.getFieldSize(), outerEncoding[2], 0);
      ByteConversions.writeInt(ecParams.getFieldMidTerms()[0], outerEncoding[2], 4);
    } else if (fType == 2) {
      outerEncoding[2] = new byte[16];
      ByteConversions.writeInt(ecParams.getFieldSize(), outerEncoding[2], 0);
      int[] mids = ecParams.getFieldMidTerms();
      ByteConversions.writeInt(mids[0], outerEncoding[2], 4);
      ByteConversions.writeInt(mids[1], outerEncoding[2], 8);
      ByteConversions.writeInt(mids[2], outerEncoding[2], 12);
    } else
      return (byte[][])null;

    if (includeSeeds) {
      byte digest = DigestUtil.getDigestId(ecParams.getDigest());
      // The seed digest id is kept only when it is known (not -1) and a seed exists. The base
      // digest id is kept whenever it is known.
      outerEncoding[9] = (digest == -1 || outerEncoding[5] == null) ? null : new byte[] { digest };

      outerEncoding[10] = CopyUtil.copyBytes(ecParams.getBaseSeed());
      digest = DigestUtil.getDigestId(ecParams.getBaseDigest());
      outerEncoding[11] = (digest == -1) ? null : new byte[] { digest };
    }
    return outerEncoding;
  }

  // 4 for non-binary fields; for binary fields 3 without mid terms, 1 with one, 2 otherwise.
  public static int classifyFieldForm(ECParams ep) {
    int encodedFieldType = 0;
    // Field type 1 is the only binary case, and every other value maps to 4.
    if (ep.getFieldType() == 1) {
      int[] mids = ep.getFieldMidTerms();
      if (mids == null) {
        encodedFieldType = 3;
      } else if (mids.length == 1) {
        encodedFieldType = 1;
      } else {
        encodedFieldType = 2;
      }
    } else {
      encodedFieldType = 4;
    }
    return encodedFieldType;
  }
}
