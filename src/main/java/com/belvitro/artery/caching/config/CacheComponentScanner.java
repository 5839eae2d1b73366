package com.belvitro.artery.caching.config;

import com.belvitro.artery.caching.CacheableComponent;
import com.belvitro.artery.caching.CacheableMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Cache component scanner to provide information about the caches.
 * 
 * The method {@link #scan} scans and returns information about the cache elements that can be obtained from the bean factory.
 * In order to get only the cacheable components, the target classes of the beans are resolved with
 * {@link AopUtils#getTargetClass(Object)} and checked for the {@link CacheableComponent} annotation.
 */
final class CacheComponentScanner {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ListableBeanFactory listableBeanFactory;
    private final EnabledCacheConfigResolver enabledCacheConfigResolver;

    CacheComponentScanner(@NotNull ListableBeanFactory listableBeanFactory,
                          @NotNull EnabledCacheConfigResolver enabledCacheConfigResolver) {
        this.listableBeanFactory = listableBeanFactory;
        this.enabledCacheConfigResolver = enabledCacheConfigResolver;
    }

    /**
     * Scans for caching information in the bean factory: only {@link CacheableComponent}s are taken into account.
     * 
     * @return list of the enabled caches
     */
    List<EnabledCacheConfig> scan() {
        Map<String, Object> cacheableComponents = listableBeanFactory.getBeansWithAnnotation(CacheableComponent.class);
        ArrayList<EnabledCacheConfig> caches = new ArrayList<>();

        HashSet<String> cacheableComponentNames = new HashSet<>();
        HashSet<String> cacheNames = new HashSet<>();

        // Beans may be AOP proxies, so the annotation is checked on the target class.
        cacheableComponents.values().stream()
                .map(AopUtils::getTargetClass)
                .filter(clazz -> clazz.getAnnotation(CacheableComponent.class) != null)
                .forEach(cacheableComponentClass -> {

                    String cacheableComponentName = cacheableComponentClass.getAnnotation(CacheableComponent.class).value();
                    // Component names must be unique across beans. Two beans of the same annotated
                    // class also collide.
                    if (cacheableComponentNames.contains(cacheableComponentName)) {
                        throw new IllegalStateException(String.format("Cacheable component wth name '%s' already resolved! Duplicate names not allowed!", cacheableComponentName));
                    }

                    cacheableComponentNames.add(cacheableComponentName);

                    // getMethods covers public methods only, including inherited ones.
                    for (Method cacheableComponentMethod : cacheableComponentClass.getMethods()) {
                        // Only annotations present on the resolved method itself are seen here.
                        CacheableMethod cacheableMethod = cacheableComponentMethod.getAnnotation(CacheableMethod.class);
                        if (cacheableMethod != null) {
                            // An empty result means the method's cache is disabled, and it is
                            // skipped.
                            enabledCacheConfigResolver.resolve(cacheableComponentClass, cacheableComponentMethod)
                                    .ifPresent(enabledCacheConfig -> {
                                        // Cache names must be unique. For example, two overloads
                                        // sharing one CacheableMethod name, both enabled, abort
                                        // the scan.
                                        if (cacheNames.contains(enabledCacheConfig.getCacheName())) {
                                            throw new IllegalStateException(String.format("Cache wth name '%s' already resolved! Duplicate names not allowed!", enabledCacheConfig.getCacheName()));
                                        }

                                        caches.add(enabledCacheConfig);
                                        cacheNames.add(enabledCacheConfig.getCacheName());

                                        logger.info("Resolved cache: {}", enabledCacheConfig);
                                    });
                        }
                    }
                });

        // The returned list is immutable.
        return List.copyOf(caches);
    }
}
