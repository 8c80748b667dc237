/*
 * Draws a square home-screen widget that shows a cash balance, an account count and a monthly
 * comparison with a colored trend arrow, and opens MainActivity at route "/" when tapped. Updates
 * arrive in two ways. System and size-change callbacks run updateWidget, which reads the values
 * from the HomeWidgetPreferences file. An update broadcast carrying a cash_balance extra goes
 * through updateWidgetFromIntent to updateWidgetWithData, which uses the broadcast's values
 * instead. Both paths rebuild a full RemoteViews and push it with updateAppWidget, so each must
 * set every view it wants shown; their defaults differ, e.g. a missing theme means dark from
 * preferences but light from the broadcast.
 */
package space.dorrotia.app.slog.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.example.qianwang.MainActivity;

/**
 * 小米现金账户余额小部件
 * 使用原生Android AppWidget和RemoteViews
 */
public class XiaomiCashBalanceWidgetProvider extends AppWidgetProvider {
    public static final String TAG = "XiaomiCashBalanceWidget";
    /**
     * Name of the preference file updateWidget reads; the writing side must use this name and the
     * keys read below for the widget to show its data.
     */
    public static final String PREFS_NAME = "HomeWidgetPreferences";
    
    /**
     * Runs when the framework calls it and also directly from onReceive for update broadcasts
     * without data, so each listed id is rebuilt from preferences; an empty array updates nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate called, 更新 " + appWidgetIds.length + " 个小部件");
        // 更新所有 widgets
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
    
    /**
     * The widget is rebuilt before super so the square container follows the new minimum size;
     * updateWidget fetches the options again from AppWidgetManager rather than using newOptions.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.d(TAG, "onAppWidgetOptionsChanged called");
        // 当widget大小改变时，重新更新布局
        updateWidget(context, appWidgetManager, appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }
    
    /**
     * Update broadcasts, under either the standard action or the second action string, are handled
     * here and never reach super, so AppWidgetProvider's own dispatch to onUpdate does not run for
     * them and onUpdate is called directly instead.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive action: " + action);
        
        // 处理小部件更新广播（包括MIUI的更新广播）
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || "miui.appwidget.action.APPWIDGET_UPDATE".equals(action)) {
            // Without EXTRA_APPWIDGET_IDS the broadcast updates nothing; the ids are not looked up
            // from AppWidgetManager.
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (appWidgetIds != null) {
                Log.d(TAG, "收到widget更新广播 (" + action + ")，更新小部件: " + appWidgetIds.length);
                
                // 尝试从Intent中获取数据，如果有的话直接使用
                if (intent.hasExtra("cash_balance")) {
                    // Only the presence of cash_balance selects this path; any other extra that is
                    // absent arrives as null (or 0.0 for balance), and updateWidgetWithData's
                    // fallbacks apply.
                    Log.d(TAG, "从Intent中获取到数据，直接更新widget");
                    updateWidgetFromIntent(context, AppWidgetManager.getInstance(context), appWidgetIds, intent);
                } else {
                    Log.d(TAG, "Intent中没有数据，使用SharedPreferences");
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                }
            } else {
                Log.d(TAG, "收到widget更新广播，但没有指定widget ID");
            }
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Returning without calling super means a package replace redraws nothing here; placed
            // widgets keep their last RemoteViews until another update arrives.
            Log.d(TAG, "忽略包替换事件");
            // 完全忽略包替换事件，不进行任何操作
            return;
        } else {
            // 其他广播消息，传递给父类处理
            Log.d(TAG, "传递给父类处理: " + action);
            // Super dispatches the remaining widget actions, such as deletion and option changes,
            // to the matching callbacks.
            super.onReceive(context, intent);
        }
    }
    
    /**
     * 直接从Intent更新widget
     */
    public final void updateWidgetFromIntent(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Intent intent) {
        // The values are read once and the same set is applied to every id in the array.
        Log.d(TAG, "updateWidgetFromIntent called");
        
        // 从Intent中获取数据
        String cashBalance = intent.getStringExtra("cash_balance");
        String accountCount = intent.getStringExtra("account_count");
        String monthlyComparison = intent.getStringExtra("monthly_comparison");
        String comparisonColor = intent.getStringExtra("comparison_color");
        // getDoubleExtra returns 0.0 when the extra is absent or stored under another type such as
        // int or long, and 0.0 shows the up arrow.
        double balance = intent.getDoubleExtra("balance", 0.0);
        String isDarkModeStr = intent.getStringExtra("is_dark_mode");
        // Only the exact string "true" selects dark; a missing extra gives the light theme, the
        // opposite of updateWidget's default.
        boolean isDarkMode = "true".equals(isDarkModeStr);
        
        Log.d(TAG, "Intent数据 - cashBalance: " + cashBalance + ", accountCount: " + accountCount + 
              ", monthlyComparison: " + monthlyComparison + ", balance: " + balance);
        
        // 更新每个widget
        for (int appWidgetId : appWidgetIds) {
            updateWidgetWithData(context, appWidgetManager, appWidgetId, cashBalance, accountCount, 
                               monthlyComparison, comparisonColor, balance, isDarkMode);
        }
    }
    
