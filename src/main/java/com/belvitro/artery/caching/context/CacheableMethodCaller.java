package com.belvitro.artery.caching.context;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Use {@link #callInContext(Supplier, CacheableMethodContext)} to call a method with the given
 * {@link CacheableMethodContext} bound to the current thread.
 *
 * @see CacheableMethodContext#enforceCaching()
 */
public final class CacheableMethodCaller {

    /**
     * Context of the cacheable method call in progress in this thread.
     */
    static final ThreadLocal<CacheableMethodContext> cacheableMethodContext = new ThreadLocal<>();

    @Nullable
    public static <T> T callInContext(@NotNull final Supplier<T> method,
                                      @NotNull final CacheableMethodContext context) throws SkipCachingException {
        // A nested call on the same thread is rejected, so the outer call's context is never
        // overwritten.
        if (cacheableMethodContext.get() != null) {
            throw new IllegalStateException("The current cacheable method execution is still in progress!");
        }
        cacheableMethodContext.set(context);
        try {
            return method.get();
        } finally {
            // Runs even when the supplier throws, so a pooled thread never carries a stale context
            // into its next call.
            cacheableMethodContext.remove();
        }
    }
}
