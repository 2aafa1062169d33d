/*
 * Shows one picture: the entry at index "id" of the JSON list "list" in the "file" preferences,
 * which the resize screen writes just before starting this one.
 */
package metro.ui.gallery.clg;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoActivity extends AppCompatActivity {
	
	private ImageView photo;
	private SharedPreferences file;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.photo);
		photo = findViewById(R.id.photo);
		file = getSharedPreferences("file", Activity.MODE_PRIVATE);
		list = new Gson().fromJson(file.getString("list", ""), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
		photo.setImageBitmap(FileUtil.decodeSampleBitmapFromPath(list.get(Integer.parseInt(file.getString("id", "0"))).get("path").toString(), 1024, 1024));
	}
}
