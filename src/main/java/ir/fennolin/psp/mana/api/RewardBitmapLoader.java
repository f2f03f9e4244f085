package ir.fennolin.psp.mana.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.android.volley.Cache;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.dao.NewReward;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads reward bitmaps from Volley's image cache and draws a placeholder
 * bitmap when no cached image exists.
 */
public class RewardBitmapLoader {
    private Context context;
    private Cache imageCache;

    /**
     * Takes the cache of the shared image request queue.
     */
    public RewardBitmapLoader(Context context) {
        this.context = context;
        // Lookups hit only the image queue's cache, so a reward shows its image only after that
        // image was downloaded through the same queue. This class never fetches images.
        imageCache =
                VolleyRequestQueue.getInstance(context).getImageRequestQueue().getCache();
    }

    /**
     * Walks the reward list, looks up each reward's cached image, and falls
     * back to a drawn placeholder. The map keeps the list's order.
     */
    public Map<Long, Bitmap> loadBitmaps(List<NewReward> rewards) {
        // A LinkedHashMap keeps the reward order for the wheel slots. A duplicate reward id
        // replaces the bitmap but keeps the first position.
        Map<Long, Bitmap> bitmaps = new LinkedHashMap<>();
        for (NewReward reward : rewards) {
            Bitmap image = getCachedBitmap(reward.getImage_id());
            if (image == null) {
                image = createPlaceholderBitmap(reward.getName());
            }
            bitmaps.put(reward.getId(), image);
        }
        return bitmaps;
    }

    public NewReward getReward(long id) {
        return DbManager.rewardDao.load(id);
    }

    public Bitmap getCachedBitmap(String imageId) {
        // The key must be the exact URL the image queue cached under, or every lookup misses and a
        // placeholder is drawn.
        String path = String.format(ApiEndpoints.publicImagePath, imageId);
        Cache.Entry entry = imageCache.get(path);
        // decodeByteArray returns null for bytes it cannot decode, which also leads to a
        // placeholder in loadBitmaps.
        return entry != null
                ? BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length)
                : null;
    }

    /**
     * Writes a list of rewards to the local database with the given levelId
     * attached. Each reward is inserted or replaced.
     */
    public void saveRewards(List<NewReward> rewards, long levelId) {
        for (NewReward reward : rewards) {
            reward.setLevelId(levelId);
            DbManager.rewardDao.insertOrReplace(reward);
        }
    }

    /**
     * Drops rewards whose visibility flag is false so they never appear as
     * wheel slots. A null flag keeps the reward.
     */
    public static List<NewReward> filterVisible(List<NewReward> rewards) {
        // Removes entries from the caller's own list and returns that same list. Iterator.remove
        // avoids a ConcurrentModificationException.
        Iterator<NewReward> iterator = rewards.iterator();
        while (iterator.hasNext()) {
            NewReward reward = iterator.next();
            if (reward.getVisibility() != null && !reward.getVisibility()) {
                iterator.remove();
            }
        }
        return rewards;
    }

    /**
     * Draws a gray square with the reward name in the middle. Used when no
     * cached image exists so each wheel slot still has something to show.
     */
    private Bitmap createPlaceholderBitmap(String text) {
        // This width is written by SlotMachineService.initWheelSize. It must be positive, because
        // Bitmap.createBitmap throws when given 0.
        int size = PrefsHelper.getInt(context, "WHEELWIDTH");
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Rect bounds = new Rect();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile(FaNum).ttf");
        paint.setTypeface(typeface);
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.slot_machine_thumbnail_text_size));
        // The text is measured first so it can be centred.
        paint.getTextBounds(text, 0, text.length(), bounds);
        Canvas canvas = new Canvas(bitmap);
        // A semi-transparent gray (alpha 0x97).
        canvas.drawColor(Color.parseColor("#978E8E8E"));
        // Integer division happens before the float conversion. For example, size 300 and text
        // width 101 give x 99; text height 40 gives baseline y 170.
        float textX = (bitmap.getWidth() - bounds.width()) / 2;
        float textY = (bitmap.getHeight() + bounds.height()) / 2;
        canvas.drawText(text, textX, textY, paint);
        return bitmap;
    }
}
