/*
 * Fetches the products an access key may show: the key is added as the "key" query parameter of
 * the products URL, the response is parsed into this class, and the Single emits that one result
 * or the error.
 */
package com.obdaro.android.mln.app.radar.barons

import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.annotations.Expose
import okhttp3.HttpUrl
import rx.Single

/**
 * The radar products an access key may show, as the Barons radar service lists them.
 */
class BaronsProductConfig(@Expose val products: List<Product>?) {

    /**
     * Both fields may be null when the parsed response leaves them out.
     */
    class Product(@Expose val id: String?, @Expose val name: String?)

    companion object {
        private const val PRODUCTS_URL = "http://api.example/weather/v1/radar/products"

        /**
         * Every call makes a new request; nothing here keeps an earlier result.
         */
        @JvmStatic
        fun getConfig(network: OkNetwork, accessKey: String): Single<BaronsProductConfig> =
                network.getUrl(HttpUrl.get(PRODUCTS_URL).newBuilder().addQueryParameter("key", accessKey).build().toString())
                        .compose(OkUtil.responseAsType(BaronsProductConfig::class.java))
                        .toSingle()
    }
}
