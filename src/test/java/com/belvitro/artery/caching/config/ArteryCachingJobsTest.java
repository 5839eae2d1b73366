/*
 * Drives the caching library end to end. Each test builds a Spring context from Host, the given
 * component classes and an optional configurer, then calls the proxied component and checks its
 * answers against Counter's run count. A count that does not rise across two calls shows a cache
 * hit, and a rise shows that the body ran. Startup failures are checked by expecting refresh to
 * throw, and the message or root cause is then compared.
 */
package com.belvitro.artery.caching.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvitro.artery.caching.CacheKeyComponent;
import com.belvitro.artery.caching.CacheableComponent;
import com.belvitro.artery.caching.CacheableMethod;
import com.belvitro.artery.caching.client.ClientConfig;
import com.belvitro.artery.caching.context.CacheableMethodContextHolder;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * One test per job, each through a Spring context as an application joins the library. The JCache default
 * manager is shared by the JVM, so every context caches under its own component names.
 */
class ArteryCachingJobsTest {

    /**
     * The smallest application setup: class-based proxies let the concrete Job classes be fetched
     * by type and still be intercepted, and the import brings in the library's configuration.
     */
    @Configuration
    @EnableAspectJAutoProxy(proxyTargetClass = true)
    @Import(ArteryCachingConfiguration.class)
    static class Host {
    }

