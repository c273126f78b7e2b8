/*
 * Shows a history of clock entries read from the locally stored entries.json: a list of all
 * entries, plus a header with a clock view, year and description, and time-to-midnight text for
 * the selected entry. onCreateView builds the list, restores the selected index and loads the
 * file. If the update preference is on and a network is available, it then starts
 * LoadClockFilesTask. That task compares the online update timestamp with the stored one and
 * overwrites the file in the background. On the main thread it then stores the timestamp and
 * reloads through loadDataFromJsonFile. mClockEntriesList is shared by the adapter, the click
 * handler and both load paths.
 */
package selmeno.de.doomsdayclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;

public class HistoryFragment extends Fragment {

    private static final String TAG = HistoryFragment.class.getSimpleName();
    /**
     * Read from the ListView's tag; "standard" makes the header the first list row, while any
     * other value pins the header into FrameLayoutClock above the list.
     */
    private String layoutSize;
    private Clock mClock;
    private TextView mTxt_descriptionHeader;
    private TextView mTxt_timeBefore12;
    private TextView mTxt_footerLicence;
    private ListView mListViewClockEntries;
    /**
     * The same instance is handed to the adapter, so it is cleared and refilled in place and never
     * replaced.
     */
    private ArrayList<ClockEntry> mClockEntriesList;
    private ClockEntriesAdapter mAdapterClockEntries;
    private String mLicence;
    /**
     * Entry count after the first load, compared after an update to choose between the "new
     * entries" and the "data updated" toast; it stays 0 if the first load threw.
     */
    private int mEntryCount;
    private SharedPreferences mPrefs;
    /**
     * Index into mClockEntriesList, which is the ListView position minus one because of the header
     * row.
     */
    private int mSelectedPos = 0;
    private static final String KEY_SELECTEDPOS = "key_selectedPos";

    public static HistoryFragment newInstance(){
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        // Must run first: it creates the list, adapter, clock view and licence TextView that
        // loadDataFromJsonFile fills.
        initializeListView(rootView, inflater);
        mSelectedPos = savedInstanceState == null ? 0 : savedInstanceState.getInt(KEY_SELECTEDPOS);
        // The list is still empty here, so this does nothing; the header is set by the chooseEntry
        // call inside loadDataFromJsonFile.
        chooseEntry(mSelectedPos);
        // Needed before loadDataFromJsonFile, which writes the first entry's time through mPrefs.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        try {
            loadDataFromJsonFile();
            mEntryCount = mClockEntriesList.size();
        }
        catch (IOException e) {
            Log.e(TAG, "IOException: ", e);
            // Codes 3 and 4 separate a read failure from a parse failure on the first load; the
            // task uses 5 to 7.
            Toast.makeText(getActivity(), getString(R.string.toast_process_error) + " Error Code: 3", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: ", e);
            Toast.makeText(getActivity(), getString(R.string.toast_process_error) + " Error Code: 4", Toast.LENGTH_SHORT).show();
        }

        // Defaults to true, so the check runs when the preference was never set.
        boolean update = mPrefs.getBoolean("key_pref_update", true);
        if(update && Utility.isNetworkAvailable(getContext())) {
            // The fallback timestamp applies when no update was ever stored, so most online
            // timestamps count as newer.
            String lastUpdateStr = mPrefs.getString("key_pref_last_update_datetime","2010-01-01T15:00:00.000");
            LoadClockFilesTask task = new LoadClockFilesTask(lastUpdateStr, mPrefs);
            // doInBackground ignores its params; the empty array only satisfies the varargs
            // signature.
            task.execute(new ArrayList[0]);
        }
        return rootView;
    }

