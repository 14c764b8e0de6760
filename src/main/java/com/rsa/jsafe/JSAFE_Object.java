package com.rsa.jsafe;

import com.rsa.cryptoj.cms.CryptoModuleException;
import com.rsa.cryptoj.cms.DeviceType;

import java.io.Serializable;
import java.util.List;

/**
 * Base of the JSAFE objects, with the argument checks their getInstance methods share.
 */
public abstract class JSAFE_Object implements Serializable, Cloneable {
   protected JSAFE_Object() {
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   public abstract void clearSensitiveData();

   /**
    * The devices of a slash-separated list such as "Java" or "Native/Java", in list order.
    */
   protected static DeviceType[] parseDeviceList(String deviceList) throws JSAFE_UnimplementedException {
      try {
         // The order of the list is kept, because getInstance methods try the devices in that
         // order.
         List<DeviceType> devices = DeviceType.listFromName(deviceList);
         return devices.toArray(new DeviceType[devices.size()]);
      } catch (CryptoModuleException e) {
         // Device-list failures are reported as unimplemented, with the offending list appended.
         throw new JSAFE_UnimplementedException(e.getMessage() + " (" + deviceList + ")");
      }
   }

   protected static void checkArguments(String algorithm, String deviceList) throws JSAFE_UnimplementedException {
      // Null arguments are reported as unimplemented rather than as a NullPointerException.
      if (algorithm == null || deviceList == null) {
         throw new JSAFE_UnimplementedException("Cannot instantiate: algorithm " + algorithm + " on devices " + deviceList);
      }
   }

   /**
    * The offset must lie inside the BER data.
    */
   protected static void checkOffset(byte[] ber, int offset) throws JSAFE_InvalidParameterException {
      // An empty array always fails. For a 10-byte array, only offsets 0 through 9 pass.
      if (ber == null || offset < 0 || offset >= ber.length) {
         throw new JSAFE_InvalidParameterException("Invalid offset into the BER data: " + offset);
      }
   }
}
