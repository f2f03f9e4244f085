package ir.fennolin.psp.mana.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Request;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.dao.NewLevel;
import ir.fennolin.psp.mana.data.dto.SlotMachineDto;
import ir.fennolin.psp.mana.data.dto.SlotMachineResponseDto;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.ScreenUtils;
import ir.fennolin.psp.mana.util.UserStateStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Slot-machine logic: fetches the server draw, builds the wheel DTO from the
 * level's rewards via LevelService + RewardBitmapLoader, picks the index each
 * of the three wheels starts at, and checks whether the user has enough score.
 */
public class SlotMachineService {

    private static final String REQUEST_TAG = "SlotMachineRequest";
    private int wheelSize;
    private Context context;

    private final LevelService levelService;
    private final RewardBitmapLoader rewardBitmapLoader;

    public SlotMachineService(Context context) {
        this.context = context;
        this.levelService = new LevelService(context);
        this.rewardBitmapLoader = new RewardBitmapLoader(context);
        // The wheel size is resolved here so it is stored before the placeholder drawing in
        // RewardBitmapLoader reads the same preference.
        initWheelSize();
    }

    /**
     * Main assembler — loads the level from the database, turns its rewards
     * into a (id, bitmap) map, picks which indices start each wheel, and
     * stamps the wheel size on the DTO.
     */
    public SlotMachineDto buildSlotMachine(long levelId) {
        SlotMachineDto slotMachineDto = new SlotMachineDto();

        NewLevel level = levelService.getLevel(levelId);
        // For an unknown level id the DTO comes back with only its defaults; title, items and
        // wheel size stay unset.
        if (level != null) {
            slotMachineDto.setTitle(level.getName());
            slotMachineDto.setExitScore(level.getExit_score());

            List<Long> itemIds = new ArrayList<>();
            List<Bitmap> itemImages = new ArrayList<>();
            // filterVisible removes hidden rewards from the level's own reward list, not from a
            // copy.
            Map<Long, Bitmap> bitmaps = rewardBitmapLoader.loadBitmaps(
                    RewardBitmapLoader.filterVisible(level.getRewards()));
            // The id and image lists are filled together from the same map, so index i in both
            // refers to the same reward.
            for (Map.Entry<Long, Bitmap> entry : bitmaps.entrySet()) {
                itemIds.add(entry.getKey());
                itemImages.add(entry.getValue());
            }
            slotMachineDto.setItemIdList(itemIds);
            slotMachineDto.setItemImageList(itemImages);
            // With zero visible rewards every starting index is 0.
            slotMachineDto.setInitialItemIndexList(pickRandomIndexes(slotMachineDto.getItemCount()));
            slotMachineDto.setWheelSize(wheelSize);
        }

        return slotMachineDto;
    }

    /**
     * Returns true if the user's current score covers {@code requiredExitScore}.
     */
    public boolean hasEnoughScore(int requiredExitScore) {
        // An equal score counts as enough.
        return UserStateStore.getUserState(context).getCurrentScore() >= requiredExitScore;
    }

    public void fetchSlotMachine(VolleyCallback<SlotMachineResponseDto> callback, long levelId) {
        // The generic variant stores the reply's userState, and blocks the level animation, before
        // the callback sees the draw.
        RequestSender.sendGenericRequest(
                context,
                callback,
                Request.Method.GET,
                String.format(ApiEndpoints.slotMachineDrawPath, levelId),
                null,
                SlotMachineResponseDto.class,
                true,
                REQUEST_TAG
        );
    }

    public void cancelRequests() {
        RequestSender.cancelRequests(context, REQUEST_TAG);
    }

    /**
     * Reads the stored wheel width. If nothing is stored yet it computes a
     * three-column width from the screen width and stores it.
     */
    private void initWheelSize() {
        wheelSize = PrefsHelper.getInt(context, "WHEELWIDTH");
        // Treats 0 and negative values alike as "not stored yet".
        if (wheelSize <= 0) {
            int padding = context.getResources().getDimensionPixelSize(R.dimen.slot_machine_item_padding);
            // Four paddings surround the three columns. For example, screen 1080 and padding 24
            // give (1080 - 96) / 3 = 328.
            wheelSize = (ScreenUtils.getScreenWidth() - padding * 4) / 3;
            PrefsHelper.putInt("WHEELWIDTH", context, wheelSize);
        }
    }

    /** Random starting index for each of the three wheels. */
    private ArrayList<Integer> pickRandomIndexes(int max) {
        ArrayList<Integer> indexes = new ArrayList<>();
        indexes.add(randomIndex(max));
        indexes.add(randomIndex(max));
        indexes.add(randomIndex(max));
        return indexes;
    }

    /**
     * Math.random is in [0, 1), so the result is in [0, max-1]. For example, max 8 gives 0 to 7.
     */
    private int randomIndex(int max) {
        return (int)(Math.random() * max);
    }
}
