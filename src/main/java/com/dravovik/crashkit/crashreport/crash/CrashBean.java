/*
 * Mutable record of one stored crash: its stack and hash, upload and merge counters, and flush
 * state, plus a public lock for guarding updates; beans order by exceptionTime.
 */
package com.dravovik.crashkit.crashreport.crash;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CrashBean implements Comparable<CrashBean> {
   public Lock lock = new ReentrantLock();
   public long id = -1L;
   public long exceptionTime = -1L;
   public String stackHash = "";
   public boolean isUploaded = false;
   public boolean isMerged = false;
   public int uploadCount = 0;
   public String stack = "";
   public int mergedCount = 0;
   public String mergedTimes = "";
   public long lastFlushTime = 0L;
   public boolean needFlush = false;

   public CrashBean() {
   }

   /**
    * Orders by exceptionTime, earliest first, so Collections.sort gives chronological order; a
    * null other counts as smaller, and equal times return 0.
    */
   public int compareTo(CrashBean other) {
      if(other != null) {
         long diff = this.exceptionTime - other.exceptionTime;
         if(diff > 0L) {
            return 1;
         }

         if(diff < 0L) {
            return -1;
         }
      } else {
         return 1;
      }

      return 0;
   }
}
