/*
 * Converts a pair of byte strings to and from one fixed ASN.1 layout: an outer set holding a
 * sequence of the PKCS11Key OID and an inner set whose sequence carries an integer and the two
 * octet strings. encodeKey fills the containers and DER-encodes them; decodeKey BER-decodes with a
 * matching empty template, checks the OID and returns the two octet strings in order.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OIDList;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.asn1.SetContainer;

/**
 * Code to support PKCS#11 style key encoding.
 */
public final class Pkcs11KeyCodec
{
	/**
	 * Private so the class is only used through its static methods.
	 */
	private Pkcs11KeyCodec()
	{
	}

	public static byte[][] decodeKey(byte[] key)
	{
		SetContainer setContainer1 = new SetContainer(0x812000);
		SequenceContainer sequenceContainer1 = new SequenceContainer(0);
		OIDContainer oidContainer = new OIDContainer(0, 100);
		SetContainer setContainer2 = new SetContainer(0);
		SequenceContainer sequenceContainer2 = new SequenceContainer(0);
		IntegerContainer integerContainer = new IntegerContainer(0);
		OctetStringContainer osContainer1 = new OctetStringContainer(0);
		OctetStringContainer osContainer2 = new OctetStringContainer(0);
		EndContainer endContainer1 = new EndContainer();
		EndContainer endContainer2 = new EndContainer();
		EndContainer endContainer3 = new EndContainer();
		EndContainer endContainer4 = new EndContainer();

		// The template order mirrors encodeKey: the four EndContainers close, in turn, the inner
		// sequence, inner set, outer sequence and outer set, so adding a field means changing both
		// methods the same way.
		ASN1Container[] aac = new ASN1Container[] {
				setContainer1,
				sequenceContainer1,
				oidContainer,
				setContainer2,
				sequenceContainer2,
				integerContainer,
				osContainer1,
				osContainer2,
				endContainer1,
				endContainer2,
				endContainer3,
				endContainer4
				};

		try
		{
			ASN1.berDecode(key, 0, aac);
		}
		catch (ASN_Exception e)
		{
			// Any BER decoding failure is rethrown as SecurityException with the ASN.1 error kept
			// as its cause.
			throw new SecurityException("Could not ASN.1 decode key.", e);
		}

		{
			final byte[] oid = OIDList.getOID("PKCS11Key", 100);
			// Only the OID content bytes are compared, so a well-formed key carrying any other OID
			// is rejected.
			if (!ByteArrays.regionsEqual(oidContainer.data, oidContainer.dataOffset, oidContainer.dataLen, oid, 0, oid.length))
			{
				throw new SecurityException("OID not of type PKCS11Key");
			}
		}

		byte[] data1 = new byte[osContainer1.dataLen];
		// Each octet string is copied out of the container's buffer into a fresh array sized by
		// its decoded length.
		System.arraycopy(osContainer1.data, osContainer1.dataOffset, data1, 0, data1.length);
		byte[] data2 = new byte[osContainer2.dataLen];
		System.arraycopy(osContainer2.data, osContainer2.dataOffset, data2, 0, data2.length);

		return new byte[][] { data1, data2 };
	}

	public static byte[] encodeKey(byte[] d, byte[] e) throws ASN_Exception
	{
		SetContainer setContainer1 = new SetContainer(0x812000);
		SequenceContainer sequenceContainer1 = new SequenceContainer(0);
		byte[] oid = OIDList.getOID("PKCS11Key", 100);
		OIDContainer oidContainer = new OIDContainer(0, true, 0, oid, 0, oid.length);
		SetContainer setContainer2 = new SetContainer(0);
		SequenceContainer sequenceContainer2 = new SequenceContainer(0);
		IntegerContainer integerContainer = new IntegerContainer(0, true, 0, 1);
		// A null d or e fails here with NullPointerException from reading its length.
		OctetStringContainer osContainer1 = new OctetStringContainer(0, true, 0, d, 0, d.length);
		OctetStringContainer osContainer2 = new OctetStringContainer(0, true, 0, e, 0, e.length);
		EndContainer endContainer1 = new EndContainer();
		EndContainer endContainer2 = new EndContainer();
		EndContainer endContainer3 = new EndContainer();
		EndContainer endContainer4 = new EndContainer();

		ASN1Container[] aac = new ASN1Container[] {
				setContainer1,
				sequenceContainer1,
				oidContainer,
				setContainer2,
				sequenceContainer2,
				integerContainer,
				osContainer1,
				osContainer2,
				endContainer1,
				endContainer2,
				endContainer3,
				endContainer4
				};

		return ASN1.derEncode(aac);
	}
}
