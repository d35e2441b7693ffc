/*
 * Groups the callbacks a host activity provides to DarkFragment and DarkPreferences, which cast
 * their host to each nested interface on attach.
 */
package ru.fenledor.record;

import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;

import com.android.vending.billing.IInAppBillingService;

import ru.fenledor.record.data.InAppProduct;
import ru.fenledor.record.data.RadioItem;

public interface DarkFragmentInterface {
    public interface OnChangeTitle {
        void onChangeTitle(String string);
    }

    public interface OnFileActionListener {
        void download(RadioItem item);
        void remove(RadioItem item);
    }

    public interface OnUIActionListener {
        /**
         * Overloads choose the screen by a numeric type and id, by a list type and title, or by a
         * given fragment.
         */
        void loadFragment(int type, long id);
        void loadFragment(NavActivity.LIST_TYPES type, String title);
        void loadFragment(Fragment fragment, boolean addToBackStack);
        void onUIAction(NavActivity.UI_COMMANDS command);
        /**
         * Declares Exception, so every caller must catch it or pass it on.
         */
        void purchaseProduct(InAppProduct product, final IInAppBillingService service) throws Exception;
        void showPlaylist(String title, String desc);
        void showSnackbar(Snackbar snackbar);
        void showMessageWindow();
    }

    public interface OnAnalyticsAction {
        void analyticsSendScreen(String name);
        void analyticsSendAction(String action, String label);
    }
}
