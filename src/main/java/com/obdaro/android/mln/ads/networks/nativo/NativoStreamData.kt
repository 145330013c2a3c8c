package com.obdaro.android.mln.ads.networks.nativo

import com.obdaro.android.mln.ads.views.stream.CardAd
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * A Nativo sponsored-content ad in a stream.
 */
class NativoStreamData(val ad: CardAd, override val id: String) : StreamData
