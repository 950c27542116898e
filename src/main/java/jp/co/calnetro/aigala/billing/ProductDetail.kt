package jp.co.calnetro.aigala.billing

import com.android.billingclient.api.ProductDetails

/**
 * Definition of object class mapping to product details
 */
data class ProductDetail(
    val productId: String,          // 商品ID
    var productType: String,        // 商品類型
    val name: String?,              // 商品名
    val description: String?,       // 商品の簡単な説明
    val title: String?,             // 商品のタイトル
    val price: Double?,             // 商品の価格
    val formattedPrice: String?,   // 商品の価格
    val currencyCode: String?,      // 通貨コード
    val subscriptionOfferDetails: List<ProductDetails.SubscriptionOfferDetails>?
)
