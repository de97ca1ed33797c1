/*
 * Holds a fixed key and value with the millisecond time the object was built. The field
 * initializer and the constructor both set that time, and the constructor's later reading is the
 * one kept.
 */
package com.quararex.woa;

public class TimedPair {
   private final String key;
   private final String value;
   private long createTime = System.currentTimeMillis();

   public TimedPair(String key, String value) {
      this.key = key;
      this.value = value;
      this.createTime = System.currentTimeMillis();
   }

   public long getCreateTime() {
      return this.createTime;
   }

   public String getKey() {
      return this.key;
   }

   public String getValue() {
      return this.value;
   }
}
