package ru.pelraro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mailserver.Seed;
import park.exchange.client.app.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app under Robolectric against the mail server stand-in,
 * seeded with one mailbox. It launches the app as a launcher intent would, follows the activities
 * it starts, prints what the last screen shows and saves a picture of it in target/start.png.
 * With -Dsignin=true it signs in through the welcome screen with the seeded mailbox first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void start() throws Exception {
        Seed.seed(rule.server);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = follow(Robolectric.buildActivity(activityClass(launcher), launcher).setup().get());
        if (Boolean.getBoolean("signin")) {
            activity = signIn(activity);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
        save(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
    }

    private Activity starter;
    private Intent started;

    /**
     * The activity that the app ends up on after the ones it starts by itself.
     */
    private Activity follow(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            System.out.println("Started: " + next.getComponent().getClassName());
            starter = activity;
            started = next;
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * Accepts the license agreement, skips the permission steps and signs in with the seeded
     * mailbox as a person would; the welcome screen's result goes back to the screen that asked.
     */
    private Activity signIn(Activity welcome) throws Exception {
        click(((DialogFragment) ((FragmentActivity) welcome).getSupportFragmentManager()
                .findFragmentByTag("license_agreement")).getDialog().findViewById(R.id.accept_btn));
        click(welcome.findViewById(R.id.button_skip));
        click(welcome.findViewById(R.id.button_skip));
        ((EditText) welcome.findViewById(R.id.login)).setText(Seed.LOGIN);
        ((EditText) welcome.findViewById(R.id.password)).setText(Seed.PASSWORD);
        click(welcome.findViewById(R.id.sign_in_button));
        for (int i = 0; i < 100 && !welcome.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(starter).receiveResult(started, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
        return follow(starter);
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void save(View root) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
