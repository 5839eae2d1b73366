package com.belvitro.artery.caching;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates the Artery component which offers caching of its cacheable methods.
 * 
 * It provides the name of the component. It is used to prefix {@link CacheableMethod} names in order to construct
 * the cache name, i.e. it is considered as the namespace of the cache.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheableComponent {

    /**
     * Name of the component to uniquely reference a cacheable component.
     * 
     * @return name of the component
     */
    String value();
}
