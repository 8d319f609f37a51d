/*
 * A callback without a result value, which GetMassiveInviteStatusTask reports on the main thread.
 */
package com.elnovik.tasks;

public interface EmptyTaskListener {

    void onSuccess();

    void onError();
}
