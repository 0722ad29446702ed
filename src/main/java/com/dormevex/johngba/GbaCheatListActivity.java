/*
 * Adds and edits GBA cheat entries, turning typed text into one fixed form per code type before it
 * is stored. convertCodeForm normalises whitespace and pairs short words. convertCode then runs
 * each line through the converter for the chosen type and through EmuEngine.isValidCheatCode,
 * while convertUnknownCode tries the types in turn when none is chosen. detectCode reads a stored
 * code back to its type, which works because each converter's output has a shape it recognises.
 */
package com.dormevex.johngba;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dormevex.common.CheatListActivity;
import com.dormevex.common.EmuCheat;
import com.dormevex.engine.EmuEngine;

public class GbaCheatListActivity extends CheatListActivity {
    /**
     * These values double as spinner positions in the cheat dialog, so they must follow the item
     * order of title_array_cheat_code_type.
     */
    public static final int GBA_CHEAT_CODE_UNKNOWN  = 0;
    public static final int GBA_CHEAT_CODE_RAW      = 1;
    public static final int GBA_CHEAT_CODE_GS       = 2;
    public static final int GBA_CHEAT_CODE_GS3      = 3;
    public static final int GBA_CHEAT_CODE_CB       = 4;

    /**
     * Type picked in the open dialog: set from detectCode when editing, then updated by the
     * spinner.
     */
    private int mCheatType = GBA_CHEAT_CODE_UNKNOWN;

    /**
     * Keeps only the digits and the upper-case letters A to F, dropping spaces, colons and
     * everything else, lower-case letters included; callers pass upper-cased text. For example,
     * "0200 0000:1F" gives "020000001F".
     */
    private static String convertHex(String code) {
        String ret = "";
        for (int i = 0; i < code.length(); i++) {
            switch (code.charAt(i)) {
            case '0': case '1': case '2': case '3':
            case '4': case '5': case '6': case '7':
            case '8': case '9':
            case 'A': case 'B': case 'C': case 'D':
            case 'E': case 'F':
                ret += code.charAt(i);
            }
        }
        return ret.trim();
    }

    public String convertUnknownCode(String code) {
        // The detected type is tried first, then GS3, GS, CB and RAW, skipping the one already
        // tried; toasts are off so only the final message appears. For example, "01234567" on one
        // line and "89ABCDEF" on the next is undetected because the first line is under 9
        // characters. Since GS3 is tried before GS, it becomes "01234567 89ABCDEF".
        int type = detectCode(code);
        String ret;
        if (type != GBA_CHEAT_CODE_UNKNOWN) {
            ret = convertCode(type, code, false);
            if (ret != null) return ret;
        }
        if (type != GBA_CHEAT_CODE_GS3) {
            ret = convertCode(GBA_CHEAT_CODE_GS3, code, false);
            if (ret != null) return ret;
        }
        if (type != GBA_CHEAT_CODE_GS) {
            ret = convertCode(GBA_CHEAT_CODE_GS, code, false);
            if (ret != null) return ret;
        }
        if (type != GBA_CHEAT_CODE_CB) {
            ret = convertCode(GBA_CHEAT_CODE_CB, code, false);
            if (ret != null) return ret;
        }
        if (type != GBA_CHEAT_CODE_RAW) {
            ret = convertCode(GBA_CHEAT_CODE_RAW, code, false);
            if (ret != null) return ret;
        }

        Toast.makeText(GbaCheatListActivity.this,
                getResources().getString(R.string.msg_error_invalid_cheat_code2),
                Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Upper-cases the text, splits it into words on spaces and line breaks, then rebuilds it. A
     * word of 9 or more characters becomes its own line, while a shorter word is joined by a space
     * to the next word, whatever that word's length. So "0123456789ABCDEF 11112222 33334444"
     * becomes "0123456789ABCDEF" and "11112222 33334444" on two lines.
     */
    private static String convertCodeForm(String code) {
        String temp = "";
        String ret = "";

        String[] lines = code.trim().toUpperCase().split("\n");
        for (int i = 0; i < lines.length; i++) {
            String[] words = lines[i].replace("\r", "").split(" ");
            for (int j = 0; j < words.length; j++) {
                if (words[j].length() != 0) {
                    temp += words[j] + "\n";
                }
            }
        }
        lines = temp.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() != 0) {
                if (lines[i].length() < 9) {
                    if (ret.length() != 0) {
                        ret += "\n";
                    }
                    ret += lines[i];
                    // Consumes the partner word; a short word at the very end stays alone.
                    i++;
                    if (i < lines.length) {
                        ret += " " + lines[i];
                    }
                } else {
                    if (ret.length() != 0) {
                        ret += "\n";
                    }
                    ret += lines[i];
                }
            }
        }
        return ret;
    }

