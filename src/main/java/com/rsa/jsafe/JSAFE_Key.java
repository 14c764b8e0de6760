package com.rsa.jsafe;

/**
 * Base of the JSAFE public, private and secret keys. Key data is read and written in named
 * formats, each a list of byte arrays.
 */
public abstract class JSAFE_Key extends JSAFE_Object {
   public abstract String getAlgorithm();

   public abstract String getDevice();

   /**
    * The format a cipher uses when it wraps this key.
    */
   public abstract String getKeyWrappingFormat(boolean asBer);

   /**
    * The format names are those listed by getSupportedGetFormats.
    */
   public abstract byte[][] getKeyData(String format) throws JSAFE_UnimplementedException;

   public abstract String[] getSupportedGetFormats();
}
