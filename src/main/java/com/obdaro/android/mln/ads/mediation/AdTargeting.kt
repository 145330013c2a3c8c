/*
 * Builds the targeting data for an ad request: a category and subcategory pair, plus an optional
 * location, size, content URL and string advice map. Fixed presets cover the app-open and
 * front-page slots. The factories either copy a preset with a location or take the pair from a
 * content subcategory.
 */
package com.obdaro.android.mln.ads.mediation

import android.location.Location

import com.obdaro.mlndata.content.Subcategory

data class AdTargeting(
        val categoryId: String,
        val categoryName: String,
        val subcategoryId: String,
        val subcategoryName: String,
        val location: Location? = null,
        val size: Size? = null,
        val contentUrl: String? = null,
        val advice: Map<String, String> = emptyMap()
) {

    data class Size(val width: Int, val height: Int)


    companion object {

        @JvmField val APP_OPEN = AdTargeting(
                categoryId = "0",
                categoryName = "App Open",
                subcategoryId = "0",
                subcategoryName = "App Open"
        )

        @JvmField val FRONTPAGE = AdTargeting(
                categoryId = "0",
                categoryName = "Front Page",
                subcategoryId = "0",
                subcategoryName = "Front Page"
        )

        @JvmStatic
        fun fromSubcategory(subcategory: Subcategory, location: Location?): AdTargeting {

            // The subcategory's parent supplies the category id and name, so both levels come from
            // one object.
            val parent = subcategory.parent
            return AdTargeting(
                    categoryId = parent.id,
                    categoryName = parent.name,
                    subcategoryId = subcategory.id,
                    subcategoryName = subcategory.name,
                    location = location
            )
        }

        @JvmStatic
        fun appOpen(location: Location): AdTargeting {

            // copy keeps the preset's "0" ids and names and swaps in only the location, and the
            // shared preset stays unchanged.
            return APP_OPEN.copy(location = location)
        }

        @JvmStatic
        fun frontpage(location: Location): AdTargeting {

            return FRONTPAGE.copy(location = location)
        }
    }
}
