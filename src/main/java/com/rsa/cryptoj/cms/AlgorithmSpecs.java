/*
 * Maps algorithm OIDs and their encoded parameters to Java cryptography names and parameter specs.
 * A static table, built once at class load, ties each symmetric cipher OID to a CipherInfo that
 * holds its algorithm, mode and padding names, plus a key size for AES. getParameterSpec decodes
 * parameter bytes into an IV, RC2 or RC5 spec, choosing the decoding by the table's names.
 * applyCfbParameters appends the CFB segment size to the mode name. getRsaAlgorithmName builds a
 * transformation string for the RSA OIDs, including OAEP with its hash.
 */
package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

public final class AlgorithmSpecs {
    private static final String desAlgorithm = "DES";
    private static final String desedeAlgorithm = "DESede";
    private static final String aesAlgorithm = "AES";
    private static final String ecbMode = "ECB";
    private static final String noPadding = "NoPadding";
    private static final String ofbMode = "OFB";
    private static final String cfbMode = "CFB";
    private static final String pkcs5Padding = "PKCS5Padding";
    private static final String cbcMode = "CBC";
    private static final String desxAlgorithm = "DESX";
    /**
     * Entries are shared by every caller, and getNames hands out the stored array, so the names
     * must not be changed in place.
     */
    private static final Map<Oid, AlgorithmSpecs.CipherInfo> cipherInfos = buildCipherInfos();

    public static String getRsaAlgorithmName(Oid oid, byte[] parameters) {
        if(oid.equals(Oid.rsaPublicKeyAlt)) {
            return "RSA";
        } else if(oid.equals(Oid.rsaOaep)) {
            // With no OAEP parameters, the name with the SHA-1 hash and MGF1 is returned.
            if(parameters == null) {
                return "RSA/ECB/OAEPWithSHA1AndMGF1Padding";
            } else {
                DerValue params = Asn1Codec.decode("RSAES-OAEP-params", parameters, 0);
                DerValue mgf = params.getChild(1);
                // A mask generation function other than MGF1, or an MGF1 whose hash is not SHA-1,
                // gives null. The returned name can only state the OAEP hash, with MGF1 fixed.
                if(mgf != null) {
                    if(!mgf.getChild(0).equals(Oid.mgf1Alg.getValue())) {
                        return null;
                    }

                    OctetStringValue assignedNumbersAlgId = (OctetStringValue)mgf.getChild(1);
                    if(assignedNumbersAlgId != null) {
                        DerValue algorithmId = Asn1Codec.decode("AlgorithmIdentifier", assignedNumbersAlgId.getBytes(), 0);
                        if(!algorithmId.getChild(0).equals(Oid.sha1Alg.getValue())) {
                            return null;
                        }
                    }
                }

                // The hash name comes from an AlgorithmIdentifier built on the first child. For
                // example, the name "SHA256" gives "RSA/ECB/OAEPWithSHA256AndMGF1Padding".
                DerValue hashAlgorithm = params.getChild(0);
                if(hashAlgorithm != null) {
                    String algorithm = (new AlgorithmIdentifier(hashAlgorithm)).getName();
                    return "RSA/ECB/OAEPWith" + algorithm + "AndMGF1Padding";
                } else {
                    return "RSA/ECB/OAEPWithSHA1AndMGF1Padding";
                }
            }
        } else {
            // Any OID other than the two RSA ones gives null.
            return null;
        }
    }

    public static AlgorithmParameterSpec getParameterSpec(Oid objectIdentifier, byte[] parameters) {
        if(parameters == null) {
            return null;
        } else {
            // Whenever parameters are given, the OID must be in the table, because the entry is
            // used without a null check.
            AlgorithmSpecs.CipherInfo cipherInfo = (AlgorithmSpecs.CipherInfo)cipherInfos.get(objectIdentifier);
            String[] mode = cipherInfo.names;
            DerValue iv;
            // Only three-part names (algorithm, mode, padding) are decoded here; RC4, with one
            // name, gets null.
            if(mode.length != 3) {
                return null;
            } else if(mode[0].equals("RC2")) {
                iv = Asn1Codec.decode("RC2CBCParameter", parameters, 0);
                // The first child goes through BitConverter.toEffectiveBits to become the
                // effective key bits. When the IV child is absent, the spec is built without an
                // IV.
                int value = BitConverter.toEffectiveBits(((IntegerValue)iv.getChild(0)).toInt());
                Asn1Digest iv1 = (Asn1Digest)iv.getChild(1);
                return iv1 != null?new RC2ParameterSpec(value, iv1.getBytes()):new RC2ParameterSpec(value);
            } else if(mode[0].equals("RC5") && mode[1].equals("CBC") && mode[2].equals("PKCS5Padding")) {
                // The children are version, rounds, block size and an optional IV. For example, a
                // block size of 64 gives a word size of 32.
                iv = Asn1Codec.decode("RC5-CBC-Parameters", parameters, 0);
                // The word size is half the block size in bits.
                return iv.getChild(3) != null?new RC5ParameterSpec(((IntegerValue)iv.getChild(0)).toInt(), ((IntegerValue)iv.getChild(1)).toInt(), ((IntegerValue)iv.getChild(2)).toInt() / 2, ((Asn1Digest)iv.getChild(3)).getBytes()):new RC5ParameterSpec(((IntegerValue)iv.getChild(0)).toInt(), ((IntegerValue)iv.getChild(1)).toInt(), ((IntegerValue)iv.getChild(2)).toInt() / 2);
            } else if(!mode[1].equals("CBC") && !mode[1].equals("OFB")) {
                if(mode[1].equals("CFB")) {
                    iv = Asn1Codec.decode("CFBParameters", parameters, 0);
                    Asn1Digest iv2 = (Asn1Digest)iv.getChild(0);
                    return new IvParameterSpec(iv2.getBytes());
                } else {
                    return null;
                }
            } else {
                Asn1Digest digest = (Asn1Digest)Asn1Codec.decode(Asn1DigestType.INSTANCE, parameters, 0);
                return new IvParameterSpec(digest.getBytes());
            }
        }
    }

