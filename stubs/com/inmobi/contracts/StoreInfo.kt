// Stand-in for the host contracts module (com.inmobi.contracts): the store that the host names.
package com.inmobi.contracts

import androidx.annotation.DrawableRes

data class StoreInfo(
    val infoTag: String,
    @DrawableRes val storeIconDrawable: Int
)
