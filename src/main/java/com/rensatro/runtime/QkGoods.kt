package com.rensatro.runtime

/** 商品 */
internal data class QkGoods(
    val id: String,
    val name: String,
    val price: String,
    val type: String = "",
    val obtain: String = "",
    val cv: String = "",
    val vipLevel: String = "",
)