    /**
     * Registers Host and the components, then the configurer only when one is given, so null
     * leaves the library on its defaults. Refresh must come after every registration, and any
     * startup check fails from inside it as an exception.
     */
    static AnnotationConfigApplicationContext context(ArteryCachingConfigurer configurer, Class<?>... components) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(Host.class);
        context.register(components);
        if (configurer != null) {
            context.registerBean(ArteryCachingConfigurer.class, () -> configurer);
        }
        context.refresh();
        return context;
    }

    /** Counts the real runs; read through the plain public {@link #runs()}, which the proxy passes on. */
    static class Counter {
        /**
         * Counts every entry into run, failed ones included, so a second call that leaves the
         * count unchanged was answered from the cache.
         */
        private final AtomicInteger runs = new AtomicInteger();

        public int runs() {
            return runs.get();
        }

        protected String run(String arg) throws IOException {
            // Incremented before the failure check, so a throwing call still counts. The returned
            // value carries the run number, e.g. the first run for "a" returns "a1".
            int run = runs.incrementAndGet();
            if ("fail".equals(arg)) {
                throw new IOException(arg);
            }
            return arg + run;
        }
    }

    @CacheableComponent("job1")
    static class Job1 extends Counter {
        /**
         * A one-second TTL lets the test wait out expiry.
         */
        @CacheableMethod(name = "get", capacityInKB = 64, ttlInSeconds = 1, enabledByDefault = true)
        public String get(String arg) throws IOException {
            return run(arg);
        }
    }

    @Test
    void cachesACacheableMethod() throws Exception {
        try (var context = context(null, Job1.class)) {
            Job1 job = context.getBean(Job1.class);
            String first = job.get("a");
            // The first call misses and runs, giving "a1", and the second call hits, so the count
            // stays at one.
            assertEquals(first, job.get("a"));
            assertEquals(1, job.runs());
            // "b" is a different key, so it misses and becomes run two: "b2".
            assertEquals("b2", job.get("b"));

            // Exceptions are not cached: both "fail" calls run, which takes the count from 2 to 4.
            IOException thrown = assertThrows(IOException.class, () -> job.get("fail"));
            assertEquals("fail", thrown.getMessage());
            assertThrows(IOException.class, () -> job.get("fail"));
            assertEquals(4, job.runs());

            // Sleeps just past the one-second TTL, so "a" has expired and the fifth run returns
            // "a5".
            Thread.sleep(1100);
            assertEquals("a5", job.get("a"));
        }
    }

    @CacheableComponent("job2")
    static class Job2 extends Counter {
        /**
         * This method has no enabledByDefault, and the test below expects it to stay uncached.
         */
        @CacheableMethod(name = "off", capacityInKB = 64, ttlInSeconds = 60)
        public String off(String arg) throws IOException {
            return run(arg);
        }

        @CacheableMethod(name = "offByClient", capacityInKB = 64, ttlInSeconds = 60, enabledByDefault = true)
        public String offByClient(String arg) throws IOException {
            return run(arg);
        }
    }

    @CacheableComponent("job2Component")
    static class Job2Component extends Counter {
        @CacheableMethod(name = "get", capacityInKB = 64, ttlInSeconds = 60, enabledByDefault = true)
        public String get(String arg) throws IOException {
            return run(arg);
        }
    }

    @Test
    void leavesAMethodUncached() throws Exception {
        ArteryCachingConfigurer configurer = new ArteryCachingConfigurer() {
            @Override
            public List<ClientConfig> clientConfigs() {
                // The first entry turns off one method. The second has a null method name and
                // turns off every method of job2Component, even one enabled by default.
                return List.of(new ClientConfig("job2", "offByClient", false, null, null),
                        new ClientConfig("job2Component", null, false, null, null));
            }
        };
        try (var context = context(configurer, Job2.class, Job2Component.class)) {
            Job2 job = context.getBean(Job2.class);
            job.off("a");
            job.off("a");
            job.offByClient("a");
            job.offByClient("a");
            // Two runs each for off and offByClient make 4.
            assertEquals(4, job.runs());

            Job2Component component = context.getBean(Job2Component.class);
            component.get("a");
            component.get("a");
            // The component-wide entry overrides the annotation, so both calls run.
            assertEquals(2, component.runs());
        }
    }

    @CacheableComponent("job3")
    static class Job3 extends Counter {
        @CacheableMethod(name = "capacity", capacityInKB = 10, ttlInSeconds = 100)
        public String capacity(String arg) throws IOException {
            return run(arg);
        }

        @CacheableMethod(name = "ttl", capacityInKB = 10, ttlInSeconds = 100)
        public String ttl(String arg) throws IOException {
            return run(arg);
        }

        @CacheableMethod(name = "byComponent", capacityInKB = 10, ttlInSeconds = 100, enabledByDefault = true)
        public String byComponent(String arg) throws IOException {
            return run(arg);
        }
    }

    /**
     * Reduces each config to name/capacity/ttl in a set, so the assertions ignore order, e.g.
     * "job3#ttl/10/5".
     */
    static Set<String> describe(List<EnabledCacheConfig> configs) {
        return configs.stream()
                .map(c -> c.getCacheName() + "/" + c.getCapacityInKB() + "/" + c.getTtlInSeconds())
                .collect(Collectors.toSet());
    }

    @Test
    void appliesClientConfigs() throws Exception {
        List<List<EnabledCacheConfig>> received = new ArrayList<>();
        ArteryCachingConfigurer configurer = new ArteryCachingConfigurer() {
            @Override
            public List<ClientConfig> clientConfigs() {
                // The component is turned off as a whole, and then two per-method entries turn
                // methods back on with overrides. A null capacity or ttl keeps the annotation's
                // value.
                return List.of(new ClientConfig("job3", null, false, null, null),
                        new ClientConfig("job3", "capacity", true, 20, null),
                        new ClientConfig("job3", "ttl", true, null, 5L));
            }

            @Override
            public CacheManager cacheManager(List<EnabledCacheConfig> enabledCacheConfigs) {
                // Records what the library passes in, then delegates to the interface's default
                // manager so that caching still works.
                received.add(enabledCacheConfigs);
                return ArteryCachingConfigurer.super.cacheManager(enabledCacheConfigs);
            }
        };
        try (var context = context(configurer, Job3.class)) {
            // Only the two re-enabled methods reach the manager. "capacity" takes 20 KB from the
            // client and keeps its 100 s TTL, while "ttl" keeps 10 KB and takes 5 s. byComponent
            // is left out even though it is enabled by default.
            assertEquals(Set.of("job3#capacity/20/100", "job3#ttl/10/5"), describe(received.get(0)));

            Job3 job = context.getBean(Job3.class);
            job.capacity("a");
            job.capacity("a");
            job.byComponent("a");
            job.byComponent("a");
            // capacity runs once and byComponent runs twice, which makes 3.
            assertEquals(3, job.runs());
        }

        ArteryCachingConfigurer duplicates = new ArteryCachingConfigurer() {
            @Override
            public List<ClientConfig> clientConfigs() {
                return List.of(new ClientConfig("job3", "ttl", true, null, null),
                        new ClientConfig("job3", "ttl", false, null, null));
            }
        };
        // Two entries for the same component and method are rejected at startup, even when their
        // values differ.
        assertEquals("Duplicate caching configuration detected for 'job3#ttl'",
                assertThrows(IllegalArgumentException.class, () -> context(duplicates, Job3.class)).getMessage());

        // Built by hand because the helper registers at most one configurer. With two configurer
        // beans, refresh fails because the configurer must be unique.
        AnnotationConfigApplicationContext twoConfigurers = new AnnotationConfigApplicationContext();
        twoConfigurers.register(Host.class);
        twoConfigurers.registerBean("first", ArteryCachingConfigurer.class, () -> configurer);
        twoConfigurers.registerBean("second", ArteryCachingConfigurer.class, () -> configurer);
        assertThrows(NoUniqueBeanDefinitionException.class, twoConfigurers::refresh);
    }

    @CacheableComponent("job4")
    static class Job4 extends Counter {
        @CacheableMethod(name = "get", capacityInKB = 64, ttlInSeconds = 60, enabledByDefault = true)
        public String get(@CacheKeyComponent String id, String ignored) throws IOException {
            return run(id + ignored);
        }
    }

    @Test
    void buildsKeysWithTheConfigurersKeyGenerator() throws Exception {
        // A mutable holder, so extraKeyInfo can return a different value partway through the test.
        StringBuilder tenant = new StringBuilder("t1");
        ArteryCachingConfigurer configurer = new ArteryCachingConfigurer() {
            @Override
            public KeyGenerator keyGenerator() {
                return new ArteryCacheKeyGenerator() {
                    @Override
                    protected String extraKeyInfo() {
                        // Read each time a key is built, not once at startup, as the tenant switch
                        // below shows.
                        return tenant.toString();
                    }
                };
            }
        };
        try (var context = context(configurer, Job4.class)) {
            Job4 job = context.getBean(Job4.class);
            assertEquals("ax1", job.get("a", "x"));
            // The same id with a different unmarked argument gives the same key, so the cached
            // "ax1" comes back, not "ay".
            assertEquals("ax1", job.get("a", "y"));
            assertEquals(1, job.runs());

            // Switching the tenant changes the key, so the call misses and runs a second time on
            // "ay", returning "ay2".
            tenant.replace(0, 2, "t2");
            assertEquals("ay2", job.get("a", "y"));
        }
    }

    @CacheableComponent("job5")
    static class Job5 extends Counter {
        @CacheableMethod(name = "get", capacityInKB = 32, ttlInSeconds = 30, enabledByDefault = true)
        public String get(String arg) throws IOException {
            return run(arg);
        }
    }

    @Test
    void usesTheConfigurersCacheManager() throws Exception {
        ConcurrentMapCacheManager own = new ConcurrentMapCacheManager();
        List<List<EnabledCacheConfig>> received = new ArrayList<>();
        ArteryCachingConfigurer configurer = new ArteryCachingConfigurer() {
            @Override
            public CacheManager cacheManager(List<EnabledCacheConfig> enabledCacheConfigs) {
                received.add(enabledCacheConfigs);
                // Fixes the manager's cache names to those of the enabled configs, which are named
                // component#method.
                own.setCacheNames(enabledCacheConfigs.stream().map(EnabledCacheConfig::getCacheName).toList());
                return own;
            }
        };
        try (var context = context(configurer, Job5.class)) {
            // Capacity and TTL come straight from the annotation.
            assertEquals(Set.of("job5#get/32/30"), describe(received.get(0)));

            Job5 job = context.getBean(Job5.class);
            job.get("a");
            assertEquals("a1", job.get("a"));
            // The stored entry can be read from this manager under cache "job5#get" and key
            // "key#a". The default generator adds no extra key info.
            assertEquals("a1", own.getCache("job5#get").get("key#a").get());
        }
    }

    @CacheableComponent("job6")
    static class Job6 extends Counter {
        @CacheableMethod(name = "get", capacityInKB = 64, ttlInSeconds = 60, enabledByDefault = true)
        public String get(String arg) throws IOException {
            return run(arg);
        }
    }

    @Test
    void reportsCacheMetrics() throws Exception {
        MeterRegistry registry = new SimpleMeterRegistry();
        ArteryCachingConfigurer configurer = new ArteryCachingConfigurer() {
            @Override
            public MeterRegistry meterRegistry() {
                return registry;
            }
        };
        try (var context = context(configurer, Job6.class)) {
            Job6 job = context.getBean(Job6.class);
            job.get("a");
            job.get("a");
            // The first call misses and puts, and the second hits, so each counter reads 1. The
            // meters are tagged with the cache name component#method.
            assertEquals(1.0, registry.get("cache.gets").tags("cache", "job6#get", "result", "hit").functionCounter().count());
            assertEquals(1.0, registry.get("cache.gets").tags("cache", "job6#get", "result", "miss").functionCounter().count());
            assertEquals(1.0, registry.get("cache.puts").tags("cache", "job6#get").functionCounter().count());
        }
    }

    @CacheableComponent("job7")
    static class Job7 extends Counter {
        @CacheableMethod(name = "skipped", capacityInKB = 64, ttlInSeconds = 60, enabledByDefault = true)
        public String skipped(String arg) throws IOException {
            String result = run(arg);
            // Asks to skip caching after the body has already run. The method is not enforced, so
            // this result is not kept.
            CacheableMethodContextHolder.skipCachingIfNotEnforced();
            return result;
        }

        @CacheableMethod(name = "enforced", capacityInKB = 64, ttlInSeconds = 60, enabledByDefault = true, enforceCaching = true)
        public String enforced(String arg) throws IOException {
            // With enforceCaching, the skip request has no effect and the result is cached.
            CacheableMethodContextHolder.skipCachingIfNotEnforced();
            return run(arg);
        }
    }

    @Test
    void skipsCachingOneResult() throws Exception {
        try (var context = context(null, Job7.class)) {
            Job7 job = context.getBean(Job7.class);
            // The expected values show two body runs per call and no caching: the count goes to 2,
            // then to 4.
            assertEquals("a2", job.skipped("a"));
            assertEquals("a4", job.skipped("a"));

            assertEquals("b5", job.enforced("b"));
            // The enforced call runs once as run 5, and the repeat is served from the cache, so
            // the total stays 5.
            assertEquals("b5", job.enforced("b"));
            assertEquals(5, job.runs());
        }
    }

    @CacheableComponent("job8")
    static class Job8 extends Counter {
        @CacheableMethod(name = "get", capacityInKB = 64, ttlInSeconds = 60)
        public String get(String arg) throws IOException {
            return run(arg);
        }

        /**
         * Both overloads declare the name "get", so both map to job8#get. Neither is enabled by
         * default.
         */
        @CacheableMethod(name = "get", capacityInKB = 64, ttlInSeconds = 60)
        public String get(String arg, String other) throws IOException {
            return run(arg + other);
        }
    }

    /**
     * Calls a cached method from its own initialization, while refresh is still running and before
     * the caching setup is complete.
     */
    static class EarlyCaller implements InitializingBean {
        private final Job8 job;

        EarlyCaller(Job8 job) {
            this.job = job;
        }

        @Override
        public void afterPropertiesSet() throws Exception {
            job.get("a");
        }
    }

    static Throwable rootCause(Throwable thrown) {
        // Follows getCause to the innermost throwable, since refresh wraps the failure from
        // initialization.
        return thrown.getCause() == null ? thrown : rootCause(thrown.getCause());
    }

    @Test
    void checksAtStartup() {
        AnnotationConfigApplicationContext twins = new AnnotationConfigApplicationContext();
        twins.register(Host.class);
        twins.registerBean("first", Job8.class);
        twins.registerBean("second", Job8.class);
        // Two beans of the same component class share the name "job8" and are refused.
        assertTrue(assertThrows(IllegalStateException.class, twins::refresh).getMessage().startsWith("Cacheable component wth name 'job8'"));

        ArteryCachingConfigurer bothEnabled = new ArteryCachingConfigurer() {
            @Override
            public List<ClientConfig> clientConfigs() {
                // Turning on the whole component enables both overloads, and their shared cache
                // name is then refused.
                return List.of(new ClientConfig("job8", null, true, null, null));
            }
        };
        assertTrue(assertThrows(IllegalStateException.class, () -> context(bothEnabled, Job8.class)).getMessage().startsWith("Cache wth name 'job8#get'"));

        // Without a client config both overloads stay off, so the name clash does not arise and
        // the early call is the only failure.
        Throwable early = rootCause(assertThrows(RuntimeException.class, () -> context(null, Job8.class, EarlyCaller.class)));
        assertEquals("Artery caching has not been configured yet!", early.getMessage());
    }
}
