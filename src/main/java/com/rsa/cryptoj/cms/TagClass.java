/*
 * Defines an ASN.1 type whose values are integers. It wraps BigInteger or other Number values as
 * TaggedIntegerValue and decodes primitive content octets as a two's-complement integer after
 * dropping redundant leading sign octets. copyWith re-creates the type under another tag class,
 * number and name.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;

public final class TagClass extends UniversalType {
    public static final TagClass INSTANCE = new TagClass();

    private TagClass(int tagClass, int tagNumber, String name) {
        super(tagClass, tagNumber, 10, name);
    }

    private TagClass() {
        this(-1, 10, null);
    }

    @Override
    DerValue coerceValue(Object value) {
        if (value != null) {
            // A BigInteger keeps full precision; any other Number goes through longValue, so 2.7
            // becomes 2. Null and other types go to the superclass.
            if (value instanceof BigInteger) {
                return new TaggedIntegerValue(this, (BigInteger) value);
            }

            if (value instanceof Number) {
                return new TaggedIntegerValue(this, ((Number) value).longValue());
            }
        }

        return super.coerceValue(value);
    }

    @Override
    Asn1Type copyWith(int tagClass, int tagNumber, String name) {
        return new TagClass(tagClass, tagNumber, name);
    }

    @Override
    public String toString() {
        return super.toString() + "ENUMERATED";
    }

    @Override
    DerValue decodePrimitive(byte[] encoded) {
        if (encoded == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        }
        if (encoded.length <= 0) {
            throw new Asn1Exception("Empty content for EnumeratedValue.");
        }

        // Skip redundant leading sign octets.
        int i = 0;
        // Trace {0x00, 0x00, 0x80}: both zeros are read, and 0x80 is negative, so i steps back to
        // 2. The final decrement gives 1, and {0x00, 0x80} = 128 is decoded, keeping one zero for
        // the sign. {0xFF, 0x80} decodes from index 1 as -128, and {0x05} decodes whole.
        byte firstOctet = encoded[i++];

        if (firstOctet == 0) {
            while (encoded.length - i > 0) {
                firstOctet = encoded[i++];
                if (firstOctet != 0) {
                    if (firstOctet < 0) {
                        --i;
                    }
                    break;
                }
            }
        } else if (firstOctet == -1) {
            while (encoded.length - i > 0) {
                firstOctet = encoded[i++];
                if (firstOctet != -1) {
                    if (firstOctet >= 0) {
                        --i;
                    }
                    break;
                }
            }
        }

        // Steps back onto the first octet to keep, since each read above advanced i past it.
        i--;

        return new TaggedIntegerValue(this, Asn1Util.decodeInteger(encoded, i, encoded.length - i));
    }
}
