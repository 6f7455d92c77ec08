package start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.zenvalin.android.client.view.ZenvaLinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.StandIns;

/**
 * The start: brings up the stand-ins for the service's servers on this machine, points the app at
 * them, starts the app as its manifest joins it (ZenvaLinApplication, then the launcher
 * ZenvaLinActivity) and follows the screens it opens, printing what each shows.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIns servers = new StandIns().start(0, 0);
        System.setProperty("zenvalin.acenter.host", "127.0.0.1");
        System.setProperty("zenvalin.acenter.port", String.valueOf(servers.accountPort));
        try {
            AppHost host = new AppHost();
            Activity screen = Robolectric.buildActivity(ZenvaLinActivity.class).setup().get();
            for (int i = 0; i < 10 && screen != null; i++) {
                host.run(1000);
                print(screen);
                Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
                if (next == null || next.getComponent() == null)
                    break;
                screen = host.open(next);
            }
        } finally {
            servers.stop();
        }
    }

    static void print(Activity screen) {
        System.out.println("== screen " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        printTexts(screen.getWindow().getDecorView(), "  ");
    }

    static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (text != null && text.length() > 0)
                System.out.println(indent + v.getClass().getSimpleName() + ": " + text);
            else if (hint != null && hint.length() > 0)
                System.out.println(indent + v.getClass().getSimpleName() + " (hint): " + hint);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i), indent);
    }
}
