package space.dorrotia.app.slog.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the host's part for both widgets: the launcher places and sizes them, the app saves its
 * figures and sends the update broadcast, and a person reads and taps them. Run it with
 * {@code mvn -q test -Dtest=WidgetHostExample -Dwidget.data=FILE [-Dwidget.via=intent]}.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHostExample {
    /**
     * balance is not in this list because the intent path carries it as a double and the saved
     * path as a long.
     */
    private static final String[] STRING_KEYS = {"cash_balance", "account_count", "monthly_comparison",
            "comparison_color", "today_expense", "record_count", "is_dark_mode"};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        Properties data = new Properties();
        // widget.data names a properties file read as UTF-8. Without that property, getProperty
        // gives null and opening the file throws.
        try (Reader in = new InputStreamReader(new FileInputStream(System.getProperty("widget.data")),
                StandardCharsets.UTF_8)) {
            data.load(in);
        }
        // Any other value, or none, takes the saved-preferences path.
        boolean viaIntent = "intent".equals(System.getProperty("widget.via"));

        // The launcher places one widget of each kind and gives it its size.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager launcher = shadowOf(manager);
        int balanceId = launcher.createWidget(XiaomiCashBalanceWidgetProvider.class, R.layout.xiaomi_balance_widget);
        int expenseId = launcher.createWidget(XiaomiTodayExpenseWidgetProvider.class, R.layout.xiaomi_expense_widget);
        Bundle size = new Bundle();
        // min_width and min_height must be in the file as integers, or parseInt throws.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, Integer.parseInt(data.getProperty("min_width")));
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, Integer.parseInt(data.getProperty("min_height")));
        for (int id : new int[] {balanceId, expenseId}) {
            // The size is stored in the manager and also carried on the broadcast, so the provider
            // finds it wherever it reads.
            manager.updateAppWidgetOptions(id, size);
            send(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size), id);
        }

        // The app saves its figures, or puts them on the broadcast, and asks for an update.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        long balance = Long.parseLong(data.getProperty("balance"));
        if (viaIntent) {
            for (String key : STRING_KEYS) {
                update.putExtra(key, data.getProperty(key));
            }
            update.putExtra("balance", (double) balance);
        } else {
            // Mode 0 is MODE_PRIVATE. The file name matches the one the tests write.
            SharedPreferences.Editor prefs = app.getSharedPreferences("HomeWidgetPreferences", 0).edit();
            for (String key : STRING_KEYS) {
                prefs.putString(key, data.getProperty(key));
            }
            // commit rather than apply, so the write has finished before the update broadcasts
            // below.
            prefs.putLong("balance", balance).commit();
        }
        for (int id : new int[] {balanceId, expenseId}) {
            // Each widget gets its own copy carrying only its own id. The tests show that an
            // update without ids redraws nothing.
            send(app, new Intent(update).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}), id);
        }

        // The person reads each widget, then taps it (and the expense widget's add-record control).
        for (int id : new int[] {balanceId, expenseId}) {
            View widget = launcher.getViewFor(id);
            System.out.println("== " + launcher.getAppWidgetProviderFor(id).getClass().getSimpleName());
            show(widget);
            tap(widget);
            if (id == expenseId) {
                tap(widget.findViewById(R.id.xiaomi_add_record));
            }
        }
    }

    /**
     * Delivers the broadcast to the provider's receiver from the manifest, as the system does for an
     * explicit broadcast. Robolectric's sendBroadcast would also hand it to the other provider,
     * whose filter lists the same actions, and that one would draw its layout over this widget.
     */
    static void send(Application app, Intent intent, int widgetId) {
        // The provider class is looked up by widget id, so only that widget's provider receives
        // the broadcast.
        Class<?> provider = shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(widgetId).getClass();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver.getClass() == provider) {
                // setClass makes the intent explicit, as the system would address it.
                receiver.broadcastReceiver.onReceive(receiver.context, intent.setClass(app, provider));
            }
        }
        // Runs work posted to the main looper, so callers read the views only after the provider
        // has finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(View view) {
        // A view without an id prints its name as null.
        String name = view.getId() == View.NO_ID ? null : app.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The colour prints as eight hex digits of ARGB, so white is FFFFFFFF.
            System.out.printf("%s: \"%s\" #%08X%n", name, text.getText(), text.getCurrentTextColor());
        } else if (view instanceof ImageView) {
            System.out.println(name + ": " + drawableName(((ImageView) view).getDrawable()));
        }
        // Layout params are in pixels, so they are divided by density. For example, 220 px at
        // density 2 prints as 110 dp.
        if (view.getId() == R.id.xiaomi_square_container) {
            float density = app.getResources().getDisplayMetrics().density;
            System.out.printf("%s: %s, %.0f x %.0f dp%n", name, drawableName(view.getBackground()),
                    view.getLayoutParams().width / density, view.getLayoutParams().height / density);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private String drawableName(Drawable drawable) {
        return drawable == null ? "none" : app.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    private void tap(View view) {
        view.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each tap reports only what it started
        // itself.
        System.out.println("tap " + app.getResources().getResourceEntryName(view.getId()) + " -> "
                + (started == null ? "nothing" : started.getComponent().getClassName() + " route=" + started.getStringExtra("route")));
    }
}
