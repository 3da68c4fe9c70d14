package app.ads;

// A placement's loader, kept by AdConfig.loadAds for AdConfig.showAds.
class AdEntry {
    /**
     * Final, so a placement keeps the loader it was built with; another loader needs a new entry.
     */
    private final AdLoader loader;
    private final String placement;

    AdEntry(AdLoader loader, String placement) {
        this.loader = loader;
        this.placement = placement;
    }

    AdLoader getLoader() {
        return loader;
    }

    String getPlacement() {
        return placement;
    }
}
