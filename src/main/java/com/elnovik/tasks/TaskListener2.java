/*
 * Task callback whose success carries two typed values and error none.
 */
package com.elnovik.tasks;

public interface TaskListener2<A, B> {

    void onSuccess(A first, B second);

    void onError();
}
