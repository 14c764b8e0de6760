package com.rsa.cryptoj.cms;

import com.rsa.crypto.MAC;

import java.util.Arrays;
import java.util.List;

class TlsPrfFunctions
{
    /**
     * Uses the platform default charset.
     */
    static final byte[] MASTER_SECRET_LABEL = "master secret".getBytes();
    
    /**
     * SSL_LABEL_BASE is a compile-time constant, so it is already 65 when buildSslLabels runs,
     * even though it is declared later. If it were not a constant, it would still read 0 here.
     */
    static final byte[][] SSL_LABELS = buildSslLabels(); 

    private static final int SSL_LABEL_BASE = 65;  

    /**
     * Constant corresponding to TLS 1.0.
     */
    public static final int TLS10_VERSION = 0x0301;

    
    /**
     * Entry i is byte value 65 + i repeated i + 1 times. For example, entry 0 is {65} and entry 2
     * is {67, 67, 67}. There are 10 entries, with lengths 1 to 10.
     */
    private static byte[][] buildSslLabels()   
    {
        byte[][] sslLabels = new byte[10][];
        for (int i= 0; i < sslLabels.length; ++i)
        {
            byte[] ch = new byte[i +1];
            Arrays.fill(ch, (byte) (SSL_LABEL_BASE + i));
            sslLabels[i] = ch;
        }            
        return sslLabels;
    }
    

    /**
     * Neither array may be null. The result holds b1 followed by b2.
     */
    static byte[] concat(byte[] b1, byte[] b2)
    {
        int l1 = b1.length;
        int l2 = b2.length;
        byte[] b = new byte[l1 + l2];
        System.arraycopy(b1,0,b,0,l1);
        System.arraycopy(b2,0,b,l1,l2);
        return b;
    }
    
   

    /**
     * Method which performs the mechanics of deriving the TLS 1.0 PRF value.
     * It's implemented so it does not need access to session-specific state variables.
     */
    static byte[] prf(byte[] secret, byte[] label, byte[] seed, int outputLength, CryptoState provider, List<DeviceType> factories)
    {
        // A missing secret is treated as an empty one
        //
        if (secret == null)
        {
            secret = new byte[0]; 
        } 
              
        // Allocate byte[] for the results
        //
        byte [] results = new byte[outputLength];
        // The results array is filled from offset 0. A negative outputLength fails when the array
        // is allocated, and 0 yields an empty array.
        prfInto(secret,label,seed,results,0,outputLength,provider, factories);
        return results;

    }

    /**
     * Helper method which does all the work for prf above. 
     * It populates the specified byte[].
     */
    private static void prfInto(byte[] secret, byte[] label, byte[] seed, byte[] results, int off, int n, CryptoState provider, List<DeviceType> factories)
    {
        // Split the secret into two (possibly overlapping) halves
        //
        int halfSecretLength = (secret.length +1) >> 1;
        // The half length rounds up, so for an odd length the two halves share the middle byte.
        // For example, length 5 gives half 3: s1 is bytes 0..2 and s2 is bytes 2..4. Length 4
        // gives two disjoint halves of 2 bytes, and length 0 gives two empty halves.
        byte[] s1 = new byte[halfSecretLength];
        System.arraycopy(secret,0,s1,0,halfSecretLength);
        byte[] s2 = new byte[halfSecretLength];
        System.arraycopy(secret,secret.length - halfSecretLength,s2,0,halfSecretLength);

        // The "seed" that will be fed into the pHash() expansion function
        // consists of the concatenation of the "label" and the provided seed.
        //
        byte[] labelSeed = new byte[label.length + seed.length];
        System.arraycopy(label,0,labelSeed,0,label.length);
        System.arraycopy(seed,0,labelSeed,label.length,seed.length);
        
        // Calculate the intermediate result of the MD5 expansion function
        //
        byte[] intermediate1 = new byte[n];
        // The first half of the secret is keyed into HMAC-MD5 and the second half into HMAC-SHA1.
        // Each expansion produces exactly n bytes.
        pHash(s1,labelSeed,intermediate1,intermediate1.length,0,"MD5", provider, factories);

        // Calculate the intermediate result of the SHA1 expansion function
        //
        byte[] intermediate2 = new byte[n];
        pHash(s2,labelSeed,intermediate2,intermediate2.length,0,"SHA1",provider, factories);

        // XOR the two outputs together to form the output of 
        // PRF.
        //
        for (int i = 0; i < n; ++i)
        {
            results[i+off] = (byte)(intermediate1[i] ^ intermediate2[i]);
        }
    }

