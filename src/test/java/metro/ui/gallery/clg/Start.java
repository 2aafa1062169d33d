/*
 * Opens the folder browser, prints its title and each folder tile, then opens the resize screen on
 * the first tile's most recent picture and prints its pixel height and width.
 */
package metro.ui.gallery.clg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.Map;

import media.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app in its host, Robolectric, over the pictures in the folder given as -Dimages:
 * that folder stands as the external storage, the user allows storage access and the media-store
 * stand-in answers for MediaStore. Run it with mvn test -Dtest=Start -Dimages=folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// The provider reads external storage at query time, so the folder is set before any
		// screen queries; toAbsolutePath lets -Dimages be relative to the working directory.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("images")).toAbsolutePath());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

		// Built with the package's launch intent, so the screen receives the intent a launcher
		// would send.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		// Runs work already posted to the main looper before the tiles are read.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = share.findViewById(R.id.gridview1);
		System.out.println("ShareActivity: " + ((TextView) share.findViewById(R.id.txt_currentActivity)).getText());
		for (int position = 0; position < grid.getAdapter().getCount(); position++) {
			System.out.println("  tile: " + ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.textview1)).getText());
		}

		// Item 0 must exist, so the folder needs at least one picture; its "recentImage" becomes
		// the "crop" path the resize screen reads.
		String picture = String.valueOf(((Map<?, ?>) grid.getAdapter().getItem(0)).get("recentImage"));
		app.getSharedPreferences("file", 0).edit().putString("crop", picture).commit();
		ScaleActivity scale = Robolectric.buildActivity(ScaleActivity.class).setup().get();
		System.out.println("ScaleActivity: " + picture);
		System.out.println("  height: " + ((EditText) scale.findViewById(R.id.h_)).getText() + " px, width: " + ((EditText) scale.findViewById(R.id.w_)).getText() + " px");
	}
}
