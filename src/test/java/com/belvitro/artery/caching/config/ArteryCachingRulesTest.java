/*
 * Checks, without starting a Spring context, the rules the jobs rely on: ClientConfig validation,
 * the text of keys from ArteryCacheKeyGenerator, and how CacheableMethodCaller binds a
 * CacheableMethodContext to CacheableMethodContextHolder. Methods are looked up by reflection and
 * passed to the generator directly.
 */
package com.belvitro.artery.caching.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvitro.artery.caching.CacheKeyComponent;
import com.belvitro.artery.caching.CacheableMethod;
import com.belvitro.artery.caching.client.ClientConfig;
import com.belvitro.artery.caching.context.CacheableMethodCaller;
import com.belvitro.artery.caching.context.CacheableMethodContext;
import com.belvitro.artery.caching.context.CacheableMethodContextHolder;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * The rules that the jobs rest on, each group through the class that holds it.
 */
class ArteryCachingRulesTest {

    @Test
    void clientConfigRejectsInvalidValues() {
        // Blank component or method names are refused. A capacity or TTL on a component-wide entry
        // (null method) is refused, and so are a zero capacity and a negative TTL on a method
        // entry.
        assertThrows(IllegalArgumentException.class, () -> new ClientConfig(" ", "m", true, null, null));
        assertThrows(IllegalArgumentException.class, () -> new ClientConfig("c", " ", true, null, null));
        assertThrows(IllegalArgumentException.class, () -> new ClientConfig("c", null, true, 1, null));
        assertThrows(IllegalArgumentException.class, () -> new ClientConfig("c", null, true, null, 1L));
        assertThrows(IllegalArgumentException.class, () -> new ClientConfig("c", "m", true, 0, null));
        assertThrows(IllegalArgumentException.class, () -> new ClientConfig("c", "m", true, null, -1L));
    }

    static class Keyed {
        /**
         * No extendedKey is given here, so only the marked arguments and the extra info go into
         * the key. plain sets it to false.
         */
        @CacheableMethod(name = "extended", capacityInKB = 1, ttlInSeconds = 1)
        public void extended(@CacheKeyComponent String id, String ignored, @CacheKeyComponent Object nothing) {
        }

        @CacheableMethod(name = "plain", capacityInKB = 1, ttlInSeconds = 1, extendedKey = false)
        public void plain(String id, Object nothing) {
        }
    }

    @Test
    void keyGeneratorWritesMarkedArgumentsNullAndExtraKeyInfo() throws Exception {
        Method extended = Keyed.class.getMethod("extended", String.class, String.class, Object.class);
        Method plain = Keyed.class.getMethod("plain", String.class, Object.class);
        ArteryCacheKeyGenerator tenant = new ArteryCacheKeyGenerator() {
            @Override
            protected String extraKeyInfo() {
                return "t1";
            }
        };

        // Only the marked "a" and null join the key, and null is written as "null". "b" is
        // dropped, and the base generator adds no extra info.
        assertEquals("key#a#null", new ArteryCacheKeyGenerator().generate(null, extended, "a", "b", null));
        // The extra info goes right after the prefix, ahead of the arguments.
        assertEquals("key#t1#a#null", tenant.generate(null, extended, "a", "b", null));
        // With extendedKey false, every argument is used and the extra info is left out, even
        // though this generator has some.
        assertEquals("key#a#null", tenant.generate(null, plain, "a", null));

        ArteryCacheKeyGenerator generator = new ArteryCacheKeyGenerator();
        // A separator inside a value does not make two argument lists collide, and null stays
        // distinct from the string "null".
        assertNotEquals(generator.generate(null, plain, "a#b", "c"), generator.generate(null, plain, "a", "b#c"));
        assertNotEquals(generator.generate(null, plain, "a", null), generator.generate(null, plain, "a", "null"));
    }

    @Test
    void callerBindsOneContextAndClearsIt() {
        CacheableMethodContext context = new CacheableMethodContext(false, "c#m");
        // Inside the call, the holder returns exactly the context that was bound.
        assertTrue(CacheableMethodCaller.callInContext(() -> CacheableMethodContextHolder.get().orElseThrow() == context, context));

        // A nested call while a context is bound throws.
        assertThrows(IllegalStateException.class, () -> CacheableMethodCaller.callInContext(
                () -> CacheableMethodCaller.callInContext(() -> "inner", context), context));
        // The holder is cleared even after the outer call fails.
        assertFalse(CacheableMethodContextHolder.get().isPresent());
        // Outside any context, the skip request returns without throwing.
        CacheableMethodContextHolder.skipCachingIfNotEnforced();
    }
}