    /**
     * Returns null for an OID that is not in the table. It returns the table entry itself when
     * there are no parameters or the mode is not CFB.
     */
    public static AlgorithmSpecs.CipherInfo applyCfbParameters(Oid objectIdentifier, byte[] parameters) {
        AlgorithmSpecs.CipherInfo cipherInfo = (AlgorithmSpecs.CipherInfo)cipherInfos.get(objectIdentifier);
        if(cipherInfo == null) {
            return null;
        } else if(parameters == null) {
            return cipherInfo;
        } else {
            if(cipherInfo.names.length > 1 && cipherInfo.names[1].equals("CFB")) {
                DerValue seq = Asn1Codec.decode("CFBParameters", parameters, 0);
                // The second child is the segment size. For example, AES CFB with 8 gives names
                // {"AES", "CFB8", "NoPadding"}, which joinedName turns into "AES/CFB8/NoPadding".
                IntegerValue integerVal = (IntegerValue)seq.getChild(1);
                // work on a copy so the shared table entry keeps its plain mode name
                String[] names = cipherInfo.names.clone();
                names[1] = names[1] + integerVal.toInt();
                // The key size of the table entry is carried over to the new info.
                cipherInfo = new AlgorithmSpecs.CipherInfo(names, cipherInfo.keySize);
            }

            return cipherInfo;
        }
    }

    private static Map<Oid, AlgorithmSpecs.CipherInfo> buildCipherInfos() {
        HashMap map = new HashMap();
        map.put(Oid.aes128Ecb, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "ECB", "NoPadding"}, 128));
        map.put(Oid.aes192Ecb, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "ECB", "NoPadding"}, 192));
        map.put(Oid.aes256Ecb, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "ECB", "NoPadding"}, 256));
        map.put(Oid.aes128Cbc, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "CBC", "PKCS5Padding"}, 128));
        map.put(Oid.aes192Cbc, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "CBC", "PKCS5Padding"}, 192));
        map.put(Oid.aes256Cbc, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "CBC", "PKCS5Padding"}, 256));
        map.put(Oid.aes128Ofb, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "OFB", "NoPadding"}, 128));
        map.put(Oid.aes192Ofb, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "OFB", "NoPadding"}, 192));
        map.put(Oid.aes256Ofb, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "OFB", "NoPadding"}, 256));
        map.put(Oid.aes128Cfb, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "CFB", "NoPadding"}, 128));
        map.put(Oid.aes192Cfb, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "CFB", "NoPadding"}, 192));
        map.put(Oid.aes256Cfb, new AlgorithmSpecs.CipherInfo(new String[]{"AES", "CFB", "NoPadding"}, 256));
        // The DES-family, RC5, RC2 and RC4 entries use the one-argument constructor, so their key
        // size stays 0.
        map.put(Oid.desEde3Cbc, new AlgorithmSpecs.CipherInfo(new String[]{"DESede", "CBC", "PKCS5Padding"}));
        map.put(Oid.desxCbc, new AlgorithmSpecs.CipherInfo(new String[]{"DESX", "CBC", "PKCS5Padding"}));
        map.put(Oid.desCfb, new AlgorithmSpecs.CipherInfo(new String[]{"DES", "CFB", "NoPadding"}));
        map.put(Oid.desEcb, new AlgorithmSpecs.CipherInfo(new String[]{"DES", "ECB", "NoPadding"}));
        map.put(Oid.desCbc, new AlgorithmSpecs.CipherInfo(new String[]{"DES", "CBC", "PKCS5Padding"}));
        map.put(Oid.rc5CbcPad, new AlgorithmSpecs.CipherInfo(new String[]{"RC5", "CBC", "PKCS5Padding"}));
        map.put(Oid.rc2Alg, new AlgorithmSpecs.CipherInfo(new String[]{"RC2", "CBC", "PKCS5Padding"}));
        // RC4 has a single name, so joinedName yields just "RC4" and getParameterSpec returns null
        // for it.
        map.put(Oid.rc4Alg, new AlgorithmSpecs.CipherInfo(new String[]{"RC4"}));
        return map;
    }

    /**
     * Holds an IvParameterSpec under its own AlgorithmParameterSpec type and returns it unchanged
     * from getIv.
     */
    public static class IvParameters implements AlgorithmParameterSpec {
        private final IvParameterSpec iv;

        public IvParameters(IvParameterSpec iv) {
            this.iv = iv;
        }

        public IvParameterSpec getIv() {
            return this.iv;
        }
    }

    /**
     * The names are the algorithm, then an optional mode and padding. keySize is 0 unless the
     * two-argument constructor sets it.
     */
    public static class CipherInfo {
        final String[] names;
        int keySize;

        public CipherInfo(String[] names) {
            this.names = names;
        }

        public CipherInfo(String[] names, int keySize) {
            this.names = names;
            this.keySize = keySize;
        }

        public String[] getNames() {
            return this.names;
        }

        public int getKeySize() {
            return this.keySize;
        }

        public String joinedName() {
            String name = this.names[0];

            // Joins the names with "/"; for example, {"DESede", "CBC", "PKCS5Padding"} gives
            // "DESede/CBC/PKCS5Padding". A single name is returned as it is.
            for(int i = 1; i < this.names.length; ++i) {
                name = name + "/" + this.names[i];
            }

            return name;
        }
    }
}
