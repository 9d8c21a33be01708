/*
 * Tests that each of the three About rows starts the text screen with aboutType 1, 2 or 3 in
 * order, and that this screen shows the matching string from the stub server's about object.
 */
package app.telmevia.zhiyu.activity.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.ServerTestCase;
import stubserver.StubServer;

public class AboutActivityTest extends ServerTestCase {

    @Test
    public void menuOpensTheThreeServedTexts() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // rows and keys are parallel arrays: index i pairs a menu row with its stub text key and
        // with aboutType i + 1.
        int[] rows = {R.id.about_layout_about, R.id.about_layout_terms, R.id.about_layout_privacy};
        String[] keys = {"application", "terms", "privacy"};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(about).getNextStartedActivity();
            assertEquals(i + 1, intent.getIntExtra("aboutType", 0));

            // The screen is built from the intent the click produced, so the aboutType extra
            // reaches it.
            AboutAppActivity text = Robolectric.buildActivity(AboutAppActivity.class, intent).setup().get();
            TextView tv = text.findViewById(R.id.about_app_layout_about);
            // The expected text is read from the stub data, so the test follows whatever the data
            // file holds.
            String expected = StubServer.shared().data.getJSONObject("about").getString(keys[i]);
            await(() -> expected.equals(tv.getText().toString()));
            // only the member text shows the two badges
            assertEquals(i == 0 ? View.VISIBLE : View.GONE,
                    text.findViewById(R.id.about_app_layout_chengxindanwei).getVisibility());
        }
    }
}
