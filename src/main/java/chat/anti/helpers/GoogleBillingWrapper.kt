/*
 * Wraps a Play Billing client for one-time products and subscriptions, and reports results through
 * an overridable callback object. Creating a wrapper ends any client made by an earlier wrapper
 * and starts a new connection, whose outcome arrives as ready, not-ready or disconnected
 * callbacks. The purchase methods look up product details on the UI thread, then launch the Play
 * purchase screen. Completed purchases come back through onPurchasesUpdated, which keeps only
 * PURCHASED entries, consumes each one, acknowledges auto-renewing ones and then reports the list.
 * Query methods hand their listener straight to the client, so results arrive on the client's
 * callback, not as return values.
 */
package chat.anti.helpers

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

class GoogleBillingWrapper(context: Context, serviceCallbacks: BillingServiceCallbacks) : PurchasesUpdatedListener {
	/**
	 * Passing this makes the wrapper the purchases-updated listener, so every purchase result for
	 * this client is routed to onPurchasesUpdated.
	 */
	private val billingClient: BillingClient = createBillingClient(context, this)
	private val callbacks: BillingServiceCallbacks = serviceCallbacks

	/**
	 * The init block runs after both properties above are set, so callbacks is already assigned
	 * when any connection event fires.
	 */
	init {
		billingClient.startConnection(object : BillingClientStateListener {
			override fun onBillingSetupFinished(billingResult: BillingResult) {
				// Readiness comes from the client's own state, connected and ready, not from the
				// response code in billingResult, which is still passed on.
				if (checkBillingReady())
					callbacks.onBillingReady(billingResult)
				else
					callbacks.onBillingNotReady()
			}

			override fun onBillingServiceDisconnected() {
				callbacks.onDisconnected()
			}
		})
	}

	private fun checkBillingReady(): Boolean {
		return (billingClient.connectionState == BillingClient.ConnectionState.CONNECTED) && (billingClient.isReady)
	}

	/**
	 * Handle a new PurchaseRecord.
	 */
	private fun handlePurchase(purchase: Purchase) {
		// Have to consume it
		consumePurchase(purchase) { responseCode, token ->
			callbacks.onConsumeResult(responseCode, token)
		}
		// Have to ACK it
		if (purchase.isAutoRenewing)
			acknowledgePurchase(purchase) { }
	}

	private fun queryPurchasesForSubs(listener: PurchasesResponseListener) {
		queryPurchasesByType(BillingClient.ProductType.SUBS, listener)
	}

	private fun queryPurchasesByType(
			@BillingClient.ProductType productType: String,
			listener: PurchasesResponseListener
	) {
		val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()

		billingClient.queryPurchasesAsync(params, listener)
	}

	private fun queryPurchases(@BillingClient.ProductType productType: String, listener: PurchasesResponseListener) {
		val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
		billingClient.queryPurchasesAsync(params, listener)
	}

	private fun queryInAppPurchasesFallback(listener: PurchasesResponseListener) {
		queryPurchasesByType(BillingClient.ProductType.INAPP, listener)
	}

	private fun queryInAppPurchases(listener: PurchasesResponseListener) {
		queryPurchases(BillingClient.ProductType.INAPP, listener)
	}

	private fun querySubsPurchases(listener: PurchasesResponseListener) {
		queryPurchases(BillingClient.ProductType.SUBS, listener)
	}

