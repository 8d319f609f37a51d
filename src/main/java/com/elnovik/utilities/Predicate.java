/*
 * A test on one value, true when the value matches.
 */
package com.elnovik.utilities;

public interface Predicate<T> {

    boolean apply(T t);
}
