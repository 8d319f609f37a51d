// Stand-in for Immersv's AdViewResult (Immersv is not served by any registry): how a shown ad ended.
package co.immersv.ads;

public class AdViewResult {
    private final boolean completed;

    public AdViewResult(boolean completed) {
        this.completed = completed;
    }

}