    /**
     * Guards only against an empty list; listPosition must otherwise be a valid index into it.
     */
    void chooseEntry(int listPosition){
        if( mClockEntriesList.size()>0) {
            ClockEntry clockEntry = mClockEntriesList.get(listPosition);
            updateHeader(clockEntry);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the selected index across recreation; onCreateView reads it back.
        outState.putInt(KEY_SELECTEDPOS, mSelectedPos);
        super.onSaveInstanceState(outState);
    }

    private void initializeListView(View rootView, LayoutInflater inflater) {
        // create data list
        mListViewClockEntries = (ListView)rootView.findViewById(R.id.listView_ClockEntries);

        layoutSize = (String) mListViewClockEntries.getTag();
        // inflate ListView header
        ViewGroup listHeader = (ViewGroup)inflater.inflate(R.layout.clock_entries_list_header, mListViewClockEntries, false);

        if( layoutSize.equals("standard")) {
            // Added as non-selectable, so taps on it are not delivered as item clicks.
            mListViewClockEntries.addHeaderView(listHeader, null, false);
        }
        else {
            View view = new View(getActivity());
            // An empty placeholder keeps a header at position 0 in this layout too, so the
            // position - 1 mapping in the click handler holds for both layouts.
            mListViewClockEntries.addHeaderView(view,null,false);
            FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.FrameLayoutClock);
            frameLayout.addView(listHeader, 0);
        }

        // inflate ListView footer
        ViewGroup listFooter = (ViewGroup)inflater.inflate(R.layout.clock_entries_list_footer, mListViewClockEntries, false);
        mTxt_footerLicence = (TextView) listFooter.findViewById(R.id.txt_licence);
        mListViewClockEntries.addFooterView(listFooter, null, false);

        // init Clock
        mClock = (Clock)rootView.findViewById(R.id.clockViewClockEntries);
        mTxt_descriptionHeader = (TextView)rootView.findViewById(R.id.txt_descriptionHeader);
        mTxt_timeBefore12 = (TextView)rootView.findViewById(R.id.txt_timeBefore12);

        // init adapter
        mClockEntriesList = new ArrayList<>();
        mAdapterClockEntries = new ClockEntriesAdapter(getActivity(), mClockEntriesList);
        Collections.sort(mClockEntriesList);

        mListViewClockEntries.setAdapter(mAdapterClockEntries);
        mListViewClockEntries.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                scrollToTop();
                // Position 0 is the header. Example: the third entry row is position 3, which maps
                // to index 2.
                if(position != 0) {
                    ClockEntry clockEntry = mClockEntriesList.get(position - 1);
                    mSelectedPos = position - 1;
                    updateHeader(clockEntry);
                }
            }
        });
    }

    /**
     * Fills the clock view, the "year + description" text and the time-to-midnight text from one
     * entry.
     */
    void updateHeader(ClockEntry clockEntry ){
        mClock.setTime(clockEntry.getHour(), clockEntry.getMinute(), clockEntry.getSecond());
        mTxt_descriptionHeader.setText(getString(R.string.txt_clockDescription, clockEntry.getYear(), clockEntry.getDescription()));

        // Example: 23:58:30 gives 60 - 58 = 2 minutes, minus 1 because seconds are nonzero, so 1,
        // and 60 - 30 = 30 seconds, formatted with the seconds variant.
        mTxt_timeBefore12.setText(Utility.getTimeToMidnightString(getContext(),clockEntry.getHour(),clockEntry.getMinute(),clockEntry.getSecond()));
    }

    private void scrollToTop(){
        // Only the standard layout scrolls, because only there is the header part of the list.
        if( layoutSize.equals("standard")) {
            mListViewClockEntries.smoothScrollToPosition(0);
        }
    }

    /**
     * Load data from JSON formatted file
     * @throws IOException if there is an error with reading the file
     * @throws  JSONException if there is an error with the JSON format of the file
     */
    private void loadDataFromJsonFile() throws IOException, JSONException{
        // Load Data from cached file file
        Locale current = Locale.getDefault();
        String languageCode = current.getLanguage();

        // An empty language code falls back to English descriptions.
        if(languageCode.isEmpty()) {
            languageCode = "en";
        }

        final String FILENAME = "entries.json";

        // Clearing and refilling keeps the adapter bound to the same list.
        mClockEntriesList.clear();
        mClockEntriesList.addAll(JSONHelper.getClockEntriesFromFile(getActivity(), FILENAME, languageCode));
        mLicence = JSONHelper.getLicenceFromFile(getActivity(), FILENAME, languageCode);
        // Uses ClockEntry's own ordering; element 0 after sorting is the one whose time goes into
        // the preferences below.
        Collections.sort(mClockEntriesList);
        mTxt_footerLicence.setText(mLicence);

        mAdapterClockEntries.notifyDataSetChanged();
        // Re-applies the saved selection now that entries exist; the index must still exist in the
        // reloaded list.
        chooseEntry(mSelectedPos);


        SharedPreferences.Editor editPref = mPrefs.edit();
        // Same preference keys that Utility.storeNewestClockTimeFromFileInPrefs writes, with
        // commit saving synchronously.
        editPref.putInt("key_pref_actual_clock_hour", mClockEntriesList.get(0).getHour());
        editPref.putInt("key_pref_actual_clock_minute", mClockEntriesList.get(0).getMinute());
        editPref.putInt("key_pref_actual_clock_second", mClockEntriesList.get(0).getSecond());
        editPref.commit();
    }

    /**
     * Custom Adapter for loading content of the clockEntries data list into a listView
     * Holds the ListViews entries
     */
    private class ClockEntriesAdapter extends ArrayAdapter<ClockEntry> {

        public ClockEntriesAdapter (Context context, ArrayList<ClockEntry> clockEntries){
            // Backed by mClockEntriesList, so notifyDataSetChanged shows in-place changes to that
            // list.
            super(context, R.layout.adapter_clock_entries, clockEntries);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent){
            View view = convertView;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A recycled row is reused as is, and a new one is inflated only when none is passed
            // in.
            if (view==null) {
                view = inflater.inflate(R.layout.adapter_clock_entries, parent, false);
            }

            TextView txtYear = (TextView)view.findViewById(R.id.txt_year);
            TextView txtTime = (TextView)view.findViewById(R.id.txt_time);
            TextView txtDescription = (TextView)view.findViewById(R.id.txt_description);
            ClockEntry clockEntry = getItem(position);

            // Concatenation turns the int into a String; setText with a bare int would be read as
            // a resource id.
            txtYear.setText(""+clockEntry.getYear());

            // Seconds are shown only when nonzero. Example: 23:57:00 uses the hour and minute
            // format.
            if(clockEntry.getSecond()==0) {
                txtTime.setText(getString(R.string.txt_timeClockEntries, clockEntry.getHour(), clockEntry.getMinute()));
            }
            else {
                txtTime.setText(getString(R.string.txt_timeClockEntriesSeconds, clockEntry.getHour(), clockEntry.getMinute(), clockEntry.getSecond()));
            }

            String description = clockEntry.getDescription();
            if(description.length()>100){
                // Longer descriptions become 97 characters plus "...", which is 100 characters in
                // total.
                description = description.substring(0, 97)  + "...";
            }
            txtDescription.setText(description);
            return view;
        }
    }

    /**
     * AsyncTasks that checks if there is a full data update available and if so starts the download
     * of the data and stores it.
     */
    private class LoadClockFilesTask extends AsyncTask<ArrayList<ClockEntry>, Void, ArrayList<ClockEntry>> {
        /**
         * Holds the last exception raised in the background, so a later failure overwrites an
         * earlier one; onPostExecute reads it.
         */
        Exception mException;
        /**
         * Set only when the online timestamp is strictly after the stored one.
         */
        boolean mIsUpdateAvailable = false;
        DateTime mDateTimeLastUpdateStored = null;
        DateTime mDateTimeLastUpdateOnlineData = null;
        SharedPreferences mPrefs;
        /**
         * The application context, so the download is stored even when the fragment is detached
         * before it finishes.
         */
        final Context mAppContext = getActivity().getApplicationContext();

        public LoadClockFilesTask(String dateTimeLastUpdateStr, SharedPreferences prefs){
            mDateTimeLastUpdateStored = new DateTime(dateTimeLastUpdateStr);
            mPrefs = prefs;
        }

        @Override
        protected ArrayList<ClockEntry> doInBackground(ArrayList<ClockEntry>... params) {

            try {
                // Any exception here, including a parse failure, leaves mIsUpdateAvailable false,
                // so no download happens.
                mDateTimeLastUpdateOnlineData = new DateTime(ConnectionHelper.getLastAvailableOnlineUpdate());
                if (mDateTimeLastUpdateOnlineData.isAfter(mDateTimeLastUpdateStored)) {
                    mIsUpdateAvailable = true;
                }
            }
            catch(Exception e) {
                mException = e;
            }

            if(mIsUpdateAvailable) {
                // Load new Data
                String clockEntriesUpdated = "";
                try {
                    clockEntriesUpdated =  ConnectionHelper.getClockData();
                } catch (Exception e) {
                    mException = e;
                }

                // A failed download leaves the string empty, so the existing file is kept.
                if (!clockEntriesUpdated.isEmpty()) {
                    FileOutputStream fos = null;
                    final String FILENAME = "entries.json";
                    try{
                        // MODE_PRIVATE replaces any existing file of that name, which is the one
                        // loadDataFromJsonFile reads.
                        fos = mAppContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                        fos.write(clockEntriesUpdated.getBytes());
                    }
                    catch (IOException e) {
                        mException = e;
                    }
                    finally {
                        if(fos!=null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                mException = e;
                            }
                        }
                    }
                }
            }
            // Results travel through the task's fields, and onPostExecute ignores its argument.
            return null;
        }


        @Override
        protected void onPostExecute(ArrayList<ClockEntry> clockEntries) {
            // Runs on the main thread, which is why the list, views and toasts are touched only
            // here. On any error, or when the fragment is no longer added, the timestamp is not
            // stored, so the next start checks again.
            if (!isAdded()) {
                return;
            }
            if (mException != null) {
                if(mException instanceof JSONException) {
                    Log.e(TAG, "Exception: ", mException);
                    Toast.makeText(getActivity(), getString(R.string.toast_process_error) + " Error Code: 5", Toast.LENGTH_SHORT).show();
                }
                else if (mException instanceof Exception) {
                    Log.e(TAG, "Exception: ", mException);
                    Toast.makeText(getActivity(), getString(R.string.toast_error), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // With no exception and no newer data, nothing is changed or shown.
                if(mIsUpdateAvailable) {
                    SharedPreferences.Editor editPref = mPrefs.edit();
                    // Committed before reloading, so a reload failure below (codes 6 or 7) still
                    // leaves the new timestamp stored.
                    editPref.putString("key_pref_last_update_datetime", mDateTimeLastUpdateOnlineData.toString());
                    editPref.commit();
                    try {
                        loadDataFromJsonFile();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException: ", e);
                        Toast.makeText(getActivity(), getString(R.string.toast_process_error) + " Error Code: 6", Toast.LENGTH_SHORT).show();
                        return;
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException: ", e);
                        Toast.makeText(getActivity(), getString(R.string.toast_process_error) + " Error Code: 7", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // After a failed first load mEntryCount is 0, so any non-empty reload counts
                    // as new entries.
                    if(mClockEntriesList.size() != mEntryCount) {
                        Toast.makeText(getActivity(), getString(R.string.toast_new_entries), Toast.LENGTH_SHORT).show();
                        mEntryCount = mClockEntriesList.size();
                        Collections.sort(mClockEntriesList);
                        editPref.putInt("key_pref_actual_clock_hour", mClockEntriesList.get(0).getHour());
                        editPref.putInt("key_pref_actual_clock_minute", mClockEntriesList.get(0).getMinute());
                        editPref.putInt("key_pref_actual_clock_second", mClockEntriesList.get(0).getSecond());
                        editPref.commit();
                    }
                    else {
                        // Chosen whenever the count is unchanged, even if entry contents differ.
                        Toast.makeText(getActivity(), getString(R.string.toast_data_updated), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }

}
