package com.belvitro.artery.caching.config;

import com.belvitro.artery.caching.CacheKeyComponent;
import com.belvitro.artery.caching.CacheableMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.cache.interceptor.KeyGenerator;

/**
 * Generator for the cache keys.
 * 
 * This generator appends the {@link #extraKeyInfo} (none by default) to the key prefix in case the
 * {@link CacheableMethod} enables the {@link CacheableMethod#extendedKey()} functionality.
 * 
 * In case there is any argument annotated with {@link CacheKeyComponent} then only the annotated method arguments are
 * taken into account for the generation of the cache key.
 */
public class ArteryCacheKeyGenerator implements KeyGenerator {

    @Override
    public Object generate(Object target, Method method, Object... params) {
        // The method must carry CacheableMethod. The pointcut only matches such methods.
        CacheableMethod cacheableMethod = method.getAnnotation(CacheableMethod.class);
        // Every key starts with "key". For example, arguments ("x", 3) with no marker and no extra
        // info give "key#x#3".
        StringBuilder keyBuilder = new StringBuilder("key");
        String extraKeyInfo = extraKeyInfo();
        // Extra info is appended only when the method allows extended keys (the default) and a
        // subclass returns non-blank text.
        if (cacheableMethod.extendedKey() && !StringUtils.isBlank(extraKeyInfo)) {
            keyBuilder.append("#").append(extraKeyInfo);
        }

        Annotation[][] annotations = method.getParameterAnnotations();
        boolean explicitCacheKey = false;
        boolean[] markedKeyParams = new boolean[params.length];
        for (int i = 0; i < annotations.length; i++) {
            boolean hasKeyMarker = hasKeyMarker(annotations[i]);
            markedKeyParams[i] = hasKeyMarker;
            explicitCacheKey = explicitCacheKey || hasKeyMarker;
        }

        for (int i = 0; i < params.length; i++) {
            // Once any parameter is marked, the unmarked ones are left out. For
            // retrieve(@CacheKeyComponent "P1", "A") the key is "key#P1".
            if (!explicitCacheKey || markedKeyParams[i]) {
                // A null argument is written as the text "null". In any other argument "\" and "#" are
                // escaped and the text "null" becomes "\null", so different arguments give different keys.
                String param = params[i] == null ? null
                        : StringUtils.replaceEach(params[i].toString(), new String[] {"\\", "#"}, new String[] {"\\\\", "\\#"});
                keyBuilder.append("#").append(param == null ? "null" : "null".equals(param) ? "\\null" : param);
            }
        }

        return keyBuilder.toString();
    }

    /**
     * Hook for subclasses to add extra key information; null or blank adds nothing.
     */
    protected @Nullable String extraKeyInfo() {
        return null;
    }

    private boolean hasKeyMarker(Annotation[] paramAnnotations) {
        boolean hasKeyMarker = false;
        for (Annotation annotation : paramAnnotations) {
            // Stops at the first match; otherwise a later annotation would overwrite the result.
            hasKeyMarker = CacheKeyComponent.class.equals(annotation.annotationType());
            if (hasKeyMarker) {
                break;
            }
        }
        return hasKeyMarker;
    }
}
