/*
 * Checks that the splash and welcome screens behave the same way, and that every generated
 * resource id maps back to its own type and name. assertDrivesToMain counts the dashes in the road
 * layout, idles the main looper three seconds, and expects exactly one start of MainActivity
 * followed by finish. It then replays back, leaving and returning, and rotation on fresh
 * instances, checking that main opens only while the screen is in front.
 */
package com.evtevex.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.Space;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void splashLaysTheRoadThenOpensMainOnceAndFinishes() {
        assertDrivesToMain(SplashActivity.class);
    }

    @Test
    public void welcomeLaysTheRoadThenOpensMainOnceAndFinishes() {
        assertDrivesToMain(WelcomeActivity.class);
    }

    private static void assertDrivesToMain(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).create().start().resume().get();
        LinearLayout road = activity.findViewById(R.id.roadDashes);
        // Space children are the gaps; every other child counts as a dash, so 14 dashes are
        // separated by 13 gaps.
        int gaps = 0;
        for (int i = 0; i < road.getChildCount(); i++) {
            if (road.getChildAt(i) instanceof Space) gaps++;
        }
        assertEquals(14, road.getChildCount() - gaps);
        assertEquals(13, gaps);
        // Nothing is started before the delay has elapsed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A second poll returning null shows main was started only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        // back during the drive closes the screen; home stops it and main opens on return; a
        // rotation replaces it and main opens once
        Activity left = Robolectric.buildActivity(screen).create().start().resume().get();
        // After back during the drive, the delay must not start main.
        left.onBackPressed();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(left).getNextStartedActivity());
        ActivityController<? extends Activity> away =
                Robolectric.buildActivity(screen).create().start().resume().pause().stop();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(away.get()).getNextStartedActivity());
        away.restart().start().resume();
        assertNotNull(shadowOf(away.get()).getNextStartedActivity());
        ActivityController<? extends Activity> turned =
                Robolectric.buildActivity(screen).create().start().resume();
        // recreate replaces the instance on the same controller; after the delay one start is
        // recorded and a second poll is null, so the old and new instances do not both open main.
        turned.recreate();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(shadowOf(turned.get()).getNextStartedActivity());
        assertNull(shadowOf(turned.get()).getNextStartedActivity());
    }

    @Test
    public void everyNumberInRJavaResolvesToTheResourceOfThatName() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Style resources are named with dots but appear in R with underscores, so the
                // name is converted back; for every other type the field name is the entry name.
                String name = type.getSimpleName().equals("style")
                        ? field.getName().replace('_', '.') : field.getName();
                // Comparing type and entry name together catches an id in R that points at a
                // different resource.
                assertEquals(type.getSimpleName() + "/" + name,
                        resources.getResourceTypeName(field.getInt(null)) + "/"
                                + resources.getResourceEntryName(field.getInt(null)));
            }
        }
    }
}
