package com.belvitro.artery.caching.config;

import com.belvitro.artery.caching.client.ClientConfig;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.cache.JCacheMetrics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.spi.CachingProvider;

import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.jsr107.Eh107Configuration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.jcache.JCacheCacheManager;

/**
 * A configurer of the Artery caching.
 * 
 * This configurer is used as follows:
 * <ol>
 * <li>Provide one implementation as a Spring bean; if there is none, a default one is used.</li>
 * <li>All available {@link CacheableComponent}-enabled components are scanned and resolved against the registered
 * {@link ClientConfig}.</li>
 * <li>A {@link CacheManager} is provided.</li>
 * <li>A {@link KeyGenerator} is provided.</li>
 * </ol>
 */
public interface ArteryCachingConfigurer {

    /**
     * Caching configuration defined by all the client side components that are intended to be cached.
     * 
     * This provides a client configuration for the caching. Defaults to no {@link ClientConfig}.
     * 
     * @return list of caching configurations defined by the client
     */
    default @NotNull List<ClientConfig> clientConfigs() {
        // No client configs by default.
        return new ArrayList<>();
    }

    /**
     * Cache manager provided by the client.
     * 
     * Defaults to an Ehcache-backed JCache manager with one cache per enabled cache configuration.
     * 
     * @param enabledCacheConfigs information of the enabled caches
     * @return cache manager to be used to create the target caches
     */
    default @NotNull CacheManager cacheManager(@NotNull List<EnabledCacheConfig> enabledCacheConfigs) {
        // Requires the Ehcache JSR-107 provider on the classpath; otherwise the lookup throws.
        CachingProvider provider = Caching.getCachingProvider("org.ehcache.jsr107.EhcacheCachingProvider");

        // Uses the provider's default manager. Creating a cache whose name already exists in it
        // throws, so this method cannot run twice with the same names.
        javax.cache.CacheManager cacheManager = provider.getCacheManager();
        enabledCacheConfigs.forEach(cacheConfig -> {
            // The heap is sized in KB, not by entry count. For example, capacityInKB 512 allows
            // 512 KB on heap. Entries expire ttlInSeconds after creation, however often they are
            // read.
            final CacheConfiguration<String, Object> cacheConfiguration = CacheConfigurationBuilder
                .newCacheConfigurationBuilder(String.class, Object.class, ResourcePoolsBuilder.newResourcePoolsBuilder().heap(cacheConfig.getCapacityInKB(), MemoryUnit.KB))
                .withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(cacheConfig.getTtlInSeconds())))
                .build();

            final Cache<String, Object> cache = cacheManager.createCache(cacheConfig.getCacheName(),
                Eh107Configuration.fromEhcacheCacheConfiguration(cacheConfiguration));

            // Metrics are bound per cache, and only when a registry is supplied.
            final MeterRegistry meterRegistry = meterRegistry();
            if (meterRegistry != null) {
                JCacheMetrics.monitor(meterRegistry, cache);
            }
        });

        // Wraps the JCache manager for Spring's cache abstraction.
        return new JCacheCacheManager(cacheManager);
    }

    /**
     * Key generator provided by the client.
     * 
     * Unless overridden, the key generator is {@link ArteryCacheKeyGenerator}.
     * 
     * @return key generator to be used
     */
    default @NotNull KeyGenerator keyGenerator() {
        return new ArteryCacheKeyGenerator();
    }

    /**
     * Meter registry provided by the client.
     * 
     * Defaults to no {@link MeterRegistry}, in which case no metrics are collected.
     * 
     * @return meter registry instance to be used to collect (cache) metrics
     */
    default @Nullable MeterRegistry meterRegistry() {
        return null;
    }
}
