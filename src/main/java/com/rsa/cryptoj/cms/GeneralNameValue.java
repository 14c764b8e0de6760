package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * GeneralName.
 * <pre>
 *   GeneralName ::= CHOICE {
 *     otherName [0] OtherName,
 *     rfc822Name [1] IA5String,
 *     dNSName [2] IA5String,
 *     x400Address [3] ORAddress,
 *     directoryName [4] Name,
 *     ediPartyName [5] EDIPartyName,
 *     uniformResourceIdentifier [6] IA5String,
 *     iPAddress [7] OCTET STRING,
 *     registeredID [8] OBJECT IDENTIFIER }
 *
 *   OtherName ::= SEQUENCE {
 *     type-id  OBJECT IDENTIFIER,
 *     value      [0] EXPLICIT ANY DEFINED BY type-id }
 *
 *   EDIPartyName ::= SEQUENCE {
 *     nameAssigner            [0]     DirectoryString OPTIONAL,
 *     partyName               [1]     DirectoryString }
 * </pre>
 */
public class GeneralNameValue {
  /**
   * An all-ones byte, used as the mask for an address without an explicit mask so that every bit
   * must match.
   */
  private static final byte MASK_FULL = (byte)0xff;

  /**
   * The values equal the context tag numbers in the GeneralName CHOICE above.
   */
  public static final int TYPE_OTHER_NAME = 0;
  public static final int TYPE_RFC822 = 1;
  public static final int TYPE_DNS = 2;
  public static final int TYPE_X400_ADDRESS = 3;
  public static final int TYPE_DIRECTORY_NAME = 4;
  public static final int TYPE_EDI_PARTY = 5;
  public static final int TYPE_URI = 6;
  public static final int TYPE_IP_ADDRESS = 7;
  public static final int TYPE_REGISTERED_ID = 8;

  /**
   * Group 1 is an optional scheme with "://", group 2 is the host up to the first ':' or '/', and
   * group 3 is the rest. Group 3 cannot cross a line break, so a URI with one after the host does
   * not match.
   */
  private static final Pattern URI_PATTERN = Pattern.compile( "^(\\p{Alpha}+://)?([^:/]*)(.*)" );

  /**
   * The types of general name that can be constrained by a CA.
   */
  public static final List<Integer> CONSTRAINABLE_TYPES = createConstrainableTypes();

  private final int type;
  private final DerValue value;
  
  private static List<Integer> createConstrainableTypes() {
    return Collections.unmodifiableList( Arrays.asList(
        TYPE_RFC822,
        TYPE_DNS,
        TYPE_DIRECTORY_NAME,
        TYPE_URI,
        TYPE_IP_ADDRESS ) );
  }

  /**
   * Construct a GeneralName from a DER-encoded value.
   */
  public GeneralNameValue(DerValue value) {
    // The effective tag of the CHOICE alternative gives the type, so type takes the value of one
    // of the TYPE_ constants.
    type = Asn1Codec.nameTypeOf(value.getType().getEffectiveTag());
    this.value = value;
  }

  /**
   * Return the type of this name - one of the TYPE_xxx constants.
   */
  public int getType() {
    return type;
  }

  /**
   * Return the X500Principal of this name. Valid only for a name of type #TYPE_DIRECTORY_NAME.
   */
  public X500Principal getDirectoryName() {
    // Only valid for a directory name. The encoding begins with the [4] tag header, and removing
    // it leaves the bare Name encoding that X500Principal parses.
    ByteBuffer bb = ByteBuffer.wrap(Asn1Codec.encodeDer(value));
    
    // Skip the header of the [4] tag
    Asn1Codec.skipHeader(bb);
    byte[] encoded = new byte[bb.remaining()];
    bb.get(encoded);
    
    return new X500Principal(encoded);
  }

