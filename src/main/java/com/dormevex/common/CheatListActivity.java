/*
 * Lets the user view, toggle, add, edit and delete the cheat codes of an EmuCheat loaded from the
 * path passed in the intent. The adapter holds the same CheatCode objects as mCheat in the same
 * order, so a list position is used directly as an index into mCheat, and each row's check mark
 * mirrors its code's enabled flag. Add and edit go through a dialog that normalises and validates
 * the typed code before it changes both lists. Changes are written on every pause and the cheat is
 * released on destroy. Pressing back asks for confirmation while any code is enabled.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.johngba.R;

public class CheatListActivity extends Activity implements AdapterView.OnItemClickListener { 
	/**
	 * Set to null in onDestroy after uninit, so it must not be used after that point.
	 */
	protected EmuCheat mCheat = new EmuCheat();
	/**
	 * Must keep the same order as mCheat; onItemClick and onContextItemSelected index mCheat by
	 * the row's adapter position.
	 */
	protected android.widget.ArrayAdapter<EmuCheat.CheatCode> mAdapter = null;
	
	/**
	 * Intent extra holding the path given to mCheat.init; a missing extra gives null, which is
	 * passed on as it is.
	 */
	public static final String INTENT_ROMBASEPATH = "basepath";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cheatlist);
		// チートコードを追加ボタン
		Button addButton;
		addButton = (Button)findViewById(R.id.buttonAdd);
		addButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showCheatCodeDialog(null);
			}
		});
		// コード入力のヘルプボタン
		Button helpButton;
		helpButton = (Button)findViewById(R.id.buttonHelp);
		helpButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
		// 追加ボタンとヘルプボタンの非表示処理(3.0以上＆タッチスクリーンがある場合のみ)
		boolean flag = true;
		flag &= EmuEnvironment.isHoneycombOrLater();
		flag &= EmuEnvironment.isExistTouchScreen(this);
		// The options menu offers the same add and help actions, so the buttons are hidden only
		// under this condition.
		if(flag){
			Button button;
			button = (Button)findViewById(R.id.buttonAdd);
			button.setVisibility(View.GONE);
			button = (Button)findViewById(R.id.buttonHelp);
			button.setVisibility(View.GONE);
		}
		
		String savePath = getIntent().getStringExtra(INTENT_ROMBASEPATH);
		mCheat.init(savePath, false);
		initCheatList();		
	}
	
	public void onPause(){
		// Saving on every pause keeps the file current even if the process is killed before
		// onDestroy runs.
		mCheat.saveFile();
		super.onPause();
	}
	
	public void onDestroy(){
		mCheat.uninit(false);
		mCheat = null;
		super.onDestroy();
	}

	private void initCheatList(){
		// リストビューに設定
		mAdapter = new android.widget.ArrayAdapter<EmuCheat.CheatCode>(this, android.R.layout.simple_list_item_multiple_choice);
		ListView listView = (ListView)findViewById(R.id.listView_cheat);
		listView.setOnItemClickListener(this);
		// Registers the long-press menu that onContextItemSelected handles for edit and delete.
		listView.setOnCreateContextMenuListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Rows don't take focus, so a tap reaches the list and toggles the row's check mark.
		listView.setItemsCanFocus(false);

		int count = mCheat.getCount();
		for(int i = 0; i < count; i++){
			EmuCheat.CheatCode code = mCheat.getCheatCode(i);
			mAdapter.add(code);
		}
		// Check states are applied only once the adapter is attached, one per position in mCheat's
		// order.
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		// チェックマークを反映する
		for(int i = 0; i < count; i++){
			EmuCheat.CheatCode code = mCheat.getCheatCode(i);
			listView.setItemChecked(i, code.enabled);
		}
	}

	
    protected void showHelpDialog(){
    	LayoutInflater inflater = LayoutInflater.from(this);
    	LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.help_dialog, null);
    	TextView textView = (TextView)layout.findViewById(R.id.textView_help);
    	textView.setText(R.string.msg_cheat_help);

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(layout);
    	builder.setTitle(R.string.menu_help);
    	builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
    }

    /**
	 * ユーザが入力したコードを整形する。
	 * <br>
	 * <br>空行は省略する。
	 * <br>全て大文字にする。
	 * @param code	ユーザが入力したコード
	 * @return		整形後のコード
	 */
    protected String formatCode(String code){
    	// Example: "ab 12\r\n\n cd" becomes "AB 12\r\n\n CD", then "AB 12\n\n CD", then
    	// "AB\n12\n\n\nCD", and the loop below gives "AB\n12\nCD".
    	String newCode = "";
		
    	// 全て大文字にする
    	code = code.toUpperCase();
    	// 半角スペースは改行コードで区切る
    	code = code.replace("\r", "");	// \nの時のために\rは削除
		code = code.replace(" ", "\n");
		// 空行を省略しつつ、文字列をくっつける
		int line = 0;
		// Reads lines through EmuCheat.getStringLine until it returns null; empty lines are
		// skipped and "\n" is put only between kept lines.
		for(;;){
			String temp = EmuCheat.getStringLine(code, line);
			if(temp == null){
				break;
			}
			if(temp.length() != 0){
				if(newCode.length() != 0){
					newCode += "\n";
				}
				newCode += temp.trim();
			}
			line++;
		}
		
		return newCode;
    }

	/**
	 * 追加・修正のダイアログ
	 * @param cheatCode	ユーザ登録のチートコード
	 */
	protected void showCheatCodeDialog(final EmuCheat.CheatCode cheatCode){
    	LayoutInflater inflater = LayoutInflater.from(this);
    	LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.cheat_dialog, null);

    	final EditText editTextName = (EditText)layout.findViewById(R.id.editTextCheatName);
    	final EditText editTextCode = (EditText)layout.findViewById(R.id.editTextCheatCode);

    	// New codes start with a default name; it's selected below so that typing replaces it.
    	editTextName.setText(R.string.title_new_cheat_code);
    	if(cheatCode != null){
			if(cheatCode.name != null){
				editTextName.setText(cheatCode.name);
			}
			if(cheatCode.code != null){
				editTextCode.setText(cheatCode.code);
	    	}
    	}
		editTextName.selectAll();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(layout);
    	builder.setTitle((cheatCode == null) ? R.string.menu_add : R.string.menu_edit);
    	builder.setPositiveButton(R.string.button_ok, null);	// 正規の処理では閉じないのでnullを設定
		builder.setNeutralButton(R.string.menu_help, null);		// 正規の処理では閉じないのでnullを設定
    	builder.setNegativeButton(R.string.button_cancel, null);
    	// AlertDialog buttons exist only after show(), and replacing their listeners here stops OK
    	// and Help from dismissing the dialog on their own; OK dismisses only after a valid code
    	// is stored.
    	final AlertDialog dlg = builder.show();

    	// OKボタンの動作
    	Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
    	button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String name = editTextName.getText().toString();
				String code = editTextCode.getText().toString();
				// コードを整形する
				code = formatCode(code);

				// An invalid code shows a toast and leaves the dialog open with the user's input.
				if(!EmuCheat.isValidCheatCode(code)){
    	    		Toast.makeText(CheatListActivity.this, R.string.msg_error_invalid_cheat_code, Toast.LENGTH_SHORT).show();
				}else{
		    		if(cheatCode == null){
		    			// 追加の場合
		    			if(!mCheat.add(name, code, true)){
		    				// When mCheat refuses the new code, the dialog stays open and neither
		    				// list changes.
		    				Toast.makeText(CheatListActivity.this, R.string.msg_error_add_cheat, Toast.LENGTH_SHORT).show();
		    				return;
		    			}
		    			// リストビューに追加
		    			int position = mCheat.getCount() - 1;
						// The new code is taken from the last position of mCheat, and appending it
						// to the adapter keeps both lists aligned at that position.
						EmuCheat.CheatCode _cheatCode = mCheat.getCheatCode(position);
						mAdapter.add(_cheatCode);
						mAdapter.notifyDataSetChanged();
						// 追加されたチェックマークを反映する
						if(_cheatCode.enabled){
							ListView listView = (ListView)findViewById(R.id.listView_cheat);
							// Rows start unchecked, so only an enabled code needs its mark set.
							listView.setItemChecked(position, true);
						}
		    		}else{
		    			// 修正の場合
		    			cheatCode.name = name;
		    			// Edits change the shared CheatCode object in place, so mCheat sees them
		    			// at once, and notifyDataSetChanged redraws the row text from the object.
		    			cheatCode.code = code;
		    			mAdapter.notifyDataSetChanged();
		    		}
		    		dlg.dismiss();
		    	}
			}
    	});
    	// ヘルプボタン
    	button = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
    	button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
    	});
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cheatlist, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Any item, handled or not, is reported as consumed by returning true.
		switch(item.getItemId()){
		case R.id.menu_cheatlist_add:
			showCheatCodeDialog(null);
			break;
		case R.id.menu_cheatlist_help:
			showHelpDialog();
			break;
		}
		
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = (ListView)parent;
		// In multiple-choice mode the list toggles the row's check before calling this, so
		// isItemChecked already returns the new state.
		EmuCheat.CheatCode _cheatCode = mCheat.getCheatCode(position);
		// チェックマークの状態を反映する
		_cheatCode.enabled = listView.isItemChecked(position);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		getMenuInflater().inflate(R.menu.cheatlist_ctx, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// info.position indexes mCheat directly, since the adapter holds the same entries in the
		// same order.
		EmuCheat.CheatCode cheatCode = mCheat.getCheatCode(info.position);

		switch(item.getItemId()){
		case R.id.menu_cheatlist_edit:
			showCheatCodeDialog(cheatCode);
			break;
		case R.id.menu_cheatlist_delete:
			// The entry is removed from the adapter by object and from mCheat by position; both
			// remove the same code because the lists are aligned.
			mAdapter.remove(cheatCode);
			mCheat.remove(info.position);
			// The list keeps check marks by position, so the rows below take their own marks again
			ListView listView = (ListView)findViewById(R.id.listView_cheat);
			for(int i = info.position; i < mCheat.getCount(); i++){
				listView.setItemChecked(i, mCheat.getCheatCode(i).enabled);
			}
			break;
		}
		
		// The superclass result is returned after the item has been handled here.
		return super.onContextItemSelected(item);
	}

	/**
	 * Returns true as soon as any code is enabled, and false for an empty list.
	 */
	private boolean isEnableCheat(){
		for(int i = 0; i < mCheat.getCount(); i++){
			EmuCheat.CheatCode cheatCode = mCheat.getCheatCode(i);
			if(cheatCode.enabled){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// チートが1つも有効になっていない場合は黙って終了
		if(!isEnableCheat()){
			// Nothing is enabled, so the screen closes without asking.
			super.onBackPressed();
			return;
		}
		// チートの確認を行う
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Cancel keeps the screen open; OK finishes it.
		builder.setTitle(R.string.title_cheat);
		builder.setMessage(R.string.msg_cheat_confirm);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dlg, int which) {
				CheatListActivity.this.finish();
			}
		});
		builder.show();
	}

}
