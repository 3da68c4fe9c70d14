package app.ads;

class BuildFlags {
    // Banners go in a panel window (TYPE_APPLICATION_PANEL) rather than an attached dialog window.
    static final boolean usePanelWindow = true;
}
