/*
 * Drives the picture browser under Robolectric over three JPEGs under external storage, listed
 * through MediaStoreProvider. It checks the folder tiles, one folder's pictures, returning a
 * picked picture as a content result, the edited list, the loading delay, the permission request
 * and the cached folder list. The pictures are dated 300, 200 and 100 seconds ago, so newest-first
 * order is newest.jpg, camera.jpg, older.jpg. That order makes Pictures the first folder tile and
 * DCIM the second.
 */
package metro.ui.gallery.clg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import media.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	private Application app;
	private SharedPreferences prefs;
	private File older, newest, camera;

	/** Writes a JPEG of the given size under external storage, dated modified seconds ago. */
	static File picture(String relative, int width, int height, int modified) throws Exception {
		// Static so that ScaleActivityTest reuses it for its own source pictures.
		File file = new File(FileUtil.getExternalStorageDir(), relative);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank bitmap is enough, since the tests compare sizes, bytes and dates rather than
			// content.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// 1000L makes the product a long, so 300 seconds becomes 300000 ms before the subtraction.
		file.setLastModified(System.currentTimeMillis() - modified * 1000L);
		return file;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Registered for MediaStore's authority, so the screen's image queries reach
		// MediaStoreProvider, which lists the files written below.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		prefs = app.getSharedPreferences("file", 0);
		older = picture("Pictures/older.jpg", 20, 10, 300);
		camera = picture("DCIM/camera.jpg", 20, 10, 200);
		newest = picture("Pictures/newest.jpg", 20, 10, 100);
	}

	private ShareActivity open() {
		// Granting before the build keeps onCreate from requesting permission;
		// openWithoutPermissionAsksThenFillsOnResult builds without it.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(ShareActivity.class).setup().get();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txt_currentActivity)).getText().toString();
	}

	private static String label(GridView grid, int position) {
		// A null convertView makes the adapter inflate a fresh tile, so the label is read from
		// what getView binds now.
		View tile = grid.getAdapter().getView(position, null, grid);
		return ((TextView) tile.findViewById(R.id.textview1)).getText().toString();
	}

	private static void tap(GridView grid, int position) {
		// Clicks through the grid's listener with no tile view, using the position also as the id.
		grid.performItemClick(null, position, position);
	}

	private static void waitForTimer() throws Exception {
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertReturned(Activity activity, File picture) throws Exception {
		assertTrue(activity.isFinishing());
		// The result must be a content URI whose bytes, read through the content resolver, equal
		// the file's bytes, typed image/jpeg.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("content", result.getData().getScheme());
		try (InputStream in = activity.getContentResolver().openInputStream(result.getData())) {
			assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
		}
		assertEquals("image/jpeg", result.getType());
	}

	private static void assertFolderTiles(Activity activity, GridView grid) {
		assertEquals("Альбомы", title(activity));
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Pictures", label(grid, 0));
		assertEquals("DCIM", label(grid, 1));
	}

	@Test
	public void openShowsOneTilePerFolderNewestFirst() throws Exception {
		ShareActivity activity = open();
		GridView grid = activity.findViewById(R.id.gridview1);
		assertFolderTiles(activity, grid);
		// Each tile carries its folder's most recent picture under "recentImage": newest.jpg
		// rather than older.jpg for Pictures, and camera.jpg for DCIM.
		assertEquals(newest.getPath(), ((Map<?, ?>) grid.getAdapter().getItem(0)).get("recentImage"));
		assertEquals(camera.getPath(), ((Map<?, ?>) grid.getAdapter().getItem(1)).get("recentImage"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.paste).getVisibility());
	}

	@Test
	public void openWithDelayShowsLoadingFirstAndHidesPaste() throws Exception {
		// With "задержка" and "п" both "нет", the screen starts the loading screen, leaves the
		// grid empty until the delay passes and hides paste.
		prefs.edit().putString("задержка", "нет").putString("п", "нет").commit();
		ShareActivity activity = open();
		GridView grid = activity.findViewById(R.id.gridview1);
		assertEquals(LoadingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(grid.getAdapter());
		assertEquals(View.GONE, activity.findViewById(R.id.paste).getVisibility());
		waitForTimer();
		assertFolderTiles(activity, grid);
	}

	@Test
	public void openWithoutPermissionAsksThenFillsOnResult() {
		ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
		GridView grid = activity.findViewById(R.id.gridview1);
		// The request goes out with code 1000, which the calls below answer.
		assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(grid.getAdapter());
		// A denied result leaves the grid empty.
		activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(grid.getAdapter());
		// Both the shadow grant and a granted result are supplied before the tiles appear.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertFolderTiles(activity, grid);
	}

	@Test
	public void tapOnFolderShowsItsPicturesOnly() {
		ShareActivity activity = open();
		GridView grid = activity.findViewById(R.id.gridview1);
		// Tile 0 is Pictures, so only newest.jpg and older.jpg show, newest first, and camera.jpg
		// in DCIM is left out.
		tap(grid, 0);
		assertEquals("Pictures", title(activity));
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("newest.jpg", label(grid, 0));
		assertEquals("older.jpg", label(grid, 1));
	}

	@Test
	public void tapOnPictureReturnsItWhenPickSet() throws Exception {
		// With "п" set to "да", tapping a picture returns it at once.
		prefs.edit().putString("п", "да").commit();
		ShareActivity activity = open();
		GridView grid = activity.findViewById(R.id.gridview1);
		// Tile 1 opens DCIM, whose only picture, camera.jpg, is at position 0.
		tap(grid, 1);
		tap(grid, 0);
		assertReturned(activity, camera);
	}

	@Test
	public void pasteReturnsTappedPictureOrAsksForOne() throws Exception {
		ShareActivity activity = open();
		GridView grid = activity.findViewById(R.id.gridview1);
		activity.findViewById(R.id.paste).performClick();
		// Paste with nothing tapped only shows this toast and keeps the screen open.
		assertEquals("Вы не выбрали файл", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		tap(grid, 0);
		// Without "п" = "да", tapping older.jpg at position 1 of Pictures only toasts its path;
		// the paste button then returns it.
		tap(grid, 1);
		assertEquals(older.getPath(), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.paste).performClick();
		assertReturned(activity, older);
	}

	@Test
	public void editedShowsEditListAndTapPicksFromIt() throws Exception {
		// "edit" holds a JSON list of maps with a "path" key, here one entry for older.jpg.
		prefs.edit().putString("п", "да").putString("edit", "[{\"path\":\"" + older.getPath() + "\"}]").commit();
		ShareActivity activity = open();
		GridView grid = activity.findViewById(R.id.gridview1);
		// imageview3 switches the grid to the edited list.
		activity.findViewById(R.id.imageview3).performClick();
		assertEquals("Отредактированные", title(activity));
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("older.jpg", label(grid, 0));
		tap(grid, 0);
		assertReturned(activity, older);
	}

	@Test
	public void albumsAndBackShowFoldersFromCacheOrRebuilt() throws Exception {
		ShareActivity activity = open();
		GridView grid = activity.findViewById(R.id.gridview1);
		tap(grid, 0);
		// Back from a folder rebuilds the folder tiles behind the loading screen.
		activity.onBackPressed();
		assertEquals(LoadingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		waitForTimer();
		assertFolderTiles(activity, grid);
		activity.findViewById(R.id.imageview3).performClick();
		// imageview4 from the edited list rebuilds the folders the same way.
		activity.findViewById(R.id.imageview4).performClick();
		waitForTimer();
		assertFolderTiles(activity, grid);

		// With "кеш" = "да", imageview4 shows the folders stored in "AllFolder" at once, without
		// the delay, labelled by the last path segment.
		prefs.edit().putString("кеш", "да").putString("AllFolder", "[{\"path\":\"/cached/Saved\"}]").commit();
		activity.findViewById(R.id.imageview4).performClick();
		assertEquals("Альбомы", title(activity));
		assertEquals("Saved", label(grid, 0));
		assertFalse(activity.isFinishing());
		// Back at the folder level closes the screen.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
