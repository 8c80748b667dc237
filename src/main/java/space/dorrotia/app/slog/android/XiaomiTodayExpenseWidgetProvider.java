/*
 * Draws a square home-screen widget with today's expense and record count; tapping the body or the
 * add button opens MainActivity at route "/add_bill". onUpdate and size changes call updateWidget,
 * which reads the values from the HomeWidgetPreferences file. An update broadcast holding a
 * today_expense extra goes to updateWidgetFromIntent, which builds the same views from the
 * broadcast for each id. Every update pushes a complete RemoteViews with updateAppWidget, so both
 * builders set the size, both click targets, the texts and the theme colors each time.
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
 * 小米今日支出小部件
 * 使用原生Android AppWidget和RemoteViews
 */
public class XiaomiTodayExpenseWidgetProvider extends AppWidgetProvider {
    public static final String TAG = "XiaomiTodayExpenseWidget";
    /**
     * Same file name as the balance widget's, and both read the is_dark_mode key from it, so one
     * stored value sets the theme for both widgets.
     */
    public static final String PREFS_NAME = "HomeWidgetPreferences";
    
    /**
     * Runs when the framework calls it and also directly from onReceive for broadcasts without
     * data; each id is rebuilt from preferences.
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
     * The widget is rebuilt before super so the container follows the new minimum size, which
     * updateWidget reads again from AppWidgetManager.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.d(TAG, "onAppWidgetOptionsChanged called");
        // 当widget大小改变时，重新更新布局
        updateWidget(context, appWidgetManager, appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }
    
    /**
     * Both update actions are handled here and not passed to super, so onUpdate runs only through
     * the direct call below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive action: " + action);
        
        // 处理小部件更新广播（包括MIUI的更新广播）
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || "miui.appwidget.action.APPWIDGET_UPDATE".equals(action)) {
            // A broadcast without EXTRA_APPWIDGET_IDS updates nothing.
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (appWidgetIds != null) {
                Log.d(TAG, "收到widget更新广播 (" + action + ")，更新小部件: " + appWidgetIds.length);
                
                // 尝试从Intent中获取数据，如果有的话直接使用
                if (intent.hasExtra("today_expense")) {
                    // Only today_expense is checked; a missing record_count or is_dark_mode falls
                    // back to "0" and the light theme.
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
            // Returning without super means a package replace triggers no redraw here.
            Log.d(TAG, "忽略包替换事件");
            // 完全忽略包替换事件，不进行任何操作
            return;
        } else {
            // 其他广播消息，传递给父类处理
            Log.d(TAG, "传递给父类处理: " + action);
            // Super dispatches the other widget actions to their callbacks.
            super.onReceive(context, intent);
        }
    }
    
    /**
     * 直接从Intent更新widget
     */
    public final void updateWidgetFromIntent(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Intent intent) {
        // The views are built inline rather than through updateWidget, so any change to sizing,
        // click targets or colors has to be made in both methods.
        Log.d(TAG, "updateWidgetFromIntent called");
        
        // 从Intent中获取数据
        String todayExpense = intent.getStringExtra("today_expense");
        String recordCount = intent.getStringExtra("record_count");
        String isDarkModeStr = intent.getStringExtra("is_dark_mode");
        // Only the exact string "true" selects dark; a missing extra gives light, while
        // updateWidget defaults to dark.
        boolean isDarkMode = "true".equals(isDarkModeStr);
        
        Log.d(TAG, "Intent数据 - todayExpense: " + todayExpense + ", recordCount: " + recordCount + 
              ", isDarkMode: " + isDarkModeStr);
        
        // 更新每个widget
        for (int appWidgetId : appWidgetIds) {
            // 构建 RemoteViews，使用小米支出小部件布局
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.xiaomi_expense_widget);
            
            // 获取widget尺寸信息并动态调整
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // The square side is the smaller minimum, e.g. 250 x 120 dp gives 120 dp; without
            // options or their sizes the layout's own size stays.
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
            
            // 创建主 Widget 区域的 PendingIntent 用于打开应用并导航到 AddBill 页面
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |       // 在新任务中启动 Activity
                Intent.FLAG_ACTIVITY_CLEAR_TOP        // 清除之前的同类 Activity 实例
            );
            // 传递路由参数到应用
            mainIntent.putExtra("route", "/add_bill");
            