    /**
     * 更新单个 widget（从SharedPreferences读取数据）
     */
    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // 构建 RemoteViews，使用小米余额小部件布局
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.xiaomi_balance_widget);
        
        // 获取widget尺寸信息并动态调整
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // When the options hold both minimum sizes the square side is the smaller one, e.g. 180 x
        // 110 dp gives a 110 dp container, so the square never overflows the cell.
        if (options != null && options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                && options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            
            // 计算合适的方形容器大小
            int containerSize = Math.min(minWidth, minHeight);
            
            Log.d(TAG, "Widget size - width: " + minWidth + ", height: " + minHeight + ", container size: " + containerSize);
            
            // 设置方形容器大小
            views.setViewLayoutWidth(R.id.xiaomi_square_container, containerSize, TypedValue.COMPLEX_UNIT_DIP);
            // These RemoteViews size setters exist from API level 31, and the values are minimum
            // sizes in dp, hence COMPLEX_UNIT_DIP.
            views.setViewLayoutHeight(R.id.xiaomi_square_container, containerSize, TypedValue.COMPLEX_UNIT_DIP);
        } else {
            // 如果无法获取尺寸，使用默认110x110尺寸
            int defaultSize = 110; // 110dp正方形
            // Without options or their sizes this path pins the container to a 110 dp square, whereas
            // updateWidgetWithData leaves the layout's own size.
            Log.d(TAG, "Widget options not available, using default size: " + defaultSize + "dp");
            
            views.setViewLayoutWidth(R.id.xiaomi_square_container, defaultSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.xiaomi_square_container, defaultSize, TypedValue.COMPLEX_UNIT_DIP);
        }
        
        // 创建 PendingIntent 用于打开应用首页（单一PendingIntent设计）
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |       // 在新任务中启动 Activity
            Intent.FLAG_ACTIVITY_CLEAR_TOP        // 清除之前的同类 Activity 实例
        );
        // 传递路由参数到应用
        intent.putExtra("route", "/");
        
        // Request code 12 with the same component gives one PendingIntent shared by every balance
        // widget instance. FLAG_UPDATE_CURRENT overwrites its extras on each update, which changes
        // nothing because the route is always "/". FLAG_IMMUTABLE stops the sender from filling in
        // the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 
            12,
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // 设置单一点击事件 - 点击整个widget都打开应用
        views.setOnClickPendingIntent(R.id.xiaomi_widget_layout, pendingIntent);
        
        // 从 SharedPreferences 读取数据
        SharedPreferences prefs;
        // Both modes open the same HomeWidgetPreferences file, so the fallback changes only how
        // the file is opened, not which data is read.
        try {
            // 尝试使用 MODE_MULTI_PROCESS 以支持多进程访问
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        } catch (Exception e) {
            // 如果 MODE_MULTI_PROCESS 不可用，回退到 MODE_PRIVATE
            Log.w(TAG, "Failed to use MODE_MULTI_PROCESS, falling back to MODE_PRIVATE", e);
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        // Missing keys give plain "0.00", "0", "0.00" and black, whereas updateWidgetWithData
        // falls back to "¥0.00", "0", "¥0.00" and #666666.
        String cashBalance = prefs.getString("cash_balance", "0.00");
        String accountCount = prefs.getString("account_count", "0");
        String monthlyComparison = prefs.getString("monthly_comparison", "0.00");
        String comparisonColor = prefs.getString("comparison_color", "#000000");
        // The theme defaults to dark when is_dark_mode was never written; only the exact string
        // "true" counts as dark, so "True" gives light.
        String isDarkModeStr = prefs.getString("is_dark_mode", "true");
        boolean isDarkMode = isDarkModeStr.equals("true");
        
        // 读取原始余额数值用于判断趋势
        long balance = prefs.getLong("balance", 0);
        
                        // The balance read above must be stored as a long, because
                        // SharedPreferences.getLong throws ClassCastException if the key holds
                        // another type such as a string or float.
                        Log.d(TAG, "Reading widget data - cashBalance: " + cashBalance + ", accountCount: " + accountCount + 
                      ", monthlyComparison: " + monthlyComparison + ", isDarkMode: " + isDarkModeStr + ", balance: " + balance);
     
                 // 设置背景和文字颜色
         if (isDarkMode) {
             // Only the container background and three text colors follow the theme; the monthly
             // comparison text and the arrow take comparisonColor further down.
             views.setInt(R.id.xiaomi_square_container, "setBackgroundResource", R.drawable.widget_background_dark);
             // 深色背景下的文字颜色
             views.setTextColor(R.id.xiaomi_cash_balance_title, Color.WHITE);
             views.setTextColor(R.id.xiaomi_account_count, Color.parseColor("#808080"));
             views.setTextColor(R.id.xiaomi_cash_balance_amount, Color.WHITE);
         } else {
             views.setInt(R.id.xiaomi_square_container, "setBackgroundResource", R.drawable.widget_background);
             // 浅色背景下的文字颜色
             views.setTextColor(R.id.xiaomi_cash_balance_title, Color.BLACK);
             views.setTextColor(R.id.xiaomi_account_count, Color.parseColor("#808080"));
             views.setTextColor(R.id.xiaomi_cash_balance_amount, Color.BLACK);
         }
        
        // 更新现金余额显示
        views.setTextViewText(R.id.xiaomi_cash_balance_amount, cashBalance);
        // The count string is shown as is with a suffix, e.g. "3" becomes "3 个账户"; it is never
        // parsed as a number.
        views.setTextViewText(R.id.xiaomi_account_count, accountCount + " 个账户");
        views.setTextViewText(R.id.xiaomi_monthly_comparison, monthlyComparison);
        
                          // 设置趋势图标 - 根据余额正负值判断
          if (balance >= 0) {
              // 余额不为负数（正数或0），使用上升箭头
              views.setImageViewResource(R.id.xiaomi_trend_icon, R.drawable.ic_tend_up);
          } else {
              // 余额为负数，使用下降箭头
              views.setImageViewResource(R.id.xiaomi_trend_icon, R.drawable.ic_tend_down);
          }
         
         // 设置趋势图标和文字颜色
         try {
             // The arrow chosen above counts zero as rising, so 0 shows up and -1 shows down.
             // parseColor accepts "#RRGGBB", "#AARRGGBB" and a few color names; the default
             // "#000000" makes both arrow and text black.
             int color = Color.parseColor(comparisonColor);
             views.setInt(R.id.xiaomi_trend_icon, "setColorFilter", color);
             views.setTextColor(R.id.xiaomi_monthly_comparison, color);
         } catch (IllegalArgumentException e) {
             // 颜色解析失败时使用默认颜色
             Log.w(TAG, "Color parsing failed: " + comparisonColor + ", using default color");
             // After a failed parse only the text is reset to #666666; the arrow gets no color
             // filter in this update.
             views.setTextColor(R.id.xiaomi_monthly_comparison, Color.parseColor("#666666"));
         }
        
        // 更新 widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        
        Log.d(TAG, "小部件更新完成: " + appWidgetId);
    }
    
    /**
     * 使用直接传递的数据更新单个 widget
     */
    public final void updateWidgetWithData(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                    String cashBalance, String accountCount, String monthlyComparison, 
                                    String comparisonColor, double balance, boolean isDarkMode) {
        // 构建 RemoteViews，使用小米余额小部件布局
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.xiaomi_balance_widget);
        
        // 获取widget尺寸信息并动态调整
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Without options or their sizes the container keeps the size from the layout XML; no
        // 110 dp default is applied here.
        if (options != null && options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                && options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            
            // 计算合适的方形容器大小
            int containerSize = Math.min(minWidth, minHeight);
            
            // 设置方形容器大小
            views.setViewLayoutWidth(R.id.xiaomi_square_container, containerSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.xiaomi_square_container, containerSize, TypedValue.COMPLEX_UNIT_DIP);
        }
        
        // 创建 PendingIntent 用于打开应用首页（单一PendingIntent设计）
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |       // 在新任务中启动 Activity
            Intent.FLAG_ACTIVITY_CLEAR_TOP        // 清除之前的同类 Activity 实例
        );
        // 传递路由参数到应用
        intent.putExtra("route", "/");
        
        // Same request code, component and route as in updateWidget, so both paths refresh the one
        // shared PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 
            12,
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // 设置单一点击事件 - 点击整个widget都打开应用
        views.setOnClickPendingIntent(R.id.xiaomi_widget_layout, pendingIntent);
        
                 // 设置背景和文字颜色
         if (isDarkMode) {
             // The theme colors match updateWidget's, but here isDarkMode was false when the
             // broadcast lacked the extra.
             views.setInt(R.id.xiaomi_square_container, "setBackgroundResource", R.drawable.widget_background_dark);
             views.setTextColor(R.id.xiaomi_cash_balance_title, Color.WHITE);
             views.setTextColor(R.id.xiaomi_account_count, Color.parseColor("#808080"));
             views.setTextColor(R.id.xiaomi_cash_balance_amount, Color.WHITE);
         } else {
             views.setInt(R.id.xiaomi_square_container, "setBackgroundResource", R.drawable.widget_background);
             views.setTextColor(R.id.xiaomi_cash_balance_title, Color.BLACK);
             views.setTextColor(R.id.xiaomi_account_count, Color.parseColor("#808080"));
             views.setTextColor(R.id.xiaomi_cash_balance_amount, Color.BLACK);
         }
        
        // 更新现金余额显示
        views.setTextViewText(R.id.xiaomi_cash_balance_amount, cashBalance != null ? cashBalance : "¥0.00");
        // The null checks are needed because a broadcast may carry only cash_balance: a null
        // cashBalance shows "¥0.00", and a null accountCount shows "0 个账户".
        views.setTextViewText(R.id.xiaomi_account_count, (accountCount != null ? accountCount : "0") + " 个账户");
        views.setTextViewText(R.id.xiaomi_monthly_comparison, monthlyComparison != null ? monthlyComparison : "¥0.00");
        
        // 设置趋势图标 - 根据余额正负值判断
        if (balance >= 0) {
            // balance is a double here, so -0.5 shows the down arrow, while updateWidget compares
            // a long read from preferences.
            views.setImageViewResource(R.id.xiaomi_trend_icon, R.drawable.ic_tend_up);
        } else {
            views.setImageViewResource(R.id.xiaomi_trend_icon, R.drawable.ic_tend_down);
        }
        
        // 设置趋势图标和文字颜色
        String color = comparisonColor != null ? comparisonColor : "#666666";
        // A null color has already become "#666666", so the arrow and text are gray unless a
        // parseable color arrives.
        try {
            int colorInt = Color.parseColor(color);
            views.setInt(R.id.xiaomi_trend_icon, "setColorFilter", colorInt);
            views.setTextColor(R.id.xiaomi_monthly_comparison, colorInt);
        } catch (IllegalArgumentException e) {
            // 颜色解析失败时使用默认颜色
            Log.w(TAG, "Color parsing failed, using default color");
            // As in updateWidget, a failed parse leaves the arrow without a color filter.
            views.setTextColor(R.id.xiaomi_monthly_comparison, Color.parseColor("#666666"));
        }
        
        // 更新 widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        
        Log.d(TAG, "Widget UI更新完成: " + appWidgetId);
    }
}
