/*
 * Decodes a universal type whose BER encoding may be constructed. The content octets of every
 * primitive segment, at any nesting depth, are joined into a TagBuffer and then decoded as one
 * primitive value.
 */
package com.rsa.cryptoj.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

abstract class TaggedValueReader extends UniversalType
{
   TaggedValueReader(int tc, int tv, int u, String n)
   {
      super(tc, tv, u, n);
   }


   @Override
   DerValue decodeContent(BerInputStream sis) throws IOException
   {
      if(!sis.isConstructed())
         return super.decodeContent(sis);

      TagBuffer buf = createBuffer(sis);
      decodeContents(getImplicitTag(), buf, sis);
      return decodePrimitive(buf.toByteArray());
   }


   /**
    * A length of -1 marks indefinite length and gets a growable buffer; a definite length presizes
    * the buffer.
    */
   TagBuffer createBuffer(BerInputStream sis)
   {
      return sis.getLength() == -1L ? new TagBuffer(false) :
         new TagBuffer(false, (int)sis.getLength());
   }


   /**
    * The outer element must carry the implicit tag, and nested segments must carry the universal
    * tag.
    */
   void decodeContents(int tag, TagBuffer dst, BerInputStream sis) throws IOException
   {
      if(sis.getTag() != tag)
         throw new Asn1Exception("Invalid implicit tag encountered.");

      if(sis.isConstructed())
         while(sis.advance())
            decodeContents(getUniversalTag(), dst, sis);
      else
         dst.write(sis.readContent());
   }

   static class TagBuffer extends ByteArrayOutputStream
{
   public TagBuffer(boolean writePrecedingTagLength)
   {
      // Starting count at 1 reserves buf[0] for a tag byte written later through setFirstByte.
      count = writePrecedingTagLength ? 1 : 0;
   }


   public TagBuffer(boolean writePrecedingTagLength, int size)
   {
      super(size);
      count = writePrecedingTagLength ? 1 : 0;
   }


   void setFirstByte(int tagByte)
   {
      buf[0] = (byte)tagByte;
   }
}
}
