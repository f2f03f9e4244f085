package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ir.fennolin.psp.mana.activity.MainActivity;

// Extends AppTestCase: the main screen's header loads ApiEndpoints, which must read the stand-in's address.
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest extends AppTestCase {
    @Test
    public void everyLayoutInflatesAndTheMainScreenShowsItsHeader() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        String[] layouts = new File("src/main/res/layout").list();
        for (String file : layouts) {
            String name = file.replace(".xml", "");
            try {
                assertNotNull(inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name, e);
            }
        }
        for (int id : new int[]{R.id.tool_bar, R.id.logoImageView, R.id.profile, R.id.manapay_name, R.id.waveLoadingView})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
}
