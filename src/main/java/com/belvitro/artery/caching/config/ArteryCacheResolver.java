/*
 * Maps each cache operation to exactly one cache from the CacheManager, named from the target's
 * runtime class and the method. The lookup per name is memoized in resolutionCache, so the manager
 * is asked once per name.
 */
package com.belvitro.artery.caching.config;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.Validate;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.CacheOperationInvocationContext;
import org.springframework.cache.interceptor.CacheResolver;

/**
 * Resolves the cache for a given cache context.
 */
final class ArteryCacheResolver implements CacheResolver {

    private final CacheManager cacheManager;

    /**
     * It should be thread-safe as the cache resolution can potentially come from different cacheable methods.
     */
    private final ConcurrentMap<String, List<Cache>> resolutionCache = new ConcurrentHashMap<>();

    ArteryCacheResolver(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public Collection<? extends Cache> resolveCaches(CacheOperationInvocationContext<?> context) {
        String cacheName = CacheNameResolver.resolve(context.getTarget().getClass(), context.getMethod());

        // If the manager has no cache of that name, Validate.notNull throws a NullPointerException
        // and nothing is stored, so a later call tries the lookup again.
        return resolutionCache.computeIfAbsent(cacheName, cn -> {
            Cache foundCache = cacheManager.getCache(cn);
            Validate.notNull(foundCache);

            return List.of(foundCache);
        });
    }

}
