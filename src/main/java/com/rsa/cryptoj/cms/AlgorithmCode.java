package com.rsa.cryptoj.cms;

/**
 * Pairs an int code with a flag; the constants are the code values as used elsewhere, whose
 * meaning is not given here.
 */
public class AlgorithmCode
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

    public AlgorithmCode(int code, boolean flag)
    {
        this.code = code;
        this.flag = flag;
    }

    public int getCode()
    {
        return code;
    }

    public boolean getFlag()
    {
        return flag;
    }
}
