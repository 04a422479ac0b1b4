// Stand-in for Play services' com.google.android.gms.maps.UiSettings (play-services-maps, whose
// map is drawn by the Play services app that no machine here has): whether the map can be dragged
// and whether its my-location button shows.
package com.google.android.gms.maps;

public final class UiSettings {
    private final Runnable onChange;
    boolean gesturesEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        onChange.run();
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
