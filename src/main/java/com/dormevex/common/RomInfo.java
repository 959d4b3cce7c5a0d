/*
 * Builds and orders a list of entries describing ROM files and offers section indexes for fast
 * scrolling. Each Item derives its display name, first letter, parent directory, size and
 * last-played time from its path, the last from the modification time of the ROM's auto-save state
 * file. The indexer classes act both as the Comparator that sorts mItems and as a SectionIndexer;
 * sortItems installs one, sorts, then builds its sections. Only NameIndexer produces sections,
 * grouping rows by first letter, and they match the order mItems had when buildSectionIndex ran.
 */
package com.dormevex.common;

import android.text.format.DateUtils;
import android.widget.SectionIndexer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class RomInfo {
    /**
     * Default indexer: every item compares equal and there are no sections, so subclasses override
     * only what they support.
     */
    public class BaseIndexer implements Comparator<Item>, SectionIndexer {
        protected boolean mReverse;

        BaseIndexer(boolean reverse) { mReverse = reverse; }

        public int compare(Item lhs, Item rhs) { return 0; }

        public void buildSectionIndex() { }

        public Object[] getSections() { return new Object[0]; }
        public int getPositionForSection(int sectionIndex) { return 0; }
        public int getSectionForPosition(int position) { return 0; }
    }

    public class DirIndexer extends BaseIndexer {
        DirIndexer(boolean reverse) { super(reverse); }

        public int compare(Item lhs, Item rhs) {
            // Plain String compareTo, so directory order is case-sensitive, unlike name order.
            if (mReverse) return rhs.dir.compareTo(lhs.dir);
            return lhs.dir.compareTo(rhs.dir);
        }
    }

    private class SizeIndexer extends BaseIndexer {
        SizeIndexer(boolean reverse) { super(reverse); }

        public int compare(Item lhs, Item rhs) {
            Long lhsSize = lhs.size;
            Long rhsSize = rhs.size;
            // Missing files have size -1 and so sort before every existing file in ascending
            // order.
            if (mReverse) return rhsSize.compareTo(lhsSize);
            return lhsSize.compareTo(rhsSize);
        }
    }

    private class LastPlayedIndexer extends BaseIndexer {
        LastPlayedIndexer(boolean reverse) { super(reverse); }

        public int compare(Item lhs, Item rhs) {
            Long lhsTime = lhs.lastPlayed;
            Long rhsTime = rhs.lastPlayed;
            // Non-reverse order is newest first; never-played items hold INVALID_TIME (-1) and end
            // up last, e.g. times 500, -1, 900 sort as 900, 500, -1.
            if (mReverse) return lhsTime.compareTo(rhsTime);
            return rhsTime.compareTo(lhsTime);
        }
    }

    private class NameIndexer extends BaseIndexer {
        private class NameIndex {
            Item item;
            int position;

            NameIndex(Item _item, int _position) {
                item = _item;
                position = _position;
            }

            /**
             * The section label shown while fast scrolling is this letter.
             */
            public String toString() { return item.letter; }
        }

        /**
         * One entry per distinct first letter, in list order; null until buildSectionIndex has
         * run.
         */
        private NameIndex[] mNameIndex;

        NameIndexer(boolean reverse) { super(reverse); }

        public int compare(Item lhs, Item rhs) {
            if (mReverse) return rhs.name.compareToIgnoreCase(lhs.name);
            return lhs.name.compareToIgnoreCase(rhs.name);
        }

        public Object[] getSections() {
            return mNameIndex;
        }

        public int getPositionForSection(int sectionIndex) {
            try {
                // An out-of-range section index falls into the catch and maps to the top of the
                // list.
                return mNameIndex[sectionIndex].position;
            } catch (Exception e) {
                return 0;
            }
        }

        public int getSectionForPosition(int position) {
            // Linear search over the sections, matching on the letter of the item at this
            // position.
            String letter = getItem(position).letter;
            for (int i = 0; i < mNameIndex.length; i++) {
                if (letter.equals(mNameIndex[i].item.letter)) return i;
            }
            return 0;
        }

        public void buildSectionIndex() {
            ArrayList<NameIndex> alphabets = new ArrayList<NameIndex>();
            // Scans items in their current order, so each section points to the first row with
            // that letter; e.g. names alpha, Apple, Bravo give letters A, A, B and sections A at 0
            // and B at 2.
            for (int i = 0; i < getItemCount(); i++) {
                Item item = getItem(i);
                boolean isFound = false;
                for (int j = 0; j < alphabets.size(); j++) {
                    // Checked against every section found so far, so a letter counts once even if
                    // its items are not adjacent.
                    if (item.letter.equals(alphabets.get(j).item.letter)) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    // First item with this letter starts a new section
                    alphabets.add(new NameIndex(item, i));
                }
            }

            mNameIndex = new NameIndex[alphabets.size()];
            alphabets.toArray(mNameIndex);
        }
    }

    /**
     * Fields are package-private and read directly by the indexers; update() recomputes all of
     * them from path.
     */
    public class Item {
        String path;
        String dir;
        String name;
        String nameExt;
        String letter;
        long size;
        long lastPlayed;
        int lastPlayedDay;

        Item(String _path) {
            // Set before update() so they hold a defined value even if update() fails early.
            lastPlayed = INVALID_TIME;
            lastPlayedDay = -1;
            path = _path;
            update();
        }

        public void update(String _path) {
            path = _path;
            update();
        }

        public void update() {
            try {
                File romFile = new File(path);

                // Any exception, such as an empty name making substring throw, is swallowed and
                // leaves the remaining fields as they were.
                name = getDisplayName(path);
                nameExt = getFileName(path);
                // Upper-cased so names differing only in case share a section.
                letter = name.substring(0, 1).toUpperCase();
                dir = getParentDir(path);
                // -1 marks a file that does not exist.
                size = romFile.exists() ? romFile.length() : -1;
                String autoSavePath = SaveFileName.getAutoSaveStatePath(path);
                File autoSaveFile = new File(autoSavePath);
                if (autoSaveFile.exists()) {
                    lastPlayed = autoSaveFile.lastModified();
                    // Whole days between today and the save day, both cut to midnight.
                    lastPlayedDay = getElapsedDayCount(lastPlayed);
                }
                else {
                    lastPlayed = INVALID_TIME;
                    lastPlayedDay = -1;
                }
            }
            catch (Exception e) {}
        }

        private String getDisplayName(String path) {
            File file = new File(path);
            String filename = file.getName();
            int dotIndex = filename.lastIndexOf(".");
            // The extension is stripped only when the last dot is past index 1: "Mario.smc" gives
            // "Mario", while ".smc" and "a.smc" stay whole.
            return (dotIndex > 1) ? filename.substring(0, dotIndex) : filename;
        }

        private String getFileName(String path) {
            File file = new File(path);
            return file.getName();
        }

        private String getParentDir(String path) {
            File file = new File(path);
            // Keeps the trailing separator: "/sdcard/roms/Mario.smc" gives "/sdcard/roms/".
            return path.substring(0, path.length() - file.getName().length());
        }

        private int getElapsedDayCount(long date) {
            Calendar todayCal = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            today.clear();
            today.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DATE), 0, 0, 0);

            todayCal.setTimeInMillis(date);
            Calendar otherDay = Calendar.getInstance();
            otherDay.clear();
            otherDay.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DATE), 0, 0, 0);

            // Both calendars sit at local midnight, so a save made yesterday at 23:59 counts as 1
            // day.
            long diff = today.getTimeInMillis() - otherDay.getTimeInMillis();
            // Integer division drops any remainder.
            return (int)(diff / DateUtils.DAY_IN_MILLIS);
        }
    }

    public static final int SORT_TYPE_NAME			= 0;
    public static final int SORT_TYPE_DIR			= 1;
    public static final int SORT_TYPE_SIZE			= 2;
    public static final int SORT_TYPE_LASTPLAYED	= 3;

    public static final long INVALID_TIME = -1;

    /**
     * Null until sortItems is first called; getIndexer and buildSectionIndex depend on it.
     */
    private BaseIndexer mIndexer = null;
    private ArrayList<Item> mItems = new ArrayList<Item>();

    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Out-of-range positions return null instead of throwing.
     */
    public Item getItem(int position) {
        try {
            return mItems.get(position);
        }
        catch (Exception e) {
            return null;
        }
    }

    public BaseIndexer getIndexer() {
        return mIndexer;
    }

    /**
     * Appends to any items already present; the name sort must come before duplicate removal,
     * which compares only adjacent items.
     */
    public void createItemList(ArrayList<String> files, boolean deleteDupe) {
        for (String file: files) {
            Item item = new Item(file);
            mItems.add(item);
        }

        Collections.sort(mItems, new NameIndexer(false));

        if (deleteDupe) deleteDuplicateFiles();
    }

    public void removeItem(Item item) {
        // Item does not override equals, so removal and lookup match the same instance, not an
        // item with an equal path.
        mItems.remove(item);
    }

    public int findItem(Item item) {
        return mItems.indexOf(item);
    }

    public void updateItemFromPath(String path) {
        for (int i = 0; i < mItems.size(); i++) {
            Item item = mItems.get(i);
            // Only the first item with this exact path is refreshed, and the list is not re-sorted
            // afterwards.
            if (!item.path.equals(path)) continue;

            item.update();
            break;
        }
    }

    public void clear() {
        mItems.clear();
    }

    public void sortItems(int sortType, boolean reverse) {
        switch (sortType) {
            case SORT_TYPE_NAME:			mIndexer = new NameIndexer(reverse);			break;
            case SORT_TYPE_DIR:				mIndexer = new DirIndexer(reverse);				break;
            case SORT_TYPE_SIZE:			mIndexer = new SizeIndexer(reverse);			break;
            case SORT_TYPE_LASTPLAYED:		mIndexer = new LastPlayedIndexer(reverse);		break;
        }
        // An unknown sortType leaves mIndexer as it was before sorting.
        Collections.sort(mItems, mIndexer);
        mIndexer.buildSectionIndex();
    }

    public void buildSectionIndex() {
        // Rebuilds sections for the current indexer after the list changes without a re-sort;
        // sortItems must have run first.
        mIndexer.buildSectionIndex();
    }

    /**
     * Keeps the first item of each size in each run of adjacent items with identical name
     * (case-sensitive). Only that run is compared, so the list must already be sorted by name.
     * lookupIndex ends unchanged after a removal, so the next item slides into the same slot.
     */
    private void deleteDuplicateFiles() {
        int baseIndex = 0;
        while (baseIndex < mItems.size()) {
            Item baseItem = mItems.get(baseIndex);
            baseIndex++;

            int lookupIndex = baseIndex;
            while (lookupIndex < mItems.size()) {
                Item lookupItem = mItems.get(lookupIndex);
                if (!baseItem.name.equals(lookupItem.name)) {
                    break;
                }
                if (baseItem.size == lookupItem.size) {
                    mItems.remove(lookupIndex);
                    lookupIndex--;
                }
                lookupIndex++;
            }
        }
    }
}
