/*
 * Wraps every call of a cacheable method. If the name component#method is not among the enabled
 * cache names, the call goes straight to the target; otherwise Spring's caching logic runs inside
 * a CacheableMethodContext that carries the method's enforceCaching flag and the cache name.
 * setEnabledCacheConfigs must run exactly once before any invoke: invoke throws until then, and a
 * second setup call throws. Failures of the real call travel through the caching logic wrapped in
 * ThrowableWrapper and are unwrapped here.
 */
package com.belvitro.artery.caching.config;

import com.belvitro.artery.caching.CacheableMethod;
import com.belvitro.artery.caching.context.CacheableMethodCaller;
import com.belvitro.artery.caching.context.CacheableMethodContext;
import com.belvitro.artery.caching.context.SkipCachingException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.aopalliance.intercept.MethodInvocation;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.interceptor.CacheInterceptor;
import org.springframework.cache.interceptor.CacheOperationInvoker;
import org.springframework.lang.Nullable;

/**
 * Interceptor that intercepts the execution of the cacheable methods if needs to.
 * 
 * Calls to methods whose cache is not enabled fall back to the original call; a {@link SkipCachingException}
 * raised during the cacheable call also falls back to the original call.
 */
final class ArteryCacheInterceptor extends CacheInterceptor {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Null means not configured yet; it is filled once by setEnabledCacheConfigs and then only
     * read by invoke.
     */
    private Set<String> enabledCacheNames = null;

    @Override
    public @Nullable Object invoke(@NotNull MethodInvocation invocation) throws Throwable {

        if (enabledCacheNames == null) {
            throw new IllegalStateException("Artery caching has not been configured yet!");
        }

        try {
            CacheableMethod methodAnnotation = invocation.getMethod().getAnnotation(CacheableMethod.class);
            // The name uses the runtime class of the target, as ArteryCacheResolver does, so both
            // resolve the same cache.
            String cacheName = CacheNameResolver.resolve(invocation.getThis().getClass(), invocation.getMethod());
            if (!enabledCacheNames.contains(cacheName)) {
                logger.trace("'{}' cache not enabled! Falling back to the original call!", cacheName);

                return invocation.proceed();
            }

            // The context hands the enforceCaching flag and the cache name to
            // CacheableMethodCaller for the duration of the cached execution.
            return CacheableMethodCaller.callInContext(() -> invokeCacheable(invocation), new CacheableMethodContext(methodAnnotation.enforceCaching(), cacheName));

        } catch (CacheOperationInvoker.ThrowableWrapper th) {
            // A SkipCachingException raised on the cached path makes the method run once more
            // directly, without caching.
            if (th.getOriginal() instanceof SkipCachingException) {
                logger.warn(th.getOriginal().getMessage());

                return invocation.proceed();
            }

            // Any other wrapped failure is rethrown as the method's own exception, so callers
            // never see the wrapper.
            throw th.getOriginal();
        }

    }

    // Exceptions thrown by the original call are wrapped so that they pass through the caching logic
    private Object invokeCacheable(MethodInvocation invocation) {
        return execute(() -> {
            try {
                return invocation.proceed();
            } catch (Throwable ex) {
                throw new CacheOperationInvoker.ThrowableWrapper(ex);
            }
        }, invocation.getThis(), invocation.getMethod(), invocation.getArguments());
    }

    /**
     * Only the names are kept, so repeated names collapse into one set entry.
     */
    void setEnabledCacheConfigs(@NotNull List<EnabledCacheConfig> enabledCacheConfigs) {
        if (enabledCacheNames != null) {
            throw new IllegalStateException("Enabled cache configs have been already provided!");
        }

        this.enabledCacheNames = enabledCacheConfigs.stream()
                .map(EnabledCacheConfig::getCacheName)
                .collect(Collectors.toSet());
    }
}
