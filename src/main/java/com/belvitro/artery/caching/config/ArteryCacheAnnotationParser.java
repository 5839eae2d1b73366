/*
 * Turns each method that carries CacheableMethod into one Spring cacheable operation whose only
 * cache is the name built by CacheNameResolver. Spring's annotation operation source first asks
 * isCandidateClass, which excludes classes lacking CacheableComponent, and then parses each
 * method.
 */
package com.belvitro.artery.caching.config;

import com.belvitro.artery.caching.CacheableComponent;
import com.belvitro.artery.caching.CacheableMethod;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.cache.annotation.CacheAnnotationParser;
import org.springframework.cache.interceptor.CacheOperation;
import org.springframework.cache.interceptor.CacheableOperation;

/**
 * Parser that is able to recognise cacheable methods.
 */
final class ArteryCacheAnnotationParser implements CacheAnnotationParser {


    @Override
    public boolean isCandidateClass(@NotNull Class<?> targetClass) {
        return targetClass.getAnnotation(CacheableComponent.class) != null;
    }

    @Override
    public @Nullable Collection<CacheOperation> parseCacheAnnotations(@NotNull Class<?> type) {
        // Class-level annotations yield no operations, so only method annotations count.
        return null;
    }

    @Override
    public @Nullable Collection<CacheOperation> parseCacheAnnotations(@NotNull Method method) {
        if (method.getAnnotation(CacheableMethod.class) != null) {
            String cacheName = CacheNameResolver.resolve(method.getDeclaringClass(), method);

            CacheableOperation.Builder builder = new CacheableOperation.Builder();
            builder.setName("CacheableMethod#" + cacheName);
            // This is the same name that ArteryCacheResolver derives, so both point at one cache
            // per component and method; for example, component "orders" and method "byId" give
            // "orders#byId".
            builder.setCacheNames(cacheName);

            return List.of(builder.build());
        }

        return null;
    }
}
