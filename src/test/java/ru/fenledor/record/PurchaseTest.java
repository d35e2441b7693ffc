/*
 * Checks in-app purchases, analytics and ads in NavActivity. A stored theme applies only once an
 * order for its product is in the app database. A purchase through BillingServiceStandIn is
 * recorded only when the paid flow's result comes back to onActivityResult. Screens and actions go
 * to the app's default tracker, and the ad view's visibility follows its listener. THEME is the
 * one product id shared by the helper, the order and the database checks.
 */
package ru.fenledor.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.fenledor.record.data.InAppProduct;
import ru.fenledor.record.data.Shop;
import ru.fenledor.record.settings.Settings;

public class PurchaseTest extends AppTest {
    private static final String THEME = "ru.fenledor.record.theme";

    private static InAppProduct theme() {
        InAppProduct product = new InAppProduct();
        product.productId = THEME;
        return product;
    }

    @Test
    public void aStoredThemeAppliesOnlyOnceItsPurchaseIsRecorded() {
        // The theme preference is "1" but nothing is bought, so launch keeps AppTheme. Once an
        // order for THEME is added, getTheme returns 1 and the next launch uses AppTheme_Light.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(Settings.SP_THEME, "1").commit();
        assertEquals(R.style.AppTheme, launch().getThemeResId());

        Shop.Order order = new Shop.Order();
        order.productId = THEME;
        App.getDbHelper().addProduct(order);
        assertEquals(1, Settings.getTheme());
        assertEquals(R.style.AppTheme_Light, launch().getThemeResId());
    }

    @Test
    public void theUnpaidStoreRecordsNothingAndAPaidPurchaseIsRecorded() throws Exception {
        NavActivity activity = launch();
        BillingServiceStandIn store = new BillingServiceStandIn(activity);
        // Unpaid, the purchase shows purchase_failed, starts no intent sender, records nothing and
        // leaves the theme at 0.
        activity.purchaseProduct(theme(), store);
        idle();
        assertEquals(activity.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(App.getDbHelper().isPaid(THEME));
        assertEquals(0, Settings.getTheme());

        // Paid, the activity starts the store's purchase PendingIntent. The test finds that same
        // intent with FLAG_NO_CREATE and takes the result intent saved in it, whose purchase data
        // names THEME. It then passes that result to onActivityResult with the same request code,
        // which must record the purchase.
        store.setPaid(true);
        activity.purchaseProduct(theme(), store);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        PendingIntent purchaseScreen = PendingIntent.getActivity(activity, 0,
                new Intent(BillingServiceStandIn.ACTION_PURCHASE), PendingIntent.FLAG_NO_CREATE);
        assertEquals(purchaseScreen.getIntentSender(), request.intentSender);
        Intent result = shadowOf(purchaseScreen).getSavedIntent();
        assertTrue(result.getStringExtra("INAPP_PURCHASE_DATA").contains("\"productId\":\"" + THEME + "\""));
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, result);
        assertTrue(App.getDbHelper().isPaid(THEME));
    }

    @Test
    public void screensAndActionsGoToTheDefaultTrackerAndTheAdViewFollowsItsListener() {
        NavActivity activity = launch();
        Tracker tracker = app().getDefaultTracker();
        // The launch screen is reported as RADIOS in the tracker's screen name field.
        assertEquals("RADIOS", tracker.get("&cd"));
        activity.analyticsSendScreen("PODCASTS");
        assertEquals("PODCASTS", tracker.get("&cd"));
        activity.analyticsSendAction("download", "Artist - Song");
        // Sending an action must leave the same tracker instance in place.
        assertEquals(tracker, app().getDefaultTracker());

        activity.onUIAction(NavActivity.UI_COMMANDS.OPEN_PLAYER);
        idle();
        AdView ad = (AdView) activity.findViewById(R.id.adView);
        ad.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, ad.getVisibility());
        // A failed load, here with code 3, hides the ad again.
        ad.getAdListener().onAdFailedToLoad(3);
        assertEquals(View.GONE, ad.getVisibility());
    }
}
