package com.belvitro.artery.caching;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates the Artery component method that provides a result that it's safe to be cached.
 * 
 * Overloaded cacheable methods may produce the same key for coinciding argument values, e.g.:
 * 
 * <pre>
 * &#64;CacheableMethod(...)
 * List<Entity> retrieve(&#64;CacheKeyComponent PID parentPid, Pid pid)
 * &#64;CacheableMethod(...)
 * List<Entity> retrieve(&#64;CacheKeyComponent PID parentPid, Collection<Pid> pids)
 * </pre>
 * 
 * In such cases the key can be extended with extra key information, see {@link #extendedKey()}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface CacheableMethod {

    /**
     * Local name of the cacheable method to uniquely reference a cacheable method of a particular Artery component.
     * 
     * @return local name of the cacheable method
     */
    String name();

    /**
     * Capacity of the cacheable method measured in kilobytes (KB).
     * 
     * @return method's capacity
     */
    int capacityInKB();

    /**
     * Time to live measured in seconds (s).
     * 
     * @return method's time to live
     */
    long ttlInSeconds();

    /**
     * Whether this method's cache is enabled by default.
     * 
     * @return whether this method's cache is enabled by default
     */
    boolean enabledByDefault() default false;

    /**
     * Whether the key will be extended with the extra key information provided by the key generator or not.
     * 
     * For more parameters to be used for key generation, refer to {@link CacheKeyComponent}.
     * 
     * @return whether the key will be extended or not
     */
    boolean extendedKey() default true;
    
    /**
     * Defines whether all call hierarchies to this cacheable method must be cached or not.
     * 
     * @return whether all call hierarchies to this cacheable method must be cached or not
     */
    boolean enforceCaching() default false;
}
