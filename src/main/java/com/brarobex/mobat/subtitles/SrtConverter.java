/*
 * Turns a JSON document holding a "subtitles" array of objects with millisecond start, end and
 * text into one SRT-formatted string. getSrtSubtitles walks the array and uses getFormattedTime
 * for each start and end time.
 */
package com.brarobex.mobat.subtitles;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to convert json source to srt
 */
public class SrtConverter {

	private final static String JSON_SUBTITLES = "subtitles";
	private final static String JSON_START = "start";
	private final static String JSON_END = "end";
	private final static String JSON_TEXT = "text";
	
	private final static int HOUR_MILLISECONDS = 60*60*1000;
	private final static int MINUTE_MILLISECONDS = 60*1000;

	public static  String getSrtSubtitles(String jsonSource) {

		StringBuilder builder = new StringBuilder();

		try {
			JSONObject data = new JSONObject(jsonSource);
			JSONArray subtitles = data.getJSONArray(JSON_SUBTITLES);
			// Each entry becomes a block numbered from 1, then its time range and text, with a
			// blank line before the next block.
			for (int i = 0; i < subtitles.length(); i++) {
				
				JSONObject subtitle = subtitles.getJSONObject(i);
				int startMilliseconds = subtitle.getInt(JSON_START);
				int endMilliseconds = subtitle.getInt(JSON_END);
				String text = subtitle.getString(JSON_TEXT);
				
				String startTime = getFormattedTime(startMilliseconds);
				String endTime = getFormattedTime(endMilliseconds);
				
				// format conforms to srt
				builder.append(i + 1).append("\n");
				builder.append(startTime).append(" --> ").append(endTime).append("\n");
				builder.append(text).append("\n\n");
			}
			
			Log.d("test", "Subtitles: " + builder.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Any malformed JSON or missing key gives null rather than partial output.
			return null;
		}

		return builder.toString();
	}
	
	private static String getFormattedTime(int totalMilliseconds) {
		// For example, 3723456 ms gives 1 hour, 2 minutes, 3 seconds and 456 ms, printed as
		// "01:02:03,456". Hours do not wrap at 24.
		int hours = totalMilliseconds / HOUR_MILLISECONDS; 
		int minutes = (totalMilliseconds % HOUR_MILLISECONDS) / MINUTE_MILLISECONDS; 
		int seconds = ((totalMilliseconds % HOUR_MILLISECONDS) % MINUTE_MILLISECONDS) / 1000;
		int milliseconds = totalMilliseconds%1000;
		
		return String.format("%02d:%02d:%02d,%03d",hours,minutes,seconds,milliseconds);
	}
}
