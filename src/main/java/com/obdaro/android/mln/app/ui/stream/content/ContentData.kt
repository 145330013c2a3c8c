/*
 * Immutable value holder for one content item's stream fields; as a data class it gets equals,
 * hashCode, copy and componentN from all ten constructor properties.
 */
package com.obdaro.android.mln.app.ui.stream.content

import com.obdaro.mlndata.content.data.PushInfo
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable

data class ContentData(
    val guid: String,
    val pushInfo: PushInfo?,
    val audienceName: String?,
    val clickAction: ClickAction,
    val title: String?,
    val description: String?,
    val duration: Int?,
    val author: String?,
    val shareData: Shareable.Share?,
    val pubEpoch: Long?
)
