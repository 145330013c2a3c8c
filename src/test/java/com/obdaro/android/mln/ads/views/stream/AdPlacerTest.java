package com.obdaro.android.mln.ads.views.stream;

import org.junit.Test;

import java.util.Arrays;

import rx.Observable;

import static org.junit.Assert.assertEquals;

public class AdPlacerTest {

    @Test
    public void placesAdsAtTheFirstPlacementThenAtTheMinimumSpacing() {
        // Positions as a stream is scrolled down, and back up at the end.
        Observable<Integer> positions = Observable.just(-1, 0, 1, 2, 3, 5, 6, 13, 4);
        // Ads land at 2, 6, 10, 14; the -1 and the scroll back to 4 add none.
        assertEquals(Arrays.asList(2, 6, 10, 14), positions.compose(new AdPlacer(2, 3)).toList().toBlocking().single());
    }
}
