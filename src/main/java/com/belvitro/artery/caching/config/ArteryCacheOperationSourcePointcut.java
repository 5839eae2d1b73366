package com.belvitro.artery.caching.config;

import com.belvitro.artery.caching.CacheableComponent;
import com.belvitro.artery.caching.CacheableMethod;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.springframework.aop.support.StaticMethodMatcherPointcut;

/**
 * Custom overload of the {@link ClassFilter} and {@link MethodMatcher} in order to provide simple filters to the extension
 * of the {@link StaticMethodMatcherPointcut}.
 */
final class ArteryCacheOperationSourcePointcut extends StaticMethodMatcherPointcut {

    ArteryCacheOperationSourcePointcut() {
        super();
        // The class filter rejects classes without CacheableComponent before any method is
        // examined.
        setClassFilter(clazz -> clazz.getAnnotation(CacheableComponent.class) != null);
    }

    @Override
    public boolean matches(@NotNull Method method, @NotNull Class<?> targetClass) {
        // Both annotations are required: CacheableComponent on the target class and
        // CacheableMethod on the method.
        return targetClass.getAnnotation(CacheableComponent.class) != null && method.getAnnotation(CacheableMethod.class) != null;
    }

}
