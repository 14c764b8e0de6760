package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * OBJECT IDENTIFIER; data is the contents. transformation is the algorithm name of the OID in
 * the container's algorithm class (see {@link OIDList}), null when the OID has none there.
 */
public class OIDContainer extends ASN1Container {

	public String transformation;

	private final int algClass;

	public OIDContainer(int options) {
		this(options, 0);
	}

	public OIDContainer(int options, int algClass) {
		super(options);
		this.algClass = algClass;
	}

	/** The OID of the named algorithm in the class; encoding fails if there is none. */
	public OIDContainer(int options, boolean present, int special, String transformation, int algClass) {
		super(options, present, special);
		this.algClass = algClass;
		this.transformation = transformation;
		if (transformation != null) {
			// An unknown name leaves dataLen 0, so the failure comes at encode time, not here.
			data = OIDList.getOID(transformation, algClass);
			dataLen = data == null ? 0 : data.length;
		}
	}

	public OIDContainer(int options, boolean present, int special, byte[] oid, int offset, int len) {
		super(options, present, special, oid, offset, len);
		this.algClass = 0;
		if (oid != null) {
			// Class 0 takes the name of the first row with this OID in any class.
			transformation = OIDList.getName(oid, offset, len, 0);
		}
	}

	int universalTag() {
		return 0x06;
	}

	void setValue(byte[] input, int tlv, int offset, int len) throws ASN_Exception {
		super.setValue(input, tlv, offset, len);
		// An unknown OID leaves transformation null without failing the decode; callers must check
		// it.
		transformation = OIDList.getName(input, offset, len, algClass);
	}

	void clear() {
		super.clear();
		transformation = null;
	}

	void writeContents(ByteArrayOutputStream out) throws ASN_Exception {
		if (dataLen == 0) {
			throw new ASN_Exception("No OID known for " + transformation + " in algorithm class " + algClass + ".");
		}
		super.writeContents(out);
	}
}
