/*
 * Runs the caching outside the tests. main starts a context from ExampleConfiguration, fetches the
 * proxied Greeter, greets each argument in turn and prints the result with the count of real runs.
 */
package com.belvitro.artery.caching.example;

import com.belvitro.artery.caching.CacheableComponent;
import com.belvitro.artery.caching.CacheableMethod;
import com.belvitro.artery.caching.config.ArteryCachingConfiguration;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * The application's part: a Spring context that imports the Artery caching and proxies beans by class.
 * Each command-line argument is passed to a cached method; a repeated argument is answered from the cache.
 */
public final class ExampleApplication {

    @CacheableComponent("example")
    public static class Greeter {

        /**
         * Only real runs of greet increment this, so a cache hit leaves it unchanged.
         */
        private final AtomicInteger runs = new AtomicInteger();

        @CacheableMethod(name = "greet", capacityInKB = 64, ttlInSeconds = 60, enabledByDefault = true)
        public String greet(String name) {
            runs.incrementAndGet();
            return "Hello, " + name + "!";
        }

        public int runs() {
            return runs.get();
        }
    }

    @Configuration
    @EnableAspectJAutoProxy(proxyTargetClass = true)
    @Import(ArteryCachingConfiguration.class)
    static class ExampleConfiguration {

        @Bean
        Greeter greeter() {
            return new Greeter();
        }
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfiguration.class)) {
            Greeter greeter = context.getBean(Greeter.class);
            for (String arg : args) {
                String result = greeter.greet(arg);
                // runs() is not cached, so it reports the true count. For example, the arguments
                // "ann ann" print a count of 1 both times.
                System.out.println(result + " (method ran " + greeter.runs() + " times)");
            }
        }
    }
}