    /**
     * Returns the converted lines joined by line breaks, or null as soon as one line fails its
     * converter or EmuEngine.isValidCheatCode, so a code is stored whole or not at all. showToast
     * decides whether the user is told.
     */
    public String convertCode(int type, String code, boolean showToast) {
        String ret = "";
        if (type == GBA_CHEAT_CODE_UNKNOWN) return null;

        code = convertCodeForm(code);
        String[] lines = code.split("\n");
        if (lines == null || lines.length == 0) {
            return null;
        }

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0) continue;
            String retCode;
            switch (type) {
            case GBA_CHEAT_CODE_RAW:
                retCode = convertToRaw(line);
                break;
            case GBA_CHEAT_CODE_GS:
                retCode = convertToGS(line);
                break;
            case GBA_CHEAT_CODE_GS3:
                retCode = convertToGS3(line);
                break;
            case GBA_CHEAT_CODE_CB:
                retCode = convertToCB(line);
                break;
            default:
                return null;
            }
            if (retCode == null) {
                if (showToast) {
                    String error = getResources().getString(R.string.msg_error_invalid_cheat_code);
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                }
                return null;
            }

            if (!EmuEngine.isValidCheatCode(retCode)) {
                if (showToast) {
                    String error = getResources().getString(R.string.msg_error_invalid_cheat_code);
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                }
                return null;
            }

