package com.elnovik.viewadapters.v2.recyclermodels;

/**
 * Supplies a row's data at bind time. provide() may return null.
 */
public interface OptionalModelProvider<T> {
    T provide();
}
