/*
 * Fans each object-creation notification out to every registered listener, in the order the
 * listeners were added. Listeners sit in the first count slots of a growable array. addListener
 * doubles the array when it is full. Each notify method walks those slots and calls the same
 * method on each listener.
 */
package com.rsa.cryptoj.cms;

class CompositeObjectListener
    implements ObjectCreatedListener 
{

    /**
     * Starts with room for three listeners and grows by doubling, so only the first count entries
     * are meaningful and later slots stay null.
     */
    private ObjectCreatedListener[] listeners = new ObjectCreatedListener[3];
    /**
     * Number of listeners added so far, which is also the index where the next one goes.
     */
    private int count;
    
    public void addListener(ObjectCreatedListener l) {
        // When the array is full, its contents are copied into one twice as large; for example,
        // adding a fourth listener grows capacity from 3 to 6. There is no check for null or
        // duplicates: a listener added twice is called twice, and a null entry makes the notify
        // loops throw NullPointerException.
        if(count == listeners.length) {
            ObjectCreatedListener[] buffer = listeners;
            listeners = new ObjectCreatedListener[2 * listeners.length];
            System.arraycopy(buffer, 0, listeners, 0, buffer.length);
        }
        
        listeners[count++] = l;
    }
    
    public void notifyMac(String name) {
        // The loop stops at count rather than the array length, so unused null slots are never
        // touched. An exception thrown by one listener stops the later ones from being called, and
        // the same holds for every notify method below.
        for(int i = 0; i < count; ++i)
            listeners[i].notifyMac(name);
    }

    public void notifyMessageDigest(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyMessageDigest(name);
    }

    public void notifySymmetricCipher(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifySymmetricCipher(name);
    }

    public void notifyAsymmetricCipher(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyAsymmetricCipher(name);
    }

    public void notifyKeyWrapCipher(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyKeyWrapCipher(name);
    }

    public void notifySignature(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifySignature(name);
    }

    public void notifyKdf(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyKdf(name);
    }

    public void notifyKeyPairGenerator(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyKeyPairGenerator(name);
    }

    public void notifyKeyGenerator(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyKeyGenerator(name);
    }

    public void notifyRandom(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyRandom(name);
    }

    public void notifyKeyAgreement(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyKeyAgreement(name);
    }

    public void notifyParamGenerator(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyParamGenerator(name);
    }

    public void notifyPublicKey(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyPublicKey(name);
    }

    public void notifyPrivateKey(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyPrivateKey(name);
    }

    public void notifySecretKey(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifySecretKey(name);
    }

    public void notifyParameters(String name) {
        for(int i = 0; i < count; ++i)
            listeners[i].notifyParameters(name);
    }

}
