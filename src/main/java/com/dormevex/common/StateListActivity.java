/*
 * Shows one row per save-state slot for the ROM whose save base path arrives in the launching
 * intent, and returns the chosen slot to the caller as an activity result. onCreate reads the save
 * or load mode and the base path, makeStateList fills mStateList once from disk and the native
 * engine, and StateAdapter renders that same list. The activity owns the rows' bitmaps:
 * deleteState replaces one, and onDestroy recycles all of them. Long-pressing a row opens a
 * context menu whose delete item clears that slot's files without leaving the screen.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.EmuDef;
import com.dormevex.johngba.R;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

public class StateListActivity extends Activity implements AdapterView.OnItemClickListener {
	
	public static final String INTENT_SAVE = "save";
	public static final String INTENT_STATENAME = "state_name";
	public static final String INTENT_STATEID = "state_id";
	public static final String INTENT_SAVEBASEPATH = "basepath";
	
	/**
	 * Shared by the adapter, the click handler and the delete path; a ListView position is an
	 * index into this list.
	 */
	private ArrayList<StateItem> mStateList = new ArrayList<StateItem>();
	private StateAdapter mAdapter = null;
	/**
	 * True when the caller wants a slot to save into; false means load, where empty slots can't be
	 * picked.
	 */
	private boolean mSave = false;
	private String mRomBasePath = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statelist);
		// Orientation is set before the list is built, from the same preference the emulator
		// screen uses.
		setStyles();
		
		Intent intent = getIntent();
		mSave = intent.getBooleanExtra(INTENT_SAVE, false);
	    setTitle(getString(mSave ? R.string.title_statelist_save : R.string.title_statelist_load));
		
		mRomBasePath = intent.getStringExtra(INTENT_SAVEBASEPATH);
		
		// Must run before the adapter is attached, because the adapter reads mStateList directly
		// and is only notified again on deletion.
		makeStateList(mRomBasePath);
		
	    mAdapter = new StateAdapter(this);
        ListView listView = (ListView)findViewById(R.id.listView_state);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // Registering the activity makes long-presses call onCreateContextMenu, and the menu's
        // position info is what deleteState uses.
        listView.setOnCreateContextMenuListener(this);
	}
	
	@Override
	public void onDestroy() {
		// Recycles every slot bitmap, whether decoded or a placeholder, because this activity
		// created them all.
		if (mStateList != null) {
			for (int i = 0; i < mStateList.size(); i++) {
				Bitmap bmp = mStateList.get(i).bitmap;
				if (bmp != null)
					bmp.recycle();
			}
		}
		super.onDestroy();
	}
	
    private void setStyles() {
    	setRequestedOrientation(EmuPreferences.getInt(this, EmuActivity.PREF_ORIENTATION, EmuActivity.DEF_ORIENTATION));
    }
	
	/**
	 * Builds the list only when a ROM is open and its current state can be saved to the base path
	 * plus ".tmp"; otherwise the list stays empty.
	 */
	private void makeStateList(String romBasePath) {
		String tempName = romBasePath + ".tmp";
		boolean restoreState = false;

        BitmapFactory.Options op = new BitmapFactory.Options();
        // Keeps the stored thumbnail at its pixel size instead of scaling it for screen density.
        op.inScaled = false;
		
		if (EmuEngine.isOpened()) {
			if (EmuEngine.saveState(tempName)) {
				for (int i = 0; i < EmuDef.STATE_MAX; i++) {
					boolean loadBitmap = false;
					
					StateItem item = new StateItem();
					item.id = i;
					item.saveFilePath = SaveFileName.getSaveStatePath(romBasePath, i);
					item.bitmapFilePath = SaveFileName.getSaveStateBitmapPath(romBasePath, i);
					File file = new File(item.saveFilePath);

					// Slot labels are one-based: index 0 uses its own string, and index 2 becomes
					// the slot string followed by 3.
					if (i == 0)
						item.name = getString(R.string.title_state_slot1);
					else
						item.name = getString(R.string.title_state_slot) + (i + 1);
					
					item.bitmap = BitmapFactory.decodeFile(item.bitmapFilePath, op);
					// A missing or unreadable thumbnail gets a black RGB_565 placeholder at the
					// engine's bitmap size, so every row has a non-null bitmap.
					if (item.bitmap == null) {
						//image file not exist
						item.bitmap = Bitmap.createBitmap(EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_MAX),
								EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_MAX), Bitmap.Config.RGB_565);
						item.bitmap.eraseColor(Color.BLACK);
					}
					else
						loadBitmap = true;
					
					// Emptiness depends on the state file alone, so a leftover thumbnail with no
					// state file still shows as empty.
					if (!file.exists()) {
						item.empty = true;
						item.time = getString(R.string.title_state_empty);
					}
					else {
						item.empty = false;
						item.time = getStateTime(file);
						
						// When a state file has no thumbnail, the engine draws the picture from
						// the state file itself, and the flag records that the running game must
						// be reloaded afterwards.
						if (!loadBitmap) {
							EmuEngine.getStateBitmap(item.saveFilePath, item.bitmap);
							restoreState = true;
						}
					}
					
					mStateList.add(item);
				}
		        
		   		// Reloading the temporary save taken at the start restores the game that was
		   		// running before getStateBitmap was used; the temporary file is deleted either
		   		// way.
		   		if (restoreState)
		        	EmuEngine.loadState(tempName);

		        File file = new File(tempName);
		        file.delete();
			}
		}
	}
	
	/**
	 * Formats the file's modification time in the device locale as the date, a space, then the
	 * time.
	 */
	private String getStateTime(File file) {
		Date date = new Date(file.lastModified());
		return DateFormat.getDateInstance().format(date) + " " + DateFormat.getTimeInstance().format(date);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ListView lv = (ListView)parent;
        StateItem item = (StateItem)lv.getItemAtPosition(position);
        // In save mode any slot is accepted, empty ones included; in load mode a tap on an empty
        // slot does nothing and the screen stays open.
        if (mSave || !item.empty) {
			Intent intent = new Intent();
			intent.putExtra(INTENT_STATENAME, item.name);
			intent.putExtra(INTENT_STATEID, item.id);
			setResult(RESULT_OK, intent);
			finish();
        }
	}
	
	/**
	 * One row's data; empty and time change together on deletion, and the bitmap is replaced
	 * rather than set to null.
	 */
	class StateItem {
		public int id;
		public String name;
		public String time;
		public Bitmap bitmap;
		public boolean empty;
		public String saveFilePath;
		public String bitmapFilePath;
	}
	
	public class StateAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
        public StateAdapter(Context context) {
			super();
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mStateList.size();
		}

		public Object getItem(int position) {
			return mStateList.get(position);
		}

		/**
		 * The row id is just the position, matching how onItemClick looks up items.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
	    	View view;
			// A recycled row view is reused with every field overwritten, so nothing from a
			// previous row shows through.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.statelist_item, null);
			} 
			else {
				view = convertView;
			}
			
			StateItem item = mStateList.get(position);
			
			ImageView iv = (ImageView)view.findViewById(R.id.imageView_state_image);
			iv.setImageBitmap(item.bitmap);
			
			TextView tv = (TextView)view.findViewById(R.id.textView_state_name);
			tv.setText(item.name);
			tv = (TextView)view.findViewById(R.id.textView_state_time);
			tv.setText(item.time);
			
			return view;
		}
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.statelist_ctx, menu);
    }
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	
        switch (item.getItemId()) {
        case R.id.menu_statelist_delete:
            deleteState(contextMenuInfo.position);
            break;

        default:
            break;
        }
        // After delete is handled, the call still passes on to the default handling, as it does
        // for every other item.
        return super.onContextItemSelected(item);
    }
    
    private void deleteState(int pos) {
		StateItem item = mStateList.get(pos);
		// An already-empty slot is left as it is, so deleting it again does nothing.
		if (!item.empty) {
			if (item.bitmap != null) {
				item.bitmap.recycle();
				
				// The recycled thumbnail is replaced with a fresh black placeholder, since the
				// ImageView would otherwise draw a recycled bitmap.
				item.bitmap = Bitmap.createBitmap(EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_MAX),
						EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_MAX), Bitmap.Config.RGB_565);
				item.bitmap.eraseColor(Color.BLACK);
			}
			
			File file = new File(item.saveFilePath);
			file.delete();
			file = new File(item.bitmapFilePath);
			file.delete();
			
			item.empty = true;
			item.time = getString(R.string.title_state_empty);
			// Redraws the row with the placeholder and the empty text.
			mAdapter.notifyDataSetChanged();
		}
    }
}
