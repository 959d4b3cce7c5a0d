/*
 * Lets the user browse directories and return one as the activity result. onCreate takes the start
 * directory from the StartPath extra, or external storage when that is absent or empty. It then
 * wires the buttons and list and calls searchDir. Each later navigation step changes mCurrentPath
 * and calls searchDir again, which refills mFileArray, the list the adapter reads from. Choosing
 * "select here" or "default" puts a path under ResultPath with RESULT_OK and finishes.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johnsnes.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RomDirActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String INTENT_START_PATH	= "StartPath";
    public static final String INTENT_RESULT_PATH	= "ResultPath";

    private ListView mListView;
    private TextView mTextPath;
    private ImageButton mButtonBack;
	private Button	mButtonSelectHere;
	private Button  mButtonDefault;

    private RomDirAdapter mAdapter;

    private FileNameComparator mComparator;

    /**
     * Directory currently listed. Only onCreate, onItemClick and selectParentDir change it, and
     * each then calls searchDir so the label and list match it.
     */
    private File mCurrentPath;
    /**
     * Sorted names of the subdirectories of mCurrentPath, shared with RomDirAdapter, which reads
     * it directly.
     */
    ArrayList<String>mFileArray = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.romdir);

        mFileArray = new ArrayList<String>();
        mAdapter = new RomDirAdapter(this);
        mComparator = new FileNameComparator();

        Intent intent = getIntent();
        String pathStr = intent.getStringExtra(INTENT_START_PATH);
        if ((pathStr == null) || (pathStr.length() == 0)) {
            mCurrentPath = Environment.getExternalStorageDirectory();
        }
        else {
            mCurrentPath = new File(pathStr);
        }

        mButtonBack = (ImageButton)findViewById(R.id.buttonBack);
        mButtonSelectHere = (Button)findViewById(R.id.buttonSelectHere);
        mButtonDefault = (Button)findViewById(R.id.buttonDefault);
        mTextPath = (TextView)findViewById(R.id.textView_path);
        mListView = (ListView)findViewById(R.id.listView_dir);

        mButtonBack.setOnClickListener(this);
        mButtonSelectHere.setOnClickListener(this);
        mButtonDefault.setOnClickListener(this);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        searchDir();
    }

    public void onClick(View v) {
    	switch (v.getId()) {
    		case R.id.buttonBack:
    			selectParentDir();
    			break;
    			
    		case R.id.buttonSelectHere:
		    	// After searchDir the label holds mCurrentPath.getPath(), so this returns the
		    	// directory being shown.
		    	selectFinish(mTextPath.getText().toString());
    			break;
    		case R.id.buttonDefault:
    			selectFinish(EmuEnvironment.getDefaultRomDir());
    			break;
    	}
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	ListView listView = (ListView)parent;
    	String text = (String)listView.getItemAtPosition(position);
    	// Rows hold bare names, so the child path is built by appending one; e.g. "/sdcard" plus
    	// "roms" gives "/sdcard/roms".
    	mCurrentPath = new File(mCurrentPath.getPath() + File.separator + text);
    	searchDir();
	}

	private void searchDir() {    	
    	mFileArray.clear();

    	try {
    		File files[] = EmuEnvironment.listFiles(mCurrentPath, null);
    		// A null listing jumps to the empty catch, leaving the list empty while the path label
    		// and back button below still update.
    		if (files == null) throw new Exception();

    		for (int i = 0; i < files.length; i++) {
    			String fileName = files[i].getName();
    			// Plain files are skipped; only folders are offered.
    			if (files[i].isDirectory()) 
    				mFileArray.add(fileName);
    		}

    		Collections.sort(mFileArray, mComparator);
    		
    	} catch(Exception e) {
    	}
    	
		mTextPath.setText(mCurrentPath.getPath());
		// At the filesystem root there is no parent, so back is disabled; selectParentDir also
		// returns early in that case.
		mButtonBack.setEnabled(mCurrentPath.getParent() != null);
    	
        // The adapter reads mFileArray live, so it must be told after the list is rebuilt.
        mAdapter.notifyDataSetChanged();
        
        // Scrolls back to the top so a new directory does not open at the old scroll offset.
        mListView.setSelection(0);
	}

    private void selectParentDir() {
    	File parent = mCurrentPath.getParentFile();
    	if (parent == null) return;
    	
    	mCurrentPath = parent;
    	searchDir();
    }
    

    private void selectFinish(String path) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_RESULT_PATH, path);
        setResult(RESULT_OK, intent);
        finish();
    }
        
    private class FileNameComparator implements Comparator<String> {
    	public int compare(String lhs, String rhs) {
    		// Case-insensitive, so "Roms" and "arcade" sort as arcade, Roms rather than capitals
    		// first.
    		return lhs.compareToIgnoreCase(rhs);
    	}    
    }

    private class RomDirAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private RomDirAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() { return mFileArray.size(); }

        public Object getItem(int position) { return mFileArray.get(position); }

        public long getItemId(int position) { return position; }

        /**
         * Rows are recycled: a convertView handed in by the list is reused and only its text is
         * reset.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Inflate a new row when there is no view to reuse
            if (convertView == null) {
                view = mInflater.inflate(R.layout.romdir_item, null);
            }
            else {
                view = convertView;
            }

            String dirName = mFileArray.get(position);
            TextView textDirName = (TextView)view.findViewById(R.id.textView_dir_name);
            textDirName.setText(dirName);

            return view;
        }
    }
}
