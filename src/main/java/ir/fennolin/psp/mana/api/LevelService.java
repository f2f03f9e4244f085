package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.dao.NewLevel;
import ir.fennolin.psp.mana.data.dto.LevelListDto;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

import java.util.List;

/**
 * Level endpoints — fetch the level list and look up a single level.
 * Also owns the saveLevels path that writes the fetched list
 * (and every level's rewards) into the local database.
 */
public class LevelService {

    private static final String REQUEST_TAG = "LevelRequest";
    private Context context;

    public LevelService(Context context) {
        this.context = context;
    }

    public void fetchLevels(VolleyCallback<LevelListDto> callback) {
        RequestSender.sendGenericRequestNewToken(
                context,
                callback,
                Request.Method.GET,
                ApiEndpoints.levelListPath,
                null,
                LevelListDto.class,
                true,
                REQUEST_TAG
        );
    }

    public void cancelRequests() {
        RequestSender.cancelRequests(context, REQUEST_TAG);
    }

    /**
     * Reads only the local database. It returns null for a level that was never saved through
     * saveLevels.
     */
    public NewLevel getLevel(long levelId) {
        return DbManager.levelDao.load(levelId);
    }

    /**
     * Writes the fetched level list to the local database and saves each
     * level's rewards through RewardBitmapLoader.
     */
    public void saveLevels(List<NewLevel> levels) {
        // insertOrReplace lets a repeated fetch overwrite stored levels and rewards with the same
        // ids instead of duplicating them.
        for (NewLevel level : levels) {
            DbManager.levelDao.insertOrReplace(level);
            // Rewards are stamped with this level's id, which keeps them apart from mana-code
            // rewards that are stored with -1.
            new RewardBitmapLoader(context).saveRewards(level.getRewards(), level.getId());
        }
    }
}
