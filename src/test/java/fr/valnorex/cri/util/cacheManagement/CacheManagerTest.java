/*
 * Exercises the static CacheManager: reading back by identifier, replacement under the same
 * identifier, null for unknown or null keys, and removal of expired entries both on read and by
 * the background cleaner. Before each test an appender is attached to the CacheManager logger, so
 * log events from any thread are collected. count() then filters them by thread and message, which
 * lets tests wait for and count cleaner passes. Every test constructs a CacheManager before using
 * its static methods.
 */
package fr.valnorex.cri.util.cacheManagement;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CacheManagerTest
{
	/**
	 * Cacheable of the test, expired when its flag is set
	 */
	static class Item implements Cacheable
	{
		private final Object identifier;
		/**
		 * Volatile because the test thread sets the flag while the cleaner thread may be the one
		 * calling isExpired().
		 */
		volatile boolean expired;

		Item(Object identifier)
		{
			this.identifier = identifier;
		}

		public boolean isExpired()
		{
			return expired;
		}

		public Object getIdentifier()
		{
			return identifier;
		}
	}

	/**
	 * Shared between whichever thread logs and the test thread, so every read and write locks on
	 * the list itself.
	 */
	private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

	private final AppenderSkeleton appender = new AppenderSkeleton()
	{
		protected void append(LoggingEvent event)
		{
			// the thread name is read lazily, so it is fixed here, on the logging thread
			event.getThreadName();
			synchronized (events)
			{
				events.add(event);
			}
		}

		public void close()
		{
		}

		public boolean requiresLayout()
		{
			return false;
		}
	};

	private final Logger logger = Logger.getLogger(CacheManager.class.getName());

	@Before
	public void addAppender()
	{
		logger.addAppender(appender);
	}

	@After
	public void removeAppender()
	{
		logger.removeAppender(appender);
	}

	/**
	 * A null threadName matches events from any thread; the message must equal the rendered
	 * message exactly.
	 */
	private int count(String threadName, String message)
	{
		int count = 0;
		synchronized (events)
		{
			for (LoggingEvent event : events)
				if ((threadName == null || threadName.equals(event.getThreadName()))
						&& message.equals(event.getRenderedMessage()))
					count++;
		}
		return count;
	}

	@Test
	public void putThenGetAndSameIdentifierReplaces()
	{
		new CacheManager();
		Item first = new Item("key");
		CacheManager.putCache(first);
		assertSame(first, CacheManager.getCache("key"));

		Item second = new Item("key");
		CacheManager.putCache(second);
		assertSame(second, CacheManager.getCache("key"));
	}

	@Test
	public void unknownAndNullIdentifierGiveNull()
	{
		new CacheManager();
		CacheManager.putCache(new Item("key"));
		assertNull(CacheManager.getCache("other"));
		assertNull(CacheManager.getCache(null));
	}

	@Test
	public void expiredEntryIsRemovedOnRead()
	{
		new CacheManager();
		Item item = new Item("old");
		CacheManager.putCache(item);
		item.expired = true;
		assertNull(CacheManager.getCache("old"));

		// removed, not only hidden: it stays gone once no longer expired
		item.expired = false;
		assertNull(CacheManager.getCache("old"));
	}

	@Test
	public void cleanerRemovesExpiredEntryWithoutRead() throws InterruptedException
	{
		new CacheManager(100);
		Item item = new Item("gone");
		item.expired = true;
		CacheManager.putCache(item);

		// Polls every 20 ms for up to 3 s instead of sleeping a fixed time, so a slow cleaner
		// start does not fail the test early.
		long deadline = System.currentTimeMillis() + 3000;
		while (count(null, "cleanCache():removing expired entry - key=gone") == 0
				&& System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertEquals(1, count(null, "cleanCache():removing expired entry - key=gone"));

		// removed, not only logged: it stays gone once no longer expired
		item.expired = false;
		assertNull(CacheManager.getCache("gone"));
	}

	@Test
	public void zeroIntervalBecomesOneSecond() throws InterruptedException
	{
		// Diffing live threads before and after construction isolates the one thread the
		// constructor started, whose name later filters the pass messages.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		new CacheManager(0);
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		assertEquals(1, started.size());

		// passes at about 0, 1000 and 2000 ms
		Thread.sleep(2500);
		int passes = count(started.iterator().next().getName(), "cleanCache()");
		// Allows 2 to 4 passes rather than exactly 3, to absorb scheduling jitter around the 2500
		// ms sleep.
		assertTrue("passes: " + passes, passes >= 2 && passes <= 4);
	}
}