            if (ret.length() != 0) {
                ret += "\n";
            }
            ret += retCode;
        }

        // A code of blank lines only is refused like an invalid one.
        if (ret.length() == 0) {
            if (showToast) {
                Toast.makeText(this, R.string.msg_error_invalid_cheat_code, Toast.LENGTH_SHORT).show();
            }
            return null;
        }
        return ret;
    }

    /**
     * Splits 10, 12 or 16 hex digits into the first 8 and the remaining 2, 4 or 8, joined by a
     * colon; for example "0200000012" gives "02000000:12". Any other count gives null.
     */
    private static String convertToRaw(String code) {
        String s;
        String ret;

        s = convertHex(code);
        switch (s.length()) {
        case 10:
            ret = s.substring(0, 8) + ":" + s.substring(8);
            break;
        case 12:
            ret = s.substring(0, 8) + ":" + s.substring(8);
            break;
        case 16:
            ret = s.substring(0, 8) + ":" + s.substring(8);
            break;
        default:
            ret = null;
            break;
        }

        return ret;
    }

    /**
     * Accepts exactly 16 hex digits and returns them unbroken, a 16-character line without a colon
     * that detectCode maps back to GS.
     */
    private static String convertToGS(String code) {
        String s;
        String ret;

        s = convertHex(code);
        switch (s.length()) {
        case 16:
            ret = s;
            break;
        default:
            ret = null;
            break;
        }

        return ret;
    }

    /**
     * Takes the same 16 digits as GS but splits them 8 + 8 with a space, giving the 17-character
     * line that detectCode maps back to GS3.
     */
    private static String convertToGS3(String code) {
        String s;
        String ret;

        s = convertHex(code);
        switch (s.length()) {
        case 16:
            ret = s.substring(0, 8) + " " + s.substring(8);
            break;
        default:
            ret = null;
            break;
        }

        return ret;
    }

    /**
     * Accepts 12 hex digits and splits them 8 + 4 with a space, a 13-character line that
     * detectCode maps back to CB.
     */
    private static String convertToCB(String code) {
        String s;
        String ret;

        s = convertHex(code);
        switch (s.length()) {
        case 12:
            ret = s.substring(0, 8) + " " + s.substring(8);
            break;
        default:
            ret = null;
            break;
        }

        return ret;
    }

    /**
     * Looks only at the first line as given, without normalising it, and gives UNKNOWN if it is
     * under 9 characters. A colon means RAW. Otherwise a space with length 17 means GS3, a space
     * with length 13 means CB, and length 16 means GS; so "12345678 9ABC" is CB.
     */
    private static int detectCode(String code) {
        int ret = GBA_CHEAT_CODE_UNKNOWN;

        String[] lines = code.split("\n");
        if (lines == null || lines.length == 0) {
            return ret;
        }

        String line = lines[0];

        if (line.length() < 9) {
            return ret;
        }

        if (line.contains(":")) {
            ret = GBA_CHEAT_CODE_RAW;
        } else {
            if (line.contains(" ")) {
                switch (line.length()) {
                case 17:
                    return GBA_CHEAT_CODE_GS3;
                case 13:
                    return GBA_CHEAT_CODE_CB;
                }
            }
            if (line.length() == 16) {
                ret = GBA_CHEAT_CODE_GS;
            }
        }

        return ret;
    }

    @Override
    protected void showCheatCodeDialog(final EmuCheat.CheatCode cheatCode) {
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cheat_dialog_gba, null);
        final EditText editTextName = (EditText) layout.findViewById(R.id.editTextCheatName);
        final EditText editTextCode = (EditText) layout.findViewById(R.id.editTextCheatCode);
        Spinner spinnerType = (Spinner) layout.findViewById(R.id.spinnerType);

        // Reset for each dialog so an earlier choice does not carry over; an edited code starts
        // with its detected type.
        mCheatType = GBA_CHEAT_CODE_UNKNOWN;
        editTextName.setText(R.string.title_new_cheat_code);
        if (cheatCode != null) {
            if (cheatCode.name != null) {
                editTextName.setText(cheatCode.name);
            }
            if (cheatCode.code != null) {
                editTextCode.setText(cheatCode.code);
                mCheatType = detectCode(cheatCode.code);
            }
        }
        editTextName.selectAll();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.title_array_cheat_code_type));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(adapter);
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCheatType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mCheatType = GBA_CHEAT_CODE_UNKNOWN;
            }
        });
        // For a new cheat this preselects position 0, the unknown type, which makes OK try every
        // type.
        spinnerType.setSelection(mCheatType);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(cheatCode == null ? R.string.menu_add : R.string.menu_edit);
        // OK gets a null listener here and its real one after show. A listener set on the button
        // itself keeps the dialog open when the code is rejected, so only a successful save
        // dismisses it.
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.menu_help, null);
        builder.setNegativeButton(R.string.button_cancel, null);
        final AlertDialog dlg = builder.show();

        Button button;
        button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editTextName.getText().toString();
                String code = editTextCode.getText().toString();

                // With no type chosen, convertUnknownCode tries every type and shows a single
                // failure toast. With a type chosen, convertCode shows its own toast.
                if (mCheatType == GBA_CHEAT_CODE_UNKNOWN) {
                    code = convertUnknownCode(code);
                } else {
                    code = convertCode(mCheatType, code, true);
                }

                if (code == null) return;

                if (cheatCode == null) {
                    if (!mCheat.add(name, code, true)) {
                        Toast.makeText(GbaCheatListActivity.this,
                                       R.string.msg_error_add_cheat,
                                       Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The added entry is taken to be the last one in mCheat. Its row is checked
                    // when the entry starts enabled, so the list matches its state.
                    int newPosition = mCheat.getCount() - 1;
                    EmuCheat.CheatCode newCheatCode = mCheat.getCheatCode(newPosition);
                    mAdapter.add(newCheatCode);
                    mAdapter.notifyDataSetChanged();
                    if (newCheatCode.enabled) {
                        ListView listView = (ListView) findViewById(R.id.listView_cheat);
                        listView.setItemChecked(newPosition, true);
                    }
                } else {
                    // Editing changes the shown entry object in place; the adapter refresh only
                    // redraws the list.
                    cheatCode.name = name;
                    cheatCode.code = code;
                    mAdapter.notifyDataSetChanged();
                }
                dlg.dismiss();
            }
        });

        button = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
    }
}
