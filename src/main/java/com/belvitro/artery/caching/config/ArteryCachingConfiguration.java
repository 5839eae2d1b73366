package com.belvitro.artery.caching.config;

import com.belvitro.artery.caching.client.ClientConfig;
import com.belvitro.artery.caching.client.ClientConfigResolver;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.PointcutAdvisor;
import org.springframework.aop.support.DefaultBeanFactoryPointcutAdvisor;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.AnnotationCacheOperationSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;

/**
 * Overload of the {@link Configuration} for the Artery caching configuration.
 * 
 * It supports the two-dimensional caching configuration at class and method level (that is, when it comes to configurations
 * provided by a {@link CacheableComponent} and by a {@link CacheableMethod}).
 */
@Configuration
public class ArteryCachingConfiguration implements SmartInitializingSingleton {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set while the advisor bean is created and read in the second phase, so the bean method must
     * run first.
     */
    private ArteryCacheInterceptor arteryCacheInterceptor;
    private final ListableBeanFactory beanFactory;

    public ArteryCachingConfiguration(ListableBeanFactory listableBeanFactory) {
        this.beanFactory = listableBeanFactory;
    }

    /**
     * First phase of the Artery caching configuration.
     * 
     * It mounts a caching aspect that will be run around every Artery cacheable method. The time-consuming logic
     * (configuring the cache manager from available client-side configurations, scanning for available components and
     * methods eligible for caching, etc.) is left to {@link SmartInitializingSingleton#afterSingletonsInstantiated()}.
     */
    @Bean(name = "arteryCacheAdvisor")
    @Role(RootBeanDefinition.ROLE_INFRASTRUCTURE)
    PointcutAdvisor arteryCacheAdvisor() {
        logger.info("Creating the Artery caching aspect");

        // The Artery parser limits operations to methods carrying CacheableMethod.
        AnnotationCacheOperationSource arteryCacheOperationSource = new AnnotationCacheOperationSource(new ArteryCacheAnnotationParser());
        arteryCacheInterceptor = new ArteryCacheInterceptor();
        arteryCacheInterceptor.setCacheOperationSource(arteryCacheOperationSource);
        // No cache manager is set yet; it is supplied in afterSingletonsInstantiated.
        arteryCacheInterceptor.afterPropertiesSet();

        DefaultBeanFactoryPointcutAdvisor advisor = new DefaultBeanFactoryPointcutAdvisor();
        // The pointcut restricts the advice to annotated components and methods.
        advisor.setPointcut(new ArteryCacheOperationSourcePointcut());
        advisor.setAdvice(arteryCacheInterceptor);

        return advisor;
    }

    /**
     * Second phase of the Artery caching configuration.
     * 
     * Once all singletons have been instantiated, the {@link ArteryCachingConfigurer} is resolved, the cacheable
     * components are scanned and the caching aspect is configured with the cache manager, cache resolver, key generator
     * and the enabled caches.
     */
    @Override
    public void afterSingletonsInstantiated() {
        logger.info("Configuring the Artery caching aspect after all singletons have been instantiated");

        // Falls back to the default configurer when there is no configurer bean.
        final ArteryCachingConfigurer arteryCachingConfigurer = resolveConfigurer();

        List<ClientConfig> clientConfigs = arteryCachingConfigurer.clientConfigs();
        // Duplicate client configs fail here, during startup.
        ClientConfigResolver clientConfigResolver = new ClientConfigResolver(clientConfigs);
        EnabledCacheConfigResolver enabledCacheConfigResolver = new EnabledCacheConfigResolver(clientConfigResolver);

        CacheComponentScanner cacheableComponentScanner = new CacheComponentScanner(beanFactory, enabledCacheConfigResolver);
        // Scanning must come before the cache manager is built, because the manager creates only
        // the enabled caches.
        List<EnabledCacheConfig> enabledCacheConfigs = cacheableComponentScanner.scan();

        CacheManager cacheManager = arteryCachingConfigurer.cacheManager(enabledCacheConfigs);

        // Manager, resolver and key generator must all be set before the interceptor is marked
        // initialised below.
        arteryCacheInterceptor.setCacheManager(cacheManager);
        arteryCacheInterceptor.setCacheResolver(new ArteryCacheResolver(cacheManager));
        arteryCacheInterceptor.setKeyGenerator(arteryCachingConfigurer.keyGenerator());
        // Until this call, every intercepted call throws IllegalStateException.
        arteryCacheInterceptor.setEnabledCacheConfigs(enabledCacheConfigs);
        arteryCacheInterceptor.afterSingletonsInstantiated();
    }

    /**
     * Resolves the {@link ArteryCachingConfigurer} existing in the bean factory.
     * 
     * In case there is no configurer bean, it falls back to the default empty configuration.
     * 
     * @return resolved client-side caching configuration
     */
    private ArteryCachingConfigurer resolveConfigurer() {
        try {
            return beanFactory.getBean(ArteryCachingConfigurer.class);
        } catch (NoUniqueBeanDefinitionException e) {
            // More than one configurer bean stops the context from starting.
            throw e;
        } catch (NoSuchBeanDefinitionException e) {
            return new ArteryCachingConfigurer() {
            };
        }
    }
}
