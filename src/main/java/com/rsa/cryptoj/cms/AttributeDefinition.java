/*
 * Describes how the values of each attribute OID are encoded to DER and decoded from it, using a
 * kind code that picks the ASN.1 syntax. Definitions built with a kind register themselves in a
 * static map during class initialization. forOid returns the registered definition, or a fresh
 * unregistered one whose known flag is false. encodeObject checks a Java value (String, byte[],
 * Date, List or String[]) against the kind and turns it into an element; encodeValue wraps one
 * element in an AttributeTypeAndValue, and encodeAttribute puts many into an Attribute.
 * decodeValue reverses this and returns raw bytes for unknown OIDs.
 */
package com.rsa.cryptoj.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AttributeDefinition {
    /**
     * The switches below use the raw numbers: 0 to 2 are string syntaxes, 3 is the postal address
     * list, 4 is generalized time and 5 is the Time choice. 6 has no case, so getSyntax and
     * getValueSyntax throw for it.
     */
    public static final int STRING_KIND = 0;
    public static final int IA5_KIND = 1;
    public static final int NUMERIC_KIND = 2;
    public static final int LIST_KIND = 3;
    public static final int BINARY_KIND = 4;
    public static final int TIME_KIND = 5;
    public static final int ANY_KIND = 6;
    /**
     * This must stay declared above the static block. Its initializer runs first, so the
     * constructors called there find a map to put into.
     */
    private static final Map<Oid, AttributeDefinition> registry = new HashMap();
    private final Oid oid;
    /**
     * This stays 0 for unknown definitions, but encodeObject and decodeValue check known before
     * they rely on it.
     */
    private int kindCode;
    private boolean known;
    private static final String unsupportedTypeMessage = "Unsupported definition type";
    private static final String POSTAL_ADDRESS_NAME = "PostalAddress";
    public static final AttributeDefinition nameAttribute;
    public static final AttributeDefinition surnameAttribute;
    public static final AttributeDefinition givenNameAttribute;
    public static final AttributeDefinition initialsAttribute;
    public static final AttributeDefinition generationQualifierAttribute;
    public static final AttributeDefinition commonNameAttribute;
    public static final AttributeDefinition localityAttribute;
    public static final AttributeDefinition stateAttribute;
    public static final AttributeDefinition organizationAttribute;
    public static final AttributeDefinition organizationalUnitAttribute;
    public static final AttributeDefinition titleAttribute;
    public static final AttributeDefinition dnQualifierAttribute;
    public static final AttributeDefinition countryAttribute;
    public static final AttributeDefinition serialNumberAttribute;
    public static final AttributeDefinition pseudonymAttribute;
    public static final AttributeDefinition emailAttribute;
    public static final AttributeDefinition domainComponentAttribute;
    public static final AttributeDefinition postalAddressAttribute;
    public static final AttributeDefinition postalCodeAttribute;
    public static final AttributeDefinition organizationIdAttribute;
    public static final AttributeDefinition dnAttribute;
    public static final AttributeDefinition descriptionAttribute;
    public static final AttributeDefinition dateOfBirthAttribute;
    public static final AttributeDefinition placeOfBirthAttribute;
    public static final AttributeDefinition genderAttribute;
    public static final AttributeDefinition countryOfCitizenshipAttribute;
    public static final AttributeDefinition countryOfResidenceAttribute;
    public static final AttributeDefinition jurisdictionLocalityAttribute;
    public static final AttributeDefinition jurisdictionStateAttribute;
    public static final AttributeDefinition jurisdictionCountryAttribute;
    public static final AttributeDefinition signingTimeAttribute;

    private AttributeDefinition(Oid oid, int kindCode) {
        this.oid = oid;
        this.kindCode = kindCode;
        // This is the only place where known becomes true, so only registered definitions are
        // known.
        this.known = true;
        // A later definition for the same OID would replace the earlier one in the registry.
        registry.put(oid, this);
    }

    private AttributeDefinition(Oid oid) {
        // This definition is not registered; known stays false and kindCode stays 0.
        this.oid = oid;
    }

    public boolean isKnown() {
        return this.known;
    }

    public int getKindCode() {
        return this.kindCode;
    }

    /**
     * Kinds 0 to 2 (DirectoryString, PrintableString, IA5String) accept String values.
     */
    private boolean isStringKind() {
        return this.kindCode <= 2;
    }

    /**
     * Gives the syntax used to check and decode stored bytes. It differs from getValueSyntax only
     * for kind 0, where decoding accepts any DirectoryString but encoding writes UTF8String.
     */
    public Asn1Type getSyntax() {
        switch(this.kindCode) {
        case 0:
            return Asn1Schema.INSTANCE.getType("DirectoryString");
        case 1:
            return Asn1Types.printableString;
        case 2:
            return Asn1Types.ia5String;
        case 3:
            return Asn1Schema.INSTANCE.getType("PostalAddress");
        case 4:
            return GeneralizedTimeType.INSTANCE;
        case 5:
            return Asn1Schema.INSTANCE.getType("Time");
        default:
            throw new RuntimeException("Unsupported definition type");
        }
    }

    public Asn1Type getValueSyntax() {
        switch(this.kindCode) {
        case 0:
            return Asn1Types.utf8String;
        case 1:
            return Asn1Types.printableString;
        case 2:
            return Asn1Types.ia5String;
        case 3:
            return Asn1Schema.INSTANCE.getType("PostalAddress");
        case 4:
            return GeneralizedTimeType.INSTANCE;
        case 5:
            return Asn1Schema.INSTANCE.getType("Time");
        default:
            throw new RuntimeException("Unsupported definition type");
        }
    }

    public Oid getOid() {
        return this.oid;
    }

    private DerValue wrapValue(DerValue value) {
        return Asn1Codec.encode("AttributeTypeAndValue", new Object[]{this.oid.getValue(), value});
    }

    public DerValue encodeValue(Object value) {
        return this.wrapValue(this.encodeObject(value));
    }

    private DerValue encodeObject(Object value) {
        // Unknown OIDs accept only byte[], which is parsed as a generic AttributeValue with no
        // syntax check.
        if(!this.known && !(value instanceof byte[])) {
            throw new IllegalArgumentException("Expected byte[] for OID: " + this.oid);
        } else if(value instanceof String) {
            // Kinds 0 to 2 take strings, which are encoded with the value syntax, so kind 0
            // strings become UTF8String.
            if(!this.isStringKind()) {
                throw new IllegalArgumentException(unexpectedValueMessage("String", this.oid));
            } else {
                return Asn1Codec.encodeValue(this.getValueSyntax(), value);
            }
        } else if(value instanceof byte[]) {
            try {
                if(this.known) {
                    // The bytes are first decoded with the kind's syntax only as a check, and the
                    // result is dropped; the returned element comes from the generic
                    // AttributeValue decode. An Asn1Exception from either decode becomes an
                    // IllegalArgumentException that names the OID.
                    Asn1Codec.decode(this.getSyntax(), (byte[])value, 0);
                }

                return Asn1Codec.decode("AttributeValue", (byte[])value, 0);
            } catch (Asn1Exception exception) {
                throw new IllegalArgumentException("Invalid attribute value encoding for OID " + this.oid + ", " + exception.getMessage());
            }
        } else if(value instanceof Date) {
            // Dates fit kinds 4 and 5. Kind 4 encodes them as GeneralizedTime, and kind 5 encodes
            // them through the Time syntax.
            if(this.kindCode != 5 && this.kindCode != 4) {
                throw new IllegalArgumentException(unexpectedValueMessage("Date", this.oid));
            } else {
                return Asn1Codec.encodeValue(this.getValueSyntax(), value);
            }
        } else if(value instanceof List) {
            if(this.kindCode != 3) {
                throw new IllegalArgumentException(unexpectedValueMessage("List", this.oid));
            } else {
                List list = (List)value;
                Object[] objectArray = new Object[list.size()];

                // Each list entry must be a String and is encoded as UTF8String, then the whole
                // array is encoded with the postal address syntax. The first non-String entry
                // stops the loop with an exception.
                for(int i = 0; i < objectArray.length; ++i) {
                    if(!(list.get(i) instanceof String)) {
                        throw new IllegalArgumentException(expectedValueMessage("List<String>", this.oid));
                    }

                    objectArray[i] = Asn1Codec.encodeValue(Asn1Types.utf8String, list.get(i));
                }

                return Asn1Codec.encodeValue(this.getValueSyntax(), objectArray);
            }
        } else if(value instanceof String[]) {
            if(this.kindCode != 3) {
                throw new IllegalArgumentException(unexpectedValueMessage("String[]", this.oid));
            } else {
                String[] array = (String[])value;
                Object[] objectArray = new Object[array.length];

                // Unlike the List case, the entries are not type-checked here, because the array
                // type already makes them Strings.
                for(int i = 0; i < objectArray.length; ++i) {
                    objectArray[i] = Asn1Codec.encodeValue(Asn1Types.utf8String, array[i]);
                }

                return Asn1Codec.encodeValue(this.getValueSyntax(), objectArray);
            }
        } else {
            throw new IllegalArgumentException("Invalid value object");
        }
    }

    public Object decodeValue(byte[] value) {
        // For unknown OIDs, the same array that was passed in is returned.
        if(!this.known) {
            return value;
        } else {
            DerValue decoded = Asn1Codec.decode(this.getSyntax(), value, 0);
            switch(this.kindCode) {
            case 0:
            case 1:
            case 2:
                return decoded.toString();
            case 3:
                // The string form of each child element is kept in order, and the list is returned
                // unmodifiable.
                ArrayList list = new ArrayList(decoded.getChildCount());

                for(int i = 0; i < decoded.getChildCount(); ++i) {
                    DerValue child = decoded.getChild(i);
                    list.add(i, child.toString());
                }

                return Collections.unmodifiableList(list);
            case 4:
            case 5:
                // Both time kinds are cast to DerGeneralizedTime, so for kind 5 the decode of the
                // Time syntax has to produce that type.
                return ((DerGeneralizedTime)decoded).toDate();
            default:
                throw new RuntimeException("Unsupported definition type");
            }
        }
    }

    /**
     * Each value goes through the same checks as in encodeValue but without the
     * AttributeTypeAndValue wrapper. The encoded values are then placed, with the OID, into a
     * single Attribute.
     */
    public DerValue encodeAttribute(Collection<Object> values) {
        ArrayList list = new ArrayList(values.size());
        Iterator valueIterator = values.iterator();

        while(valueIterator.hasNext()) {
            Object value = valueIterator.next();
            list.add(this.encodeObject(value));
        }

        return Asn1Codec.encode("Attribute", new Object[]{this.oid.getValue(), list});
    }

    public static AttributeDefinition forOid(Oid oid) {
        AttributeDefinition definition = (AttributeDefinition)registry.get(oid);
        // Each call for an unregistered OID returns a new object that is never added to the
        // registry.
        return definition == null?new AttributeDefinition(oid):definition;
    }

    private static String unexpectedValueMessage(String fam, Oid oid) {
        return "Unexpected " + fam + " value object for OID " + oid.toString();
    }

    private static String expectedValueMessage(String fam, Oid oid) {
        return "Expected " + fam + " value object for OID " + oid.toString();
    }

    static {
        // Each constructor call here registers its OID, and the number passed selects its syntax.
        nameAttribute = new AttributeDefinition(Oid.nameAttribute, 0);
        surnameAttribute = new AttributeDefinition(Oid.surname, 0);
        givenNameAttribute = new AttributeDefinition(Oid.givenName, 0);
        initialsAttribute = new AttributeDefinition(Oid.initials, 0);
        generationQualifierAttribute = new AttributeDefinition(Oid.generationQualifier, 0);
        commonNameAttribute = new AttributeDefinition(Oid.commonName, 0);
        localityAttribute = new AttributeDefinition(Oid.localityName, 0);
        stateAttribute = new AttributeDefinition(Oid.stateOrProvinceName, 0);
        organizationAttribute = new AttributeDefinition(Oid.organizationName, 0);
        organizationalUnitAttribute = new AttributeDefinition(Oid.organizationalUnitName, 0);
        titleAttribute = new AttributeDefinition(Oid.title, 0);
        dnQualifierAttribute = new AttributeDefinition(Oid.dnQualifier, 1);
        countryAttribute = new AttributeDefinition(Oid.countryName, 1);
        serialNumberAttribute = new AttributeDefinition(Oid.serialNumber, 1);
        pseudonymAttribute = new AttributeDefinition(Oid.pseudonym, 0);
        emailAttribute = new AttributeDefinition(Oid.emailAddress, 2);
        domainComponentAttribute = new AttributeDefinition(Oid.domainComponent, 2);
        postalAddressAttribute = new AttributeDefinition(Oid.postalAddress, 3);
        postalCodeAttribute = new AttributeDefinition(Oid.postalCode, 0);
        // The field names and the OIDs differ in this line and the next two. Lookups go by OID, so
        // forOid(Oid.streetAddress) returns organizationIdAttribute.
        organizationIdAttribute = new AttributeDefinition(Oid.streetAddress, 0);
        dnAttribute = new AttributeDefinition(Oid.telephoneNumber, 1);
        descriptionAttribute = new AttributeDefinition(Oid.businessCategory, 0);
        dateOfBirthAttribute = new AttributeDefinition(Oid.dateOfBirth, 4);
        placeOfBirthAttribute = new AttributeDefinition(Oid.placeOfBirth, 0);
        genderAttribute = new AttributeDefinition(Oid.gender, 1);
        countryOfCitizenshipAttribute = new AttributeDefinition(Oid.countryOfCitizenship, 1);
        countryOfResidenceAttribute = new AttributeDefinition(Oid.countryOfResidence, 1);
        jurisdictionLocalityAttribute = new AttributeDefinition(Oid.jurisdictionLocality, 0);
        jurisdictionStateAttribute = new AttributeDefinition(Oid.jurisdictionState, 0);
        jurisdictionCountryAttribute = new AttributeDefinition(Oid.jurisdictionCountry, 1);
        signingTimeAttribute = new AttributeDefinition(Oid.signingTime, 5);
    }
}
