package selmeno.de.doomsdayclock;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to help loading data from a json file and returning them as objects
 */
public class JSONHelper {
    private static final String TAG = JSONHelper.class.getSimpleName();

    /**
     * Method to get the clock entries from a json file stored in the internal memory
     * @param context activity context. needed to get filestream
     * @param filename String with Filename
     * @param languageCode language code of the app's language used to get the description in the right language
     * @return list of clockEntries
     */
    public static ArrayList<ClockEntry> getClockEntriesFromFile(Context context, String filename, String languageCode) throws IOException, JSONException {

        String result;

        // read whole file and write into string line by line
        InputStream inputStream = context.openFileInput(filename);

        try {
            // The whole file is read line by line and rejoined with "\n" before parsing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            sb.append(reader.readLine() + "\n");
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            result = sb.toString();
        } finally {
            inputStream.close();
        }

        final String descriptionRoot = "Description_";

        JSONObject jsonObject = new JSONObject(result);

        // get clock data
        JSONArray jsonDataTime = jsonObject.getJSONArray("Time");
        ArrayList<ClockEntry> clockEntries = new ArrayList<ClockEntry>();

        // read clock data
        for(int i=0; i != jsonDataTime.length(); i++ ) {
            JSONObject jsonObjectTmp = jsonDataTime.getJSONObject(i);

            int id = 0;
            try{
                id = jsonObjectTmp.getInt("id");
            }
            catch (JSONException e) {
                Log.d(TAG, "JSONException in getClockEntriesFromFile by var id: " + e);
            }

            int year = 0;
            try{
                year = jsonObjectTmp.getInt("year");
            }
            catch (JSONException e) {
                Log.d(TAG, "JSONException in getClockEntriesFromFile by var year: " + e);
            }

            int hour = 0;
            try {
                hour = jsonObjectTmp.getInt("hour");
            }
            catch (JSONException e) {
                Log.d(TAG, "JSONException in getClockEntriesFromFile by var hour: " + e);
            }

            int minute = 0;
            try {
                minute = jsonObjectTmp.getInt("minute");
            }
            catch (JSONException e) {
                Log.d(TAG, "JSONException in getClockEntriesFromFile by var minute: " + e);
            }

            int second = 0;
            try {
                second = jsonObjectTmp.getInt("second");
            }
            catch (JSONException e) {
                Log.d(TAG, "JSONException in getClockEntriesFromFile by var second: " + e);
            }

            // Entries without a description in the requested language fall back to
            // "Description_en".
            String descriptionLanguage = languageCode;
            if( !jsonObjectTmp.has(descriptionRoot + languageCode)) {
                descriptionLanguage = "en";
            }

            String description = jsonObjectTmp.getString(descriptionRoot + descriptionLanguage);

            clockEntries.add(new ClockEntry(id, year, hour, minute, second, description ));

        }

        return clockEntries;
    }

    /**
     * Method to get the latest clock entry in the json file without it's description;
     * @param context activitie's context needed for getting file
     * @return latest clock Entry
     */
    public static ClockEntry getLatestClockEntryWithoutDescriptionFromFile(Context context, String filename) throws IOException, JSONException {

        String result;
        ClockEntry latestClockEntry;

        // read whole file and write into string line by line
        InputStream inputStream = context.openFileInput(filename);

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            sb.append(reader.readLine() + "\n");
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            result = sb.toString();
        } finally {
            inputStream.close();
        }

        JSONObject jsonObject = new JSONObject(result);

        // get clock data
        JSONArray jsonDataTime = jsonObject.getJSONArray("Time");

        if (jsonDataTime.length()>0) {
            JSONObject jsonObjectTmp = jsonDataTime.getJSONObject(jsonDataTime.length() - 1);

            int id = 0;
            try {
                id = jsonObjectTmp.getInt("id");
            } catch (JSONException e) {
                Log.d(TAG, "JSONException in getLatestClockEntryWithoutDescriptionFromFile by var id: " + e);
            }

            int year = 0;
            try {
                year = jsonObjectTmp.getInt("year");
            } catch (JSONException e) {
                Log.d(TAG, "JSONException in getLatestClockEntryWithoutDescriptionFromFile by var year: " + e);
            }

            int hour = 0;
            try {
                hour = jsonObjectTmp.getInt("hour");
            } catch (JSONException e) {
                Log.d(TAG, "JSONException in getLatestClockEntryWithoutDescriptionFromFile by var hour: " + e);
            }

            int minute = 0;
            try {
                minute = jsonObjectTmp.getInt("minute");
            } catch (JSONException e) {
                Log.d(TAG, "JSONException in getLatestClockEntryWithoutDescriptionFromFile by var minute: " + e);
            }

            int second = 0;
            try {
                second = jsonObjectTmp.getInt("second");
            } catch (JSONException e) {
                Log.d(TAG, "JSONException in getLatestClockEntryWithoutDescriptionFromFile by var second: " + e);
            }

            // The description is never read here and is left empty.
            String description = "";

            latestClockEntry = new ClockEntry(id, year, hour, minute, second, description);
        }
        else {
            latestClockEntry = null;
        }

        return latestClockEntry;
    }

    /**
     * Method to get the licence out of a json data file which is stored on the internal storage
     * @param context context of activity needed to get file
     * @param filename String with filename
     * @param languageCode the language code to get the description in the right language
     * @return String with the licence
     */
    public static String getLicenceFromFile (Context context, String filename, String languageCode) throws IOException, JSONException {

        String result;

        // read whole file and write into string line by line
        InputStream inputStream = context.openFileInput(filename);

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();

            sb.append(reader.readLine() + "\n");
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            result = sb.toString();
        } finally {
            inputStream.close();
        }

        // get Licence
        JSONObject jsonObject = new JSONObject(result);
        JSONArray jsonDataLicence = jsonObject.getJSONArray("Licence");
        String licence = "";
        final String descriptionRoot = "Description_";

        for(int i=0; i != jsonDataLicence.length(); i++ ) {
            JSONObject jsonObjectTmp = jsonDataLicence.getJSONObject(i);
            String descriptionCodeTmp = jsonObjectTmp.getString("description");
            if(descriptionCodeTmp.equals(descriptionRoot + languageCode)) {
                licence = jsonObjectTmp.getString("licence");
                break;
            }
        }

        return licence;
    }
}
