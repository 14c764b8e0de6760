/*
 * Models one extension entry, built either from a parsed DER element or from an identifier, a flag
 * and raw bytes. Encoding returns the parsed element when there is one and otherwise builds a new
 * "Extension" sequence. toString looks up a display name and a formatter by identifier, and falls
 * back to a hex dump of the value.
 */
package com.rsa.cryptoj.cms;

/**
 * An ASN.1 Extension: an object identifier, a criticality flag and an
 * encoded value.
 *
 */
class Extension
{
	private final Oid oid;
	/**
	 * Stays false when a parsed element has no critical element.
	 */
	private boolean critical;
	private final Asn1Digest value;
	//If extension came from code, it is null, 
	private DerValue source;

	Extension(DerValue e, int category)
	{
		// Keeping the parsed element lets toSequence return it as parsed instead of building a new
		// sequence.
		source = e;
		oid = OidRegistry.lookup(category,
				(ObjectIdentifier) e.getNamedElement("extnID"));
		// The critical element is optional.
		BooleanValue bv = (BooleanValue) e.getNamedElement("critical");
		if (bv != null)
		this.critical = bv.getValue();
		value = (Asn1Digest) e.getNamedElement("extnValue");

	}

	Extension(Oid oid, boolean critical, byte[] value)
	{
		this.oid = oid;
		this.critical = critical;
		this.value = (Asn1Digest) Asn1Codec.decode(Asn1DigestType.OCTET_STRING, value);
	}
	
	public DerValue toSequence()
	{
		if (source != null) {
			return source;
		} else {
			// Only extensions from the byte-array constructor get here, since only the parsing
			// constructor sets source.
			return Asn1Codec.newSequence("Extension", new Object[] {
				oid.getValue(),
					critical ? Boolean.TRUE : null,
					value
			});
		}
	}

	public DerValue getParsedValue()
	{
		
		// The registry name for this identifier is the type used to decode the octet string's
		// contents.
		return Asn1Codec.decode(AlgorithmRegistry.extensionNames.get(oid), value.getContents());
	}

	public byte[] getEncoded()
	{
		return Asn1Codec.encode(this.toSequence());
	}

	public Oid getOid()
	{
		return oid;
	}

	public boolean isCritical()
	{
		return critical;
	}

	public byte[] getValueEncoded()
	{
		return Asn1Codec.encodeBytes(value);
	}
	
    @Override
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	sb.append("     Extension: ");
    	String name = AlgorithmRegistry.extensionNames.get(oid);
    	if (name != null) {sb.append(name);}
    	sb.append(" (OID.").append(oid.toString()).append(")").append(ByteArrays.LINE_SEPARATOR);
    	sb.append("     Critical: ").append(critical).append(ByteArrays.LINE_SEPARATOR);
    	sb.append(formatValue());
    	return sb.toString();
    }
    
    private String formatValue() {
    	ExtensionFormatters.ExtensionFormatter formatter = ExtensionFormatters.FORMATTERS.get(oid);
    	// if null, just dump the hex bytes
    	if (formatter != null) {
    		try {
    			return formatter.format(getParsedValue());
    		} catch (Asn1Exception ignored) {
    			return formatRawValue();
    		}
    	} else {
    		return formatRawValue();
    	}
    	
    }
    
    private String formatRawValue() {
    	StringBuffer sb = new StringBuffer();
    	sb.append("     Value: ").append(Asn1Util.hexDump(getValueEncoded()));
    	return sb.toString();
    }

}