  /**
   * Return true if the specified X500Principal falls under this name: for a directory name the
   * principal must end with it, otherwise the principal's email address attribute is matched.
   */
  public boolean matchesDirectoryName(X500Principal principal) {
    if (type == TYPE_DIRECTORY_NAME) {
      // The canonical forms are compared, so differences of case and spacing in attribute values
      // do not matter.
      return endsWithRdns(principal.getName(X500Principal.CANONICAL),
          getDirectoryName().getName(X500Principal.CANONICAL));
    } else {
      // For non-directory names, only the first emailAddress attribute found decides the result;
      // if there is none, the result is false.
      DerValue v = Asn1Codec.decodeNamed("Name", principal.getEncoded(), 0);
      
      for (int ii = 0; ii < v.getChildCount(); ii++) {
        DerValue rdn = v.getChild(ii);
        for (int jj = 0; jj < rdn.getChildCount(); jj++) {
          DerValue ava = rdn.getChild(jj);
          ObjectIdentifier oid = (ObjectIdentifier) ava.getNamedElement("type");
          if (oid.equals(Oid.emailAddressAlt.getValue())) {
            OctetStringValue str = (OctetStringValue) ava.getNamedElement("value");
            
            // The AVA value holds an IA5String encoding, which is decoded here to the address
            // text.
            return matchesEmailOrDomain(Asn1Codec.decodeNamed(
                CharacterStringType.IA5, str.copyEncoded(), 0).toString());
          }
        }
      }
      return false;
    }
  }

  /**
   * Return true if a certificate that contains this name may issue a certificate with the specified
   * name (i.e., if this name constrains the specified name).
   */
  public boolean constrains(GeneralNameValue other) {
    // The type of other is not checked here; it is read as if it were the same type as this name.
    switch (type) {
      case TYPE_RFC822:
        return matchesRfc822(other);
      case TYPE_DNS:
        return matchesDnsName(other);
      case TYPE_DIRECTORY_NAME:
        return matchesDirectoryTree(other);
      case TYPE_URI:
        return matchesUri(other);
      case TYPE_IP_ADDRESS:
        return matchesIpAddress(other);
      default:
        // otherName, x400Address, ediPartyName and registeredID cannot be checked; see
        // isConstrainable.
        throw new GeneralNameException("Name type is not supported for constraint checking");
    }
  }

  private boolean matchesDirectoryTree(GeneralNameValue other) {
    // For example, base "o=x" constrains "cn=a,o=x" but not "cn=a,o=ax".
    String base = getDirectoryName().getName( X500Principal.CANONICAL );
    return endsWithRdns(other.getDirectoryName().getName( X500Principal.CANONICAL ), base);
  }

  /**
   * Return true if the canonical name ends with the RDNs of the canonical base name.
   */
  private static boolean endsWithRdns(String name, String base) {
    // An empty base matches every name. Requiring "," before the base stops "o=x" from matching
    // "cn=ao=x".
    if (base.length() == 0 || name.equals(base)) {
      return true;
    }
    if (!name.endsWith("," + base)) {
      return false;
    }
    // Counts the backslashes just before the joining comma; an odd count means the comma is
    // escaped, so it does not separate RDNs. For example, "cn=a\,o=x" fails, while "cn=a\\,o=x"
    // passes.
    int backslashes = 0;
    // Starts at the character before the joining comma. For name "cn=a,o=x" (8 characters) and
    // base "o=x" (3), that is index 8 - 3 - 2 = 3, the 'a'.
    for (int ii = name.length() - base.length() - 2; ii >= 0 && name.charAt(ii) == '\\'; ii--) {
      backslashes++;
    }
    return backslashes % 2 == 0;
  }

  /**
   * All comparisons here are case-sensitive.
   */
  private boolean matchesEmailOrDomain(String address) {
    String name = value.toString();

    if (name.indexOf("@") >= 0) {
      // Name constraint is an email address: compare for exact match of address
      return name.equals(address);
    } else if (name.startsWith(".")) {
      // Name is a domain name of a server or subtree
      return address.endsWith(name);
    } else {
      // Name is the domain name of a single server
      return address.endsWith("@" + name);
    }
  }

  private boolean matchesRfc822(GeneralNameValue other) {
    return matchesEmailOrDomain(other.value.toString());
  }

  private boolean matchesDnsName(GeneralNameValue other) {
    // The comparison is case-sensitive. An empty constraint matches only an empty name or a name
    // ending in '.'.
    String name = value.toString();
    String address = other.value.toString();
    
    // The added "." lets "x.org" match "a.x.org" but not "ax.org".
    return address.equals(name) || address.endsWith("." + name);
  }

  private boolean matchesUri(GeneralNameValue other) {
    String name = extractHost(value.toString());
    String address = extractHost(other.value.toString());
    
    // extractHost returns null when the pattern does not match; such a URI never matches.
    if (name == null || address == null) {
      return false;
    }
    // A leading '.' admits any host under that domain, so ".x.org" matches "a.x.org" but not
    // "x.org". Otherwise the hosts must be equal.
    if (name.startsWith(".")) {
      return address.endsWith(name);
    } else {
      return name.equals(address);
    }
  }

