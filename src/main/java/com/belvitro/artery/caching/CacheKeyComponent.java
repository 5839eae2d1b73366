package com.belvitro.artery.caching;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates the method params that should participate in the key calculation.
 * 
 * If none is found, all method arguments participate in the key calculation, otherwise only those with this annotation.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheKeyComponent {

}
