package com.rsa.jsafe.provider;

/**
 * One PKCS#11 attribute to set on a generated key: the attribute type (the CKA_ code) and its
 * boolean value.
 */
public class PKCS11KeyAttribute
{
    public static final int CODE_263 = 263;
    public static final int CODE_262 = 262;
    public static final int CODE_261 = 261;
    public static final int CODE_260 = 260;
    public static final int CODE_267 = 267;
    public static final int CODE_265 = 265;
    public static final int CODE_266 = 266;
    public static final int CODE_264 = 264;
    public static final int CODE_354 = 354;
    public static final int CODE_1 = 1;

    private final int code;
    private final boolean flag;

    /**
     * code is the attribute type and flag its true or false value; any int is accepted, not only
     * the CODE_ constants.
     */
    public PKCS11KeyAttribute(int code, boolean flag)
    {
        this.code = code;
        this.flag = flag;
    }

    public int getAttributeId()
    {
        return code;
    }

    public boolean getValue()
    {
        return flag;
    }
}
