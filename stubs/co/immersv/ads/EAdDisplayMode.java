// Stand-in for Immersv's EAdDisplayMode (Immersv is not served by any registry): how an ad is displayed.
package co.immersv.ads;

public enum EAdDisplayMode {
    MonoscopicPortal
}
