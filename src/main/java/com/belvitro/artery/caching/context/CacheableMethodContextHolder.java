/*
 * Read side of the thread-bound context that CacheableMethodCaller sets: get exposes it while a
 * call is in progress on this thread.
 */
package com.belvitro.artery.caching.context;

import java.util.Optional;

public final class CacheableMethodContextHolder {

    public static Optional<CacheableMethodContext> get() {
        return Optional.ofNullable(CacheableMethodCaller.cacheableMethodContext.get());
    }

    /**
     * Throws {@link SkipCachingException} if called in context with caching not enforced.
     */
    public static void skipCachingIfNotEnforced() {
        get().ifPresent(ctx -> {
            // Outside any context, nothing is thrown.
            if (!ctx.enforceCaching()) {
                throw new SkipCachingException(ctx.uniqueMethodIdentifier());
            }
        });
    }
}
