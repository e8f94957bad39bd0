/*
 * Each class is resolved from the manifest's launch intent and from intents recorded by
 * Robolectric, not named in the test. Nothing is asserted, so the test passes unless a step
 * throws, for example when an expected intent is null.
 */
package com.dalbelia.id_guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does (README: mvn -B test -Dtest=AppStart): the launcher activity,
 * the service it starts, then the screen it routes to, whose texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Depth-first walk: each TextView, buttons included since Button extends TextView, prints its
     * text indented by two spaces; other leaf views print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and the next line then
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume.
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Takes the first service the launcher requested; if none was started this is null and the
        // test fails.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                service).create().startCommand(0, 1);
        // Advances the paused main looper by two seconds and runs tasks posted with delays up to
        // that, so an activity start posted within that time is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Null if the launcher started no activity within those two seconds.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println(launcher.getClass().getSimpleName() + " -> " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }
}
