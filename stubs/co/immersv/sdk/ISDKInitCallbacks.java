// Stand-in for Immersv's ISDKInitCallbacks (Immersv is not served by any registry): the outcome of initialising the SDK.
package co.immersv.sdk;

public interface ISDKInitCallbacks {
    void OnSuccess();

    void OnFailure(String reason);
}
