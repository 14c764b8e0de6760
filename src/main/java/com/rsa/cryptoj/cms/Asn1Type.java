/*
 * Describes an ASN.1 type by three tags and decodes BER input against them. The explicit tag is an
 * optional outer wrapper (-1 when absent). The implicit tag is the one the content element itself
 * must carry. The universal tag must be of universal class. decode checks and steps through the
 * explicit wrapper, decodeImplicit checks the implicit tag, and the subclass's decodeContent reads
 * the body. Retagging and renaming build a new instance through the subclass's copyWith, since
 * every field is final.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;

public abstract class Asn1Type {
    
    private final int explicitTag;
    private final int implicitTag;
    private final int universalTag;
    private final int effectiveTag;
    private final String typeName;
    
    Asn1Type(int explicit, int implicit, int universal, String typeName){
        this.explicitTag = explicit;
        this.implicitTag = implicit;
        this.universalTag = universal;
        // This is the tag met first when decoding: the explicit tag when present, else the
        // implicit one. Explicit -1 with implicit 5 gives 5; explicit 3 with implicit 5 gives 3.
        this.effectiveTag = explicitTag != -1 ? explicitTag : implicitTag;
        this.typeName = typeName;
        
        // A universal tag of -1 is accepted; any other value must belong to the universal class,
        // or construction fails with IllegalArgumentException.
        if (universal == -1 || Asn1Codec.getTagClass(universal) == 0) {
            return;
        }

        throw new IllegalArgumentException("universalTag parameter is not universal class: " + Asn1Codec.tagToString(universal));
    }
    
    public final int getEffectiveTag(){
        return effectiveTag;
    }
    
    public int getTagValue(){
        return effectiveTag;
    }

    public int getTagNumber(){
        return effectiveTag;
    }

    /**
     * getTag and getChoiceTag go through getTagNumber, so a subclass overriding getTagNumber
     * changes all three, while matchesTag keeps comparing the stored effective tag.
     */
    public int getTag(){
        return getTagNumber();
    }

    public int getChoiceTag(){
        return getTagNumber();
    }
            
    boolean matchesTag(int tag){
        return tag == effectiveTag;
    }

    boolean matchesTag(Asn1Type t){
        return matchesTag(t.getEffectiveTag());
    }
    
    public final int getExplicitTag(){
        return explicitTag;
    }
    
    public final boolean hasExplicitTag(){
        return explicitTag != -1;
    }

    public final int getImplicitTag() {
        return implicitTag;
    }
    
    public final int getUniversalTag(){
        return universalTag;
    }
    
    public final String getTypeName(){
        return typeName;
    }

    public final String getName(){
        return typeName;
    }
    
    public DerValue decode(BerInputStream bIn) throws IOException {
        
        // With an explicit tag, the stream must sit on that outer tag. The first advance must
        // succeed to reach the inner element, and after decoding it a further advance must fail,
        // or the encoding is rejected.
        if (hasExplicitTag()) {
            if (bIn.getTag() != explicitTag) {
                throw new Asn1Exception("Unexpected explicit tag");
            }
            if (!bIn.advance()) {
                throw new Asn1Exception("Invalid BER encoding");
            }
            DerValue result = decodeImplicit(bIn);
            if (bIn.advance()) {
                throw new Asn1Exception("Invalid BER encoding");
            }
            return result;
        }
        
        return decodeImplicit(bIn);
    }
    
    /**
     * Checks only the implicit tag, so the stream must already be positioned on the inner element,
     * as decode leaves it.
     */
    DerValue decodeImplicit(BerInputStream bIn) throws IOException {
        if (bIn.getTag() != implicitTag) {
            throw new Asn1Exception("Implicit tag does not match expected, (expected "
                + getEffectiveTag() + ", was " + bIn.getTag());
        }
        return decodeContent(bIn);
    }
    
    abstract DerValue decodeContent(BerInputStream bIn) throws IOException;
    
    DerValue decodePrimitive(byte[] contents) {
        throw new Asn1Exception("Expecting primitive type but was constructed.");
    }
    
    /**
     * Accepts only a DerValue whose type matches this type's effective tag and returns it
     * unchanged; null throws IllegalArgumentException and any other class throws Asn1Exception.
     */
    DerValue coerceValue(Object content) {
        if (content == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        }
        
        if (content instanceof DerValue) {
            DerValue result = (DerValue) content;
            if (!matchesTag(result.getType())) {
                throw new Asn1Exception("Value is of incorrect type. (expected: " + this + ", was: " + result.getType() + ")");
            }
            return result;
        } else {
            throw new Asn1Exception("Cannot construct a Value of type " + this + " from an object of class: " + content.getClass());
        }
    }
    
    /**
     * Compares the same fields as equals, but a null argument throws NullPointerException instead
     * of giving false; the type name plays no part in either.
     */
    boolean sameType(Asn1Type other){
        return other.getClass() == getClass() && explicitTag == other.explicitTag && 
            implicitTag == other.implicitTag && universalTag == other.universalTag;
    }
    
    /**
     * Passing -1 is always allowed; any other tag fails when an explicit tag is already set, so
     * explicit wrappers cannot be stacked. The copy drops the type name.
     */
    public final Asn1Type withExplicitTag(int explicitTag) {
        if (explicitTag != -1 && hasExplicitTag()) {
            throw new Asn1Exception("Attempt to apply an explicit tag to a type which already has an explicit tag: " + this);
        }
        return copyWith(explicitTag, implicitTag, null);
    }
    
    public final Asn1Type withUniversalTag(int universalTag) {
        // Without an explicit tag, the new tag replaces the implicit one. With one, it replaces
        // the explicit tag and the implicit tag stays, so explicit 3 over implicit 5 retagged with
        // 7 gives explicit 7 and implicit 5.
        if (explicitTag == -1) {
            return copyWith(-1, universalTag, null);
        } else {
            return copyWith(universalTag, implicitTag, null);
        }
    }
    
    /** Explicit wrap: [tag] EXPLICIT this. */
    public final Asn1Type getChildType(int tag) {
        return withExplicitTag(tag);
    }

    /** Implicit retag: [tag] IMPLICIT this. */
    public final Asn1Type getChildTypeForTag(int tag) {
        return withUniversalTag(tag);
    }

    /**
     * Only forwards to withUniversalTag, as withType, implicitType, withImplicitTag and
     * withTagNumber also do.
     */
    public final Asn1Type withTag(int tag) {
        return withUniversalTag(tag);
    }

    public final Asn1Type withType(int tag) {
        return withUniversalTag(tag);
    }

    public final Asn1Type implicitType(int tag) {
        return withUniversalTag(tag);
    }

    public final Asn1Type withImplicitTag(int tag) {
        return withUniversalTag(tag);
    }

    Asn1Type withTagNumber(int tag) {
        return withUniversalTag(tag);
    }

    /**
     * Keeps every tag and swaps only the name; the retagging methods pass a null name and so lose
     * it.
     */
    public final Asn1Type withName(String displayName) {
        return copyWith(explicitTag, implicitTag, displayName);
    }
    
    /**
     * Defaults for non-container types: isContainer reports false and each indexed accessor below
     * throws Asn1Exception.
     */
    public boolean isContainer(){
        return false;
    }
    
    public int getCount(){
        throw new Asn1Exception("Not a container type.");
    }
    
    public int getIndexByName(String name){
        throw new Asn1Exception("Not a container type.");
    }
    
    public int getLengthAt(int idx){
        throw new Asn1Exception("Not a container type.");
    }
    
    public Asn1Type getItem(int idx){
        throw new Asn1Exception("Not a container type.");
    }
    
    public String getNameAt(int idx){
        throw new Asn1Exception("Not a container type.");
    }
    
    abstract Asn1Type copyWith(int explicitTag, int implicitTag, String displayName);
    
    @Override
    public int hashCode(){
        // Built from the same three tags as equals, so copies that differ only in name hash and
        // compare equal.
        return explicitTag * 17 + implicitTag *7 + universalTag;
    }
    
    @Override
    public boolean equals(Object o){
        return o != null && o.getClass() == getClass() && 
            explicitTag == ((Asn1Type)o).explicitTag && 
            implicitTag == ((Asn1Type)o).implicitTag &&
            universalTag == ((Asn1Type)o).universalTag;
    }
    
    public String getDisplayName(){
        return typeName != null ? typeName : this.toString();
    }

    @Override
    public String toString(){
        String ret = "";
        if (hasExplicitTag()) {
            ret = Asn1Codec.tagToString(explicitTag) + " EXPLICIT ";
        }
        
        // The IMPLICIT part appears only when the implicit tag differs from the universal tag.
        if (implicitTag != universalTag) {
            ret += Asn1Codec.tagToString(implicitTag) + " IMPLICIT ";
        }
        
        return ret;
    }
    
}
