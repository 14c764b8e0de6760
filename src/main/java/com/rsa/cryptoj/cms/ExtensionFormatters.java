/*
 * Builds a read-only map from certificate and CRL extension OIDs to formatters that turn a decoded
 * extension value into indented, human-readable text. Callers look up a formatter by OID and pass
 * it the extension's DerValue. The anonymous formatters read children by position, cast them to
 * the expected value types, and join the text produced by the shared private helpers. Each helper
 * for a single field returns an empty string when its value is null, so absent optional fields add
 * no line. The helpers for GeneralName, subtree and distribution-point structures render each
 * entry through GeneralNameValue.toString.
 */
package com.rsa.cryptoj.cms;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Text formatters for all the extensions we understand.
 */
public class ExtensionFormatters {
  /**
   * Five-space prefix for every field line; nested lines add SUB_INDENT or a second INDENT after
   * it.
   */
  private static final String INDENT = "     ";
  private static final String SUB_INDENT = "   ";

  /**
   * The array index is the bit position in the KeyUsage BIT STRING, so bit 0 is digitalSignature
   * and bit 8 is decipherOnly.
   */
  private static final String[] KEY_USAGE_NAMES = { "digitalSignature", "nonRepudiation",
      "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign",
      "encipherOnly", "decipherOnly" };

  /**
   * Filled once during class initialisation from createFormatters; the map cannot be modified, so
   * a lookup for an OID without a formatter returns null.
   */
  static final Map<Oid, ExtensionFormatter> FORMATTERS = createFormatters();
  
  /**
   * Each implementation receives the decoded extension value and returns the text to append,
   * usually one or more lines of the form INDENT + label + value + line separator.
   */
  interface ExtensionFormatter {
    /**
     * Format the extension value as text.
     */
    String format(DerValue value);
  }

