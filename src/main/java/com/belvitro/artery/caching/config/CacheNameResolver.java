package com.belvitro.artery.caching.config;

import com.belvitro.artery.caching.CacheableComponent;
import com.belvitro.artery.caching.CacheableMethod;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

/**
 * Resolver of the cache name.
 * 
 * The cache name is created by the Artery component name, the {@link CacheableComponent#value()}, and the Artery method name,
 * i.e. the {@link CacheableMethod#name()}.
 */
final class CacheNameResolver {

    /**
     * Both annotations must be present, because neither lookup is checked for null. For example,
     * component "orders" and method "retrieve" give "orders#retrieve".
     */
    static String resolve(@NotNull Class<?> targetClass, @NotNull Method method) {
        CacheableComponent cacheableComponent = targetClass.getAnnotation(CacheableComponent.class);
        CacheableMethod cacheableMethod = method.getAnnotation(CacheableMethod.class);

        return cacheableComponent.value() + "#" + cacheableMethod.name();
    }
}
