// Stand-in for the maker's persistence framework (holder of the cache); no registry serves it.
package com.adventnet.persistence.cache;

/** The cache the program uses; DataAccess tells it the tables each write touched. */
public class CacheManager {
    private static volatile CacheRepository repository = new CacheRepositoryImpl();

    private CacheManager() {
    }

    public static CacheRepository getCacheRepository() {
        return repository;
    }

    public static void setCacheRepository(CacheRepository cacheRepository) {
        repository = cacheRepository;
    }
}
