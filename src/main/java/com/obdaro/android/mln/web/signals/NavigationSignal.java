/*
 * Wraps an app-specific uri found in a PreSignal and turns it into an intent through
 * MlnUriIntents. create yields absent when the snapshot has no uri or its string does not parse as
 * an MlnUri, so create only returns signals holding a parsed value.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.common.base.Optional;

public class NavigationSignal {
    private final MlnUri uri;

    public static Optional<NavigationSignal> create(PreSignal snapshot) {
        Optional<NavigationSignal> signal = Optional.absent();
        Optional<Uri> uri = snapshot.getUri();
        if (uri.isPresent()) {
            Optional<MlnUri> mlnUri = MlnUris.tryParseUri(uri.get().toString());
            if (mlnUri.isPresent()) {
                signal = Optional.of(new NavigationSignal(mlnUri.get()));
            }
        }
        return signal;
    }

    public NavigationSignal(MlnUri uri) {
        this.uri = uri;
    }

    public Intent getIntent(Context context) {
        return MlnUriIntents.forUri(context, uri);
    }
}
