/*
 * Unchecked exception meaning the current call's result must not be cached; its message names the
 * method identifier.
 */
package com.belvitro.artery.caching.context;

public final class SkipCachingException extends RuntimeException {

    SkipCachingException(String uniqueMethodIdentifier) {
        super(String.format("Method (ID: '%s') call result is not supposed to be cached!", uniqueMethodIdentifier));
    }
}
