package fr.valnorex.cri.util.cacheManagement;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class manages cache
 */
public class CacheManager
{
	// sleeping time : 5 seconds
	 private int DEFAUT_SLEEPING_TIME=5000;

	/**
	 * HashMap which contains all cacheable objects
	 */
	private static HashMap cacheHashMap;

	/**
	 * Cache cleaner daemon
	 */
	private static CacheCleaner cacheCleaner;


	public static Logger logger ;

	/**
	 * The static methods need a CacheManager built first, since the map and logger are only set
	 * here; each new instance replaces them, stops the earlier cleaner and starts another.
	 */
	public CacheManager(int milliSecondSleepingTime )
	{
		cacheHashMap = new HashMap();
		// stops the earlier cleaner, if any
		if (cacheCleaner != null)
			cacheCleaner.interrupt();
		cacheCleaner = new CacheCleaner(this, milliSecondSleepingTime);
		// tells the JVM to exit when there are only demon threads
		cacheCleaner.setDaemon(true);
		logger=Logger.getLogger(this.getClass().getName());

		// Started last so the cleaner sees the map and logger already set.
		cacheCleaner.start();
	}

	public CacheManager()
	{
		cacheHashMap = new HashMap();
		// stops the earlier cleaner, if any
		if (cacheCleaner != null)
			cacheCleaner.interrupt();
		cacheCleaner = new CacheCleaner(this, DEFAUT_SLEEPING_TIME);
		// tells the JVM to exit when there are only demon threads
		cacheCleaner.setDaemon(true);
		logger=Logger.getLogger(this.getClass().getName());

		cacheCleaner.start();
	}

	/**
	 * Put an object in cache
	 * @param object Object to put in cache
	 */
	public static synchronized void putCache(Cacheable object)
	{
		if (logger.isDebugEnabled() && (object != null))
			logger.debug("putCache():" + object.toString());

		// A later put with the same identifier replaces the earlier entry.
		cacheHashMap.put(object.getIdentifier(), object);
	}

	/**
	 * Get an object from cache
	 * @param identifier  identifier of the object in cache
	 * @return  Object in cache (null if not in cache) 
	 */
	public static synchronized Cacheable getCache(Object identifier)
	{
		Cacheable object = null;

		if (identifier != null)
		{
			if (logger.isDebugEnabled())
				logger.debug("getCache():" + identifier.toString());

			// gets Cacheable from cache HashMap
			object = (Cacheable) cacheHashMap.get(identifier);

			// checks if object has expired
			if ((object != null) && (object.isExpired()))
			{
				// Expired entries are dropped on read, so callers never get one even between
				// cleaner passes.
				if (logger.isDebugEnabled() && object != null)
					logger.debug("getCache():Object " + object.toString() + " expired !");

				// removes the object from the cache
				cacheHashMap.remove(identifier);
				object = null;
			}
		}
		else
		{
			if (logger.isDebugEnabled())
				logger.debug("getCache():identifier null !");
		}

		if (logger.isDebugEnabled() && object != null)
			logger.debug("getCache():object returned from the cache - object=" + object.toString());

		if (logger.isDebugEnabled() && object == null)
			logger.debug("getCache():object not found in the cache");


		return object;
	}


	/**
	 * Clean the cache
	 */
	private static synchronized void cleanCache()
	{
		if (logger.isDebugEnabled())
			logger.debug("cleanCache()");

		// retrieves all keys of the cache
		Iterator keysIterator = cacheHashMap.keySet().iterator();

		// Expired keys are collected first and removed after the loop, because removing from the
		// HashMap while iterating its key set would throw ConcurrentModificationException.
		Vector entriesToRemoveVector = new Vector();

		// iterates through cache entries
		while ((keysIterator != null) && (keysIterator.hasNext()))
		{
			Object key = keysIterator.next();
			Cacheable value = (Cacheable) cacheHashMap.get(key);

			// if expired mark entry for removal
			if (value.isExpired())
			{
				entriesToRemoveVector.add(key);
				if (logger.isDebugEnabled())
					logger.debug("cleanCache():expired entry found - key=" + key.toString());
			}
		}

		// iterate through entries to remove
		Enumeration entriesToRemoveEnumeration = entriesToRemoveVector.elements();
		while (entriesToRemoveEnumeration.hasMoreElements())
		{
			Object key = entriesToRemoveEnumeration.nextElement();

			logger.debug("cleanCache():removing expired entry - key=" + key.toString());
			// removes expired entry
			cacheHashMap.remove(key);
		}

	}


	/**
	 * Internal class which is an daemon thread that cleans the cache every 'milliSecond-
	 * SleepingTime'
	 */
	private static class CacheCleaner extends Thread
	{
		/**
		 * time which the thread must sleep in milliSecond between two instances
		 */
		private int milliSecondSleepingTime;

		private final CacheManager cacheManager;

		/**
		 * Constructor
		 * @param milliSecondSleepingTime  time which the thread must sleep in milliSecond between two instances
		 */
		public CacheCleaner(CacheManager cacheManager, int milliSecondSleepingTime)
		{
			this.cacheManager=cacheManager;
			// A zero interval becomes 1000 ms, so the cleaner does not loop without pausing.
			if (milliSecondSleepingTime == 0)
				this.milliSecondSleepingTime = 1000;
			else
				this.milliSecondSleepingTime = milliSecondSleepingTime;
		}

		/**
		 * Cleans the cache, then sleeps, forever
		 */
		public void run()
		{
			// The loop ends when a newer CacheManager interrupts this cleaner; the daemon flag
			// lets the JVM exit anyway.
			while (true)
			{
				// cleanCache is static synchronized, so it takes the same class lock as putCache
				// and getCache and never interleaves with them.
				CacheManager.cleanCache();

				try
				{
					sleep(milliSecondSleepingTime);
				}
				catch (InterruptedException e)
				{
					// replaced by a newer cleaner
					return;
				}
			}
		}
	}

}
