package fr.valnorex.cri.util.cacheManagement;

/**
 * An object that can be put in the cache; callers implement it
 */
public interface Cacheable
{
	/**
	 * @return true once the object must leave the cache
	 */
	public boolean isExpired();

	/**
	 * @return key of the object in the cache
	 */
	public Object getIdentifier();
}