            // Request codes 10 and 11 keep the body and button PendingIntents apart: both intents
            // have the same component and differ only in extras, which PendingIntent matching
            // ignores, so one shared code would give one shared object. Both lead to "/add_bill".
            PendingIntent mainPendingIntent = PendingIntent.getActivity(
                context, 
                10,
                mainIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // The whole widget area opens the add-bill route.
            views.setOnClickPendingIntent(R.id.xiaomi_widget_layout, mainPendingIntent);
            
            // 创建添加记录按钮的 PendingIntent 用于打开应用并导航到 AddBill 页面
            Intent addBillIntent = new Intent(context, MainActivity.class);
            addBillIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |       // 在新任务中启动 Activity
                Intent.FLAG_ACTIVITY_CLEAR_TOP        // 清除之前的同类 Activity 实例
            );
            // 传递路由参数到应用
            addBillIntent.putExtra("route", "/add_bill");
            
            PendingIntent addBillPendingIntent = PendingIntent.getActivity(
                context, 
                11,
                addBillIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // The add button gets its own PendingIntent (code 11), with the same route as the
            // body.
            views.setOnClickPendingIntent(R.id.xiaomi_add_record, addBillPendingIntent);
            
            // 更新文本内容
            views.setTextViewText(R.id.xiaomi_today_expense_amount, todayExpense != null ? todayExpense : "¥0");
            // A null todayExpense shows "¥0", unlike updateWidget's "0.00"; a count of "5" shows
            // "5 条记录".
            views.setTextViewText(R.id.xiaomi_record_count, (recordCount != null ? recordCount : "0") + " 条记录");
            
            // 设置背景和文字颜色
            if (isDarkMode) {
                // Only the background and three text colors follow the theme; this widget has no
                // trend arrow or comparison color.
                views.setInt(R.id.xiaomi_square_container, "setBackgroundResource", R.drawable.widget_background_dark);
                views.setTextColor(R.id.xiaomi_today_expense_title, Color.WHITE);
                views.setTextColor(R.id.xiaomi_today_expense_amount, Color.WHITE);
                views.setTextColor(R.id.xiaomi_record_count, Color.parseColor("#808080"));
            } else {
                views.setInt(R.id.xiaomi_square_container, "setBackgroundResource", R.drawable.widget_background);
                views.setTextColor(R.id.xiaomi_today_expense_title, Color.BLACK);
                views.setTextColor(R.id.xiaomi_today_expense_amount, Color.BLACK);
                views.setTextColor(R.id.xiaomi_record_count, Color.parseColor("#808080"));
            }
            
            // 更新 widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
            
            Log.d(TAG, "Widget UI更新完成: " + appWidgetId);
        }
    }
    
    /**
     * 更新单个 widget
     */
    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // 构建 RemoteViews，使用小米支出小部件布局
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.xiaomi_expense_widget);
        
        // 获取widget尺寸信息并动态调整
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Without options or their sizes no size is set and the container keeps its layout XML size.
        if (options != null && options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                && options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            
            // 计算合适的方形容器大小
            int containerSize = Math.min(minWidth, minHeight);
            
            // The container side is the smaller minimum, e.g. 200 x 150 dp gives 150 dp.
            Log.d(TAG, "Widget size - width: " + minWidth + ", height: " + minHeight + ", container size: " + containerSize);
            
            // 设置方形容器大小
            views.setViewLayoutWidth(R.id.xiaomi_square_container, containerSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.xiaomi_square_container, containerSize, TypedValue.COMPLEX_UNIT_DIP);
        }
        
        // 创建主 Widget 区域的 PendingIntent 用于打开应用并导航到 AddBill 页面
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |       // 在新任务中启动 Activity
            Intent.FLAG_ACTIVITY_CLEAR_TOP        // 清除之前的同类 Activity 实例
        );
        // 传递路由参数到应用
        mainIntent.putExtra("route", "/add_bill");
        
        // Same request codes, component and route as the broadcast path, so both paths refresh the
        // same two PendingIntents.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(
            context, 
            10,
            mainIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.xiaomi_widget_layout, mainPendingIntent);
        
        // 创建添加记录按钮的 PendingIntent 用于打开应用并导航到 AddBill 页面
        Intent addBillIntent = new Intent(context, MainActivity.class);
        addBillIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |       // 在新任务中启动 Activity
            Intent.FLAG_ACTIVITY_CLEAR_TOP        // 清除之前的同类 Activity 实例
        );
        // 传递路由参数到应用
        addBillIntent.putExtra("route", "/add_bill");
        
        PendingIntent addBillPendingIntent = PendingIntent.getActivity(
            context, 
            11,
            addBillIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.xiaomi_add_record, addBillPendingIntent);
        
        // 从 SharedPreferences 读取数据
        SharedPreferences prefs;
        // Both modes open the same HomeWidgetPreferences file, so the fallback changes only how it
        // is opened.
        try {
            // 尝试使用 MODE_MULTI_PROCESS 以支持多进程访问
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        } catch (Exception e) {
            // 如果 MODE_MULTI_PROCESS 不可用，回退到 MODE_PRIVATE
            Log.w(TAG, "Failed to use MODE_MULTI_PROCESS, falling back to MODE_PRIVATE", e);
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        // Missing keys give "0.00" and "0" with no currency sign, unlike the broadcast path's
        // "¥0".
        String todayExpense = prefs.getString("today_expense", "0.00");
        String recordCount = prefs.getString("record_count", "0");
        // A missing is_dark_mode means dark here; only the exact string "true" counts as dark.
        String isDarkModeStr = prefs.getString("is_dark_mode", "true");
        boolean isDarkMode = isDarkModeStr.equals("true");
        
        Log.d(TAG, "Reading widget data - todayExpense: " + todayExpense + ", recordCount: " + recordCount + ", isDarkMode: " + isDarkModeStr);
        
        // 更新文本内容
        views.setTextViewText(R.id.xiaomi_today_expense_amount, todayExpense);
        // The stored count is shown as is with a suffix; it is never parsed as a number.
        views.setTextViewText(R.id.xiaomi_record_count, recordCount + " 条记录");
        
        // 根据主题设置背景和文字颜色
        if (isDarkMode) {
            // The colors match updateWidgetFromIntent's, so the two paths differ only in their
            // data source and defaults.
            views.setInt(R.id.xiaomi_square_container, "setBackgroundResource", R.drawable.widget_background_dark);
            // 深色背景下的文字颜色
            views.setTextColor(R.id.xiaomi_today_expense_title, Color.WHITE);
            views.setTextColor(R.id.xiaomi_today_expense_amount, Color.WHITE);
            views.setTextColor(R.id.xiaomi_record_count, Color.parseColor("#808080"));
        } else {
            views.setInt(R.id.xiaomi_square_container, "setBackgroundResource", R.drawable.widget_background);
            // 浅色背景下的文字颜色
            views.setTextColor(R.id.xiaomi_today_expense_title, Color.BLACK);
            views.setTextColor(R.id.xiaomi_today_expense_amount, Color.BLACK);
            views.setTextColor(R.id.xiaomi_record_count, Color.parseColor("#808080"));
        }
        
        // 更新 widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        
        Log.d(TAG, "小部件更新完成: " + appWidgetId);
    }
}
