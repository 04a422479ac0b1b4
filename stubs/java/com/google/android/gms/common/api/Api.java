// Stand-in for Play services' com.google.android.gms.common.api.Api (play-services-base, whose
// clients reach the Play services app that no machine here has): names an API added to a
// GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public interface ApiOptions {
        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }
}
