/*
 * Keeps the cheat list for one ROM, stored as XML at the ROM's base path plus the .cht extension,
 * and pushes the enabled entries into the emulator engine. init() points at the file and loads it,
 * add() checks and appends entries, saveFile() writes the list back, and apply() clears the
 * engine's cheats and resends the enabled ones. One entry can hold several codes on separate
 * lines. getStringLine() picks out each line, and both validation and sending run through the
 * engine once per nonblank line.
 */
package com.dormevex.common;

import android.util.Xml;

import com.dormevex.engine.EmuEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class EmuCheat {
	public static final String CHEAT_EXT = ".cht";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_CODE = "code";
	private static final String ATTRIBUTE_DISABLED = "disabled";
	private static final String TAG_CHEATS = "cheats";
	private static final String TAG_ITEM = "item";
	private static final String XML_ENCODE_UTF8 = "UTF-8";

	public static final int MAX_CHEATCODE = 256;

	/**
	 * One list entry; code may hold several newline-separated codes and is stored upper-cased by
	 * add().
	 */
	public class CheatCode {
		public String name = null;
		public String code = null;
		public boolean enabled = true;

		@Override
		public String toString() {
			// Yields the name and the code on two lines, or just the code when there is no name.
			if (code == null) {
				return "";
			} else {
				return name == null ? code : name + "\n" + code;
			}
		}
	}

	private File mFile = null;
	private List<CheatCode> mCheatCodeList = new ArrayList<CheatCode>();

	public void init(String romBasePath, boolean apply) {
		mFile = new File(romBasePath + CHEAT_EXT);
		// Loaded entries are appended to whatever the list already holds.
		loadFile();
		if (apply) {
			apply();
		}
	}

	public void uninit(boolean apply) {
		clear(apply);
		mFile = null;
	}

	public boolean add(String name, String code, boolean enabled) {
		boolean ret = false;
		// Null or invalid codes, and any entry past the 256-entry cap, are dropped with a false
		// result.
		if (code != null && isValidCheatCode(code)) {
			if (mCheatCodeList.size() < MAX_CHEATCODE) {
				CheatCode cheat = new CheatCode();
				if (name != null) {
					cheat.name = name;
				}
				cheat.code = code.toUpperCase();
				cheat.enabled = enabled;
				mCheatCodeList.add(cheat);
				ret = true;
			}
		}
		return ret;
	}

	public void clear(boolean apply) {
		mCheatCodeList.clear();
		if (apply) {
			apply();
		}
	}

	public int getCount() {
		return mCheatCodeList.size();
	}

	public CheatCode getCheatCode(int index) {
		// Indexes at or past the end give null instead of throwing.
		return index >= mCheatCodeList.size() ? null : mCheatCodeList.get(index);
	}

	public void remove(int index) {
		if (index < mCheatCodeList.size()) {
			mCheatCodeList.remove(index);
		}
	}

	public void saveFile() {
		if (mFile != null) {
			BufferedOutputStream out = null;
			try {
				// An empty list removes the file rather than writing an empty document; write
				// errors are swallowed and the stream is still closed.
				if (mCheatCodeList.isEmpty()) {
					mFile.delete();
				} else {
					out = new BufferedOutputStream(new FileOutputStream(mFile));
					XmlSerializer serializer = Xml.newSerializer();
					serializer.setOutput(out, XML_ENCODE_UTF8);
					serializer.startDocument(null, null);
					serializer.startTag(null, TAG_CHEATS);

					for (int i = 0; i < mCheatCodeList.size(); i++) {
						CheatCode cheatCode = mCheatCodeList.get(i);
						serializer.startTag(null, TAG_ITEM);
						// Only disabled entries carry this attribute, so an entry without it reads
						// back as enabled.
						if (!cheatCode.enabled) {
							serializer.attribute(null, ATTRIBUTE_DISABLED, "true");
						}
						serializer.attribute(null, ATTRIBUTE_CODE, cheatCode.code);
						if (cheatCode.name != null && cheatCode.name.length() != 0) {
							serializer.attribute(null, ATTRIBUTE_NAME, cheatCode.name);
						}
						serializer.endTag(null, TAG_ITEM);
					}

					serializer.endTag(null, TAG_CHEATS);
					serializer.endDocument();
				}
			} catch (Exception e) {
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public void loadFile() {
		if (mFile != null) {
			BufferedInputStream in = null;
			try {
				if (mFile.exists()) {
					in = new BufferedInputStream(new FileInputStream(mFile));
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, XML_ENCODE_UTF8);

					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// Item tags are read at any depth; every other tag is passed over.
						if (eventType == XmlPullParser.START_TAG) {
							String tag = parser.getName();

							if (tag.equals(TAG_ITEM)) {
								String code = parser.getAttributeValue(null, ATTRIBUTE_CODE);
								String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
								String disabled = parser.getAttributeValue(null, ATTRIBUTE_DISABLED);
								// Only the exact value "true" disables an entry; entries go
								// through add(), so bad codes, a missing code attribute and
								// entries past the cap are dropped.
								add(name, code, disabled == null ? true : !disabled.equals("true"));
							}
						}
						eventType = parser.next();
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public void apply() {
		// The engine is cleared first so that removed or disabled entries stop taking effect.
		EmuEngine.clearCheatCode();
		for (int i = 0; i < mCheatCodeList.size(); i++) {
			CheatCode cheatCode = mCheatCodeList.get(i);
			if (cheatCode.enabled) {
				addCheatCode(cheatCode.code);
			}
		}
	}

	public void addCheatCode(String code) {
		for (int i = 0;; i++) {
			String line = getStringLine(code, i);
			if (line == null) {
				break;
			} else {
				if (line.length() != 0) {
					EmuEngine.addCheatCode(line);
				}
			}
		}
	}

	/**
	 * Stops at the first nonblank line the engine rejects; an entry made only of blank lines
	 * passes.
	 */
	public static boolean isValidCheatCode(String code) {
		boolean valid = true;
		for (int i = 0;; i++) {
			String line = getStringLine(code, i);
			if (line == null) {
				break;
			} else {
				if (line.length() != 0) {
					if (!EmuEngine.isValidCheatCode(line)) {
						valid = false;
						break;
					}
				}
			}
		}
		return valid;
	}

	/**
	 * Walks forward one newline at a time and returns the index-th line with carriage returns
	 * removed, or null past the last line or for a null string; "AB\r\nCD" gives "AB" at 0, "CD"
	 * at 1 and null at 2, and a trailing newline yields one extra empty line that callers skip.
	 */
	public static String getStringLine(String str, int index) {
		int cnt = 0;
		String ret = null;
		while (str != null) {
			int pos = str.indexOf("\n");
			if (cnt == index) {
				ret = (pos == -1) ? str : str.substring(0, pos);
				ret = ret.replace("\r", "");
				break;
			} else {
				if (pos == -1) {
					break;
				} else {
					str = str.substring(pos + 1);
				}
			}
			cnt++;
		}
		return ret;
	}
}
