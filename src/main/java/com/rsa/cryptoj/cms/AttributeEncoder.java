package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to encode and decode Attribute values.
 */
public abstract class AttributeEncoder {    
  public static DerValue[] encodeAttributes(Attribute[] attr) {
    // Null or empty input gives null, unlike encodeAttributeList, which gives an empty list.
    if (attr == null || attr.length == 0) return null;
    final DerValue[] ret = new DerValue[attr.length];
    for (int i = 0; i < ret.length; i++) {
      // Each Attribute is re-parsed from its own encoding through the named "Attribute" template.
      ret[i] = Asn1Codec.decodeNamed("Attribute", 
          attr[i].getEncoded(), 0);
    }
    return ret;
  }
  

  /**
   * Encode a set of attributes. 
   * @param attr an Array of attributes.
   */
  public static List<DerValue> encodeAttributeList(Attribute[] attr) {    
    List<DerValue> ret = new ArrayList<DerValue>();
    // Null input gives an empty list.
    if (attr == null) return ret;
    for (int i = 0; i < attr.length; i++) {
      ret.add(Asn1Codec.decodeNamed("Attribute", 
          attr[i].getEncoded(), 0));
    }      
    return ret;
  }
    
  public static List<DerValue> encode(Attribute[] attr) {
    return encodeAttributeList(attr);
  }

  public static List<DerValue> encodeAll(Attribute[] attr) {
    return encodeAttributeList(attr);
  }

  public static List<DerValue> toAttributeValues(Attribute[] attr) {
    return encodeAttributeList(attr);
  }

  /**
   * Decode an attributes structure.
   * @param value the encoded attribute.
   * @return the decoded Attribute.
   */
  public static Attribute[] decodeAttributes(DerValue value) throws CMSException {
    if (value == null) return null;
    final int size = value.getChildCount();
    // An attribute set with no children decodes to null, not an empty array.
    if (size == 0) return null;
    final Attribute[] attrs = new Attribute[size];
    try {
      for (int i = 0; i < size; i++) {
        final PkcsAttribute attr = new PkcsAttribute(value.getChild(i), false);
        // The OID crosses between the two types through its dotted string form.
        attrs[i] = new Attribute(new ObjectID(attr.getType().getValue().toString()),
                                 attr.getValues());
      }
    } catch(Asn1Exception ex) {
      // The Asn1Exception detail is dropped from the message.
      throw new CMSException("Invalid attribute value encountered.");
    }
    return attrs;
  }  
  
  public static Attribute[] decode(DerValue value) throws CMSException {
    return decodeAttributes(value);
  }

  /**
   * Encode an Attribute.
   * @param oid The attribute's OID.
   * @param value The attribute value.
   * @return The encoded Attribute.
   */
  public static DerValue encodeAttribute(ObjectIdentifier oid, DerValue value) {
    final Object[] objs = new Object[2];
    objs[0] = oid;
    final Object[] objs2 = new Object[1];
    objs2[0] = value;
    // The value is wrapped in a one-element set, so the attribute always carries exactly one
    // value.
    objs[1] = objs2;
    return Asn1Codec.buildNamed("Attribute", objs);
  }
  
  public static DerValue encode(ObjectIdentifier oid, DerValue value) {
    return encodeAttribute(oid, value);
  }

  public static DerValue createAttribute(ObjectIdentifier oid, DerValue value) {
    return encodeAttribute(oid, value);
  }

  /**
   * Encode an Algorithm ID without parameters.
   * @param algId the algorithmID to encode.
   * @return an algorithmIdentifier
   */
  public static DerValue encodeAlgorithmIdentifier(Oid algId) {
    return CipherSpecs.encodeAlgorithmIdentifier(algId, null, null);
  }

  public static DerValue encodeAlgorithm(Oid algId) {
    return encodeAlgorithmIdentifier(algId);
  }
}
