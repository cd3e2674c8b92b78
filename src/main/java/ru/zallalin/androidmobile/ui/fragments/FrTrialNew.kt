/*
 * Shows the subscription offer, with the price from the host activity's billing helper and buttons
 * to buy, sign in or continue without a subscription. The host supplies both the billing helper
 * and the IBillingActivity callbacks. The price line follows a LiveData and stays hidden while no
 * subscription info is available.
 */
package ru.zallalin.androidmobile.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R
import ru.zallalin.androidmobile.analytics.EnumScreenAttribute
import ru.zallalin.androidmobile.data.EnumScreenType
import ru.zallalin.androidmobile.data.samples.ScreenInfo
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet
import ru.zallalin.androidmobile.ui.activities.ActivityOnBoarding
import ru.zallalin.androidmobile.ui.activities.IBillingActivity
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag
import java.math.BigDecimal

/**
 * Предложение подписки: цена из Google Play, покупка, вход или продолжение без подписки
 */
class FrTrialNew : FrBasic() {

    companion object {
        fun newInstance(): Fragment = FrTrialNew()
    }

    private var billing: IBillingActivity? = null

    override fun getCurrentEnumFragmentTag(): EnumFragmentTag? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // billing stays null when the host is not an IBillingActivity, and the sign-in and
        // continue buttons then do nothing.
        billing = context as? IBillingActivity
        screenInfo = ScreenInfo(EnumScreenType.ONBOARDING, EnumScreenAttribute.TRIAL.nameString, App.getReferer_screen_info())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_trial_new, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be ActivityOnBoarding or ActivityCabinet; for any other host, the cast on
        // the right throws.
        val billingHelper = (activity as? ActivityOnBoarding)?.billingHelper ?: (activity as ActivityCabinet).billingHelper
        val txtPrice = view.findViewById<TextView>(R.id.txtPrice)
        // The observer is bound to viewLifecycleOwner, so updates stop when the view is destroyed
        // and start again with a new view.
        billingHelper.getSubscriptionInfoData().observe(viewLifecycleOwner, Observer { info ->
            txtPrice.visibility = if (info == null) View.GONE else View.VISIBLE
            if (info != null)
                // priceMicros holds the price in millionths. 149990000 becomes 149.990000, which
                // is stripped to 149.99. 300000000 prints as 300 through toPlainString rather than
                // as 3E+2.
                txtPrice.text = getString(R.string.trial_price, BigDecimal.valueOf(info.priceMicros, 6).stripTrailingZeros().toPlainString(), info.currencyCode)
        })
        view.findViewById<View>(R.id.btnBuy).setOnClickListener { billingHelper.buySubscription() }
        view.findViewById<View>(R.id.btnSignIn).setOnClickListener { billing?.openSignIn() }
        view.findViewById<View>(R.id.btnContinue).setOnClickListener { billing?.openCabinet(false) }
    }
}
