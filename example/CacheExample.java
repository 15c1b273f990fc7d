import org.apache.log4j.BasicConfigurator;

import fr.valnorex.cri.util.cacheManagement.CacheManager;
import fr.valnorex.cri.util.cacheManagement.Cacheable;

/**
 * Example of a caller : puts two items, one short-lived, and reads them back
 */
public class CacheExample
{
	/**
	 * An item which expires at a given time
	 */
	static class Item implements Cacheable
	{
		private final String name;
		private final long expiresAt;

		Item(String name, long lifeMillis)
		{
			this.name = name;
			this.expiresAt = System.currentTimeMillis() + lifeMillis;
		}

		public boolean isExpired()
		{
			return System.currentTimeMillis() >= expiresAt;
		}

		public Object getIdentifier()
		{
			return name;
		}

		public String toString()
		{
			return "Item(" + name + ")";
		}
	}

	public static void main(String[] args) throws InterruptedException
	{
		// the caller configures log4j itself
		BasicConfigurator.configure();

		// cleaner every 200 ms
		new CacheManager(200);
		CacheManager.putCache(new Item("short", 300));
		CacheManager.putCache(new Item("long", 60000));

		System.out.println("short: " + CacheManager.getCache("short"));
		System.out.println("long: " + CacheManager.getCache("long"));
		System.out.println("unknown: " + CacheManager.getCache("unknown"));

		// past the short life and a cleaner pass
		Thread.sleep(800);
		System.out.println("after 800 ms, short: " + CacheManager.getCache("short"));
		System.out.println("after 800 ms, long: " + CacheManager.getCache("long"));
	}
}
