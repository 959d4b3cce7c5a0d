/*
 * Holds up to 256 cheat codes for one save name, stores them in an XML file and pushes the enabled
 * ones to EmuEngine. init() binds the file from the save name and loads it, and edits go through
 * add() and remove(). saveFile() writes the list back, and apply() replaces the engine's active
 * cheats. A code may span several lines: getStringLine() splits it, and each non-empty line is
 * validated and sent to the engine separately.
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
	private File mFile;

	/**
	 * Upper bound on the list size; add() refuses entries past it, including during loading.
	 */
	public static final int MAX_CHEATCODE = 256;

	private static final String TAG_CHEATS = "cheats";
	private static final String TAG_ITEM = "item";

	private static final String ATTRIBUTE_DISABLED = "disabled";
	private static final String ATTRIBUTE_CODE = "code";
	private static final String ATTRIBUTE_NAME = "name";

	private static final String XML_ENCODE_UTF8 = "UTF-8";

	public class CheatCode {
		public String name;		// description, optional
		public String code;		// cheat code
		public boolean enabled;	// toggle

		public CheatCode() {
			name = null;
			code = null;
			enabled = true;
		}

		/**
		 * Display text: the name on the first line and the code below it, or only the code when
		 * there is no name.
		 */
		public String toString() {
			if (code == null)
				return "";
			if (name == null)
				return code;
			else
				return name + "\n" + code;
		}
	};
	private List<CheatCode> mCheatCodeList;

	public boolean add(String name, String code, boolean enable) {
		if (code == null)
			return false;
		if (!isValidCheatCode(code))
			return false;

		if (mCheatCodeList.size() >= MAX_CHEATCODE)
			return false;

		CheatCode item = new CheatCode();

		if (name != null)
			item.name = name;
		// Codes are stored in upper case, so saved and applied text is upper case.
		item.code = code.toUpperCase();
		item.enabled = enable;
		mCheatCodeList.add(item);

		return true;
	}

	public EmuCheat() {
		mFile = null;
		mCheatCodeList = new ArrayList<CheatCode>();
	}

	public void init(String savename, boolean applynow) {
		// loadFile() appends to the current list, so any entries already present are kept
		// alongside the loaded ones.
		mFile = new File(SaveFileName.getCheatFilePath(savename));
		loadFile();
		if (applynow)
			apply();
	}

	public void uninit(boolean applynow) {
		clear(applynow);
		mFile = null;
	}

	public void clear(boolean applynow) {
		mCheatCodeList.clear();
		if (applynow)
			apply();
	}

	public int getCount() {
		return mCheatCodeList.size();
	}

	public CheatCode getCheatCode(int index) {
		// Indexes at or past the end return null instead of throwing.
		if (index >= mCheatCodeList.size())
			return null;
		return mCheatCodeList.get(index);
	}

	public void remove(int index) {
		if (index >= mCheatCodeList.size())
			return;
		mCheatCodeList.remove(index);
	}

	public void saveFile() {
		if (mFile == null)
			return;

		BufferedOutputStream os = null;

		try {
			// An empty list deletes the file rather than writing an empty document.
			if (mCheatCodeList.isEmpty()) {
				mFile.delete();
				return;
			}

			// Create XML serializer
			os = new BufferedOutputStream(new FileOutputStream(mFile));
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(os, XML_ENCODE_UTF8);
			serializer.startDocument(null, null);
			serializer.startTag(null, TAG_CHEATS);

			for (int i = 0; i < mCheatCodeList.size(); i++) {
				CheatCode item = mCheatCodeList.get(i);

				serializer.startTag(null, TAG_ITEM);

				// The disabled attribute is written only for disabled items, which matches
				// loadFile() treating a missing attribute as enabled.
				if (!item.enabled)
					serializer.attribute(null, ATTRIBUTE_DISABLED, "true");
				serializer.attribute(null, ATTRIBUTE_CODE, item.code);
				// The name is omitted when it is null or empty.
				if (item.name != null && item.name.length() != 0)
					serializer.attribute(null, ATTRIBUTE_NAME, item.name);

				serializer.endTag(null, TAG_ITEM);
			}

			serializer.endTag(null, TAG_CHEATS);
			serializer.endDocument();

		} catch (Exception e1) {
		} finally {
			if (os != null) { try { os.close(); } catch (Exception e1) {} }
		}
	}

	public void loadFile() {
		if (mFile == null)
			return;

		BufferedInputStream is = null;

		try {
			if (!mFile.exists())
				return;

			is = new BufferedInputStream(new FileInputStream(mFile));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, XML_ENCODE_UTF8);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();

					if (name.equals(TAG_ITEM)) {
						String code = parser.getAttributeValue(null, ATTRIBUTE_CODE);
						String cheatName = parser.getAttributeValue(null, ATTRIBUTE_NAME);
						String disabled = parser.getAttributeValue(null, ATTRIBUTE_DISABLED);
						boolean enable = true;

						// Any value other than "true" counts as enabled.
						if (disabled != null)
							enable = !disabled.equals("true");

						// add() validates each code again, so invalid entries and any beyond the
						// limit are dropped without notice.
						add(cheatName, code, enable);
					}
				}
				eventType = parser.next();
			}

		} catch (Exception e1) {
		} finally {
			if (is != null) { try { is.close(); } catch (Exception e1) {} }
		}
	}

	// Apply CheatCodeList to native engine
	public void apply() {
		// Clearing first makes the engine mirror the list, so disabled or removed codes stop
		// applying.
		EmuEngine.clearCheatCode();
		for (int i = 0; i < mCheatCodeList.size(); i++) {
			CheatCode item = mCheatCodeList.get(i);
			if (item.enabled)
				addCheatCode(item.code);
		}
	}

	public void addCheatCode(String code) {
		// Walks the lines until getStringLine() returns null; for "A\n\nB" it sends A, skips the
		// blank line, then sends B.
		for (int n = 0; ; n++) {
			String line = getStringLine(code, n);

			if (line == null)
				return;
			if (line.length() != 0)
				EmuEngine.addCheatCode(line);
		}
	}

	public static boolean isValidCheatCode(String code) {
		for (int n = 0; ; n++) {
			String line = getStringLine(code, n);

			// Reaching the end with no rejected line passes, so a code made only of blank lines is
			// accepted.
			if (line == null)
				return true;
			if (line.length() == 0)
				continue;
			if (!EmuEngine.isValidCheatCode(line))
				return false;
		}
	}

	public static String getStringLine(String text, int line) {
		for (int n = 0; ; n++) {
			if (text == null)
				return null;

			int linebreak = text.indexOf("\n");

			if (n == line) {
				if (linebreak != -1)
					text = text.substring(0, linebreak);
				text = text.replace("\r", "");
				return text;
			} else {
				if (linebreak == -1)
					return null;
				// Each pass before the target line drops everything up to and including the first
				// line break.
				text = text.substring(linebreak + 1);
			}
		}
	}
}
