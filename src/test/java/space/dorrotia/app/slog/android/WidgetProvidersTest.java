/*
 * Checks the two home-screen widget providers under Robolectric, using WidgetHostExample.send as
 * the host. Each test places widgets through the shadow AppWidgetManager. It then supplies the
 * figures in one of two ways: saved in the "HomeWidgetPreferences" store, or carried as extras on
 * the broadcast. It delivers the broadcast to the one provider that owns the widget id and reads
 * the views the provider handed to the manager. Assertions compare text, text colour and the
 * resource ids that drawables were inflated from. Because send idles the main looper, each view is
 * final by the time it is read.
 */
package space.dorrotia.app.slog.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.qianwang.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {
    /**
     * Robolectric gives each test a fresh Application, so preferences saved in one test do not
     * reach another.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same shadow manager places widgets, returns the providers' views by id, and is what
     * WidgetHostExample.send asks which provider owns an id.
     */
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void cashBalanceShowsSavedData() {
        // A balance of -1000 should pick the downward trend icon. No is_dark_mode is saved here,
        // yet the saved path is expected to show white text on the dark background.
        app.getSharedPreferences("HomeWidgetPreferences", 0).edit().putString("cash_balance", "¥1,000.00")
                .putString("account_count", "2").putString("monthly_comparison", "-¥50.00")
                .putString("comparison_color", "#F44336").putLong("balance", -1000).commit();
        int id = place(XiaomiCashBalanceWidgetProvider.class, R.layout.xiaomi_balance_widget);
        update(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), id);

        View widget = launcher.getViewFor(id);
        assertText(widget, R.id.xiaomi_cash_balance_amount, "¥1,000.00", Color.WHITE);
        assertText(widget, R.id.xiaomi_account_count, "2 个账户", Color.parseColor("#808080"));
        assertText(widget, R.id.xiaomi_monthly_comparison, "-¥50.00", Color.parseColor("#F44336"));
        assertEquals(R.drawable.ic_tend_down, drawable((ImageView) widget.findViewById(R.id.xiaomi_trend_icon)));
        assertEquals(R.drawable.widget_background_dark, background(widget));
    }

    @Test
    public void cashBalanceShowsBroadcastDataInLightThemeWithDefaults() {
        int id = place(XiaomiCashBalanceWidgetProvider.class, R.layout.xiaomi_balance_widget);
        // Only some extras are carried and the preferences are empty. The missing account count
        // becomes "0 个账户" and the missing comparison "¥0.00". The positive 88.0 picks the upward
        // icon, with black text on the light background.
        update(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("cash_balance", "¥88.00")
                .putExtra("comparison_color", "#2196F3").putExtra("balance", 88.0), id);

        View widget = launcher.getViewFor(id);
        assertText(widget, R.id.xiaomi_cash_balance_amount, "¥88.00", Color.BLACK);
        assertText(widget, R.id.xiaomi_account_count, "0 个账户", Color.parseColor("#808080"));
        assertText(widget, R.id.xiaomi_monthly_comparison, "¥0.00", Color.parseColor("#2196F3"));
        assertEquals(R.drawable.ic_tend_up, drawable((ImageView) widget.findViewById(R.id.xiaomi_trend_icon)));
        assertEquals(R.drawable.widget_background, background(widget));
    }

    @Test
    public void todayExpenseShowsSavedData() {
        // With is_dark_mode saved as the string "false", the expense widget draws black text on
        // the light background.
        app.getSharedPreferences("HomeWidgetPreferences", 0).edit().putString("today_expense", "¥42.00")
                .putString("record_count", "3").putString("is_dark_mode", "false").commit();
        int id = place(XiaomiTodayExpenseWidgetProvider.class, R.layout.xiaomi_expense_widget);
        update(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), id);

        View widget = launcher.getViewFor(id);
        assertText(widget, R.id.xiaomi_today_expense_title, "今日支出", Color.BLACK);
        assertText(widget, R.id.xiaomi_today_expense_amount, "¥42.00", Color.BLACK);
        assertText(widget, R.id.xiaomi_record_count, "3 条记录", Color.parseColor("#808080"));
        assertEquals(R.drawable.widget_background, background(widget));
    }

    @Test
    public void todayExpenseShowsBroadcastDataWithDefaults() {
        int id = place(XiaomiTodayExpenseWidgetProvider.class, R.layout.xiaomi_expense_widget);
        update(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("today_expense", "¥12.50")
                .putExtra("is_dark_mode", "true"), id);

        View widget = launcher.getViewFor(id);
        assertText(widget, R.id.xiaomi_today_expense_amount, "¥12.50", Color.WHITE);
        assertText(widget, R.id.xiaomi_record_count, "0 条记录", Color.parseColor("#808080"));
        assertEquals(R.drawable.widget_background_dark, background(widget));

        // A null today_expense with no dark flag falls back to "¥0" in black. That differs from
        // the "¥0.00" fallback the cash balance uses for its comparison.
        update(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("today_expense", (String) null), id);
        assertText(launcher.getViewFor(id), R.id.xiaomi_today_expense_amount, "¥0", Color.BLACK);
    }

    @Test
    public void resizedWidgetsTakeTheSmallerSideAsSquare() {
        Bundle size = new Bundle();
        // A 180 x 110 dp report has 110 as its smaller side, so the square should stay 110 x 110
        // dp.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        // Layout params hold pixels, so dividing by density turns them back into dp for the
        // comparison.
        float density = app.getResources().getDisplayMetrics().density;
        int[] ids = {place(XiaomiCashBalanceWidgetProvider.class, R.layout.xiaomi_balance_widget),
                place(XiaomiTodayExpenseWidgetProvider.class, R.layout.xiaomi_expense_widget)};
        for (int id : ids) {
            // Before the launcher reports a size, both update paths keep the layout's 110 dp square.
            update(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), id);
            // The first update has no extras, so it takes the saved-data path. The second carries
            // extras, so both ways of supplying data are checked against the same 110 dp size.
            assertEquals(110, launcher.getViewFor(id).findViewById(R.id.xiaomi_square_container)
                    .getLayoutParams().width / density, 0.01);
            update(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("cash_balance", "¥1.00")
                    .putExtra("today_expense", "¥1.00"), id);
            assertEquals(110, launcher.getViewFor(id).findViewById(R.id.xiaomi_square_container)
                    .getLayoutParams().height / density, 0.01);
            // Storing the options first lets a provider that reads them from the manager see the
            // same size the broadcast carries.
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
            WidgetHostExample.send(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size), id);

            View square = launcher.getViewFor(id).findViewById(R.id.xiaomi_square_container);
            assertEquals(110, square.getLayoutParams().width / density, 0.01);
            assertEquals(110, square.getLayoutParams().height / density, 0.01);
        }
    }

    @Test
    public void tapsOpenMainActivityAtTheirRoutes() {
        View balance = launcher.getViewFor(place(XiaomiCashBalanceWidgetProvider.class, R.layout.xiaomi_balance_widget));
        View expense = launcher.getViewFor(place(XiaomiTodayExpenseWidgetProvider.class, R.layout.xiaomi_expense_widget));

        // The balance widget opens the root route. Both the expense widget and its add-record
        // control open "/add_bill".
        assertEquals("/", tap(balance));
        assertEquals("/add_bill", tap(expense));
        assertEquals("/add_bill", tap(expense.findViewById(R.id.xiaomi_add_record)));
    }

    @Test
    public void badComparisonColorLeavesTheTextGreyOnBothPaths() {
        // "green-ish" cannot be parsed as a colour. The first widget reads it from preferences,
        // and the second gets it as an extra, which still overrides the saved value. Both should
        // show grey #666666 text.
        app.getSharedPreferences("HomeWidgetPreferences", 0).edit().putString("comparison_color", "green-ish").commit();
        int saved = place(XiaomiCashBalanceWidgetProvider.class, R.layout.xiaomi_balance_widget);
        int carried = place(XiaomiCashBalanceWidgetProvider.class, R.layout.xiaomi_balance_widget);
        update(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), saved);
        update(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("cash_balance", "¥1.00")
                .putExtra("comparison_color", "green-ish"), carried);

        for (int id : new int[] {saved, carried}) {
            TextView comparison = launcher.getViewFor(id).findViewById(R.id.xiaomi_monthly_comparison);
            assertEquals(Color.parseColor("#666666"), comparison.getCurrentTextColor());
        }
    }

    @Test
    public void onlyUpdatesWithIdsRedrawAndMiuiUpdatesCount() {
        int balance = place(XiaomiCashBalanceWidgetProvider.class, R.layout.xiaomi_balance_widget);
        int expense = place(XiaomiTodayExpenseWidgetProvider.class, R.layout.xiaomi_expense_widget);
        app.getSharedPreferences("HomeWidgetPreferences", 0).edit().putString("cash_balance", "¥7.00")
                .putString("today_expense", "¥3.00").commit();

        for (int id : new int[] {balance, expense}) {
            // This update has no EXTRA_APPWIDGET_IDS, and the next line's action is
            // package-replaced. Neither is expected to redraw, so both amounts keep "0.00" in
            // white even though preferences now hold real figures.
            WidgetHostExample.send(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), id);
            update(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED), id);
        }
        assertText(launcher.getViewFor(balance), R.id.xiaomi_cash_balance_amount, "0.00", Color.WHITE);
        assertText(launcher.getViewFor(expense), R.id.xiaomi_today_expense_amount, "0.00", Color.WHITE);

        for (int id : new int[] {balance, expense}) {
            // The MIUI update action, sent with the widget's id, makes each provider redraw from
            // the saved "¥7.00" and "¥3.00".
            update(new Intent("miui.appwidget.action.APPWIDGET_UPDATE"), id);
        }
        assertText(launcher.getViewFor(balance), R.id.xiaomi_cash_balance_amount, "¥7.00", Color.WHITE);
        assertText(launcher.getViewFor(expense), R.id.xiaomi_today_expense_amount, "¥3.00", Color.WHITE);
    }

    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        return launcher.createWidget(provider, layout);
    }

    /** Sends the update as the app does: the broadcast carries the widget's id. */
    private void update(Intent intent, int id) {
        // The id is wrapped in a one-element array because that is how EXTRA_APPWIDGET_IDS is
        // carried. Passing the same id to send picks the provider that owns it.
        WidgetHostExample.send(app, intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}), id);
    }

    private static void assertText(View widget, int viewId, String text, int color) {
        TextView view = widget.findViewById(viewId);
        assertEquals(text, view.getText().toString());
        assertEquals(color, view.getCurrentTextColor());
    }

    private static int drawable(ImageView view) {
        // Reports the drawable resource id that the shadow recorded when the drawable was created,
        // so it can be compared with R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int background(View widget) {
        // The theme is read from the square container's background, which is where the providers
        // put the light or dark drawable.
        return shadowOf(widget.findViewById(R.id.xiaomi_square_container).getBackground()).getCreatedFromResId();
    }

    private String tap(View view) {
        view.performClick();
        // getNextStartedActivity removes the intent it returns, so each tap sees only the activity
        // it started. If a click starts nothing, started is null and the next line throws.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("route");
    }
}
