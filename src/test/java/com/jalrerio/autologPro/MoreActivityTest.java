/*
 * Tests MoreActivity under Robolectric. The first test reads the version label, presses the button
 * after it and follows the resulting intent into WebViewActivity, whose title and loaded URL must
 * come from that button. It then checks that back starts MyGarageActivity and finishes the menu.
 * The second test presses each tab on a fresh activity and checks which screen it starts.
 */
package com.jalrerio.autologPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.jalrerio.autologPro.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The More menu (J2's web pages) and its way out. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    @Test
    public void pageButtonOpensItsWebPage() {
        Activity more = Robolectric.buildActivity(MoreActivity.class).setup().visible().get();
        assertEquals(Constants.VERSION, ((TextView) more.findViewById(R.id.txtversion)).getText().toString());
        // The button is found by position, as the second child of the version label's parent, so
        // reordering that layout breaks this lookup.
        Button faq = (Button) ((ViewGroup) more.findViewById(R.id.txtversion).getParent()).getChildAt(1);
        faq.performClick();
        Intent page = shadowOf(more).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

        // The page's root layout is the content view's first child, holding the title at index 0
        // and the WebView at index 1.
        ViewGroup shown = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(WebViewActivity.class, page).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("FAQ", ((TextView) shown.getChildAt(0)).getText().toString());
        // The button's tag holds the page URL that WebViewActivity loads.
        assertEquals(faq.getTag(), shadowOf((WebView) shown.getChildAt(1)).getLastLoadedUrl());
        assertTrue(faq.getTag().toString().startsWith("http://"));

        more.onBackPressed();
        assertEquals(MyGarageActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        assertTrue(more.isFinishing());
    }

    @Test
    public void tabsOpenTheirScreens() {
        // The two arrays are parallel by index; both the garage tab and back lead to
        // MyGarageActivity.
        int[] tabs = { R.id.btnHistory, R.id.btnHealth, R.id.btnGarage, R.id.btnBack };
        Class<?>[] screens = { HistoryCheckActivity.class, HealthCheckActivity.class, MyGarageActivity.class, MyGarageActivity.class };
        for (int i = 0; i < tabs.length; i++) {
            // A fresh activity on each pass means getNextStartedActivity sees only the intent from
            // this one click.
            Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
            more.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
