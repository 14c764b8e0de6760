/*
 * A creation listener that also takes algorithm parameters and exposes a crypto state handle.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;

public interface ModeProvider extends ObjectCreatedListener {

    public void setParams(AlgInputParams key);

    public void setOtherParams(AlgInputParams key);

    public CryptoState getHandle();
}
