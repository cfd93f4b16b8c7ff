/*
 * Builds one row of the suggestion list from the inc_suggestion layout: name and phone set in the
 * given typeface, the phone number stored as the row's tag, and the caller's click listener
 * attached. The first row and offline state change the background.
 */
package ru.e2.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.e2.newnarodtelefon.R;

public class UiUtils {

    public static View inflateSuggestion(Activity activity, LayoutInflater inflater,
            View.OnClickListener clickListener, String name, String phone, Typeface typeface,
            int position) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.inc_suggestion, null);

        // The row at position 0 gets the top-frame background.
        if (position == 0) {
            v.setBackgroundResource(R.drawable.frame_suggestions_top_clickable);
        }

        // When the device is offline, a flat color replaces the background, including the top
        // frame set just above.
        if (!NetworkUtils.isOnline(activity)) {
            v.setBackgroundColor(activity.getResources().getColor(R.color.main_phone_field_offline));
        }

        TextView nameTextView = (TextView) v.findViewById(R.id.name);
        nameTextView.setTypeface(typeface);
        nameTextView.setText(name);

        TextView phoneTextView = (TextView) v.findViewById(R.id.phone);
        phoneTextView.setTypeface(typeface);
        phoneTextView.setText(phone);

        // The click listener can read the number back through getTag.
        v.setTag(phone);
        v.setOnClickListener(clickListener);

        return v;
    }
}
