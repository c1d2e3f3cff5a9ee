/*
 * Opens every launcher screen the manifest declares and checks that each one lists its own tracks.
 * For each screen it draws a PNG into target/screenshots and prints the title, the listed tracks
 * and the file path. The manifest must declare exactly as many launcher screens as there are
 * entries in expected, so a new screen fails the count until its titles are added. titles() reads
 * only the rows the RecyclerView has laid out, and PlaylistManagerTest reuses it for its list
 * checks.
 */
package id.norlavan.gendingjawaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: opens each launcher screen of the manifest with the host's part played by {@link Host},
 * writes a screenshot per screen to target/screenshots and prints the titles its list shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void eachLauncherScreenShowsItsTracks() throws Exception {
        Map<String, List<String>> expected = new HashMap<>();
        expected.put(Audio243091.class.getName(), Arrays.asList("Gending 1", "Gending 2", "Gending 3"));
        expected.put(Audio243114.class.getName(), Arrays.asList("Gending 4", "Gending 5", "Gending 6", "Gending 7"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The count check catches an added or removed launcher screen that the loop alone would
        // miss.
        assertEquals(expected.size(), screens.size());
        for (ResolveInfo screen : screens) {
            // Called before each screen, as each setUp does in the other test classes.
            Host.install();
            String name = screen.activityInfo.name;
            assertEquals(name, expected.get(name), start(Class.forName(name).asSubclass(Activity.class)));
        }
    }

    /**
     * Reads the laid-out children only, so rows scrolled out of view are not counted.
     */
    static List<String> titles(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> start(Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.runStartedServices();
        View root = activity.getWindow().getDecorView();
        // Measures the decor view at exactly its window size, so the drawing covers the whole
        // screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + screen.getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            // compress() returns false when the PNG cannot be written, which fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        List<String> titles = titles(activity);
        System.out.println(activity.getTitle() + ": " + titles + " (" + out + ")");
        return titles;
    }
}
