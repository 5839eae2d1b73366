/*
 * Decides whether a cacheable method gets a cache and with which settings. It reads the
 * class-level and method-level annotations and asks the client config resolver for an override
 * keyed by the component value and the method name. When no client config exists, it falls back to
 * the method annotation defaults. An empty result means caching stays off for that method.
 */
package com.belvitro.artery.caching.config;

import com.belvitro.artery.caching.CacheableComponent;
import com.belvitro.artery.caching.CacheableMethod;
import com.belvitro.artery.caching.client.ClientConfigResolver;

import java.lang.reflect.Method;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

class EnabledCacheConfigResolver {

    private final ClientConfigResolver clientConfigResolver;

    EnabledCacheConfigResolver(ClientConfigResolver clientConfigResolver) {
        this.clientConfigResolver = clientConfigResolver;
    }

    Optional<EnabledCacheConfig> resolve(@NotNull final Class<?> targetClass,
                                         @NotNull final Method method) {
        // Both annotations are used without null checks, so the target class and method must carry
        // them, or a NullPointerException follows.
        final var componentAnnotation = targetClass.getAnnotation(CacheableComponent.class);
        final var methodAnnotation = method.getAnnotation(CacheableMethod.class);
        return clientConfigResolver.resolve(componentAnnotation.value(), methodAnnotation.name())
                .map(clientConfig -> {
                    // A client config that disables caching wins over enabledByDefault, because
                    // its empty Optional is kept by map and orElseGet is then skipped.
                    if (clientConfig.enabled()) {
                        // Each setting the client leaves absent falls back to the annotation
                        // value; for example, a client ttl of 60 with no capacity gives the
                        // annotation capacity and a ttl of 60.
                        return Optional.of(new EnabledCacheConfig(
                                CacheNameResolver.resolve(targetClass, method),
                                clientConfig.capacityInKB().orElse(methodAnnotation.capacityInKB()),
                                clientConfig.ttlInSeconds().orElse(methodAnnotation.ttlInSeconds())
                        ));
                    } else {
                        return Optional.<EnabledCacheConfig>empty();
                    }
                }).orElseGet(() -> { // default values from @CacheableMethod
                    // This branch is reached only when the client resolver returned no config at
                    // all.
                    if (methodAnnotation.enabledByDefault()) {
                        return Optional.of(new EnabledCacheConfig(
                                CacheNameResolver.resolve(targetClass, method),
                                methodAnnotation.capacityInKB(),
                                methodAnnotation.ttlInSeconds()
                        ));
                    } else {
                        return Optional.empty();
                    }
                });
    }
}
