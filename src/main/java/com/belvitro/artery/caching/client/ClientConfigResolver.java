package com.belvitro.artery.caching.client;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

/**
 * Resolver for configurations provided from the client side for a particular {@link CacheableComponent}.
 */
public final class ClientConfigResolver {

    private final List<ClientConfig> configs;

    public ClientConfigResolver(@NotNull List<ClientConfig> configs) {
        // Validation runs on the caller's list, before it is copied.
        validateConfigs(configs);

        // Immutable copy, so later changes to the caller's list cannot bypass the duplicate check.
        this.configs = List.copyOf(configs);
    }

    private void validateConfigs(@NotNull List<ClientConfig> configs) {
        configs.forEach(config -> {
            String fullName = fullName(config);
            // Every config is compared with every other one. Two configs with the same component
            // and method name, or two component-wide configs for one component, abort
            // construction.
            findConfig(configs, c -> c != config && fullName(c).equals(fullName)).ifPresent(c -> {
                throw new IllegalArgumentException(String.format("Duplicate caching configuration detected for '%s'", fullName));
            });
        });
    }

    private String fullName(@NotNull ClientConfig clientConfig) {
        // A component-wide config gets the text "null" as its method part, e.g. "orders#null".
        return clientConfig.componentName() + "#" + clientConfig.methodName().orElse("null");
    }

    private Optional<ClientConfig> findConfig(@NotNull List<ClientConfig> configs, @NotNull Predicate<ClientConfig> predicate) {
        return configs.stream().filter(predicate).findFirst();
    }

    /**
     * Resolves a configuration given a {@link CacheableComponent} name and a {@link CacheableMethod} name.
     * 
     * It either resolves a configuration provided exactly for the pair of component and method names or, if that does not
     * exist, it resolves the configuration for the component.
     * 
     * @param componentName name of the {@link CacheableComponent}
     * @param methodName    name of the {@link CacheableMethod}
     * @return optional configuration that is resolved by those parameters
     */
    public Optional<ClientConfig> resolve(@NotNull String componentName, @NotNull String methodName) {
        Validate.notBlank(componentName);
        Validate.notBlank(methodName);

        // An exact component and method match wins. The component-wide config is used only when no
        // method config exists, and the result is empty when neither exists.
        return Optional.ofNullable(findForMethod(componentName, methodName).orElseGet(() -> findForComponent(componentName).orElse(null)));
    }

    private Optional<ClientConfig> findForMethod(@NotNull String componentName, @NotNull String methodName) {
        // Component-wide configs never match here because their method name is empty.
        return findConfig(configs, c -> componentName.equals(c.componentName()) && c.methodName().map(methodName::equals).orElse(false));
    }

    private Optional<ClientConfig> findForComponent(@NotNull String componentName) {
        return findConfig(configs, c -> componentName.equals(c.componentName()) && !c.methodName().isPresent());
    }
}
