package com.rsa.cryptoj.cms;

import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;

public class ParamsEquality
{
	// return true if the PQG parameter sets are equal
	public static boolean samePqg(PQGParams one, PQGParams two)
	{
		boolean res = false;
		if ( one.getP().equals(two.getP()) && one.getG().equals(two.getG()) )
		{
			res = true;
		}
		return res;
	}
	
	public static boolean sameCurve(ECParams one, ECParams two)
	{
		byte[][] paramsBytes1 = null;
		boolean res = false;
		
		// Equal non-null curve names short-circuit; otherwise the full encodings are compared,
		// even when only one side has a name.
		if (one.getCurveName() != null && one.getCurveName().equals(two.getCurveName())) {
			res = true;
		} else {
			// Element 5 is made null on both sides when it is null on either, so it counts only
			// when present in both encodings.
			paramsBytes1 = DomainParamCodec.encodeParams("EC", one);
			byte[][] paramsBytes2 = DomainParamCodec.encodeParams("EC", two);
			
			/*
			 * If only one of the encodings has element 5 set, drop it from
			 * the other as well so the comparison ignores it.
			 */
			if(paramsBytes1[5]==null){
				paramsBytes2[5] = null;
			}
			else if(paramsBytes2[5]==null){
				paramsBytes1[5] = null;
			}
			
			res = ByteArrays.nestedArraysEqual(paramsBytes1, paramsBytes2);
		}
		return res;
	}
}
