/*
 * Converts DSA, Diffie-Hellman (plain and X9.42), elliptic-curve and RSA-OAEP parameters between
 * BER/DER bytes and Java values. Each decoder describes the expected ASN.1 layout as a flat array
 * of containers, passes it to ASN1.berDecode, then copies the filled containers' contents into a
 * byte[][] whose slot positions are the contract shared with DomainParamCodec.encodeParams and
 * decodeParams. Encoders go the other way: they build containers that already hold data and DER
 * encode them. parseDomainParams reads an algorithm ID and dispatches through parseTypedParams to
 * the matching decoder, then turns the slots into a DomainParams with the crypto module's key
 * builder. ASN_Exception is rethrown as InvalidAlgorithmParameterException, with one of the
 * prefixes below in most messages.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.ChoiceContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.OfContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.PQGParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods, plus the nested OaepParameters value holder; the decode and encode
 * methods for each algorithm agree on slot order and are meant to round-trip.
 */
public abstract class DomainParamsCodec {
  private static final String BER_READ_ERROR = "Could not read BER data: ";
  private static final String DER_ENCODE_ERROR = "Could not DER encode parameters: ";
  /**
   * Compared against the algOid argument in encodeDhAlgorithmParams to choose the X9.42 wrapper
   * over the plain DH one.
   */
  private static final String X942DH_ALGORITHM = "X942DH";

