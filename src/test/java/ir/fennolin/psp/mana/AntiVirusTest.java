package ir.fennolin.psp.mana;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import ir.fennolin.psp.mana.activity.AntiVirusResultActivity;
import ir.fennolin.psp.mana.activity.MainActivity;

public class AntiVirusTest extends AppTestCase {
    @Test
    public void buysALicenceAndShowsItsKey() throws Exception {
        MainActivity main = startMain();
        waitFor(() -> main.wizardData.antiVirusList != null);
        main.wizardData.antiVirusList = null; // the list screen fetches it itself
        tapItem(main, 117);
        waitFor(() -> main.findViewById(R.id.antivirusListView) != null && ((ListView) main.findViewById(R.id.antivirusListView)).getAdapter() != null);
        ListView licences = main.findViewById(R.id.antivirusListView);
        // Fills the list with its rows so that texts and getChildAt can see them.
        shadowOf(licences).populateItems();
        assertTrue(texts(main).containsAll(List.of("آنتی‌ویروس یک کاربر یک‌ساله", "1,500,000 ریال", "9,000,000 ریال")));
        licences.performItemClick(licences.getChildAt(0), 0, 0);
        AntiVirusResultActivity result = pay(main, addCard(main, "6037991199500012", false));
        assertTrue(texts(result).containsAll(List.of("تراکنش موفق", "1,500,000 ریال", "603799******0012")));
        // The key is three groups of five uppercase hex characters joined by hyphens, e.g.
        // 1A2B3-C4D5E-F6789.
        assertTrue(((TextView) result.findViewById(R.id.licence_text)).getText().toString().matches("[0-9A-F]{5}(-[0-9A-F]{5}){2}"));
    }
}
