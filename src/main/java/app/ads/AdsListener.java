package app.ads;

// Told about ads that cannot be loaded or shown; see AdConfig.setAdListener.
public interface AdsListener {
    /**
     * placement can be null when neither the config nor setPlacement ever gave one.
     */
    void onError(String placement, String message);
}
