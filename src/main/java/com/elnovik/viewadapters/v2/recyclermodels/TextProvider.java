package com.elnovik.viewadapters.v2.recyclermodels;

/**
 * Supplies a row's text at bind time, so the text can change between binds.
 */
public interface TextProvider {
    CharSequence provide();
}