  // Builds the map from extension OID to the formatter for its value.
  private static Map<Oid, ExtensionFormatter> createFormatters() {
    Map<Oid, ExtensionFormatter> map =
      new HashMap<Oid, ExtensionFormatter>();

    // AuthorityKeyIdentifier children by position: 0 keyID, 1 authorityCertIssuer, 2
    // authorityCertSerialNumber; a null child makes its helper return "", so only present fields
    // appear.
    map.put(Oid.authorityKeyId, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          sb.append(formatOctetString("keyID", (Asn1Digest)value.getChild(0)));
          sb.append(formatGeneralNames("authorityCertIssuer", (Asn1Extensions)value.getChild(1)));
          sb.append(formatInteger("authorityCertSerialNumber",
                                  (IntegerValue)value.getChild(2)));
          return sb.toString();
        }
      });

    map.put(Oid.subjectKeyId, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          // The whole SubjectKeyIdentifier value is the key identifier octet string, so it is cast
          // directly rather than read as a child.
          sb.append(formatOctetString("keyID", (Asn1Digest)value));
          return sb.toString();
        }
      });

    map.put(Oid.keyUsage, new ExtensionFormatter() {
        public String format(DerValue value) {
          // Example: bits true,false,true give "Usages: digitalSignature, keyEncipherment, "
          // followed by the line separator; each name keeps its trailing ", ".
          boolean[] usage = ((BitStringValue)value).toBooleanArray();
          StringBuffer sb = new StringBuffer();
          
          sb.append(INDENT).append("Usages: ");
          for (int ii = 0 ; ii < usage.length; ii++) {
            if (usage[ii]) {
              // A BIT STRING longer than nine bits would otherwise index past KEY_USAGE_NAMES;
              // those set bits print as "Unknown n" instead.
              if (ii < KEY_USAGE_NAMES.length) {
                sb.append(KEY_USAGE_NAMES[ii]).append(", ");
              } else {
                sb.append("Unknown ").append(ii).append(", ");
              }
            }
          }
          sb.append(ByteArrays.LINE_SEPARATOR);
          return sb.toString();
        }
      });

    map.put(Oid.certificatePolicies, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          ObjectIdentifier policyId = null;

          sb.append(INDENT).append("Policies: ");

          // Each PolicyInformation child is a sequence whose first element is the policy OID;
          // qualifiers in later elements are not printed.
          for (int ii = 0 ; ii < value.getChildCount(); ii++) {
            policyId = (ObjectIdentifier) value.getChild(ii).getChild(0);
            sb.append(policyId.toString()).append(", ");
          }

          sb.append(ByteArrays.LINE_SEPARATOR);
          return sb.toString();
        }
      });

    map.put(Oid.policyMappings, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          ObjectIdentifier policyId = null;
          ObjectIdentifier policyId2 = null;

          // Each PolicyMapping child holds issuerDomainPolicy at index 0 and subjectDomainPolicy
          // at index 1, and both OIDs are printed by their toString.
          for (int ii = 0 ; ii < value.getChildCount(); ii++) {
            policyId = (ObjectIdentifier) value.getChild(ii).getChild(0);
            policyId2 = (ObjectIdentifier) value.getChild(ii).getChild(1);
            sb.append(INDENT).append("issuerDomainPolicy: ").append(policyId.toString());
            sb.append(", subjectDomainPolicy").append(policyId2.toString());
            
          }
          return sb.toString();
        }
      });

    // subjectAltName and issuerAltName share the same rendering: the GeneralNames list under the
    // label "altNames".
    map.put(Oid.subjectAltName, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          sb.append(formatGeneralNames("altNames", value));
          return sb.toString();
        }
      });

    map.put(Oid.issuerAltName, new ExtensionFormatter() {
      public String format(DerValue value) {
        StringBuffer sb = new StringBuffer();
        sb.append(formatGeneralNames("altNames", value));
        return sb.toString();
      }
    });

    map.put(Oid.subjectDirAttrs, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          // Each child is rendered by formatPolicyQualifier as its type OID followed by hex
          // values, with an INDENT + "[" line before and after it.
          for (int ii = 0 ; ii < value.getChildCount(); ii++) {
            sb.append(INDENT).append("[").append(ByteArrays.LINE_SEPARATOR);
            sb.append(formatPolicyQualifier(value.getChild(ii)));
            sb.append(INDENT).append("[").append(ByteArrays.LINE_SEPARATOR);
          }
          return sb.toString();
        }
    });

    map.put(Oid.basicConstraints, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          // BasicConstraints: child 0 is cA and child 1 is pathLenConstraint; either may be null
          // and is then omitted by its helper.
          sb.append(formatBoolean("cA", (BooleanValue)value.getChild(0)));
          sb.append(formatInteger("pathLenConstraint", (IntegerValue)value.getChild(1)));
          return sb.toString();
        }
      });

    map.put(Oid.nameConstraints, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          // NameConstraints: child 0 holds the permitted subtrees and child 1 the excluded
          // subtrees; a null child adds no text because formatGeneralSubtrees returns "".
          sb.append(formatGeneralSubtrees("permittedSubtrees", value.getChild(0)));
          sb.append(formatGeneralSubtrees("excludedSubtrees", value.getChild(1)));
          sb.append(ByteArrays.LINE_SEPARATOR);
          return sb.toString();
        }
      });

    map.put(Oid.policyConstraints, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          // PolicyConstraints: the two integers at children 0 and 1 are optional; a null child is
          // omitted.
          sb.append(formatInteger("requireExplicitPolicy", (IntegerValue)value.getChild(0)));
          sb.append(formatInteger("inhibitPolicyMapping", (IntegerValue)value.getChild(1)));
          sb.append(ByteArrays.LINE_SEPARATOR);
          return sb.toString();
        }
      });

    map.put(Oid.extKeyUsage, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          ObjectIdentifier keyOid;

          sb.append(INDENT).append("Usage oids: ");

          for (int ii = 0 ; ii < value.getChildCount(); ii++) {
            // Each ExtKeyUsage child is a bare purpose OID, so no child-of-child lookup is needed
            // here.
            keyOid = (ObjectIdentifier)value.getChild(ii);
            sb.append(keyOid.toString()).append(", ");
          }

          sb.append(ByteArrays.LINE_SEPARATOR);
          return sb.toString();
        }
      });

    map.put(Oid.crlDistributionPoints, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          // Each DistributionPoint is rendered by formatCrlDistributionPoint, with an INDENT + "["
          // line before and after it.
          for (int ii = 0 ; ii < value.getChildCount(); ii++) {
            sb.append(INDENT).append("[").append(ByteArrays.LINE_SEPARATOR);
            sb.append(formatCrlDistributionPoint(value.getChild(ii)));
            sb.append(INDENT).append("[").append(ByteArrays.LINE_SEPARATOR);
          }
          return sb.toString();
        }
    });

    map.put(Oid.inhibitAnyPolicy, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          // The inhibitAnyPolicy value is itself the INTEGER skip count, so it is cast directly.
          sb.append(formatInteger("Value", (IntegerValue)value));
          sb.append(ByteArrays.LINE_SEPARATOR);
          return sb.toString();
        }
    });

    map.put(Oid.authorityInfoAccess, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();

          // authorityInfoAccess and subjectInfoAccess share this layout; each AccessDescription is
          // rendered by formatAccessDescription.
          for (int ii = 0 ; ii < value.getChildCount(); ii++) {
            DerValue dv = value.getChild(ii);
            sb.append(INDENT).append("[").append(ByteArrays.LINE_SEPARATOR);
            sb.append(formatAccessDescription(dv));
            sb.append(INDENT).append("[").append(ByteArrays.LINE_SEPARATOR);
          }
          return sb.toString();
        }
    });

    map.put(Oid.subjectInfoAccess, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          for (int ii = 0 ; ii < value.getChildCount(); ii++) {
            DerValue dv = value.getChild(ii);
            sb.append(INDENT).append("[").append(ByteArrays.LINE_SEPARATOR);
            sb.append(formatAccessDescription(dv));
            sb.append(INDENT).append("[").append(ByteArrays.LINE_SEPARATOR);
          }
          return sb.toString();
        }
    });

    map.put(Oid.crlNumber, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          // cRLNumber and deltaCRLIndicator are single INTEGER values printed under the label
          // "Value".
          sb.append(formatInteger("Value", (IntegerValue)value));
          sb.append(ByteArrays.LINE_SEPARATOR);
          return sb.toString();
        }
    });

    map.put(Oid.deltaCrlIndicator, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          sb.append(formatInteger("Value", (IntegerValue)value));
          sb.append(ByteArrays.LINE_SEPARATOR);
          return sb.toString();
        }
    });

    map.put(Oid.issuingDistributionPoint, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          // IssuingDistributionPoint fields by position: 0 distribution point name, 1, 2, 4 and 5
          // booleans, 3 reason flags; every field is optional, so each one is checked for null
          // first.
          if (value.getChild(0) != null) {
            sb.append(formatDistributionPointName(value.getChild(0)));
          }
          if (value.getChild(1) != null) {
            sb.append(formatBoolean("onlyContainsUserCerts", (BooleanValue)value.getChild(1)));
          }
          if (value.getChild(2) != null) {
            sb.append(formatBoolean("onlyContainsCACerts", (BooleanValue)value.getChild(2)));
          }
          if (value.getChild(3) != null) {
            sb.append(formatNamedBits("reasons", (BitStringValue)value.getChild(3)));
          }
          if (value.getChild(4) != null) {
            sb.append(formatBoolean("indirectCRL", (BooleanValue)value.getChild(4)));
          }
          if (value.getChild(5) != null) {
            sb.append(formatBoolean("onlyContainsAttributeCerts",
                                  (BooleanValue)value.getChild(5)));
          }
          return sb.toString();
        }
    });

    map.put(Oid.reasonCode, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          // The reason code's integer is used as the key into CrlReasonNames.NAMES, and the name
          // found there is printed.
          sb.append(INDENT).append("Value: ")
              .append(CrlReasonNames.NAMES.get(((TaggedIntegerValue)value).toInt()));
          sb.append(ByteArrays.LINE_SEPARATOR);
          return sb.toString();
        }
    });

    map.put(Oid.invalidityDate, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          // The invalidityDate value is printed in whatever form its own toString produces.
          sb.append(INDENT).append("Value: ").append(value.toString());
          sb.append(ByteArrays.LINE_SEPARATOR);
          return sb.toString();
        }
    });

    map.put(Oid.certificateIssuer, new ExtensionFormatter() {
        public String format(DerValue value) {
          StringBuffer sb = new StringBuffer();
          sb.append(formatGeneralNames("issuerNames", value));
          return sb.toString();
        }
      });

    // The wrapper makes the shared static map read-only once it has been built.
    return Collections.unmodifiableMap(map);
  }


  /**
   * AccessDescription: child 0 is the accessMethod OID and child 1 is a GeneralName, printed with
   * its type suffix, such as "(uri)", by GeneralNameValue.toString.
   */
  private static String formatAccessDescription(DerValue value) {
    StringBuffer sb = new StringBuffer();
    sb.append(INDENT).append("accessMethod: ");
    sb.append(value.getChild(0).toString()).append(ByteArrays.LINE_SEPARATOR);
    sb.append(INDENT).append("accessLocation: ");
    sb.append(new GeneralNameValue(value.getChild(1)).toString()) .append(ByteArrays.LINE_SEPARATOR);
    return sb.toString();
  }

  /**
   * Bit position i is looked up in CrlReasonNames.NAMES, so this helper fits ReasonFlags; for
   * example, bits 1 and 2 set print the names stored under keys 1 and 2, each followed by ", ".
   */
  private static String formatNamedBits(String name, BitStringValue value) {
    StringBuffer sb = new StringBuffer();
    boolean[] bits = value.toBooleanArray();
    sb.append(INDENT).append(name).append(": ");
    for (int ii = 0; ii < bits.length; ii++) {
      if (bits[ii]) {
        sb.append(CrlReasonNames.NAMES.get(ii)).append(", ");
      }
    }
    sb.append(ByteArrays.LINE_SEPARATOR);
    return sb.toString();
  }

  /**
   * Child 0 is the type and child 1 is a set whose elements are each printed on their own line as
   * the hex of copyEncoded(), indented by INDENT plus SUB_INDENT.
   */
  private static String formatPolicyQualifier(DerValue value) {
    StringBuffer sb = new StringBuffer();
    sb.append(INDENT).append("type =").append(value.getChild(0).toString());
    sb.append(", values = ").append(ByteArrays.LINE_SEPARATOR);

    OctetStringValue osv;
    for (int ii =0 ; ii < value.getChild(1).getChildCount(); ii++) {
      osv = ( OctetStringValue)value.getChild(1).getChild(ii);
      sb.append(INDENT).append(SUB_INDENT).append(Asn1Util.toHexString(osv.copyEncoded()));
      sb.append(ByteArrays.LINE_SEPARATOR);
    }
    return sb.toString();
  }

  /**
   * DistributionPoint fields by position: 0 distributionPoint name, 1 reasons, 2 cRLIssuer; all
   * are optional and null ones are skipped.
   */
  private static String formatCrlDistributionPoint(DerValue value) {
    StringBuffer sb = new StringBuffer();
    if (value.getChild(0) != null) {
      sb.append(formatDistributionPointName(value.getChild(0)));
    }
    if (value.getChild(1) != null) {
      // Named bits
      sb.append(formatNamedBits("reasons", (BitStringValue)value.getChild(1)));
    }
    if (value.getChild(2) != null) {
      sb.append(INDENT).append(formatGeneralNames("cRLIssuer", value.getChild(2)));
    }
    return sb.toString();
  }

  private static String formatDistributionPointName(DerValue value) {
    StringBuffer sb = new StringBuffer();
    sb.append(INDENT).append("distributionPoint ").append(ByteArrays.LINE_SEPARATOR);
    // The implicit tag of the DistributionPointName CHOICE selects the form: a type of 0 from
    // Asn1Codec.nameTypeOf means fullName (GeneralNames), and anything else is treated as
    // nameRelativeToCRLIssuer.
    if (Asn1Codec.nameTypeOf(value.getType().getImplicitTag()) == 0) {
      sb.append(formatGeneralNames("fullName", value));
    } else {
      sb.append("nameRelativeToCRLIssuer: ").append(formatRelativeName(value));
    }
    sb.append(ByteArrays.LINE_SEPARATOR);
    return sb.toString();
  }

  private static String formatRelativeName(DerValue value) {
    // The RDNs are rewrapped as an RDNSequence and encoded, so X500Principal can parse them and
    // produce its standard string form.
    DerValue nameValue = Asn1Codec.buildValue(
        "RDNSequence", new Object[] { ((RdnSequence)value).getRdns() });
    return new X500Principal(Asn1Codec.encode(nameValue)).toString();
  }

  /**
   * Generate a boolean statement.
   */
  private static String formatBoolean(String variable, BooleanValue value) {
    if (value == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    sb.append(INDENT).append(variable).append(": ").append(value.toString());
    sb.append(ByteArrays.LINE_SEPARATOR);
    return sb.toString();
  }

  /**
   * Prints the raw value bytes as hex; callers use it for key identifiers.
   */
  private static String formatOctetString(String variable, Asn1Digest value) {
    if (value == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    sb.append(INDENT).append(variable).append(": ");
    sb.append(Asn1Util.toHexString(value.getValueBytes()));
    sb.append(ByteArrays.LINE_SEPARATOR);
    return sb.toString();
  }

  private static String formatInteger(String variable, IntegerValue value) {
    if (value == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    sb.append(INDENT).append(variable).append(": ");
    sb.append(value.toString());
    sb.append(ByteArrays.LINE_SEPARATOR);
    return sb.toString();
  }

  /**
   * Format the GeneralName list out, one item per line.
   */
  private static String formatGeneralNames(String variable, DerValue value) {
    // The header line gives the label and the number of entries. For example, two names produce
    // "altNames: 2 names" followed by lines numbered "1) " and "2) " at double INDENT.
    if (value == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    int count = value.getChildCount();
    sb.append(INDENT).append(SUB_INDENT).append(variable)
        .append(": ").append(count).append(" names").append(ByteArrays.LINE_SEPARATOR);

    GeneralNameValue name;
    for (int ii = 0 ; ii < count; ii++) {
      name = new GeneralNameValue(value.getChild(ii));

      sb.append(INDENT).append(INDENT).append(ii + 1).append(") ");
      sb.append(name.toString()).append(ByteArrays.LINE_SEPARATOR);
    }
    return sb.toString();
  }

  private static String formatGeneralSubtrees(String variable, DerValue value) {
    if (value == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    sb.append(INDENT).append(variable).append(": ").append(ByteArrays.LINE_SEPARATOR);

    DerValue generalSubtree;
    GeneralNameValue generalName;
    // Each GeneralSubtree has a base name at child 0 and optional minimum and maximum integers at
    // children 1 and 2. Since formatInteger adds its own INDENT, those lines end up with three
    // INDENT prefixes.
    for (int ii = 0 ; ii < value.getChildCount(); ii++) {
      generalSubtree = value.getChild(ii);
      generalName = new GeneralNameValue(generalSubtree.getChild(0));

      // Base
      sb.append(INDENT).append(SUB_INDENT).append("base: ")
          .append(generalName.toString()).append(ByteArrays.LINE_SEPARATOR);

      if (generalSubtree.getChild(1) != null) {
        sb.append(INDENT).append(INDENT).append(formatInteger("minimum",
                                                ((IntegerValue)generalSubtree.getChild(1))));
      }
      if (generalSubtree.getChild(2) != null) {
        sb.append(INDENT).append(INDENT).append(formatInteger("maximum",
                                                ((IntegerValue)generalSubtree.getChild(2))));
      }
    }
    return sb.toString();
  }
}
