package com.belvitro.artery.caching.client;

import java.util.Optional;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the configuration of the {@link CacheableComponent} as defined by a client.
 * 
 * It is allowed to configure a {@link ClientConfig} for a particular method in a {@link CacheableComponent} or for the
 * component itself.
 * 
 * It is not allowed to provide {@link #capacityInKB()} and/or {@link #ttlInSeconds} if {@link #methodName} is missing.
 * 
 * It allows to override method's configuration (in {@link CacheableMethod}) while component's configuration can be used
 * if none is provided for the corresponding method.
 */
public final class ClientConfig {

    private final String componentName;
    private final Optional<String> methodName;
    private final boolean enabled;
    private final Optional<Integer> capacityInKB;
    private final Optional<Long> ttlInSeconds;

    /**
     * Creates a new client configuration object.
     * 
     * @param componentName    name of the resolving {@link CacheableComponent}
     * @param methodName       optional name of the resolving {@link CacheableMethod} within the component
     * @param enabled          whether the configuration (or the whole component) is enabled
     * @param capacityInKB     optional capacity of the resolving {@link CacheableMethod}
     * @param ttlInSeconds     optional time to live of the resolving {@link CacheableMethod}
     */
    public ClientConfig(@NotNull String componentName, @Nullable String methodName, boolean enabled,
            @Nullable Integer capacityInKB, @Nullable Long ttlInSeconds) {
        // Both blank and null component names are rejected up front, so every config belongs to a
        // named component.
        Validate.notBlank(componentName, "Parameter 'componentName' can not be blank!");
        // A null method name means the config applies to the whole component. A given name may not
        // be blank, so an empty string cannot stand in for "whole component".
        if (methodName != null) {
            Validate.notBlank(methodName, "Parameter 'methodName' can not be blank if provided!");
        }
        // Capacity and TTL only make sense for a single method. A component-wide config carries
        // just the enabled flag.
        if (methodName == null && (capacityInKB != null || ttlInSeconds != null)) {
            throw new IllegalArgumentException("Parameters 'capacityInKB' and 'ttlInSeconds' are not applicable, if 'methodName' is missing!");
        }
        // Zero or negative capacity is rejected. Null means the value from the method's
        // CacheableMethod annotation is kept.
        if (capacityInKB != null && capacityInKB <= 0) {
            throw new IllegalArgumentException("Parameter 'capacityInKB' must be a positive integer value if provided!");
        }
        // Zero or negative TTL is rejected as well. Null again defers to the annotation.
        if (ttlInSeconds != null && ttlInSeconds <= 0) {
            throw new IllegalArgumentException("Parameter 'ttlInSeconds' must be a positive integer value if provided!");
        }

        this.componentName = componentName;
        // Nulls are wrapped here, so the getters never return null, only empty Optionals.
        this.methodName = Optional.ofNullable(methodName);
        this.enabled = enabled;
        this.capacityInKB = Optional.ofNullable(capacityInKB);
        this.ttlInSeconds = Optional.ofNullable(ttlInSeconds);
    }

    /**
     * Name of the {@link CacheableComponent} for which this configuration applies.
     * 
     * @return name of the {@link CacheableComponent}
     */
    public @NotNull String componentName() {
        return componentName;
    }

    /**
     * Optional name of the {@link CacheableMethod} for which this configuration is applied.
     * 
     * In case an empty value is returned, this configuration is applied to the whole component.
     * 
     * @return name of the {@link CacheableMethod}
     */
    public @NotNull Optional<String> methodName() {
        return methodName;
    }

    /**
     * Defines whether this configuration is enabled or not.
     * 
     * @return whether this configuration is enabled or not
     */
    public boolean enabled() {
        return enabled;
    }

    /**
     * Optional capacity for the corresponding {@link CacheableMethod}.
     * 
     * @return optional capacity for the {@link CacheableMethod}
     */
    public @NotNull Optional<Integer> capacityInKB() {
        return capacityInKB;
    }

    /**
     * Optional time to live for the corresponding {@link CacheableMethod}.
     * 
     * @return optional time to live for the {@link CacheableMethod}
     */
    public @NotNull Optional<Long> ttlInSeconds() {
        return ttlInSeconds;
    }
}
