/*
 * Lets the user browse the device's images by folder and pick one, which is handed back to the
 * calling activity as a content URI through setResult. After the storage permission check,
 * initializeLogic reads every image path from MediaStore (newest first), derives the distinct
 * parent folders, and _showFolders fills the grid with one tile per folder. Tapping a folder calls
 * _showImagesOfFolder, which reuses the same viewListMap for that folder's images. Tapping an
 * image either returns it at once or only records it in path for the paste button, depending on
 * the "п" preference. The id field switches the grid between this MediaStore data and an "edit"
 * list read from preferences.
 */
package metro.ui.gallery.clg;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ShareActivity extends AppCompatActivity {
	
	/**
	 * A single Timer is shared by every delayed load. Each task waits 1000 ms and then posts its
	 * work to the UI thread, because views may only be touched there. A new schedule overwrites
	 * the timerTask reference but does not cancel earlier tasks.
	 */
	private Timer _timer = new Timer();
	
	private LinearLayout linear2;
	private LinearLayout header;
	private LinearLayout linear4;
	private LinearLayout linear7;
	private TextView textview2;
	private TextView txt_currentActivity;
	private LinearLayout linear8;
	private LinearLayout linear9;
	private GridView gridview1;
	private LinearLayout dockbar;
	private LinearLayout linear54;
	private ImageView imageview3;
	private LinearLayout linear55;
	private ImageView paste;
	private LinearLayout linear56;
	private ImageView imageview4;
	
	private AlertDialog.Builder dialog;
	/**
	 * Preferences named "file". This class only reads them, through the keys "п", "edit", "кеш",
	 * "AllFolder", "загрузка" and "задержка".
	 */
	private SharedPreferences file;
	private AlertDialog.Builder del;
	private AlertDialog.Builder copyDialog;
	private AlertDialog.Builder cutDialog;
	private AlertDialog.Builder shareDialog;
	private AlertDialog.Builder zplayerr;
	
	private TimerTask timerTask;
	
	private HashMap<String, Object> mapString = new HashMap<>();
	/**
	 * True while the grid shows the folder list (set by _showFolders) and false inside a folder.
	 * onBackPressed finishes the activity only when it is true.
	 */
	private boolean foldersActivity = false;
	private String currentFolder = "";
	private double bytes = 0;
	private String message = "";
	private double position = 0;
	/**
	 * When id is 0, the grid and its clicks use viewListMap. Any other value (imageview3 sets 3)
	 * means the grid is bound to edmap and clicks index edmap.
	 */
	private double id = 0;
	private String yved = "";
	private String folder1 = "";
	private double posforcopy = 0;
	private String idpaste = "";
	private double num = 0;
	/**
	 * Path of the last tapped image. The empty string means nothing has been chosen yet, and the
	 * paste button checks for it.
	 */
	private String path = "";
	
	/**
	 * Rows currently shown. Folder rows hold "path" (the folder) and "recentImage"; image rows
	 * hold only "path". It is cleared and refilled in place, so an adapter built over it sees the
	 * new contents.
	 */
	private ArrayList<HashMap<String, Object>> viewListMap = new ArrayList<>();
	/**
	 * Absolute image paths from MediaStore, newest first. _getAllImagesTo appends to it without
	 * clearing.
	 */
	private ArrayList<String> imagesListString = new ArrayList<>();
	/**
	 * Distinct parent directories in the order they first appear in imagesListString, so the
	 * folder holding the newest image comes first.
	 */
	private ArrayList<String> foldersListString = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> favourite = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> viewCam = new ArrayList<>();
	private ArrayList<String> imcamlist = new ArrayList<>();
	/**
	 * Rows parsed from the JSON stored under the "edit" preference. Each row must have a "path"
	 * key for the click handler and the adapter.
	 */
	private ArrayList<HashMap<String, Object>> edmap = new ArrayList<>();
	private ArrayList<String> pdf = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> imagelist = new ArrayList<>();
	
	private Intent intent = new Intent();
	private Intent loadingIntent = new Intent();
	private Intent zplayer = new Intent();
	private Intent thirdIntent = new Intent();
	private Intent set = new Intent();
	private Intent resultIntent = new Intent();
	private Intent ilock = new Intent();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.share);
		initialize(_savedInstanceState);
		// If the permission is denied, loading waits until onRequestPermissionsResult. Otherwise
		// it starts immediately.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
		}
		else {
			initializeLogic();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Loading starts only once the user has allowed reading storage.
		if (requestCode == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			initializeLogic();
		}
	}
	
	private void initialize(Bundle _savedInstanceState) {
		linear2 = findViewById(R.id.linear2);
		header = findViewById(R.id.header);
		linear4 = findViewById(R.id.linear4);
		linear7 = findViewById(R.id.linear7);
		textview2 = findViewById(R.id.textview2);
		txt_currentActivity = findViewById(R.id.txt_currentActivity);
		linear8 = findViewById(R.id.linear8);
		linear9 = findViewById(R.id.linear9);
		gridview1 = findViewById(R.id.gridview1);
		dockbar = findViewById(R.id.dockbar);
		linear54 = findViewById(R.id.linear54);
		imageview3 = findViewById(R.id.imageview3);
		linear55 = findViewById(R.id.linear55);
		paste = findViewById(R.id.paste);
		linear56 = findViewById(R.id.linear56);
		imageview4 = findViewById(R.id.imageview4);
		dialog = new AlertDialog.Builder(this);
		file = getSharedPreferences("file", Activity.MODE_PRIVATE);
		del = new AlertDialog.Builder(this);
		copyDialog = new AlertDialog.Builder(this);
		cutDialog = new AlertDialog.Builder(this);
		shareDialog = new AlertDialog.Builder(this);
		zplayerr = new AlertDialog.Builder(this);
		
		gridview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _param1, View _param2, final int _position, long _param4) {
						posforcopy = _position;
						// The list indexed here must be the one the current adapter was built
						// from, or the position points at the wrong row.
						if (id==0) {
							// Folder rows hold directory paths and image rows hold file paths, so
							// the file system decides whether to drill in or to pick.
							if (FileUtil.isDirectory(viewListMap.get(_position).get("path").toString())) {
								_showImagesOfFolder(viewListMap.get(_position).get("path").toString());
							}
							else {
								// With "п" empty, a tap only records and shows the path, and the
								// paste button must send it. Otherwise the image is returned and
								// the activity closes at once.
								if (file.getString("п","").equals("")) {
									path = viewListMap.get(_position).get("path").toString();
									SketchwareUtil.showMessage(getApplicationContext(), viewListMap.get(_position).get("path").toString());
								}
								else {
									path = viewListMap.get(_position).get("path").toString();
									SketchwareUtil.showMessage(getApplicationContext(), viewListMap.get(_position).get("path").toString());
									// This local named file hides the SharedPreferences field for
									// the rest of the block.
									File file = new File(path);
									resultIntent.setDataAndTypeAndNormalize(FileProvider.getUriForFile(getApplicationContext(), getPackageName().concat(".fileprovider"), file), "image/jpeg");
									resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									setResult(Activity.RESULT_OK, resultIntent);
									finish();
								}
							}
						}
						else {
							if (file.getString("п","").equals("")) {
								path = edmap.get(_position).get("path").toString();
								SketchwareUtil.showMessage(getApplicationContext(), edmap.get(_position).get("path").toString());
							}
							else {
								path = edmap.get(_position).get("path").toString();
								SketchwareUtil.showMessage(getApplicationContext(), edmap.get(_position).get("path").toString());
								File file = new File(path);
								resultIntent.setDataAndTypeAndNormalize(FileProvider.getUriForFile(getApplicationContext(), getPackageName().concat(".fileprovider"), file), "image/jpeg");
								resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								setResult(Activity.RESULT_OK, resultIntent);
								finish();
							}
						}
			}
		});
		
		gridview1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> _param1, View _param2, final int _param3, long _param4) {
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		
		imageview3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// edmap is replaced only when the preference is non-empty. Otherwise the grid
				// shows whatever edmap already holds, which starts out empty.
				if (!file.getString("edit","").equals("")) {
					edmap.clear();
					edmap= new Gson().fromJson(file.getString("edit", ""), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
				}
				gridview1.setAdapter(new Gridview1Adapter(edmap));
				txt_currentActivity.setText("Отредактированные");
				// From now on, clicks index edmap, until imageview4 resets id.
				id = 3;
			}
		});
		
		paste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (path.equals("")) {
					SketchwareUtil.showMessage(getApplicationContext(), "Вы не выбрали файл");
				}
				else {
					File file = new File(path);
					resultIntent.setDataAndTypeAndNormalize(FileProvider.getUriForFile(getApplicationContext(), getPackageName().concat(".fileprovider"), file), "image/jpeg");
					resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			}
		});
		
		imageview4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// When "кеш" is "да", the folder list comes from the JSON under "AllFolder"
				// instead of being rebuilt. Otherwise _showFolders runs after 1000 ms, with
				// LoadingActivity launched first if "загрузка" is empty.
				if (file.getString("кеш","").equals("да")) {
					viewListMap.clear();
					// This assigns a new list object, so adapters built earlier keep the old one.
					// Later calls to _showFolders clear and refill this new list.
					viewListMap = new Gson().fromJson(file.getString("AllFolder", ""), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					gridview1.setAdapter(new Gridview1Adapter(viewListMap));
					txt_currentActivity.setText("Альбомы");
				}
				else {
					if (file.getString("загрузка","").equals("")) {
						loadingIntent.setAction(Intent.ACTION_VIEW);
						loadingIntent.setClass(getApplicationContext(), LoadingActivity.class);
						startActivity(loadingIntent);
					}
					timerTask = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_showFolders();
								}
							});
						}
					};
					_timer.schedule(timerTask, 1000);
				}
				// Reset in both branches so that clicks index viewListMap again.
				id = 0;
			}
		});
	}
	
	private void initializeLogic() {
		// When "задержка" is "нет", LoadingActivity is shown and the grid setup below is deferred
		// by 1000 ms. Otherwise it runs immediately.
		if (file.getString("задержка","").equals("нет")) {
			ilock.setAction(Intent.ACTION_VIEW);
			ilock.setClass(getApplicationContext(), LoadingActivity.class);
			startActivity(ilock);
		}
		textview2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/micfront.ttf"), Typeface.NORMAL);
		txt_currentActivity.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/micfront.ttf"), Typeface.NORMAL);
		if (file.getString("задержка","").equals("нет")) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							header.setElevation(14);
							gridview1.setNumColumns(2);
							gridview1.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
							// Order matters: folders are derived from imagesListString, and
							// _showFolders needs both lists filled.
							_getAllImagesTo(imagesListString);
							_getAllFoldersTo(foldersListString);
							_showFolders();
						}
					});
				}
			};
			_timer.schedule(timerTask, 1000);
		}
		else {
			header.setElevation(14);
			gridview1.setNumColumns(2);
			gridview1.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			_getAllImagesTo(imagesListString);
			_getAllFoldersTo(foldersListString);
			_showFolders();
		}
		// A value of "нет" hides the paste button, leaving taps as the only way to pick an image.
		if (file.getString("п","").equals("нет")) {
			paste.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_timer.cancel();
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so back does nothing while id is not 0. On the
		// folder list it finishes the activity; inside a folder it reloads the folders the same
		// way imageview4 does.
		if (id==0) {
			if (foldersActivity) {
				finish();
			}
			else {
				if (file.getString("кеш","").equals("да")) {
					viewListMap.clear();
					viewListMap = new Gson().fromJson(file.getString("AllFolder", ""), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					gridview1.setAdapter(new Gridview1Adapter(viewListMap));
					txt_currentActivity.setText("Альбомы");
				}
				else {
					if (file.getString("загрузка","").equals("")) {
						loadingIntent.setAction(Intent.ACTION_VIEW);
						loadingIntent.setClass(getApplicationContext(), LoadingActivity.class);
						startActivity(loadingIntent);
					}
					timerTask = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_showFolders();
								}
							});
						}
					};
					_timer.schedule(timerTask, 1000);
				}
			}
		}
	}
	/**
	 * Reads only the DATA column, which holds file paths, sorted by DATE_TAKEN descending. A null
	 * cursor leaves the list unchanged.
	 */
	public void _getAllImagesTo(final ArrayList<String> _list) {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection={MediaStore.Images.Media.DATA};
		Cursor cursor=this.getContentResolver().query(uri,projection,null,null,MediaStore.Images.Media.DATE_TAKEN+" DESC");
		if (cursor!=null){
			while (cursor.moveToNext()){
				_list.add(cursor.getString(0));
			}
			cursor.close();
		}
	}
	
	
	/**
	 * Glide loads the image asynchronously into the given view.
	 */
	public void _getThumbnail(final String _file, final ImageView _img) {
		Glide.with(getApplicationContext()).load(Uri.fromFile(new File(_file))).into(_img);
	}
	
	
	/**
	 * Callers pass foldersListString, so the list cleared here is the same one filled below. For
	 * example, images /a/x.jpg, /b/y.jpg and /a/z.jpg give the folders [/a, /b].
	 */
	public void _getAllFoldersTo(final ArrayList<String> _list) {
		_list.clear();
		for (int imageIndex = 0; imageIndex < imagesListString.size(); imageIndex++) {
			String path = imagesListString.get(imageIndex);
			String folder = new File(path).getParent();
			if (!foldersListString.contains(folder)) {
				foldersListString.add(folder);
			}
		}
	}
	
	
	/**
	 * Rebuilds viewListMap with one row per folder by scanning every image for every folder, so
	 * the cost grows with folders × images.
	 */
	public void _showFolders() {
		currentFolder = "";
		txt_currentActivity.setText("Альбомы");
		foldersActivity = true;
		viewListMap.clear();
		for(int folderIndex = 0; folderIndex < foldersListString.size(); folderIndex++) {
			// A fresh map is needed on each pass; reusing one map would make every row show the
			// last folder.
			mapString = new HashMap<>();
			mapString.put("path", foldersListString.get(folderIndex));
			// images are sorted newest first, so the first match is the folder's most recent image
			for(int imageIndex = 0; imageIndex < imagesListString.size(); imageIndex++) {
				if (new File(imagesListString.get(imageIndex)).getParent().equals(foldersListString.get(folderIndex))) {
					mapString.put("recentImage", imagesListString.get(imageIndex));
					break;
				}
			}
			viewListMap.add(mapString);
		}
		gridview1.setAdapter(new Gridview1Adapter(viewListMap));
		((BaseAdapter)gridview1.getAdapter()).notifyDataSetChanged();
	}
	
	
	/**
	 * Shows one folder's images. The title is the last path segment, so "/storage/emulated/0/DCIM"
	 * shows as "DCIM". Any exception is shown as a toast instead of propagating.
	 */
	public void _showImagesOfFolder(final String _folder) {
		try {
			currentFolder = _folder;
			txt_currentActivity.setText(Uri.parse(_folder).getLastPathSegment());
			foldersActivity = false;
			viewListMap.clear();
			for(int imageIndex = 0; imageIndex < imagesListString.size(); imageIndex++) {
				// This is an exact string match on the parent, so images in subfolders are not
				// included.
				if (new File(imagesListString.get(imageIndex)).getParent().equals(_folder)) {
					HashMap<String, Object> _item = new HashMap<>();
					_item.put("path", imagesListString.get(imageIndex));
					viewListMap.add(_item);
				}
			}
			gridview1.setAdapter(new Gridview1Adapter(viewListMap));
			((BaseAdapter)gridview1.getAdapter()).notifyDataSetChanged();
		} catch(Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), String.valueOf(e));
		}
	}
	
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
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
		// Both bounds are inclusive: for 1 and 6, nextInt(6) gives 0–5, and adding 1 gives 1–6.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions() ;
		// Returns only the positions whose checked flag is true, converted to double.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels: at density 2, an input of 8 returns 16.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,_input,getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Holds the very list it is given, so changes to that list show up on the next redraw.
	 */
	public class Gridview1Adapter extends BaseAdapter {
		
		ArrayList<HashMap<String, Object>> _data;
		
		public Gridview1Adapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr;
		}
		
		@Override
		public int getCount() {
			return _data.size();
		}
		
		@Override
		public HashMap<String, Object> getItem(int _index) {
			return _data.get(_index);
		}
		
		@Override
		public long getItemId(int _index) {
			return _index;
		}
		
		@Override
		public View getView(final int _position, View _v, ViewGroup _container) {
			LayoutInflater _inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View _view = _v;
			// A recycled view is reused, but every child is rebound on each call, so no state from
			// a previous row remains.
			if (_view == null) {
				_view = _inflater.inflate(R.layout.grid_custom, null);
			}
			
			final LinearLayout linear1 = _view.findViewById(R.id.linear1);
			final ImageView imageview1 = _view.findViewById(R.id.imageview1);
			final TextView textview1 = _view.findViewById(R.id.textview1);
			
			// An anonymous GradientDrawable subclass sets a 6-pixel corner radius and a fully
			// transparent fill in one expression.
			linear1.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b) { this.setCornerRadius(a); this.setColor(b); return this; } }.getIns(6, Color.TRANSPARENT));
			linear1.setElevation(4);
			// The label is the last path segment: the folder name for folder rows and the file
			// name for image rows.
			textview1.setText(Uri.parse(_data.get(_position).get("path").toString()).getLastPathSegment());
			// Folder rows show their newest image as the thumbnail; image rows load their own
			// path.
			if (_data.get(_position).containsKey("recentImage")) {
				_getThumbnail(_data.get(_position).get("recentImage").toString(), imageview1);
			}
			else {
				_getThumbnail(_data.get(_position).get("path").toString(), imageview1);
			}
			
			return _view;
		}
	}
}
