/*
 * Reports a background task's typed result, or an error without details.
 */
package com.elnovik.tasks;

public interface TaskListener<T> {

    void onSuccess(T result);

    void onError();
}
