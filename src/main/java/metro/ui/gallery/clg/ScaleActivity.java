/*
 * Shows a cropped image and lets the user resize it, either by typing target pixel sizes or by
 * typing scale factors, then saves a scaled copy and opens PhotoActivity. onCreate binds the views
 * and listeners, then runs initializeLogic once storage permission is checked or requested;
 * initializeLogic loads the image path from the "crop" preference and records the image file's
 * pixel size in h__ and w__, and the click handlers divide by these. The chosen factors live
 * on hscroll1 as its scaleX and scaleY, and the save handler later reads them back from there.
 * Saving writes the file through FileUtil, appends its path to the "edit" JSON history in shared
 * preferences, replaces "list" with that single path and sets "id" to "0".
 */
package metro.ui.gallery.clg;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ScaleActivity extends AppCompatActivity {
	
	/**
	 * Runs the delayed save task scheduled by the imageview1 handler.
	 */
	private Timer _timer = new Timer();
	
	/**
	 * Both preference fields open the same "file" store, so reads through one see commits made
	 * through the other.
	 */
	private SharedPreferences file;
	private LinearLayout linear1;
	private ScrollView vscroll1;
	private LinearLayout linear54;
	private LinearLayout linear61;
	private LinearLayout linear65;
	private TextView textview2;
	private LinearLayout linear64;
	private TextView textview7;
	private LinearLayout linear63;
	private LinearLayout linear66;
	private LinearLayout linear67;
	private EditText h_;
	private TextView textview9;
	private EditText w_;
	private ImageView imageview10;
	private EditText h;
	private TextView textview1;
	private EditText w;
	private ImageView imageview9;
	private HorizontalScrollView hscroll1;
	private ScrollView vscroll2;
	private LinearLayout fon_save;
	private ImageView imageview8;
	private ImageView imageview1;
	private SharedPreferences file2;
	
	/**
	 * Source image path, read from the "crop" preference in initializeLogic and passed to
	 * FileUtil.scaleBitmapFile on save.
	 */
	private String sourcePath = "";
	private double width = 0;
	private double height = 0;
	private double w2 = 0;
	/**
	 * Scratch value holding the last parsed scale factor; it is only used for the range check
	 * inside the click handlers.
	 */
	private double znach = 0;
	/**
	 * Height and width of the picture file, in pixels. They convert between the pixel fields (h_,
	 * w_) and the factor fields (h, w), and stay 0 until initializeLogic runs.
	 */
	private double h__ = 0;
	private double w__ = 0;
	/**
	 * Output path of the latest save, rebuilt on each save.
	 */
	private String put_k_file = "";
	private double id = 0;
	/**
	 * listmap ends up holding only the newly saved path, while edmap holds the stored "edit"
	 * history with the new path appended.
	 */
	private ArrayList<HashMap<String, Object>> listmap = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> edmap = new ArrayList<>();
	/**
	 * Captured once when the activity is constructed, so every file name built from it carries
	 * that moment's timestamp rather than the time of saving.
	 */
	private Calendar cal = Calendar.getInstance();
	/**
	 * Single Intent reused for both LoadingActivity and PhotoActivity; its class is set again
	 * before each start.
	 */
	private Intent i = new Intent();
	private TimerTask t;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.scale);
		initialize(_savedInstanceState);
		// Either storage permission missing triggers a request with code 1000; otherwise the image
		// is loaded right away.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
		}
		else {
			initializeLogic();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// initializeLogic runs for request 1000 whatever the grant results are.
		if (requestCode == 1000) {
			initializeLogic();
		}
	}
	
	private void initialize(Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
		vscroll1 = findViewById(R.id.vscroll1);
		linear54 = findViewById(R.id.linear54);
		linear61 = findViewById(R.id.linear61);
		linear65 = findViewById(R.id.linear65);
		textview2 = findViewById(R.id.textview2);
		linear64 = findViewById(R.id.linear64);
		textview7 = findViewById(R.id.textview7);
		linear63 = findViewById(R.id.linear63);
		linear66 = findViewById(R.id.linear66);
		linear67 = findViewById(R.id.linear67);
		h_ = findViewById(R.id.h_);
		textview9 = findViewById(R.id.textview9);
		w_ = findViewById(R.id.w_);
		imageview10 = findViewById(R.id.imageview10);
		h = findViewById(R.id.h);
		textview1 = findViewById(R.id.textview1);
		w = findViewById(R.id.w);
		imageview9 = findViewById(R.id.imageview9);
		hscroll1 = findViewById(R.id.hscroll1);
		vscroll2 = findViewById(R.id.vscroll2);
		fon_save = findViewById(R.id.fon_save);
		imageview8 = findViewById(R.id.imageview8);
		imageview1 = findViewById(R.id.imageview1);
		// Both fields open the same "file" preferences, so writes through file2 are visible
		// through file.
		file = getSharedPreferences("file", Activity.MODE_PRIVATE);
		file2 = getSharedPreferences("file", Activity.MODE_PRIVATE);
		
		h_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
			}
		});
		
		h_.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _param1) {
				
			}
		});
		
		w_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
			}
		});
		
		w_.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _param1) {
				
			}
		});
		
		imageview10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Converts typed pixel sizes to factors by dividing by the picture's size. For an
				// 800-pixel-high image, typing 400 in h_ gives 0.5 in h. An empty or non-numeric
				// pixel field empties its factor field, so the check below shows the range error.
				try {
					h.setText(String.valueOf(Double.parseDouble(h_.getText().toString()) / h__));
				} catch (Exception e) {
					h.setText("");
				}
				try {
					w.setText(String.valueOf(Double.parseDouble(w_.getText().toString()) / w__));
				} catch (Exception e) {
					w.setText("");
				}
				try {
					// An empty or non-numeric field makes parseDouble throw, so the catch shows
					// the range error. Only factors strictly between 0 and 99 are applied.
					znach = Double.parseDouble(h.getText().toString());
					if (h.getText().toString().equals("")) {
						h.setError("Неверное значение (диапазон 0...99)");
					}
					else {
						if (znach > 0 && znach < 99) {
							// Writes the pixel value back from the accepted factor; 0.5 times 800
							// gives "400.0". The same factor then scales hscroll1 vertically.
							h_.setText(String.valueOf(Double.parseDouble(h.getText().toString()) * h__));
							hscroll1.setScaleY((float)(Double.parseDouble(h.getText().toString())));
						}
						else {
							h.setError("Неверное значение (диапазон 0...99)");
						}
					}
				} catch (Exception e) {
					h.setError("Неверное значение (диапазон 0...99)");
				}
				// If h__ is 0, the division above yields "Infinity". That value parses, fails the
				// range check and shows the error, and the field is then reset to "1".
				if (h.getText().toString().equals("Infinity")) {
					h.setText("1");
				}
				try {
					// Width goes through the same steps as height, using w__ and scaleX.
					znach = Double.parseDouble(w.getText().toString());
					if (w.getText().toString().equals("")) {
						w.setError("Неверное значение (диапазон 0...99)");
					}
					else {
						if (znach > 0 && znach < 99) {
							w_.setText(String.valueOf(Double.parseDouble(w.getText().toString()) * w__));
							hscroll1.setScaleX((float)(Double.parseDouble(w.getText().toString())));
						}
						else {
							w.setError("Неверное значение (диапазон 0...99)");
						}
					}
				} catch (Exception e) {
					w.setError("Неверное значение (диапазон 0...99)");
				}
				if (w.getText().toString().equals("Infinity")) {
					w.setText("1");
				}
			}
		});
		
		h.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
			}
		});
		
		h.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _param1) {
				
			}
		});
		
		w.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
			}
		});
		
		w.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _param1) {
				
			}
		});
		
		imageview9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Applies factors typed directly into h and w: a valid factor rewrites the
				// matching pixel field and rescales hscroll1. This is the same check as the
				// pixel-based handler, without the division step first.
				try {
					znach = Double.parseDouble(h.getText().toString());
					if (h.getText().toString().equals("")) {
						h.setError("Неверное значение (диапазон 0...99)");
					}
					else {
						if (znach > 0 && znach < 99) {
							h_.setText(String.valueOf(Double.parseDouble(h.getText().toString()) * h__));
							hscroll1.setScaleY((float)(Double.parseDouble(h.getText().toString())));
						}
						else {
							h.setError("Неверное значение (диапазон 0...99)");
						}
					}
				} catch (Exception e) {
					h.setError("Неверное значение (диапазон 0...99)");
				}
				if (h.getText().toString().equals("Infinity")) {
					h.setText("1");
				}
				try {
					znach = Double.parseDouble(w.getText().toString());
					if (w.getText().toString().equals("")) {
						w.setError("Неверное значение (диапазон 0...99)");
					}
					else {
						if (znach > 0 && znach < 99) {
							w_.setText(String.valueOf(Double.parseDouble(w.getText().toString()) * w__));
							hscroll1.setScaleX((float)(Double.parseDouble(w.getText().toString())));
						}
						else {
							w.setError("Неверное значение (диапазон 0...99)");
						}
					}
				} catch (Exception e) {
					w.setError("Неверное значение (диапазон 0...99)");
				}
				if (w.getText().toString().equals("Infinity")) {
					w.setText("1");
				}
			}
		});
		
		imageview1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Opens LoadingActivity at once, then does the actual save 1000 ms later on the UI
				// thread via the timer.
				i.setAction(Intent.ACTION_VIEW);
				i.setClass(getApplicationContext(), LoadingActivity.class);
				startActivity(i);
				t = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The file name is "resize" followed by the day, month, year,
								// hours, minutes and seconds separated by spaces, then ".jpg",
								// under the external storage Pictures folder.
								put_k_file = FileUtil.getExternalStorageDir().concat("/Pictures").concat("/".concat("resize".concat(new SimpleDateFormat("dd MM yyyy HH mm ss").format(cal.getTime())).concat(".jpg")));
								// Scale factors are read back from hscroll1, so they are the last
								// values accepted by the click handlers, or 1 if none were
								// applied.
								FileUtil.scaleBitmapFile(sourcePath, put_k_file, hscroll1.getScaleX(), hscroll1.getScaleY());
								listmap.clear();
								edmap.clear();
								HashMap<String, Object> _item = new HashMap<>();
								_item.put("path", put_k_file);
								listmap.add(_item);
								// An empty or missing "edit" string leaves the history empty, so
								// the new path becomes its first entry.
								if (!file2.getString("edit", "").equals("")) {
									edmap = new Gson().fromJson(file2.getString("edit", ""), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
								}
								HashMap<String, Object> _item2 = new HashMap<>();
								_item2.put("path", put_k_file);
								edmap.add(_item2);
								// Each commit writes synchronously. PhotoActivity is started only
								// after "edit", "list" and "id" are all stored, and this activity
								// then finishes.
								file2.edit().putString("edit", new Gson().toJson(edmap)).commit();
								file2.edit().putString("list", new Gson().toJson(listmap)).commit();
								file2.edit().putString("id", "0").commit();
								i.setAction(Intent.ACTION_VIEW);
								i.setClass(getApplicationContext(), PhotoActivity.class);
								startActivity(i);
								finish();
							}
						});
					}
				};
				_timer.schedule(t, 1000);
			}
		});
	}
	
	private void initializeLogic() {
		// An empty "crop" value still goes to the decoder.
		sourcePath = file.getString("crop", "");
		imageview8.setImageBitmap(FileUtil.decodeSampleBitmapFromPath(sourcePath, 1024, 1024));
		// The shown bitmap may be sampled down, so h__ and w__ take the size of the file on disk,
		// which is what the save scales.
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, bounds);
		h_.setText(String.valueOf(bounds.outHeight));
		w_.setText(String.valueOf(bounds.outWidth));
		h__ = bounds.outHeight;
		w__ = bounds.outWidth;
		// Creates a new Typeface from the same asset font for each of the eight text views.
		textview2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/micfront.ttf"), Typeface.NORMAL);
		textview7.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/micfront.ttf"), Typeface.NORMAL);
		h_.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/micfront.ttf"), Typeface.NORMAL);
		textview9.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/micfront.ttf"), Typeface.NORMAL);
		w_.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/micfront.ttf"), Typeface.NORMAL);
		h.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/micfront.ttf"), Typeface.NORMAL);
		textview1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/micfront.ttf"), Typeface.NORMAL);
		w.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/micfront.ttf"), Typeface.NORMAL);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_timer.cancel();
	}
	
	public void _setRazmery(final double _Width, final double _Height, final View _view) {
		// Converts dp sizes to pixels using the display density and sizes the view with them; 100
		// dp at density 2.0 becomes 200 px.
		final float _Width2 = (float)(_Width * getResources().getDisplayMetrics().density);
		final float _Height2 = (float)(_Height * getResources().getDisplayMetrics().density);
		LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams((int)_Width2,(int)_Height2);
		_view.setLayoutParams(_lp);
	}
	
	
	public void _saveView(final View _view) {
		// Uses the same name pattern and the same fixed timestamp as the delayed save in the
		// imageview1 handler.
		put_k_file = FileUtil.getExternalStorageDir().concat("/Pictures").concat("/".concat("resize".concat(new SimpleDateFormat("dd MM yyyy HH mm ss").format(cal.getTime())).concat(".jpg")));
		Bitmap bitmap;
		// The bitmap takes the view's current measured size, so the view must already be laid out,
		// or the width or height is 0.
		bitmap = Bitmap.createBitmap(_view.getWidth(), _view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable bgDrawable =_view.getBackground();
		// The background is painted first, or white if there is none. The view's own draw then
		// paints over it.
		if (bgDrawable!=null)  
		{
			bgDrawable.draw(canvas);
		}
		else{
			canvas.drawColor(Color.WHITE);
		}
		
		_view.draw(canvas);
		File file = new File(put_k_file);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			// Compressed as PNG; the quality argument 100 has no effect for PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			fileOutputStream.close();
			showMessage("Image Saved");
			listmap.clear();
			edmap.clear();
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("path", put_k_file);
			listmap.add(_item);
			// After the file is written, the preference bookkeeping and the switch to
			// PhotoActivity match the delayed save in the imageview1 handler.
			if (!file2.getString("edit", "").equals("")) {
				edmap = new Gson().fromJson(file2.getString("edit", ""), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
			}
			HashMap<String, Object> _item2 = new HashMap<>();
			_item2.put("path", put_k_file);
			edmap.add(_item2);
			file2.edit().putString("edit", new Gson().toJson(edmap)).commit();
			file2.edit().putString("list", new Gson().toJson(listmap)).commit();
			file2.edit().putString("id", "0").commit();
			i.setAction(Intent.ACTION_VIEW);
			i.setClass(getApplicationContext(), PhotoActivity.class);
			startActivity(i);
			finish();
			
		} catch (FileNotFoundException e) {
			showMessage("File not found: " + e.getMessage());
		} catch (IOException e) {
			showMessage("Error accessing file: " + e.getMessage());
		}
	}
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		// Position is relative to the window, not the screen.
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both bounds are inclusive; for 1 and 6, nextInt(6) gives 0 to 5, then adding 1 gives 1
		// to 6. If max is less than min, nextInt throws.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// Only entries marked true are returned, as doubles. Positions whose check was cleared may
		// still have keys in the array.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels with the current display metrics.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		// Returns the display size in pixels from the resource display metrics.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}
	
}
