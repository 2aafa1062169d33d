/*
 * File helpers used by the screens: the external storage root, directory checks, sampled
 * decoding for display and writing a scaled copy of a picture.
 */
package metro.ui.gallery.clg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	
	public static String getExternalStorageDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static boolean isDirectory(String _path) {
		return new File(_path).isDirectory();
	}
	
	/**
	 * Decodes the file with the largest power-of-two sample size that keeps both sides at least
	 * the requested size, so a 4000 by 3000 picture asked for at 1024 by 1024 comes in at 2000 by
	 * 1500.
	 */
	public static Bitmap decodeSampleBitmapFromPath(String _path, int _reqWidth, int _reqHeight) {
		final BitmapFactory.Options _options = new BitmapFactory.Options();
		_options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(_path, _options);
		int _sampleSize = 1;
		while (_options.outWidth / (_sampleSize * 2) >= _reqWidth && _options.outHeight / (_sampleSize * 2) >= _reqHeight) {
			_sampleSize *= 2;
		}
		_options.inJustDecodeBounds = false;
		_options.inSampleSize = _sampleSize;
		return BitmapFactory.decodeFile(_path, _options);
	}
	
	/**
	 * Writes the picture at _fromPath scaled by the given factors to _destPath, creating its
	 * folder when missing. A ".png" path is written as PNG, any other as JPEG. Nothing is written
	 * when _fromPath doesn't decode.
	 */
	public static void scaleBitmapFile(String _fromPath, String _destPath, float _scaleX, float _scaleY) {
		final Bitmap _src = BitmapFactory.decodeFile(_fromPath);
		if (_src == null) {
			return;
		}
		final Bitmap _scaled = Bitmap.createScaledBitmap(_src, Math.round(_src.getWidth() * _scaleX), Math.round(_src.getHeight() * _scaleY), true);
		final File _dest = new File(_destPath);
		_dest.getParentFile().mkdirs();
		try (FileOutputStream _out = new FileOutputStream(_dest)) {
			_scaled.compress(_destPath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, _out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