  /**
   * Returns only the algorithm name. The parameters container passed to berDecodeAlgID is null, so
   * the parameter bytes are not captured here; parseDomainParams passes a container when it needs
   * them.
   */
  public static String decodeAlgorithmId(byte[] encParams, int offset)
    throws InvalidAlgorithmParameterException {
    /* Decode the algorithm ID. */
    try {
      return AlgorithmID.berDecodeAlgID(encParams, offset, 5, null);
    } catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException(BER_READ_ERROR + ex.getMessage());
    }
  }

  /**
   * Returns {P, Q, G} from a SEQUENCE OF INTEGER, or from that list inside SEQUENCE { OID, list }
   * when algIdPresent is true. A list of four integers has its first one skipped, which matches
   * the bit-length prefix that addIntegerContainers writes. With no alg ID, an absent list yields
   * an empty array, which parseTypedParams then rejects.
   */
  public static byte[][] decodeDsaParams(byte[] params, int offset, boolean algIdPresent)
    throws InvalidAlgorithmParameterException {
    OfContainer ofCont = null;
    OIDContainer oidCont = null;
    try {
      ofCont =
        new OfContainer(65536, 12288, new IntegerContainer(0));
      ASN1Container[] containers;
      if (algIdPresent) {
        SequenceContainer seqCont = new SequenceContainer(0);
        EndContainer end = new EndContainer();
        // Only created when algIdPresent is true; the check at 63 relies on the short-circuit so
        // it never touches a null oidCont.
        oidCont = new OIDContainer(0, 5);
        // Flattened nesting: the sequence opens, the OID and integer list follow, and the
        // EndContainer closes the outer sequence.
        containers = new ASN1Container[] {seqCont, oidCont, ofCont, end};
      } else {
        containers = new ASN1Container[] {ofCont};
      }
      ASN1.berDecode(params, offset, containers);
    } catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException(BER_READ_ERROR
        + "(" + ex.getMessage() + ")");
    }

    // The wrapped form is accepted only when the decoded OID name is exactly "DSA".
    if ((algIdPresent) && (oidCont.transformation.compareTo("DSA") != 0)) {
      throw new InvalidAlgorithmParameterException(BER_READ_ERROR);
    }

    if (ofCont.dataPresent) {
      try {
        int numIntegers = ofCont.getContainerCount();
        if ((numIntegers == 4) || (numIntegers == 3)) {
          IntegerContainer[] ic = new IntegerContainer[numIntegers];
          for (int i = 0; i < ic.length; i++) {
            ic[i] = (IntegerContainer)ofCont.containerAt(i);
          }
          // Picks the last three integers: with 4 integers off = 1, giving items 1, 2 and 3; with
          // 3 integers off = 0, giving items 0, 1 and 2.
          int off = numIntegers - 3;
          return new byte[][] {
            ByteArrays.copyRange(ic[off].data, ic[off].dataOffset, ic[off].dataLen),
            ByteArrays.copyRange(ic[(off + 1)].data, ic[(off + 1)].dataOffset, ic[(off + 1)].dataLen),
            ByteArrays.copyRange(ic[(off + 2)].data, ic[(off + 2)].dataOffset, ic[(off + 2)].dataLen)
          };
        }

        // Any other count, such as 2 or 5 integers, is rejected, as is a cast failure reported
        // through ASN_Exception.
        throw new InvalidAlgorithmParameterException(BER_READ_ERROR);
      }
      catch (ASN_Exception ex) {
        throw new InvalidAlgorithmParameterException(BER_READ_ERROR);
      }
    }

    // A wrapped form that carries no integer list is an error, unlike the bare form, which returns
    // the empty array below.
    if (algIdPresent) {
      throw new InvalidAlgorithmParameterException(BER_READ_ERROR);
    }

    return new byte[0][];
  }

  /**
   * Returns three slots: the first two integers of the parameter sequence, and a third that is
   * null when the encoding omits it. The optional algorithm-ID wrapper is parsed, but its OID is
   * not compared here.
   */
  public static byte[][] decodeDhParams(byte[] params, int offset, boolean algIdPresent)
    throws InvalidAlgorithmParameterException {
    SequenceContainer sc0 = new SequenceContainer(0);
    OIDContainer oc0 = new OIDContainer(0, 4);
    EndContainer ec0 = new EndContainer();
    SequenceContainer sc1 = new SequenceContainer(65536);
    IntegerContainer ic0 = new IntegerContainer(0);
    IntegerContainer ic1 = new IntegerContainer(0);
    // The third integer may be missing; its dataPresent flag is checked at 122 before it is
    // copied.
    IntegerContainer ic2 = new IntegerContainer(65536);

    ASN1Container[] containers;
    if (algIdPresent)
      containers = new ASN1Container[] { sc0, oc0, sc1, ic0, ic1, ic2, ec0, ec0 };
    else {
      containers = new ASN1Container[] { sc1, ic0, ic1, ic2, ec0 };
    }
    try {
      ASN1.berDecode(params, offset, containers);
    } catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException(BER_READ_ERROR + ex.getMessage());
    }

    byte[][] paramVals = new byte[3][];
    paramVals[0] = ByteArrays.copyRange(ic0.data, ic0.dataOffset, ic0.dataLen);
    paramVals[1] = ByteArrays.copyRange(ic1.data, ic1.dataOffset, ic1.dataLen);
    if (!ic2.dataPresent)
      paramVals[2] = null;
    else {
      paramVals[2] = ByteArrays.copyRange(ic2.data, ic2.dataOffset, ic2.dataLen);
    }

    return paramVals;
  }

  /**
   * Returns six slots: three required integers, an optional fourth integer, and an optional seed
   * bit string with its counter integer from the inner sequence. Slot order matches what
   * encodeKeyParams writes for a six-slot array.
   */
  public static byte[][] decodeX942Params(byte[] params, int offset, boolean algIdPresent)
    throws InvalidAlgorithmParameterException {
    SequenceContainer sc0 = new SequenceContainer(0);
    OIDContainer oc0 = new OIDContainer(0, 4);
    SequenceContainer sc1 = new SequenceContainer(0);
    EndContainer ec0 = new EndContainer();
    SequenceContainer sc2 = new SequenceContainer(65536);
    IntegerContainer ic0 = new IntegerContainer(0);
    IntegerContainer ic1 = new IntegerContainer(0);
    IntegerContainer ic2 = new IntegerContainer(0);
    IntegerContainer ic3 = new IntegerContainer(65536);
    BitStringContainer bsc0 = new BitStringContainer(0);
    IntegerContainer ic4 = new IntegerContainer(0);

    ASN1Container[] containers;
    if (algIdPresent)
      containers =
        new ASN1Container[] { sc0, oc0, sc1, ic0, ic1, ic2, ic3, sc2, bsc0, ic4, ec0, ec0, ec0 };
    else {
      // Two ends close sc2 and sc1; the wrapped form above needs a third for sc0.
      containers = new ASN1Container[] { sc1, ic0, ic1, ic2, ic3, sc2, bsc0, ic4, ec0, ec0 };
    }
    try
    {
      ASN1.berDecode(params, offset, containers);
    } catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException(BER_READ_ERROR + ex.getMessage());
    }

    byte[][] paramVals = new byte[6][];
    paramVals[0] = ByteArrays.copyRange(ic0.data, ic0.dataOffset, ic0.dataLen);

    paramVals[1] = ByteArrays.copyRange(ic1.data, ic1.dataOffset, ic1.dataLen);

    paramVals[2] = ByteArrays.copyRange(ic2.data, ic2.dataOffset, ic2.dataLen);

    if (!ic3.dataPresent)
      paramVals[3] = null;
    else {
      paramVals[3] = ByteArrays.copyRange(ic3.data, ic3.dataOffset, ic3.dataLen);
    }

    // Seed and counter travel as a pair: no seed leaves slots 4 and 5 null, a seed without a
    // counter is rejected, and only both together are copied.
    if (!bsc0.dataPresent) {
      paramVals[4] = null;
      paramVals[5] = null;
    } else if (!ic4.dataPresent)
    {
      throw new InvalidAlgorithmParameterException("counter must exist if seed also exists");
    }
    else {
      paramVals[4] = ByteArrays.copyRange(bsc0.data, bsc0.dataOffset, bsc0.dataLen);

      paramVals[5] = ByteArrays.copyRange(ic4.data, ic4.dataOffset, ic4.dataLen);
    }

    return paramVals;
  }

  /**
   * Reads either a named curve (an OID, returned as a single slot holding the OID name's bytes) or
   * explicit parameters, returned in 12 slots: 0 version byte, 1 field-type flag, 2 field data, 3
   * and 4 the curve octet strings, 5 and 10 the seed, 6 the third octet string, 7 an integer, 8 an
   * optional integer, 9 and 11 a digest id. encodeEcDomainParams reads the same slots back.
   */
  public static byte[][] decodeEcParams(byte[] encParams, int offset)
    throws InvalidAlgorithmParameterException {
    ChoiceContainer cc0 = new ChoiceContainer(0);
    SequenceContainer sc0 = new SequenceContainer(0);
    IntegerContainer ic0 = new IntegerContainer(0);
    SequenceContainer sc1 = new SequenceContainer(0);
    OIDContainer oc0 = new OIDContainer(0, 5);
    ChoiceContainer cc1 = new ChoiceContainer(0);
    IntegerContainer ic1 = new IntegerContainer(0);
    SequenceContainer sc2 = new SequenceContainer(0);
    IntegerContainer ic2 = new IntegerContainer(0);
    OIDContainer oc1 = new OIDContainer(0, 5);
    ChoiceContainer cc2 = new ChoiceContainer(0);
    EncodedContainer ec0 = new EncodedContainer(1280);
    IntegerContainer ic3 = new IntegerContainer(0);
    SequenceContainer sc3 = new SequenceContainer(0);
    IntegerContainer ic4 = new IntegerContainer(0);
    IntegerContainer ic5 = new IntegerContainer(0);
    IntegerContainer ic6 = new IntegerContainer(0);
    SequenceContainer sc4 = new SequenceContainer(0);
    OctetStringContainer ostrc0 = new OctetStringContainer(0);
    OctetStringContainer ostrc1 = new OctetStringContainer(0);
    BitStringContainer bstrc0 = new BitStringContainer(65536);
    OctetStringContainer ostrc2 = new OctetStringContainer(0);
    IntegerContainer ic7 = new IntegerContainer(0);
    IntegerContainer ic8 = new IntegerContainer(65536);
    OIDContainer oc2 = new OIDContainer(65536);
    OIDContainer oc3 = new OIDContainer(0, 16);

    EncodedContainer ec1 = new EncodedContainer(1280);
    EndContainer ec2 = new EndContainer();

    // The flat list mirrors the nesting: cc0 chooses among the explicit sequence sc0, the OID oc3
    // and the raw element ec1. Each choice and sequence opened is closed by one ec2, in reverse
    // order of opening.
    ASN1Container[] arrayOfASN1Container =
      {
        cc0, sc0, ic0, sc1, oc0, cc1, ic1, sc2, 
        ic2, oc1, cc2, ec0, ic3, sc3, ic4, ic5, 
        ic6, ec2, ec2, ec2, ec2, ec2, sc4, ostrc0, 
        ostrc1, bstrc0, ec2, ostrc2, ic7, ic8, oc2, ec2, 
        oc3, ec1, ec2
      };
    try {
      ASN1.berDecode(encParams, offset, arrayOfASN1Container);
    } catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException(BER_READ_ERROR + ex.getMessage());
    }

    // Named-curve form: the remaining containers stay empty, so nothing else is read.
    if (oc3.dataPresent) {
      return new byte[][] { oc3.transformation.getBytes() };
    }
    byte[][] paramVals = new byte[12][];
    int versionValue;
    try {
      // Also read for a version above 255; the cast at 257 keeps only its low byte.
      versionValue = ic0.getValueAsInt();
    }
    catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException(BER_READ_ERROR + ex.getMessage());
    }
    byte[] hashIdentifier;
    byte[] curveSeed;
    if (!bstrc0.dataPresent)
      curveSeed = null;
    else {
      curveSeed = ByteArrays.copyRange(bstrc0.data, bstrc0.dataOffset, bstrc0.dataLen);
    }

    if (!oc2.dataPresent)
      hashIdentifier = null;
    else
      hashIdentifier = new byte[] { DigestUtil.getDigestId(oc2.transformation) };
    paramVals[0] = new byte[] { (byte)versionValue };
    paramVals[3] = ByteArrays.copyRange(ostrc0.data, ostrc0.dataOffset, ostrc0.dataLen);
    paramVals[4] = ByteArrays.copyRange(ostrc1.data, ostrc1.dataOffset, ostrc1.dataLen);

    // Version decides which slot pair gets the seed and hash: version 1 fills slots 5 and 9,
    // version 3 fills 10 and 11, and version 2 fills all four.
    paramVals[5] = versionValue < 3 ? curveSeed : null;
    paramVals[6] = ByteArrays.copyRange(ostrc2.data, ostrc2.dataOffset, ostrc2.dataLen);

    paramVals[7] = ByteArrays.copyRange(ic7.data, ic7.dataOffset, ic7.dataLen);

    if (!ic8.dataPresent)
      paramVals[8] = null;
    else {
      paramVals[8] = ByteArrays.copyRange(ic8.data, ic8.dataOffset, ic8.dataLen);
    }

    paramVals[9] = versionValue < 3 ? hashIdentifier : null;
    paramVals[10] = versionValue > 1 ? curveSeed : null;
    paramVals[11] = versionValue > 1 ? hashIdentifier : null;
    // Slots 1 and 2 are set only for the two recognised field OIDs; any other known OID leaves
    // both null without throwing.
    if (oc0.transformation == null)
    {
      throw new InvalidAlgorithmParameterException("Unknown EC field type OID");
    }if (oc0.transformation.equals("ECPRIME"))
    {
      // Flag 4 marks the prime field, and slot 2 holds that field's integer bytes.
      paramVals[1] = ByteConversions.intToBytes(4);
      paramVals[2] = ByteArrays.copyRange(ic1.data, ic1.dataOffset, ic1.dataLen);
    }
    else if (oc0.transformation.equals("EC2SET"))
      if (ic3.dataPresent)
      {
        paramVals[1] = ByteConversions.intToBytes(1);
        // Packs two integers as 4-byte right-aligned big-endian words, so each value must fit in
        // four bytes. For example, a 2-byte ic2 lands in temp[2] and temp[3], leaving temp[0] and
        // temp[1] zero. encodeEcDomainParams reads the words back at offsets 0 and 4.
        byte[] temp = new byte[8];
        System.arraycopy(ic2.data, ic2.dataOffset, temp, 4 - ic2.dataLen, ic2.dataLen);
        System.arraycopy(ic3.data, ic3.dataOffset, temp, 8 - ic3.dataLen, ic3.dataLen);
        paramVals[2] = temp;
      }
      else if (ic4.dataPresent)
      {
        paramVals[1] = ByteConversions.intToBytes(2);
        // Same packing with four words at offsets 0, 4, 8 and 12, which is what the flag-2 branch
        // of encodeEcDomainParams reads.
        byte[] temp = new byte[16];
        System.arraycopy(ic2.data, ic2.dataOffset, temp, 4 - ic2.dataLen, ic2.dataLen);
        System.arraycopy(ic4.data, ic4.dataOffset, temp, 8 - ic4.dataLen, ic4.dataLen);
        System.arraycopy(ic5.data, ic5.dataOffset, temp, 12 - ic5.dataLen, ic5.dataLen);
        System.arraycopy(ic6.data, ic6.dataOffset, temp, 16 - ic6.dataLen, ic6.dataLen);
        paramVals[2] = temp;
      }
      else
      {
        // Flag 3 keeps ic2 unpadded, and no basis integers are stored.
        paramVals[1] = ByteConversions.intToBytes(3);
        paramVals[2] = ByteArrays.copyRange(ic2.data, ic2.dataOffset, ic2.dataLen);
      }
    return paramVals;
  }

  /**
   * Produces the bare SEQUENCE OF INTEGER with no OID. "DSAParametersBER" maps to a null type,
   * which makes addIntegerContainers prepend P's bit length (four integers).
   * "DSAParametersX957BER" becomes "DSAX957", and any other name passes through unchanged; both
   * give exactly P, Q and G.
   */
  public static byte[] encodeIntegers(String algID, byte[] P, byte[] Q, byte[] G)
    throws InvalidAlgorithmParameterException {
    String paramsType = algID;
    if (paramsType != null)
      if (paramsType.equals("DSAParametersX957BER"))
        paramsType = "DSAX957";
      else if (paramsType.equals("DSAParametersBER")) {
        paramsType = null;
      }
    try
    {
      OfContainer beroc =
        new OfContainer(65536, true, 0, 12288, new IntegerContainer(0));

      addIntegerContainers(paramsType, P, Q, G, beroc);

      ASN1Container[] containers = { beroc };
      return ASN1.derEncode(containers);
    } catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException(DER_ENCODE_ERROR + " ( " + ex.getMessage() + " )");
    }
  }

  /**
   * Wraps the integer list in SEQUENCE { OID, list }, using "DSA" when algOid is null.
   * addIntegerContainers still receives the original algOid, so a null algOid also adds the
   * bit-length prefix, which decodeDsaParams skips.
   */
  public static byte[] encodeDsaBer(String algOid, byte[] P, byte[] Q, byte[] G)
    throws InvalidAlgorithmParameterException {
    SequenceContainer seqc;
    OIDContainer oidc;
    OfContainer beroc;
    try { seqc = new SequenceContainer(0, true, 0);
      String alg = algOid;
      if (alg == null) {
        alg = "DSA";
      }
      oidc = new OIDContainer(0, true, 0, alg, 5);
      beroc = new OfContainer(65536, true, 0, 12288, new IntegerContainer(0));
      // Built before encoding so the ASN_Exception raised while constructing containers gets its
      // own message, separate from encoding failures.
      addIntegerContainers(algOid, P, Q, G, beroc);
    } catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException("Could not compute the DSA parameters BER. ("
        + ex.getMessage() + ")");
    }
    EndContainer ec0 = new EndContainer();
    ASN1Container[] containers = { seqc, oidc, beroc, ec0 };
    try {
      return ASN1.derEncode(containers);
    } catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException(DER_ENCODE_ERROR + ex.getMessage() + ")");
    }
  }

  /**
   * Appends P, Q and G in that order after the optional bit length. The DSA decoder takes the last
   * three integers, so this order is what lets the two round-trip.
   */
  private static void addIntegerContainers(String algOid, byte[] P, byte[] Q, byte[] G, OfContainer beroc) throws ASN_Exception {
    if (algOid == null) {
      // Bit length of P: drop the leading zero bits of the first byte.
      int len = P.length * 8;
      // Leading zero bytes are skipped first, then the first nonzero byte is walked left to right,
      // taking one bit off the total for each leading zero; for example P = {0x1F, 0xFF} gives
      // 16 - 3 = 13. A P of only zero bytes gives 0.
      int first = 0;
      while ((first < P.length) && (P[first] == 0)) {
        first++;
        len -= 8;
      }
      int lsb = first < P.length ? P[first] & 0xFF : 0;
      while ((lsb != 0) && ((lsb & 0x80) == 0)) {
        len--;
        lsb <<= 1;
      }
      beroc.addContainer(new IntegerContainer(0,
        true,
        0, len));
    }
    IntegerContainer certcP =
      new IntegerContainer(0, true,
      0, P, 0, P.length, true);
    IntegerContainer certcQ =
      new IntegerContainer(0, true,
      0, Q, 0, Q.length, true);
    IntegerContainer certcG =
      new IntegerContainer(0, true,
      0, G, 0, G.length, true);
    beroc.addContainer(certcP);
    beroc.addContainer(certcQ);
    beroc.addContainer(certcG);
  }

  /**
   * A non-null Q selects the X9.42 form (six slots from encodeParams); otherwise the plain DH form
   * is used. encodeDhAlgorithmParams then wraps the slots with the matching OID.
   */
  public static byte[] encodeDhParams(PQGParams pqgParams) {
    if (pqgParams.getQ() != null) {
      byte[][] paramVals = DomainParamCodec.encodeParams("X942DH", pqgParams);
      return encodeDhAlgorithmParams("X942DH", paramVals);
    }
    byte[][] paramVals = DomainParamCodec.encodeParams("DH", pqgParams);
    return encodeDhAlgorithmParams("DH", paramVals);
  }

  /**
   * A null argument gives null. A curve name is encoded as a bare OID, the form decodeEcParams
   * returns as one slot; otherwise the explicit 12-slot form is built.
   */
  public static byte[] encodeEcParams(ECParams ecParams) {
    if (ecParams == null) {
      return null;
    }
    String oid = ecParams.getCurveName();
    if (oid != null) {
      return encodeOid(oid);
    }
    byte[][] paramVals = DomainParamCodec.encodeParams("ECParametersExtended", ecParams);
    return encodeEcDomainParams(paramVals);
  }

  public static byte[] encodeOid(String oid)
  {
    try
    {
      OIDContainer oc = new OIDContainer(0, true, 0, oid, 16);
      ASN1Container[] containers = { oc };
      return ASN1.derEncode(containers);
    } catch (ASN_Exception asnEx) {
      throw new InvalidAlgorithmParameterException(DER_ENCODE_ERROR + asnEx.getMessage());
    }
  }

  /**
   * Accepts three shapes: null writes an empty choice, one slot writes the OID named by its bytes,
   * and more slots write explicit parameters from the 12-slot layout that decodeEcParams produces.
   * The version integer is always written as 1, whatever slot 0 holds.
   */
  public static byte[] encodeEcDomainParams(byte[][] paramVals)
    throws InvalidAlgorithmParameterException
  {
    try {
      EndContainer endc = new EndContainer();
      List containerVector = new ArrayList(32);
      if (paramVals == null) {
        ChoiceContainer cc = new ChoiceContainer(65536, 5);
        containerVector.add(cc);
        containerVector.add(endc);
      }
      else if (paramVals.length == 1) {
        OIDContainer oidc = new OIDContainer(0, true, 0, new String(paramVals[0]), 16);
        containerVector.add(oidc);
      } else {
        // Inverse of the ByteConversions.intToBytes flags set in decodeEcParams: 4 prime, 1 and 2
        // the packed-word forms, 3 the single-integer form.
        int fieldFlag = ByteConversions.bytesToInt(paramVals[1]);
        SequenceContainer seqc1 = new SequenceContainer(0);
        containerVector.add(seqc1);

        IntegerContainer intc1 = new IntegerContainer(0, true, 0, 1);
        containerVector.add(intc1);

        SequenceContainer seqc2 = new SequenceContainer(0);
        containerVector.add(seqc2);
        // The prime branch opens no inner sequence, so only the EC2SET branch reaches the extra
        // end at 520.
        if (fieldFlag == 4)
        {
          OIDContainer oidc1 = new OIDContainer(0, true, 0, "ECPRIME", 5);
          containerVector.add(oidc1);

          IntegerContainer intc2 = new IntegerContainer(0, true, 0, paramVals[2], 0, paramVals[2].length, true);

          containerVector.add(intc2);
        }
        else
        {
          OIDContainer oidc2 = new OIDContainer(0, true, 0, "EC2SET", 5);
          containerVector.add(oidc2);

          SequenceContainer seqc3 = new SequenceContainer(0);
          containerVector.add(seqc3);

          if (fieldFlag == 3)
          {
            IntegerContainer intc3 = new IntegerContainer(0, true, 0, paramVals[2], 0, paramVals[2].length, true);

            containerVector.add(intc3);

            OIDContainer oidc3 = new OIDContainer(0, true, 0, "EC2SETGN", 5);
            containerVector.add(oidc3);

            ChoiceContainer cc = new ChoiceContainer(65536, 5);
            containerVector.add(cc);

            // Closes the empty choice just added; 520 then closes seqc3, and 522 closes seqc2.
            containerVector.add(endc);
          } else if (fieldFlag == 1) {
            // Reads paramVals[2] as packed 4-byte words; slot 2 must be at least 8 bytes here and
            // 16 in the flag-2 branch.
            IntegerContainer ic1 = new IntegerContainer(0, true, 0, paramVals[2], 0, 4, true);
            containerVector.add(ic1);

            OIDContainer oidc4 = new OIDContainer(0, true, 0, "EC2SETTP", 5);

            containerVector.add(oidc4);

            IntegerContainer ic2 = new IntegerContainer(0, true, 0, paramVals[2], 4, 4, true);

            containerVector.add(ic2);
          }
          else if (fieldFlag == 2) {
            IntegerContainer ic3 = new IntegerContainer(0, true, 0, paramVals[2], 0, 4, true);

            containerVector.add(ic3);

            OIDContainer oidc5 = new OIDContainer(0, true, 0, "EC2SETPP", 5);

            containerVector.add(oidc5);

            // The three words after the first one go in their own nested sequence, which the end
            // at 515 closes before 520 closes seqc3.
            containerVector.add(new SequenceContainer(0));
            IntegerContainer ic4 = new IntegerContainer(0, true, 0, paramVals[2], 4, 4, true);

            containerVector.add(ic4);

            IntegerContainer ic5 = new IntegerContainer(0, true, 0, paramVals[2], 8, 4, true);

            containerVector.add(ic5);

            IntegerContainer ic6 = new IntegerContainer(0, true, 0, paramVals[2], 12, 4, true);

            containerVector.add(ic6);

            containerVector.add(endc);
          } else {
            throw new InvalidAlgorithmParameterException("Unknown field representation.");
          }

          containerVector.add(endc);
        }
        containerVector.add(endc);

        containerVector.add(new SequenceContainer(0));

        OctetStringContainer octetc1 =
          new OctetStringContainer(0, true, 0, paramVals[3], 0, paramVals[3].length);

        containerVector.add(octetc1);

        OctetStringContainer octetc2 =
          new OctetStringContainer(0, true, 0, paramVals[4], 0, paramVals[4].length);

        containerVector.add(octetc2);

        // Starts empty and is filled only when a seed exists. Slot 5 is preferred over slot 10, so
        // a version-2 decode, which fills both, writes the seed once.
        BitStringContainer bitc = new BitStringContainer(65536, false, 0, null, 0, 0);

        if ((paramVals[5] != null) && (paramVals[5].length > 0))
          bitc.addData(paramVals[5], 0, paramVals[5].length, true, true);
        else if ((paramVals[10] != null) && (paramVals[10].length > 0)) {
          bitc.addData(paramVals[10], 0, paramVals[10].length, true, true);
        }

        containerVector.add(bitc);
        containerVector.add(endc);

        OctetStringContainer octetc3 =
          new OctetStringContainer(0, true, 0, paramVals[6], 0, paramVals[6].length);

        containerVector.add(octetc3);

        IntegerContainer ic7 =
          new IntegerContainer(0, true, 0, paramVals[7], 0, paramVals[7].length, true);

        containerVector.add(ic7);

        // The optional integer from slot 8 is written only when that slot is non-null.
        IntegerContainer ic8 = new IntegerContainer(65536, false, 0, null, 0, 0, true);
        if (paramVals[8] != null)
        {
          ic8.addData(paramVals[8], 0, paramVals[8].length, true, true);
        }

        containerVector.add(ic8);

        String digestAlg = null;
        // Slot 9 is preferred over slot 11, as with the seed; no digest OID is written when both
        // are null or empty.
        if ((paramVals[9] != null) && (paramVals[9].length > 0))
          digestAlg = DigestUtil.getDigestName(paramVals[9], null);
        else if ((paramVals[11] != null) && (paramVals[11].length > 0)) {
          digestAlg = DigestUtil.getDigestName(paramVals[11], null);
        }

        if (digestAlg != null)
        {
          OIDContainer oidc6 = new OIDContainer(0, true, 0, digestAlg, 11);
          containerVector.add(oidc6);
        }
        // Closes seqc1, the outer sequence opened at 443.
        containerVector.add(endc);
      }

      // derEncode takes an array, so the list, whose length varies by field type, is copied out in
      // order.
      ASN1Container[] containers = new ASN1Container[containerVector.size()];
      for (int i = 0; i < containers.length; i++) {
        containers[i] = ((ASN1Container)containerVector.get(i));
      }
      return ASN1.derEncode(containers);
    }
    catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException("Could not DER encode parameters: "
        + ex.getMessage());
    }
  }

  /**
   * Encodes the inner parameter sequence for DH. Zero slots give null, which
   * encodeDhAlgorithmParams treats as absent parameters; three slots give the plain DH list, six
   * give the X9.42 sequence, and any other count is rejected.
   */
  public static byte[] encodeKeyParams(byte[][] paramVals)
    throws InvalidAlgorithmParameterException {
    if (paramVals.length == 0) {
      return null;
    }

    if (paramVals.length == 3)
    {
      try {
        OfContainer beroc = new OfContainer(65536,
          true, 0, 12288,
          new IntegerContainer(0));
        IntegerContainer certcP =
          new IntegerContainer(0, true,
          0, paramVals[0], 0, paramVals[0].length, true);

        IntegerContainer certcQ =
          new IntegerContainer(0, true,
          0, paramVals[1], 0, paramVals[1].length, true);

        beroc.addContainer(certcP);
        beroc.addContainer(certcQ);

        // Slot 2 is read as an int and written only when positive. For example, a null slot or a
        // value of 0 leaves just two integers in the list.
        long val = 0L;
        if (paramVals[2] != null) {
          val = ByteConversions.bytesToInt(paramVals[2]);
        }

        if (val > 0L) {
          IntegerContainer certcL = new IntegerContainer(0,
            true,
            0, (int)val);

          beroc.addContainer(certcL);
        }

        ASN1Container[] containers = { beroc };
        return ASN1.derEncode(containers);
      } catch (ASN_Exception ex) {
        throw new InvalidAlgorithmParameterException(DER_ENCODE_ERROR);
      }
    }

    if (paramVals.length == 6)
    {
      try {
        IntegerContainer certcP =
          new IntegerContainer(0, true,
          0, paramVals[0], 0, paramVals[0].length, true);

        IntegerContainer certcQ =
          new IntegerContainer(0, true,
          0, paramVals[1], 0, paramVals[1].length, true);

        IntegerContainer certcG =
          new IntegerContainer(0, true,
          0, paramVals[2], 0, paramVals[2].length, true);

        IntegerContainer certcJ = null;
        if (paramVals[3] != null) {
          // The fourth slot may be null, in which case the container is built with its present
          // flag false.
          certcJ = new IntegerContainer(65536, true, 0, paramVals[3], 0, paramVals[3].length, true);
        }
        else
        {
          certcJ = new IntegerContainer(65536, false, 0, 0);
        }
        BitStringContainer bsc = null;
        IntegerContainer certcCounter = null;
        SequenceContainer certcVP = null;
        boolean seed = false;
        // The seed decides whether the inner sequence is present at 682. A missing counter
        // alongside a seed becomes an empty counter container rather than an error here.
        if (paramVals[4] != null) {
          seed = true;
          bsc = new BitStringContainer(0, true,
            0, paramVals[4], 0, paramVals[4].length);
          if (paramVals[5] != null) {
            certcCounter = new IntegerContainer(0,
              true, 0,
              paramVals[5], 0, paramVals[5].length, true);
          }
          else
          {
            certcCounter = new IntegerContainer(0, false, 0, 0);
          }
        }
        else
        {
          bsc = new BitStringContainer(0, false,
            0, 0, 0, false);
          certcCounter = new IntegerContainer(0, false, 0, 0);
        }
        certcVP = new SequenceContainer(65536, seed, 0);

        SequenceContainer certc0 = new SequenceContainer(65536, true, 0);
        EndContainer endc = new EndContainer();
        // Two ends close certcVP and then certc0; the optional containers stay in their positions
        // even when marked absent.
        ASN1Container[] containers = { certc0, certcP, certcQ,
          certcG, certcJ, certcVP, bsc, certcCounter, endc, endc };

        return ASN1.derEncode(containers);
      } catch (ASN_Exception ex) {
        throw new InvalidAlgorithmParameterException(DER_ENCODE_ERROR + ex.getMessage());
      }
    }

    throw new InvalidAlgorithmParameterException("Could not DER encode parameters: : invalid data.");
  }

  /**
   * Writes SEQUENCE { OID, params }, where the OID is "X942DH" only when algOid equals that exact
   * string and "DH" otherwise. The parameter element is marked absent when encodeKeyParams
   * returned null for an empty slot array.
   */
  public static byte[] encodeDhAlgorithmParams(String algOid, byte[][] paramVals)
    throws InvalidAlgorithmParameterException
  {
    byte[] derKeyParams = encodeKeyParams(paramVals);
    if (!X942DH_ALGORITHM.equals(algOid)) {
      try {
        SequenceContainer sc = new SequenceContainer(0, true, 0);
        EndContainer ec = new EndContainer();
        OIDContainer oidc = new OIDContainer(0, true, 0, "DH", 6);
        int keyParamsLen = 0;
        boolean keyParamsPresent = true;
        if (derKeyParams != null)
          keyParamsLen = derKeyParams.length;
        else {
          keyParamsPresent = false;
        }
        EncodedContainer encc = new EncodedContainer(77824, keyParamsPresent, 0, derKeyParams, 0, keyParamsLen);

        ASN1Container[] containers = { sc, oidc, encc, ec };
        return ASN1.derEncode(containers);
      } catch (ASN_Exception ex) {
        throw new InvalidAlgorithmParameterException("Could not DER encode parameters: " + ex.getMessage());
      }
    }
    try
    {
      SequenceContainer sc = new SequenceContainer(0, true, 0);
      EndContainer ec = new EndContainer();
      OIDContainer oidc = new OIDContainer(0, true, 0, "X942DH", 6);
      int keyParamsLen = 0;
      boolean keyParamsPresent = true;
      if (derKeyParams != null)
        keyParamsLen = derKeyParams.length;
      else {
        keyParamsPresent = false;
      }
      EncodedContainer encc = new EncodedContainer(77824, keyParamsPresent, 0, derKeyParams, 0, keyParamsLen);

      ASN1Container[] containers = { sc, oidc, encc, ec };
      return ASN1.derEncode(containers);
    } catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException("Could not DER encode parameters: " + ex.getMessage());
    }
  }

  /**
   * Order of the tests matters: "X942DH" contains "DH", so the X9.42 test must precede the DH
   * test, and any name containing "EC" goes to the EC decoder, which ignores algIdPresent. Names
   * that match no branch leave paramVals null, and they are rejected along with empty results.
   */
  public static DomainParams parseTypedParams(String algID, byte[] params, int offset, CryptoModule cm, boolean algIdPresent)
    throws InvalidAlgorithmParameterException
  {
    byte[][] paramVals = (byte[][])null;
    if (algID.equals("DSA")) {
      paramVals = decodeDsaParams(params, offset, algIdPresent);
    } else if (algID.indexOf("EC") != -1) {
      paramVals = decodeEcParams(params, offset);
    } else if (algID.indexOf("X942DH") != -1) {
      paramVals = decodeX942Params(params, offset, algIdPresent);
    } else if (algID.indexOf("DH") != -1) {
      paramVals = decodeDhParams(params, offset, algIdPresent);
    }
    if ((paramVals == null) || (paramVals.length == 0)) {
      throw new InvalidAlgorithmParameterException(BER_READ_ERROR + algID);
    }

    return DomainParamCodec.decodeParams(algID, paramVals, cm.getKeyBuilder());
  }

  /**
   * Always passes true, so the DSA, DH and X9.42 decoders expect the algorithm-ID wrapper around
   * the parameters.
   */
  public static DomainParams parseDomainParamsWithType(String algID, byte[] params, int offset, CryptoModule cm)
    throws InvalidAlgorithmParameterException
  {
    return parseTypedParams(algID, params, offset, cm, true);
  }
  /**
   * Reads the algorithm ID once to learn the name and capture its parameters field in encc. Non-EC
   * decoders are handed the original bytes and offset and parse the wrapper again themselves.
   */
  public static DomainParams parseDomainParams(byte[] params, int offset, CryptoModule cm) throws InvalidAlgorithmParameterException {
    EncodedContainer encc = new EncodedContainer(130816);
    String algID;
    try {
      algID = AlgorithmID.berDecodeAlgID(params, offset, 5, encc);
    } catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException(BER_READ_ERROR + ex.getMessage());
    }
    // The EC decoder reads bare ECParameters, so for EC only the algorithm ID's parameters field
    // is passed on.
    if (algID.indexOf("EC") != -1) {
      if (!encc.dataPresent) {
        throw new InvalidAlgorithmParameterException(BER_READ_ERROR + algID);
      }
      return parseDomainParamsWithType(algID, encc.data, encc.dataOffset, cm);
    }
    return parseDomainParamsWithType(algID, params, offset, cm);
  }

  /**
   * Converts P, Q and G to octet strings and encodes them with encodeDsaBer, so Q must be set on
   * pqgParams.
   */
  public static byte[] encodePqgParams(String algOid, PQGParams pqgParams)
  {
    byte[] P = pqgParams.getP().toOctetString();
    byte[] Q = pqgParams.getQ().toOctetString();
    byte[] G = pqgParams.getG().toOctetString();
    return encodeDsaBer(algOid, P, Q, G);
  }

  /**
   * With a null algOid the OID becomes "DSA" and the integer list begins with P's bit length.
   */
  public static byte[] encodeDefaultPqgParams(PQGParams pqgParams) {
    return encodePqgParams(null, pqgParams);
  }

  /**
   * Writes an outer sequence holding three inner sequences. The hash sequence is present unless
   * hashAlg is "SHA1", the mask-generation sequence is present unless it is MGF1 with SHA1, and
   * the label-source sequence is always present. A null sourceParams gives a zero-length octet
   * string.
   */
  public static byte[] encodeOaepParams(String hashAlg, String maskGenAlg, String mgfHashAlg, String labelSourceAlg, byte[] sourceParams)
    throws InvalidAlgorithmParameterException
  {
    try
    {
      return ASN1.derEncode(new ASN1Container[] { new SequenceContainer(0, true, 0), new SequenceContainer(10616832, hashAlg.equals("SHA1") ? false : true, 0), new OIDContainer(0, true, 0, hashAlg, 11), new EncodedContainer(130816, false, 5, null, 0, 0), new EndContainer(), new SequenceContainer(10616833, (maskGenAlg.equals("MGF1")) && (mgfHashAlg.equals("SHA1")) ? false : true, 0), new OIDContainer(0, true, 0, maskGenAlg, 13), new SequenceContainer(0, true, 0), new OIDContainer(0, true, 0, mgfHashAlg, 12), new EncodedContainer(130816, false, 5, null, 0, 0), new EndContainer(), new EndContainer(), new SequenceContainer(10616834, true, 0), new OIDContainer(0, true, 0, labelSourceAlg, 14), new OctetStringContainer(0, true, 0, sourceParams, 0, sourceParams == null ? 0 : sourceParams.length), new EndContainer(), new EndContainer() });
    }
    catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException(DER_ENCODE_ERROR + ex.getMessage());
    }
  }

  public static OaepParameters decodeOaepParams(byte[] encodedParams, int offset)
    throws InvalidAlgorithmParameterException
  {
    try
    {
      // Same layout as the encoder; the indexes read below (1, 2, 5, 6, 8, 12, 13, 14) refer to
      // positions in this array and must move with any change to it.
      ASN1Container[] containers = { new SequenceContainer(0, true, 0), new SequenceContainer(10616832, false, 0), new OIDContainer(0, true, 0, null, 11), new EncodedContainer(130816, false, 5, null, 0, 0), new EndContainer(), new SequenceContainer(10616833, false, 0), new OIDContainer(0, true, 0, null, 13), new SequenceContainer(0, true, 0), new OIDContainer(0, true, 0, null, 12), new EncodedContainer(130816, false, 5, null, 0, 0), new EndContainer(), new EndContainer(), new SequenceContainer(10616834, false, 0), new OIDContainer(0, true, 0, null, 14), new OctetStringContainer(0, true, 0, null, 0, 0), new EndContainer(), new EndContainer() };

      ASN1.berDecode(encodedParams, offset, containers);

      // An absent hash sequence falls back to "SHA1", the value the encoder omits.
      String hashAlg = containers[1].dataPresent ? ((OIDContainer)containers[2]).transformation : "SHA1";
      String maskGenAlg;
      String mgfHashAlg;

      if (containers[5].dataPresent) {
        maskGenAlg = ((OIDContainer)containers[6]).transformation;
        mgfHashAlg = ((OIDContainer)containers[8]).transformation;
      } else {
        // An absent mask-generation sequence falls back to MGF1 with SHA1, again mirroring what
        // the encoder leaves out.
        maskGenAlg = "MGF1";
        mgfHashAlg = "SHA1";
      }
      String labelSourceAlg;
      byte[] sourceParams;
      if (containers[12].dataPresent) {
        labelSourceAlg = ((OIDContainer)containers[13]).transformation;
        sourceParams = ByteArrays.copyRange(containers[14].data, containers[14].dataOffset, containers[14].dataLen);
      }
      else
      {
        // Without a label-source sequence the label is null rather than an empty array.
        labelSourceAlg = "SpecifiedParams";
        sourceParams = null;
      }

      return new OaepParameters(hashAlg, maskGenAlg, mgfHashAlg, labelSourceAlg, sourceParams);
    }
    catch (ASN_Exception ex) {
      throw new InvalidAlgorithmParameterException(BER_READ_ERROR + ex.getMessage());
    }
  }

  /**
   * Immutable holder for the five values decodeOaepParams reads; the constructor stores the label
   * array reference as given.
   */
  public static class OaepParameters {
    public final String hashAlgorithm;
    public final String maskGenAlgorithm;
    public final String maskHashAlgorithm;
    public final String labelSourceAlgorithm;
    public final byte[] label;

    public OaepParameters(String hashAlgorithm, String maskGenAlgorithm, String maskHashAlgorithm, String labelSourceAlgorithm, byte[] label)
    {
      this.hashAlgorithm = hashAlgorithm;
      this.maskGenAlgorithm = maskGenAlgorithm;
      this.maskHashAlgorithm = maskHashAlgorithm;
      this.labelSourceAlgorithm = labelSourceAlgorithm;
      this.label = label;
    }
  }
}
