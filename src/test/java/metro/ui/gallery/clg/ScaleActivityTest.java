/*
 * Drives the resize screen under Robolectric over a 300 by 200 JPEG named in the "crop"
 * preference. The pixel fields h_ and w_ and the factor fields h and w convert into each other and
 * scale the preview. Saving writes into Pictures after the loading screen's delay, records the
 * result in the "edit", "list" and "id" preferences and opens the photo screen. Pictures come from
 * ShareActivityTest.picture. Delayed work is reached by sleeping past 1000 ms and then idling the
 * main looper.
 */
package metro.ui.gallery.clg;

import static metro.ui.gallery.clg.ShareActivityTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScaleActivityTest {

	private SharedPreferences prefs;
	private File source;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granting both storage permissions up front keeps the screen from asking and lets the
		// save write under external storage.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 300 by 200 gives round factors below: 100 px high is 0.5 and 600 px wide is 2.
		source = picture("DCIM/source.jpg", 300, 200, 0);
		prefs = app.getSharedPreferences("file", 0);
		// commit writes synchronously, so the activity built next reads this path in onCreate.
		prefs.edit().putString("crop", source.getPath()).commit();
	}

	private ScaleActivity open() {
		// setup runs create, start and resume, so each call reads the preferences as they stand at
		// that moment.
		return Robolectric.buildActivity(ScaleActivity.class).setup().get();
	}

	private String text(ScaleActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private void type(ScaleActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void openShowsCroppedPictureAndItsSizeInAppFont() throws Exception {
		ScaleActivity activity = open();
		Drawable shown = ((ImageView) activity.findViewById(R.id.imageview8)).getDrawable();
		assertEquals(300, shown.getIntrinsicWidth());
		assertEquals("200", text(activity, R.id.h_));
		assertEquals("300", text(activity, R.id.w_));
		// Checks only that the fields use a typeface other than the default one.
		assertNotSame(Typeface.DEFAULT, ((EditText) activity.findViewById(R.id.h_)).getTypeface());

		// Even at 2100 by 2048, well past a 1024 display decode, the fields must report the file's
		// full size.
		File large = picture("DCIM/large.jpg", 2100, 2048, 0);
		prefs.edit().putString("crop", large.getPath()).commit();
		activity = open();
		assertEquals("2048", text(activity, R.id.h_));
		assertEquals("2100", text(activity, R.id.w_));

		// With invalid data refused, decoding the empty path yields null, so the save below has no
		// picture to write.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		prefs.edit().putString("crop", "").commit();
		activity = open();
		activity.findViewById(R.id.imageview1).performClick();
		// Sleeps past the 1000 ms delay of the save; idle then runs what the timer posted to the
		// main looper.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// The Pictures folder must not even be created when the source fails to decode.
		assertFalse(new File(FileUtil.getExternalStorageDir(), "Pictures").exists());
	}

	@Test
	public void pixelSizesBecomeFactorsAndOutOfRangeIsRefused() {
		ScaleActivity activity = open();
		// The preview's scale factors show whether a conversion was applied.
		HorizontalScrollView preview = activity.findViewById(R.id.hscroll1);
		type(activity, R.id.h_, "100");
		type(activity, R.id.w_, "600");
		// Pixel sizes divide by the source size: 100 / 200 = 0.5 high and 600 / 300 = 2.0 wide.
		activity.findViewById(R.id.imageview10).performClick();
		assertEquals("0.5", text(activity, R.id.h));
		assertEquals("2.0", text(activity, R.id.w));
		assertEquals(0.5f, preview.getScaleY(), 0f);
		assertEquals(2f, preview.getScaleX(), 0f);

		// 40000 / 200 is a factor of 200, which the screen refuses with an error on h only,
		// leaving w without one and the preview unchanged.
		type(activity, R.id.h_, "40000");
		activity.findViewById(R.id.imageview10).performClick();
		assertNotNull(((EditText) activity.findViewById(R.id.h)).getError());
		assertNull(((EditText) activity.findViewById(R.id.w)).getError());
		assertEquals(0.5f, preview.getScaleY(), 0f);

		// An empty height and a non-numeric width: w gets an error and both preview scales stay at
		// 0.5 and 2.
		type(activity, R.id.h_, "");
		type(activity, R.id.w_, "abc");
		activity.findViewById(R.id.imageview10).performClick();
		assertNotNull(((EditText) activity.findViewById(R.id.w)).getError());
		assertEquals(0.5f, preview.getScaleY(), 0f);
		assertEquals(2f, preview.getScaleX(), 0f);
	}

	@Test
	public void factorsRewritePixelSizesAndBadFactorsAreRefused() {
		ScaleActivity activity = open();
		HorizontalScrollView preview = activity.findViewById(R.id.hscroll1);
		type(activity, R.id.h, "2");
		type(activity, R.id.w, "0.5");
		// Factors multiply the source size: 2 × 200 = 400.0 and 0.5 × 300 = 150.0, written as
		// floats.
		activity.findViewById(R.id.imageview9).performClick();
		assertEquals("400.0", text(activity, R.id.h_));
		assertEquals("150.0", text(activity, R.id.w_));
		assertEquals(2f, preview.getScaleY(), 0f);
		assertEquals(0.5f, preview.getScaleX(), 0f);

		// Unlike the pixel path, both bad factor fields here get an error of their own.
		type(activity, R.id.h, "");
		type(activity, R.id.w, "abc");
		activity.findViewById(R.id.imageview9).performClick();
		assertNotNull(((EditText) activity.findViewById(R.id.h)).getError());
		assertNotNull(((EditText) activity.findViewById(R.id.w)).getError());
		assertEquals(2f, preview.getScaleY(), 0f);
	}

	/**
	 * Reads the first four bytes as one big-endian int, which tells the written format apart.
	 */
	private static int header(String path) throws Exception {
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			return in.readInt();
		}
	}

	/** The one file in Pictures, named after a moment between opening the screen and now. */
	private String savedPath(long opened) throws Exception {
		// Exactly one file must exist, so each test starts with no saved picture and saves once.
		File[] saved = new File(FileUtil.getExternalStorageDir(), "Pictures").listFiles();
		assertEquals(1, saved.length);
		// The name holds whole seconds only, so a name made in the same second as opened parses up
		// to 999 ms earlier: with opened at 12:00:05.700 it parses to 12:00:05.000, still above
		// opened - 1000.
		long named = new SimpleDateFormat("'resize'dd MM yyyy HH mm ss'.jpg'").parse(saved[0].getName()).getTime();
		assertTrue(named > opened - 1000 && named <= System.currentTimeMillis());
		return saved[0].getPath();
	}

	private void assertSavedAndPhotoShown(ScaleActivity activity, String path, int width, int height) {
		// A completed save closes the screen, appends the new path to "edit" after the existing
		// entry, and leaves "list" holding only that path with "id" 0, so the photo screen shows
		// it.
		assertTrue(activity.isFinishing());
		assertEquals("[{\"path\":\"/old.jpg\"},{\"path\":\"" + path + "\"}]", prefs.getString("edit", ""));
		assertEquals("[{\"path\":\"" + path + "\"}]", prefs.getString("list", ""));
		assertEquals("0", prefs.getString("id", ""));
		Intent photo = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
		// PhotoActivity decodes with a 1024 by 1024 request; at 600 by 100 or 40 by 30 no halving
		// keeps both sides at 1024, so the sample size stays 1 and the drawable has the file's
		// exact size.
		Drawable shown = ((ImageView) Robolectric.buildActivity(PhotoActivity.class, photo).setup().get().findViewById(R.id.photo)).getDrawable();
		assertEquals(width, shown.getIntrinsicWidth());
		assertEquals(height, shown.getIntrinsicHeight());
	}

	@Test
	public void saveWritesScaledJpegAfterLoadingThenShowsIt() throws Exception {
		// The existing "edit" entry checks that the save appends rather than replaces.
		prefs.edit().putString("edit", "[{\"path\":\"/old.jpg\"}]").commit();
		long opened = System.currentTimeMillis();
		ScaleActivity activity = open();
		type(activity, R.id.h, "0.5");
		type(activity, R.id.w, "2");
		// Factors 0.5 high and 2 wide turn 300 by 200 into 600 by 100.
		activity.findViewById(R.id.imageview9).performClick();
		activity.findViewById(R.id.imageview1).performClick();
		Intent loading = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		LoadingActivity shown = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
		// The save work is delayed, so the screen stays open while the loading screen shows.
		assertFalse(activity.isFinishing());
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// LoadingActivity closes on its own 1000 ms timer, which the same sleep covers.
		assertTrue(shown.isFinishing());
		String path = savedPath(opened);

		BitmapFactory.Options saved = new BitmapFactory.Options();
		saved.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, saved);
		// Dropping the low byte leaves the first three bytes, which must be the JPEG file
		// signature.
		assertEquals(0xFFD8FF, header(path) >>> 8);
		assertEquals(600, saved.outWidth);
		assertEquals(100, saved.outHeight);
		assertSavedAndPhotoShown(activity, path, 600, 100);
	}

	@Test
	public void saveViewWritesPngOnlyIntoExistingFolder() throws Exception {
		prefs.edit().putString("edit", "[{\"path\":\"/old.jpg\"}]").commit();
		long opened = System.currentTimeMillis();
		ScaleActivity activity = open();
		// A plain red 40 by 30 view gives a known size and a pixel colour to check.
		View view = new View(activity);
		view.setBackgroundColor(Color.RED);
		view.layout(0, 0, 40, 30);
		// setUp wrote only under DCIM, so Pictures is absent and the save fails with a toast
		// instead of closing the screen.
		activity._saveView(view);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File not found"));
		assertFalse(activity.isFinishing());

		new File(FileUtil.getExternalStorageDir(), "Pictures").mkdirs();
		activity._saveView(view);
		String path = savedPath(opened);
		BitmapFactory.Options saved = new BitmapFactory.Options();
		// Pixel (20, 15) is the centre of the 40 by 30 view.
		assertEquals(Color.RED, BitmapFactory.decodeFile(path, saved).getPixel(20, 15));
		// The name still fits savedPath's ".jpg" pattern, but the bytes must start with the PNG
		// signature.
		assertEquals(0x89504E47, header(path));
		assertSavedAndPhotoShown(activity, path, 40, 30);
	}

	@Test
	public void setRazmerySizesViewInDp() {
		ScaleActivity activity = open();
		View view = activity.findViewById(R.id.imageview8);
		// Sizes are in dp: layout params get the value times the display density, truncated, so at
		// density 2 this is 200 by 100.
		activity._setRazmery(100, 50, view);
		float density = activity.getResources().getDisplayMetrics().density;
		assertEquals((int) (100 * density), view.getLayoutParams().width);
		assertEquals((int) (50 * density), view.getLayoutParams().height);
	}
}
