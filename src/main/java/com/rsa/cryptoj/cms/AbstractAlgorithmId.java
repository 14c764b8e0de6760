/*
 * Base for algorithm identifiers that keep a name split into parts, a separate name and input
 * params. getTransformation and getFullName both return the parts joined by slashes, so
 * {"AES","CBC"} gives "AES/CBC". clone passes the parts array and the params through CopyUtil
 * before it returns the copy.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;

abstract class AbstractAlgorithmId implements AlgorithmId {
    String[] algNames;
    String name;
    AlgInputParams params;

    AbstractAlgorithmId(String[] algs, String name, AlgInputParams params) {
        this.algNames = algs;
        this.name = name;
        this.params = params;
    }

    /**
     * A single name becomes a one-element parts array, so both joined forms return it unchanged.
     */
    AbstractAlgorithmId(String algs, String name, AlgInputParams params) {
        this.algNames = new String[] {
                algs
        };
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public String getTransformation() {
        return ParamValidator.joinWithSlash(algNames);
    }

    public String getFullName() {
        String slashed = "";
        for (int i = 0; i < algNames.length; i++) {
            if (i > 0) {
                slashed += "/";
            }
            slashed += algNames[i];
        }
        return slashed;
    }

    public AlgInputParams getParams() {
        return this.params;
    }

    @Override
    public Object clone() {
        try {
            AbstractAlgorithmId abstractAlgorithmId = (AbstractAlgorithmId) super.clone();
            abstractAlgorithmId.algNames = CopyUtil.copyStrings(algNames);
            abstractAlgorithmId.params = (AlgInputParams) CopyUtil.copyCloneable(params);
            return abstractAlgorithmId;
        } catch (CloneNotSupportedException cnse) {
            // AlgorithmId extends Cloneable, so super.clone does not throw and this catch is not
            // reached.
            throw new Error("CloneNotSupported");
        }
    }

}