	private fun queryProductDetails(
			productList: List<String>,
			@BillingClient.ProductType billingType: String,
			listener: ProductDetailsResponseListener
	) {
		val productDetailsList: List<QueryProductDetailsParams.Product> = productList.map {
			QueryProductDetailsParams.Product.newBuilder()
				.setProductId(it)
				.setProductType(billingType)
				.build()
		}
		val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
			.setProductList(productDetailsList)
			.build()
		billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener)
	}

	private fun acknowledgePurchase(purchase: Purchase, listener: AcknowledgePurchaseResponseListener) {
		val params = AcknowledgePurchaseParams.newBuilder()
			.setPurchaseToken(purchase.purchaseToken)
			.build()

		billingClient.acknowledgePurchase(params) { result ->
			listener.onAcknowledgePurchaseResponse(result)
		}
	}

	private fun consumePurchase(purchase: Purchase, listener: ConsumeResponseListener) {
		// A purchase in any other state, such as pending, is skipped, and the listener is never
		// called.
		if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
			val params = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.purchaseToken)
				.build()
			billingClient.consumeAsync(params) { result, token ->
					listener.onConsumeResponse(result, token)
			}
		}
	}

	fun fetchInAppPurchases(responseListener: PurchasesResponseListener) {
		// The result of this first INAPP query is ignored. Once it completes, a second INAPP query
		// is issued, and only its result reaches responseListener.
		queryInAppPurchasesFallback { billingResult, _ ->
			queryInAppPurchases(responseListener)
		}
	}

	fun fetchSubscriptions(responseListener: PurchasesResponseListener) {
		queryPurchasesForSubs { billingResult, _ ->
			querySubsPurchases(responseListener)
		}
	}

	fun purchaseInApp(activity: Activity, productId: String) {

		val queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
				.setProductList(listOf(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(productId)
					.setProductType(BillingClient.ProductType.INAPP)
					.build()))
				.build()

		activity.runOnUiThread {

			// If no details come back for the product id, the callback returns without launching
			// anything, and the caller is not told.
			billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult,
			                                             productDetailsList ->

				if (productDetailsList.isEmpty()) return@queryProductDetailsAsync

				val billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(listOf(
						BillingFlowParams.ProductDetailsParams.newBuilder()
							// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
							.setProductDetails(productDetailsList.first())
							.build()
					))
					.build()

				// Launch the billing flow
				billingClient.launchBillingFlow(activity, billingFlowParams)
			}
		}
	}

	fun purchaseSubscription(activity: Activity, subscriptionId: String) {
		val queryProductDetailsParams =
			QueryProductDetailsParams.newBuilder()
				.setProductList(listOf(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(subscriptionId)
					.setProductType(BillingClient.ProductType.SUBS)
					.build()))
				.build()

		activity.runOnUiThread {
			billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult,
			                                             productDetailsList ->

				if (productDetailsList.isEmpty()) return@queryProductDetailsAsync
				// Uses the first offer of the first product. If the product has no subscription
				// offers, nothing is launched.
				val offerToken =
					productDetailsList.first().subscriptionOfferDetails?.first()?.offerToken ?: return@queryProductDetailsAsync

				val billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(listOf(
						BillingFlowParams.ProductDetailsParams.newBuilder()
							// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
							.setProductDetails(productDetailsList.first())
							// to get an offer token, call ProductDetails.subscriptionOfferDetails()
							// for a list of offers that are available to the user
							.setOfferToken(offerToken)
							.build()
					))
					.build()

				// Launch the billing flow
				billingClient.launchBillingFlow(activity, billingFlowParams)
			}
		}
	}

	fun queryInAppDetails(
			productList: List<String>,
			responseListener: ProductDetailsResponseListener
	) {
		queryProductDetails(productList, BillingClient.ProductType.INAPP, responseListener)
	}

	fun querySubscriptionDetails(
			productList: List<String>,
			responseListener: ProductDetailsResponseListener
	) {
		queryProductDetails(productList, BillingClient.ProductType.SUBS, responseListener)
	}

	/**
	 * Every hook has an empty default, so a subclass overrides only the events it needs.
	 */
	abstract class BillingServiceCallbacks {
		open fun onBillingReady(billingResult: BillingResult) {}
		open fun onBillingNotReady() {}
		open fun onDisconnected() {}
		open fun onPurchasesLoaded(billingResult: BillingResult, purchaseRecords: List<Purchase>?) {}
		open fun onPurchaseError(billingResult: BillingResult) {}
		open fun onConsumeResult(billingResult: BillingResult, purchaseToken: String) {}
	}

	override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
		when (billingResult.responseCode) {
			BillingClient.BillingResponseCode.OK -> {
				// A null list with OK produces no callback. A list with one PURCHASED and one
				// PENDING entry handles and reports only the PURCHASED one. If none are PURCHASED,
				// onPurchasesLoaded is not called.
				list ?: return

				val purchases = mutableListOf<Purchase>()

				for (purchase in list) {
					if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
						purchases.add(purchase)
					}
				}

				if (purchases.isNotEmpty()) {
					for (purchase in purchases)
						handlePurchase(purchase)

					callbacks.onPurchasesLoaded(billingResult, purchases)
				}
			}
			// Any other response code, such as a user cancel, matches no branch and produces no
			// callback at all.
			BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
			BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
			BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
			BillingClient.BillingResponseCode.ERROR -> {
				callbacks.onPurchaseError(billingResult)
			}
		}
	}

	/**
	 * Public entry points that apply the same acknowledge or consume step to a caller-supplied
	 * purchase and discard its result. Consume still requires PURCHASED state.
	 */
	fun acknowledge(purchase: Purchase) {
		acknowledgePurchase(purchase) {}
	}

	fun consume(purchase: Purchase) {
		consumePurchase(purchase) { _: BillingResult, _: String ->

		}
	}

	companion object {
		/**
		 * One client is shared across all wrappers. Making a new one ends the previous connection,
		 * so an older wrapper's client stops working once a newer wrapper is built.
		 */
		private var sharedClient: BillingClient? = null

		fun createBillingClient(context: Context,
		                        purchasesUpdatedListener: PurchasesUpdatedListener): BillingClient {

			sharedClient?.endConnection()

			sharedClient = BillingClient.newBuilder(context)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
					.enableOneTimeProducts().build())
				.setListener(purchasesUpdatedListener)
				.build()

			return sharedClient!!

		}
	}
}
