package start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.EditText;

import net.zenvalin.android.client.view.SFLLoginActivity;
import net.zenvalin.android.client.view.ZenvaLinActivity;
import net.zenvalin.android.clnt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.PcDevice;
import standin.StandIns;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: brings up the stand-ins for the service's servers on this machine (the account
 * server, the broker, and a PC device of the account demo / demo1234 serving the folder
 * -Dstart.folder, by default a small one made here), points the app at them, starts the app as its
 * manifest joins it (ZenvaLinApplication, then the launcher ZenvaLinActivity) and follows the
 * screens it opens, printing what each shows. With -Dstart.login=true it then logs in as demo
 * from the login screen and follows on to the home screen.
 * Run: mvn -q test -Dtest=AppStart [-Dstart.login=true]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIns servers = new StandIns().start(0, 0);
        System.setProperty("zenvalin.acenter.host", "127.0.0.1");
        System.setProperty("zenvalin.acenter.port", String.valueOf(servers.accountPort));
        servers.accounts.addUser("demo", "demo1234", "Demo", "demo@localhost");
        File folder = new File(System.getProperty("start.folder", ""));
        if (!folder.isDirectory()) {
            folder = Files.createTempDirectory("pc-device").toFile();
            new File(folder, "docs").mkdir();
            Files.write(new File(folder, "notes.txt").toPath(), "notes on the PC\n".getBytes("UTF-8"));
        }
        PcDevice pc = new PcDevice("127.0.0.1", servers.accountPort, "demo", "demo1234", "demo-pc", folder);
        pc.start();
        try {
            AppHost host = new AppHost();
            Activity screen = Robolectric.buildActivity(ZenvaLinActivity.class).setup().get();
            for (int i = 0; i < 10 && screen != null; i++) {
                host.run(3000);
                print(screen);
                Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
                if (next == null || next.getComponent() == null)
                    break;
                screen = host.open(next);
                if (screen instanceof SFLLoginActivity && Boolean.getBoolean("start.login")) {
                    host.run(1000);
                    print(screen);
                    System.out.println(">> log in as demo");
                    ((EditText) screen.findViewById(R.id.sfllogin_idedit)).setText("demo");
                    ((EditText) screen.findViewById(R.id.sfllogin_pwedit)).setText("demo1234");
                    screen.findViewById(R.id.sfllogin_loginbtn).performClick();
                    next = host.nextScreen(screen, 10000);
                    if (next == null)
                        break;
                    screen = host.open(next);
                }
            }
        } finally {
            pc.stop();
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