  /**
   * Either address may carry a network mask after the address bytes.
   */
  private boolean matchesIpAddress(GeneralNameValue other) {
    // Equal encodings match at once, masks included.
    if (equals(other)) {
      return true;
    }

    // An 8-byte value is a 4-byte IPv4 address followed by its mask, and 32 bytes is the IPv6
    // equivalent. Lengths 4 and 16 carry no mask.
    byte[] thisIp = ((Asn1Digest)value).getAddress();
    byte[] otherIp = ((Asn1Digest)other.value).getAddress();
    // Sized for the IPv6 mask; for IPv4 the unused tail stays zero.
    byte[] thisMask = new byte[16]; // max needed size,  even if v4
    byte[] otherMask = new byte[16]; // max needed size, even if v4

    // Find the length and mask of this address.
    int len;
    // This mask is stored inverted, so its one bits mark the bits that may differ. Without a mask
    // it stays all zeros and every bit must match.
    switch (thisIp.length) {
    case 32:
      // IPv6 with mask.
      len = thisIp.length / 2;
      
      for (int ii = 0; ii < len; ii++) {
        // convert to one-bits come from zero-bits
        thisMask[ii] = (byte)~thisIp[ii + len];
      }
      break;
    case 16:
      // IPv6
      len = thisIp.length;
      break;
    case 8:
      // IPv4 with mask
      len = thisIp.length / 2;
      
      for (int ii = 0; ii < len; ii++) {
        // convert to one-bits come from zero-bits
        thisMask[ii] = (byte)~thisIp[ii + len];
      }
      break;
    case 4:
      // IPv4
      len = thisIp.length;
      break;
    default:
      // unrecognized address length
      return false;
    }

    // Find the length and mask of the other address.
    int otherLen;
    // The other mask is copied as it is. A missing mask becomes all ones, which is a single host.
    switch(otherIp.length) {
    case 8:
      otherLen = otherIp.length / 2;
      System.arraycopy(otherIp, otherLen, otherMask, 0, otherLen);
      break;
    case 4:
      otherLen = otherIp.length;
      // no mask
      for (int ii = 0; ii < otherLen; ii++) {
        otherMask[ii] = MASK_FULL;
      }
      break;
    case 32:
      otherLen = otherIp.length / 2;
      System.arraycopy(otherIp, otherLen, otherMask, 0, otherLen);
      break;
    case 16:
      otherLen = otherIp.length;
      // no mask
      for (int ii = 0; ii < otherLen; ii++) {
        otherMask[ii] = MASK_FULL;
      }
      break;
    default:
      // unrecognized address length
      return false;
    }

    // An IPv4 form never matches an IPv6 form.
    if (len != otherLen) {
      return false;
    }

    // Every byte must pass both masked comparisons; the first mismatch returns false.
    for (int ii = 0; ii < len; ii++) {
      int masked = otherIp[ii] | thisMask[ii];
      if (!(masked == (thisIp[ii] | thisMask[ii]))) {
        return false;
      }
      masked = (byte)(otherMask[ii] | thisMask[ii]);
      if (!(masked == MASK_FULL)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Return the name in a form often convenient for non-encodable uses.
   */
  public Object getValue() {
    // Text types return a String, while otherName, x400Address and ediPartyName return DER bytes.
    // A GeneralNameException is rethrown as an Asn1Exception.
    try {
      switch (type) {
        case TYPE_OTHER_NAME:
          return encodeOtherName();
        case TYPE_RFC822:
          return value.toString();
        case TYPE_DNS:
          return value.toString();
        case TYPE_X400_ADDRESS:
          return encodeX400Address();
        case TYPE_DIRECTORY_NAME:
          return getDirectoryName().getName(X500Principal.RFC2253);
        case TYPE_EDI_PARTY:
          return encodeEdiPartyName();
        case TYPE_URI:
          return value.toString();
        case TYPE_IP_ADDRESS:
          return getIpAddressString();
        case TYPE_REGISTERED_ID:
          return value.toString();
        default:
          throw new Asn1Exception("Invalid General Name");
      }
    } catch (GeneralNameException gne) {
      throw new Asn1Exception(gne.getMessage());
    }
  }

  private String extractHost(String address) {
    Matcher m = URI_PATTERN.matcher(address);

    if (m.matches()) {
      return m.group(2);
    }
    return null;
  }

  /**
   * Encode the OtherName to DER form.
   */
  public byte[] encodeOtherName() {
    DerValue newValue = Asn1Codec.buildValue(
        "AnotherName", new Object[] {
          value.getNamedElement("type-id"),
          value.getNamedElement("value")
        });
    return Asn1Codec.encodeDer(newValue);
  }

  public byte[] encodeX400Address() {
    DerValue newValue = Asn1Codec.buildValue(
        "ORAddress", new Object[] {
          value.getNamedElement("built-in-standard-attributes"),
          value.getNamedElement("built-in-domain-defined-attributes"),
          value.getNamedElement("extension-attributes")
        });
    return Asn1Codec.encodeDer(newValue);
  }

  public byte[] encodeEdiPartyName() {
    DerValue newValue = Asn1Codec.buildValue(
        "EDIPartyName", new Object[] {
          value.getNamedElement("nameAssigner"),
          value.getNamedElement("partyName")
        });
    return Asn1Codec.encodeDer(newValue);
  }

  public String getIpAddressString() throws GeneralNameException {
    // Only 4 or 16 bytes are accepted; masked 8- and 32-byte values throw. The "& 0xff" keeps
    // bytes of 128 and above positive, so 0xC8 prints as 200, not -56.
    byte[] valueBytes = ((Asn1Digest)value).getValueBytes();
    StringBuffer sb = new StringBuffer();

    if (valueBytes.length == 4) {
      sb.append(valueBytes[0] & 0xff).append(".");
      sb.append(valueBytes[1] & 0xff).append(".");
      sb.append(valueBytes[2] & 0xff).append(".");
      sb.append(valueBytes[3] & 0xff);
      return sb.toString();
    } else if (valueBytes.length == 16) {
      // Eight groups of two bytes in hex, joined by ':', with no zero compression.
      for (int ii = 0; ii < 16; ii += 2) {
        sb.append(ByteArrays.toHex(valueBytes, ii, 2));
        if (ii != 14) {
          sb.append(":");
        }
      }
      return sb.toString();
    }
    throw new GeneralNameException("Invalid IPAddress");
  }

  /**
   * Must agree with hashCode: both compare directory names as X500Principal and every other type
   * by value.
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof GeneralNameValue)) {
      return false;
    }
    GeneralNameValue gn = (GeneralNameValue) other;
    if (type != gn.type) {
      return false;
    }
    // Directory names are compared as X500Principal objects, not by their raw encoded values.
    if (type == GeneralNameValue.TYPE_DIRECTORY_NAME) {
      return getDirectoryName().equals(gn.getDirectoryName());
    } else {
      return value.equals(gn.value);
    }
  }

  @Override
  public int hashCode() {
    // Matches equals, so names that are equal as principals hash alike even if their encodings
    // differ.
    if (type == GeneralNameValue.TYPE_DIRECTORY_NAME) {
      return getDirectoryName().hashCode() ^ type;
    }
    return value.hashCode() ^ type;
  }

  /**
   * Return true if this is the type of name that can be constrained by a CA.
   */
  public boolean isConstrainable() {
    return CONSTRAINABLE_TYPES.contains(type);
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();

    switch (type) {
      case TYPE_OTHER_NAME:
        sb.append(Asn1Util.toHexString(encodeOtherName()));
        sb.append(" (otherName)");
        break;
      case TYPE_RFC822:
        sb.append(value.toString());
        sb.append(" (rfc822)");
        break;
      case TYPE_DNS:
        sb.append(value.toString());
        sb.append(" (dNSName)");
        break;
      case TYPE_X400_ADDRESS:
        sb.append(Asn1Util.toHexString(encodeX400Address()));
        sb.append(" (x400Address)");
        break;
      case TYPE_DIRECTORY_NAME:
        sb.append(getDirectoryName().getName(X500Principal.RFC2253));
        sb.append(" (directoryName)");
        break;
      case TYPE_EDI_PARTY:
        sb.append(Asn1Util.toHexString(encodeEdiPartyName()));
        sb.append(" (ediPartyName)");
        break;
      case TYPE_URI:
        sb.append(value.toString());
        sb.append(" (uri)");
        break;
      case TYPE_IP_ADDRESS:
        // An IP value of the wrong length is printed as text, so toString does not throw for this
        // type.
        try {
          sb.append(getIpAddressString());
          sb.append(" (ipAddress)");
        } catch (GeneralNameException gne) {
          sb.append("Invalid IP Address");
        }
        break;
      case TYPE_REGISTERED_ID:
        sb.append(value.toString());
        sb.append(" (registeredID)");
        break;
      default:
        // An unknown type yields null, not a string.
        return null;
    }

    return sb.toString();
  }
}
