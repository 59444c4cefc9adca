/*
 * Fetches Play Billing product details for fixed one-time and subscription product IDs off the
 * main thread and saves their prices through DBHelper. queryAllProducts hands each ID list to
 * GoogleBillingWrapper with a callback. onInAppProductsResult and onSubscriptionsResult tag the
 * result "inapp" or "subs" for storePrices, which drops failed or empty results, maps details into
 * PriceObject values and saves a non-empty list.
 */
package chat.anti.helpers

import android.content.Context

import chat.anti.objects.PriceObject

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails

/**
 * Returns at once because the queries run on a new thread, so the caller gets no signal when
 * prices are saved.
 */
fun loadPrices(context: Context, billingWrapper: GoogleBillingWrapper) {
    Thread {
        queryAllProducts(billingWrapper, context)
    }.start()
}

private fun queryAllProducts(billingWrapper: GoogleBillingWrapper, context: Context) {
    val inAppProductIds = listOf(
        "rose",
        "teddy",
        "heart",
        "diamond",
        "diamond10",

        "ac_rose_bit",
        "ac_rose_plenty",
        "ac_rose_bag",
        "ac_rose_roll",

        "ac_teddy_bit",
        "ac_teddy_plenty",
        "ac_teddy_bag",
        "ac_teddy_roll",

        "ac_heart_bit",
        "ac_heart_plenty",
        "ac_heart_bag",
        "ac_heart_roll",

        "ac_dia_bit",
        "ac_dia_plenty",
        "ac_dia_bag",
        "ac_dia_roll",

        "ac_10dia_bit",
        "ac_10dia_roll",
        "ac_10dia_plenty",
        "ac_10dia_bag"
    )
    // An exception thrown while issuing the in-app query is only printed, so the subscription
    // query below still runs.
    try {
        billingWrapper.queryInAppDetails(inAppProductIds) { billingResult, productDetailsList ->
            onInAppProductsResult(
                context,
                billingResult,
                productDetailsList
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    val subscriptionIds = listOf(
        "sp1week",
        "sp1month",
        "sp3months",
        "sp6months",
        "sp12months"
    )
    try {
        billingWrapper.querySubscriptionDetails(subscriptionIds) { billingResult, productDetailsList ->
            onSubscriptionsResult(
                context,
                billingResult,
                productDetailsList
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

}


private fun storePrices(
    context: Context,
    billingResult: BillingResult,
    productType: String,
    productDetailsList: List<ProductDetails>?
) {

    // Zero is the Play Billing OK response code; any other code writes nothing.
    if (billingResult.responseCode != 0) {
        return
    }


    // A null or empty list also writes nothing.
    if (productDetailsList == null || productDetailsList.isEmpty()) {
        return
    }
    // Any type other than "inapp" is mapped as a subscription, which is the "subs" path.
    val result: List<PriceObject> = if (productType == "inapp") {
        mapInAppDetails(productDetailsList)
    } else {
        mapSubscriptionDetails(productDetailsList)
    }


    // The mappers skip products without usable offer data, so this list can still be empty.
    if (result.isNotEmpty()) {
        DBHelper.getInstance(context).savePrices(result)
    }
}

private fun mapSubscriptionDetails(productDetailsList: List<ProductDetails>): List<PriceObject> {
    val result: MutableList<PriceObject> = ArrayList<PriceObject>()
    // Only the first offer and its first pricing phase are read; a product lacking either is left
    // out instead of failing the whole list.
    productDetailsList.forEach { it ->
        val offers = it.subscriptionOfferDetails ?: return@forEach
        val offerDetail = offers.firstOrNull() ?: return@forEach

        val pricingPhases = offerDetail.pricingPhases ?: return@forEach
        val priceDetails = pricingPhases.pricingPhaseList?.firstOrNull() ?: return@forEach

        // The description goes into amount, the price in micros into timestamp (4.99 is 4990000)
        // and the store's formatted price string into discount.
        PriceObject(it.productId, priceDetails.priceCurrencyCode).apply {
            amount = it.description
            timestamp = priceDetails.priceAmountMicros
            discount = priceDetails.formattedPrice
        }.also {
            result.add(it)
        }
    }
    return result
}

private fun mapInAppDetails(productDetailsList: List<ProductDetails>): List<PriceObject> {
    val result: MutableList<PriceObject> = ArrayList()
    productDetailsList.forEach { it ->
        val priceDetail = it.oneTimePurchaseOfferDetails ?: return@forEach
        PriceObject(it.productId, priceDetail.priceCurrencyCode).apply {
            amount = it.description
            timestamp = priceDetail.priceAmountMicros
            discount = priceDetail.formattedPrice
        }.also {
            result.add(it)
        }
    }
    return result
}

private fun onInAppProductsResult(
    context: Context,
    billingResult: BillingResult,
    productDetailsList: List<ProductDetails>
) {
    storePrices(context, billingResult, "inapp", productDetailsList)
}

private fun onSubscriptionsResult(
    context: Context,
    billingResult: BillingResult,
    productDetailsList: List<ProductDetails>
) {
    storePrices(context, billingResult, "subs", productDetailsList)
}
