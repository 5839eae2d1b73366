package com.belvitro.artery.caching.context;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable per-call settings. Code running inside callInContext on the same thread reads them
 * through CacheableMethodContextHolder.
 */
public final class CacheableMethodContext {

    private final boolean enforceCaching;
    private final String uniqueMethodIdentifier;

    /**
     * @param enforceCaching           Indicates if caching is enforced in this context.
     *                                 If not, {@link CacheableMethodContextHolder#skipCachingIfNotEnforced()}
     *                                 throws {@link SkipCachingException}.
     * @param uniqueMethodIdentifier   The unique identifier of caching method. It's included in the exception message.
     */
    public CacheableMethodContext(final boolean enforceCaching,
                                  @NotNull final String uniqueMethodIdentifier) {
        this.enforceCaching = enforceCaching;
        this.uniqueMethodIdentifier = uniqueMethodIdentifier;
    }

    public boolean enforceCaching() {
        return enforceCaching;
    }

    @NotNull
    public String uniqueMethodIdentifier() {
        return uniqueMethodIdentifier;
    }
}
