package org.dorvitor.ext.system.accessor;

import com.teldafen.dorvitor.cache.se.representation2.ConcurrentCache;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.scheduler.RootState;

/**
 * Samples the state of various metrics that are reported as part of
 * the skyrail tool.
 */
public class SystemStatisticsMonitor extends Thread implements IConfigurationListener
   {

   /*
    * Time between samples of memory and cache size 
    */
   private long mPeriod;
   
   /*
    * Number of samples before wrap around
    */
   private int mWindowSize;
   /*
    * Memory check multiplier.  Every period/multiplier the used memory
    * is checked.  Every multiplier checks (one period) a sample is taken.  
    */
   private int mPeriodMultiplier;

   //flag to stop the monitor thread
   private boolean mStop;
   
   private long mMax; //maximum memory available in KB
   /**
    * Ring buffer of mWindowSize samples, each STAT_COUNT longs. mBufferIndex points at the start
    * of the newest sample.
    */
   private long[] mStats; //buffer of samples
   private long mBaseLine; //base line memory use
   private long mRealBaseLine; //actual base line memory use
   private long mPeak; //peak memory use
   private long mRealPeak; //actual peak memory use
   private long mLast; //last memory estimate (until next garbage collection occurs)
   private long mLastRequests;  //last recorded no of requests (for computing the req per sample)
   
   private int mFreqDivider; //divider of multiplier frequency
   private int mBufferIndex; //index in memory stats array
   
   private int mCachePeak;   //peak cache size to date
   private int mCacheTrough; //trough cache size to date
   
   /**
    * Slots per sample: time, baseline, peak, committed, cache peak, cache trough, cache size, hit
    * percent, requests in that sample.
    */
   private static final int STAT_COUNT = 9; 
   private ConcurrentCache mCache = null;

   public SystemStatisticsMonitor()
      {
      super("System Statistics Monitor");
      }
   
   /**
    * @param aConfiguration the current configuration
    * 
    * Called by the kernel when the Skyrail statistics collector
    * configuration maybe has changed
    */
   public synchronized void configurationChanged(IConfiguration aConfiguration)
      {
      // Defaults give a heap check every 500 ms, a sample every 5000 ms, and 60 samples, which is
      // 5 minutes of history.
      long period = aConfiguration.getLong("dorvitor.statistics.period", 5000);
      int window = aConfiguration.getInt("dorvitor.statistics.window", 60);
      int multiplier = aConfiguration.getInt("dorvitor.statistics.multiplier", 10);

      //If the period over which statistics is collected has changed recompute the 3d statistic.  
      if (period != mPeriod || multiplier != mPeriodMultiplier)
         {
         //the period length or no of multiplies has changed.  
         //nulling the array forces the 3d stats to be recreated.
         mStats = null;
         }
      
      // A changed period or multiplier discards history, because the old samples were spaced
      // differently.
      mPeriod = period;
      mPeriodMultiplier = multiplier;

      if (mWindowSize != window || mStats == null)
         {
         if (mStats == null)
            {
            mStats = new long[window * STAT_COUNT];
            mBufferIndex = 0;
            }
         else
            {
            // On a window resize, samples are copied newest first, walking backwards from
            // mBufferIndex and filling the new array from its end. At most min(old, new) samples
            // survive. For example, going from 60 to 30 keeps the 30 newest.
            long[] stats = new long[window * STAT_COUNT];
            int j = mBufferIndex;
            int k = (window-1) * STAT_COUNT;
            for (int i = 0; i < mWindowSize && i < window; i++)
               {
               System.arraycopy(mStats, j, stats, k, STAT_COUNT);
               k -= STAT_COUNT;
               j -= STAT_COUNT;
               if (j < 0)
                  {
                  j = (mWindowSize - 1) * STAT_COUNT;
                  }
               }
            mStats = stats;
            // After the copy, the newest sample sits in the last slot.
            mBufferIndex = (window -1) * STAT_COUNT;
            }
         mWindowSize = window;
         }
      }
   
   /**
    * configurationChanged must have run first so that mStats, mPeriod and mPeriodMultiplier are
    * set. mMax is kept in KB.
    */
   public void init(INKFRequestContext context) throws Exception
      {
      mCache = ConcurrentCache.getInstance();
      
      MemoryPoolMXBean oldGen = Utils.getOldGen();
      MemoryUsage mu = oldGen.getUsage();
      mBaseLine = mu.getUsed();
      mLast = mBaseLine;
      mPeak = mBaseLine;
      mRealPeak = mBaseLine;
      mMax = mu.getMax() >> 10;
      start();
      }

   public void shutdown()
      {
      //stop the thread from running
      mStop = true;
      // Interrupt wakes the sleep so the loop rechecks mStop without waiting a full check
      // interval.
      interrupt();
      mCache = null;
      }
   
   @Override
   public void run()
      {
      // Every Throwable is swallowed so that one failed check does not end sampling.
      while (!mStop)
         {
         try
            {
            //watch heap state multiplier times more often that you collect samples
            Thread.sleep(mPeriod / mPeriodMultiplier);
            doPeriodicHouseKeeping();
            }
         catch (Throwable e)
            {
            //no where to send exceptions
            }
         }
      }
   
   /**
    * Synchronized with configurationChanged so the buffer is not resized mid-write.
    */
   public synchronized void doPeriodicHouseKeeping()
      {
      //get reference to OldGen
      MemoryPoolMXBean oldGen = Utils.getOldGen();
      
      MemoryUsage mu = oldGen.getUsage();
      long used = mu.getUsed();
      // A fall in old-gen use since the last check is treated as a garbage collection.
      // mRealBaseLine starts at 0, so it climbs by averaging. For example, a first post-GC reading
      // of 400 MB gives 200 MB.
      if (used < mLast)
         {
         //there has been a GC, moving towards a new baseline
         if (used < mRealBaseLine)
            {
            mRealBaseLine = used; //smash it down
            }
         else
            {
            //creep up as others might be shrinking 
            mRealBaseLine =  used / 2 + mRealBaseLine / 2;
            }
         
         if (mLast > mRealPeak)
            {
            //explosion of mem use over last frame: smash it up 
            mRealPeak = mLast;
            }
         else
            {
            //creep down as others may be rising 
            mRealPeak = mLast / 2 + mRealPeak / 2;
            }
         }
      else
         {
         //this is set to converge on the max memory use within a few mins but shrink if that maximum never occurs again.
         mRealPeak = mRealPeak * 31 / 32 +  used / 32;
         }
      
      //Of the two moving averages of base line I want one that is slow moving (7/8 of the last measurement)
      //The other is a actual "least over last second" used memory snapshot
      //The same is used with peak
      //The slow moving data is a bit more stable and responsive to long term trends and so I chose that one. 
      mBaseLine = mBaseLine * 7 / 8 + mRealBaseLine / 8;
      // Slow averages over the fast ones. For example, mBaseLine 800 with mRealBaseLine 400 gives
      // 750. Without a GC, mRealPeak moves 1/32 of the way toward the current use at each check.
      mPeak = mPeak * 7 / 8 + mRealPeak / 8;
      
      //save last recorded memory
      mLast = used;
      
      //time to sync with multiplied frequency?
      mFreqDivider = (mFreqDivider + 1) % mPeriodMultiplier;
      // True on every mPeriodMultiplier-th check, which is once per mPeriod.
      if (mFreqDivider==0)
         {
         // The index is advanced before writing, so it always points at the newest sample.
         mBufferIndex = (mBufferIndex + STAT_COUNT) % (mWindowSize * STAT_COUNT); //advanced to next position
         
         IHDSNode cacheStatistics = mCache.getStatistics();
         
         // The difference between successive root request ids counts the root requests issued
         // during this sample.
         long totalReq = getRequestCount();
         long reqs = totalReq - mLastRequests;
         mLastRequests = totalReq;
         
         int cachePeakSize = ((Integer)cacheStatistics.getFirstValue("/cache/peakSize")).intValue();
         int cacheTroughSize = ((Integer)cacheStatistics.getFirstValue("/cache/troughSize")).intValue();

         //Of the two moving averages of peak I want one that is slow moving (15/16 of the last measurement)
         //The other is a actual "most over last frame" size.
         //I am taking the former to match mem stats more or less.
         if (cachePeakSize > mCachePeak)
            {
            //smashed up
            mCachePeak = cachePeakSize; 
            }
         else
            {
            //creep down
            mCachePeak = (15*mCachePeak / 16) + (cachePeakSize / 16); 
            }
         
         // mCacheTrough starts at 0, so it only ever creeps up by 1/16 of the gap.
         if (cacheTroughSize < mCacheTrough)
            {
            //smashed down
            mCacheTrough = cacheTroughSize;
            }
         else
            {
            //shift slower than the rise
            mCacheTrough = (15*mCacheTrough / 16) + (cacheTroughSize / 16);
            }
         
         mStats[mBufferIndex + 0] = System.currentTimeMillis();
         mStats[mBufferIndex + 1] =         mBaseLine;
         mStats[mBufferIndex + 2] =         mPeak;
         mStats[mBufferIndex + 3] =         mu.getCommitted();
         mStats[mBufferIndex + 4] =         mCachePeak;
         mStats[mBufferIndex + 5] =         mCacheTrough;
         mStats[mBufferIndex + 6] =        ((Integer)cacheStatistics.getFirstValue("/cache/cacheSize")).intValue();
         mStats[mBufferIndex + 7] =        ((Integer)cacheStatistics.getFirstValue("/cache/hitPercent")).intValue();
         mStats[mBufferIndex + 8] = reqs;
         }
      
      }
   
   /**
    * Emits samples oldest first, starting just after the newest. Memory values go from bytes to KB
    * via >>10. Slots not yet written are zeros.
    */
   public synchronized IHDSNode getBuffer()
      {
      //load up the state of period sampling into hds
      HDSBuilder b = new HDSBuilder();
      b.pushNode("memory");
      b.addNode("max", mMax );
      // With the defaults: 5000 * 60 / 60000 = 5 minutes, or 300 seconds.
      b.addNode("totalDurationMinutes",mPeriod *  mWindowSize / 60000);
      b.addNode("totalDurationSeconds", mPeriod *  mWindowSize / 1000);
      
      int index = mBufferIndex;
      long maxCache = 0;
      
      //iterate through all the samples in this rolling buffer
      for (int i = 0; i < mWindowSize; i++)
         {
         index += STAT_COUNT;
         if (index >= mWindowSize*STAT_COUNT) index = 0;
         
         b.pushNode("stat");
         
         b.addNode("baseline",   mStats[index+1] >> 10);
         b.addNode("peak",       mStats[index+2] >> 10);
         b.addNode("alloc",      mStats[index+3] >> 10);
         
         // maxCache is the largest smoothed cache peak in the window.
         Long cacheSize = mStats[index+4];
         if (cacheSize > maxCache)
            {
            maxCache = cacheSize;
            }
         
         b.addNode("cacheSize",  mStats[index+6]);
         b.addNode("cacheSizePeak",  mStats[index+4]);
         b.addNode("cacheSizeTrough",  mStats[index+5]);
         b.addNode("cacheHitRate",   mStats[index+7]);
         
         long requests = mStats[index+8];
         // For example, 100 requests in a 5000 ms sample is 20 per second, giving log10(20) * 1e6
         // ≈ 1301029. Rates of 1 per second or less report 0.
         float reqsec = requests * 1000.0f / mPeriod;
         long logreqsec = 0;
         if (reqsec > 1.0f)
            {
            //log([1..]) = [0..]
            logreqsec = (long) (1000000 * Math.log10(reqsec));
            }
         b.addNode("logRequests", logreqsec );
         b.addNode("requests", requests );
         
         b.addNode("time", mStats[index+0]);
         b.popNode();
         }
      b.addNode("maxCache", maxCache);
      b.popNode();
      return b.getRoot();
      }
   
   /**
    * These return the unsmoothed estimates, in bytes.
    */
   final public long getBaselineMemory() { return mRealBaseLine; }
   
   final public long getMaxMemory()
      {
      // Converted from KB back to bytes, so the low 10 bits are lost.
      return mMax << 10;
      }
   
   final public long getPeakMemory() { return mRealPeak; }
   
   final public long getRequestCount() { return RootState.getNextId(); }
   }
