/*
 * GBA-specific screens of the emulator activity: opening the cheat list for the loaded ROM, and a
 * controller dialog whose checkboxes change pad settings as soon as they are ticked. Both do
 * nothing unless EmuEngine.isOpened() is true.
 */
package com.dormevex.johngba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dormevex.common.EmuActivity;
import com.dormevex.common.SaveFileName;
import com.dormevex.engine.EmuEngine;

public class GbaActivity extends EmuActivity {
    @Override
    protected void showCheatListActivity() {
        // Cheats are offered only with a ROM open and mEnableCheat set. The list's result comes
        // back under REQ_CODE_CHEATLIST.
        if (EmuEngine.isOpened() && mEnableCheat) {
            Intent it = new Intent(GbaActivity.this, GbaCheatListActivity.class);
            // The cheat list works from the cheat base path of the ROM currently loaded.
            it.putExtra("basepath", SaveFileName.getCurrentROMSaveBasePath(SaveFileName.DIR_CHEAT));
            startActivityForResult(it, REQ_CODE_CHEATLIST);
        }
    }

    @Override
    protected void showControllerDlg() {
        if (EmuEngine.isOpened()) {
            // mTurboKeyState holds the key bits of the buttons with turbo on.
            boolean checkedA = ((mTurboKeyState & EmuEngine.EMU_PAD1_BUTTON_PRESS_A) != 0);
            boolean checkedB = ((mTurboKeyState & EmuEngine.EMU_PAD1_BUTTON_PRESS_B) != 0);
            // This array must keep the order of the items in title_array_controller_settings and
            // of the case numbers below: 0 hide pad, 1 turbo A, 2 turbo B, 3 toggle L/R.
            final boolean[] checked = {
                    mHideVPad,
                    checkedA,
                    checkedB,
                    mToggleLR,
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(GbaActivity.this);
            builder.setTitle(R.string.title_controller);
            // OK only closes the dialog, because each change has already been applied by the click
            // listener.
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setMultiChoiceItems(R.array.title_array_controller_settings,
                                        checked,
                                        new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    switch (which) {
                    case 0: // mHideVPad
                        mHideVPad = isChecked;
                        // The virtual pad is enabled when hiding is off, hence the negation.
                        setVPadEnabled(!mHideVPad);
                        break;
                    case 1: // mTurboKeyState
                        if (isChecked) {
                            // Only the A bit changes. For example, with A and B both on, unticking
                            // A leaves just B's bit, and the whole mask goes to setTurbo.
                            mTurboKeyState |= EmuEngine.EMU_PAD1_BUTTON_PRESS_A;
                        } else {
                            mTurboKeyState &= ~EmuEngine.EMU_PAD1_BUTTON_PRESS_A;
                        }
                        setTurbo(mTurboKeyState);
                        break;
                    case 2: // mTurboKeyState
                        if (isChecked) {
                            mTurboKeyState |= EmuEngine.EMU_PAD1_BUTTON_PRESS_B;
                        } else {
                            mTurboKeyState &= ~EmuEngine.EMU_PAD1_BUTTON_PRESS_B;
                        }
                        setTurbo(mTurboKeyState);
                        break;
                    case 3: // mToggleLR
                        mToggleLR = isChecked;
                        mView.setEnableToggleLR(mToggleLR);
                        break;
                    }
                }
            });
            builder.show();
        }
    }
}