    /**
     * pHash is the TLS expansion function. Given a secret, a seed and an
     * algorithm, it generates bytes by using the specified message
     * authentication code (HMAC).
     *
     * The formula for this function is, approximately (for n from 1 to
     * infinity until the desired output size is reached):
     *
     * HMAC(secret,A(1) + seed) +
     * HMAC(secret,A(2) + seed) +
     * HMAC(secret,A(3) + seed) + ...
     *
     * The "+" operation represents concatenation.  A(X) is defined as:
     *
     *   A(0) = seed
     *   A(n) = HMAC(secret,A(n-1))
     * Because this process need only be repeated until the desired
     * number of bytes is reached, the output is just truncated
     * to the correct size if necessary.
     */
    private static void pHash(byte[] secret, byte[] seedBytes, byte[] results, int length, int offset, String hashName, CryptoState provider, List<DeviceType> factories)
    {
        try
        {
            // The MAC used to digest our data: the HMAC of the requested digest,
            // with the secret programmed as its MAC key.
            //
            String algo = "HMAC/" + hashName;
            MAC mac = ModuleFinder.findMac(algo,provider,factories);

            mac.init(ModuleFinder.findSecretKey("HMAC",secret,0,secret.length,provider,factories));

            // Our first "variable" actually starts out as the
            // seed itself, for the initial digest.
            //
            mac.update(seedBytes,0,seedBytes.length);

            // The MAC length sets the block size, for example 16 bytes for HMAC-MD5 and 20 for
            // HMAC-SHA1.
            byte[] A = new byte[mac.getMacLength()];

            // This computes A(1) = HMAC(secret, seed).
            mac.mac(A,0);

            // Compose the results:
            //
            // loop until desired result size is reached:
            //      generate a new variable A(n)
            //      append the PRF for A(n) to the results
            //      (the digest is truncated for the final one) 
            //
            // Note that we reset the "base" MAC to the new A(n)
            // value after each output value creation in order to
            // update to the next appropriate 'A' value.
            //

            // The total number of bytes we've generated
            //
            int total = 0;

            // The number of bytes generated for the current iteration
            //
            int temp = 0;

            while (total < length)
            {
                // Generate the PRF output for A(i) + seed
                //
                mac.reset(null);
                mac.update(A,0,A.length);
                // The clone is taken after A(i) has been fed in but before the seed. tempMac then
                // yields HMAC(A(i) + seed), while mac goes on to yield A(i+1) = HMAC(A(i)).
                MAC tempMac = (MAC)mac.clone();

                tempMac.update(seedBytes,0,seedBytes.length);

                mac.mac(A,0);
                byte[] digest = new byte[A.length];
                tempMac.mac(digest,0);

                // Worked example with length 48 and HMAC-SHA1: total takes the values 20, 40 and
                // 60. The first two blocks are copied whole, and the last copies 48 - 40 = 8
                // bytes.
                total += A.length;                
                if (total < length)
                {
                    // The entire digest should be appended to the results
                    //
                    temp = A.length;

                    System.arraycopy(digest,0,results,offset,temp);
                    offset += temp;
                }
                else
                {
                    // Just append as many bytes as fit
                    //
                    temp = length - (total - A.length);
                    // For an exact fit, total equals length and the full block is copied. With
                    // HMAC-MD5 and length 48, the third pass copies 48 - 32 = 16 bytes.
                    System.arraycopy(digest,0,results,offset,temp);
                }

            }
        }
        catch (Throwable t)
        {
            // Checked exceptions from the MAC calls reach the caller unchanged, without pHash
            // declaring them.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so it never throws ClassCastException; the original
        // throwable is thrown as is.
        throw (T) thrown;
    }
}
