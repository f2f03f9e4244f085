/*
 * Draws and maintains home-screen charge widgets, each tied to a contact name, mobile number and
 * charge amount stored per widget id as JSON in preferences. On a system update, each widget's
 * stored configuration is loaded and handed to showChargeWidget. That method renders the texts as
 * bitmaps in a bundled font, points the charge button at MainActivity and the configuration button
 * at the configuration activity, pushes the views, and then writes the values back. Deleting
 * widgets removes their stored entries, and showChargeWidget and loadConfiguration are static, so
 * they can be called without a provider instance.
 */
package ir.fennolin.psp.mana.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.ChargeWidgetConfigurationActivity;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.model.ChargeWidgetConfiguration;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.ScreenUtils;

public class ChargeWidgetProvider extends AppWidgetProvider {

    /**
     * One Gson instance shared by every load and save, since all methods that touch it are static.
     */
    private static Gson gson= new Gson();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int widgetId : appWidgetIds) {
            // Ids whose loaded configuration is null are skipped and keep whatever views they had.
            ChargeWidgetConfiguration configuration = loadConfiguration(context, widgetId);
            if (configuration != null) {
                showChargeWidget(context,appWidgetManager,widgetId,configuration.getContactName(),configuration.getMobileNumber(),configuration.getChargeAmount());
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int widgetId : appWidgetIds) {
            // Drops the stored JSON so entries for removed widget ids do not linger in
            // preferences.
            deleteConfiguration(context,widgetId);
        }
    }

    public static void showChargeWidget(Context context, AppWidgetManager appWidgetManager, int widgetId,
                                        String contactName,
                                        String mobileNumber,
                                        String chargeAmount) {
        // An empty or null name falls back to the number, and that fallback is what gets saved, so
        // the reloaded name is never empty while the number is non-empty.
        if (TextUtils.isEmpty(contactName)){
            contactName= mobileNumber;
        }
        // Text is drawn into bitmaps shown in ImageViews because RemoteViews cannot apply an asset
        // Typeface to a TextView.
        Bitmap chargeAmountBitmap= createTextBitmap(context,
                context.getString(R.string.item_charge_amount_any,chargeAmount),12,
                ContextCompat.getColor(context,R.color.colorWhite));
        Bitmap contactNameBitmap= createTextBitmap(context,contactName,12,
                ContextCompat.getColor(context,R.color.colorWhite));
        Bitmap chargeText= createTextBitmap(context,
                context.getString(R.string.charge_widget),12,
                ContextCompat.getColor(context,R.color.colorWhite));
        RemoteViews remoteViews= new RemoteViews(context.getPackageName(), R.layout.charge_widget_layout);
        remoteViews.setImageViewBitmap(R.id.contact_title, contactNameBitmap);
        remoteViews.setImageViewBitmap(R.id.amount_title, chargeAmountBitmap);
        remoteViews.setImageViewBitmap(R.id.charge_text,chargeText);
        remoteViews.setOnClickPendingIntent(R.id.charge_button, createChargeIntent(context,widgetId,contactName,mobileNumber,chargeAmount));
        remoteViews.setOnClickPendingIntent(R.id.configuration_button, createConfigurationIntent(context,widgetId));
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
        // Saving runs after the views are pushed, so a configuration is only persisted for a
        // widget that was actually drawn.
        saveConfiguration(context,widgetId,contactName,mobileNumber,chargeAmount);
    }

    /**
     * Returns a bitmap exactly wide enough for the measured text plus padding on both sides. The
     * typeface is reloaded from assets on every call.
     */
    private static Bitmap createTextBitmap(Context context, String text, int textSizeInDp,int color) {
        int textSizeInPixels = ScreenUtils.dpToPx(textSizeInDp);
        int padding= textSizeInPixels /9;
        // Set up the paint with the custom font
        Paint textPaint = new Paint();
        Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile(FaNum).ttf");
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(fontFace);
        textPaint.setColor(color);
        textPaint.setTextSize(textSizeInPixels);
        float textWidthInPixels  = textPaint.measureText(text);

        int widthInPixels = (int) (textWidthInPixels + padding*2);
        // The height leaves room below the baseline: if dpToPx(12) gave 36, padding is 4, height
        // is 48 and the baseline sits at 36, leaving 12 px for descenders.
        int heightInPixels = (int) (textSizeInPixels / 0.75);

        // Create the canvas (bitmap)
        Bitmap bitmap = Bitmap.createBitmap(widthInPixels, heightInPixels, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);

        // Draw the text on the canvas
        int x = padding;
        // The baseline is placed one text size down from the top, so ascenders fit above it.
        int y = textSizeInPixels;
        bitmapCanvas.drawText(text, x, y, textPaint);
        return bitmap;
    }

    private static PendingIntent createConfigurationIntent(Context context,int widgetId) {
        Intent configurationIntent = new Intent(context, ChargeWidgetConfigurationActivity.class );
        configurationIntent.addFlags(32768);
        // The key matches AppWidgetManager.EXTRA_APPWIDGET_ID, which is how the configuration
        // activity learns which widget to edit.
        configurationIntent.putExtra("appWidgetId", widgetId);
        // Using the widget id as the request code keeps one PendingIntent per widget.
        // FLAG_UPDATE_CURRENT then refreshes its extras instead of reusing another widget's.
        return PendingIntent.getActivity( context, widgetId, configurationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
    private static PendingIntent createChargeIntent(Context context,int widgetId,
                                                    String contactName,
                                                    String mobileNumber,
                                                    String chargeAmount ){
        Intent chargeIntent = new Intent(context, MainActivity.class);
        chargeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The custom action lets MainActivity tell a widget launch apart from a normal start, and
        // the extras carry the values to charge.
        chargeIntent.setAction("chargeWidget");
        chargeIntent.putExtra("contactName",contactName);
        chargeIntent.putExtra("mobileNumber",mobileNumber);
        chargeIntent.putExtra("chargeAmount",chargeAmount);
        // This shares the request code with the configuration intent but targets a different
        // component, so the two PendingIntents stay distinct.
        return PendingIntent.getActivity( context, widgetId, chargeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
    public static ChargeWidgetConfiguration loadConfiguration(Context context, int widgetId) {
        // Reads the entry stored under the widget-specific key written by saveConfiguration.
        return gson.fromJson(PrefsHelper.getString(context,"CHGWGTCONF"+widgetId),ChargeWidgetConfiguration.class);
    }


    private static void saveConfiguration(Context context, int widgetId,
                                                String contactName,
                                                String mobileNumber,
                                                String chargeAmount ) {
        ChargeWidgetConfiguration configuration= new ChargeWidgetConfiguration();
        configuration.setContactName(contactName);
        configuration.setMobileNumber(mobileNumber);
        configuration.setChargeAmount(chargeAmount);
        // Overwrites any earlier JSON for this widget id under the same key that loadConfiguration
        // and deleteConfiguration use.
        PrefsHelper.putString(context,"CHGWGTCONF"+widgetId,gson.toJson(configuration));
    }
    private static void deleteConfiguration(Context context, int widgetId) {
        PrefsHelper.removeKey(context,"CHGWGTCONF"+widgetId);
    }
}
