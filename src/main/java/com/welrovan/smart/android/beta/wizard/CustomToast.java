/*
 * Builds a Toast with a custom view. The builder collects message, icon and position, and each
 * show inflates the layout afresh and displays it briefly.
 */
package com.welrovan.smart.android.beta.wizard;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.beta.R;

/**
 * A toast with an icon and a message, shown at the bottom or, with setTop, at the top.
 */
public class CustomToast {

    public static class Builder {
        private final Context mContext;
        /**
         * Starts empty, so show without setMessage gives a blank text.
         */
        private String mMessage = "";
        /**
         * Zero means no icon; show then hides the icon view rather than leaving an empty slot.
         */
        private int mIcon;
        private boolean mTop;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setIcon(int icon) {
            mIcon = icon;
            return this;
        }

        public Builder setTop() {
            mTop = true;
            return this;
        }

        public void show() {
            // Inflated with no parent, since the toast takes the view; nothing here is reused
            // between calls.
            View view = LayoutInflater.from(mContext).inflate(R.layout.custom_toast, null);
            ((TextView) view.findViewById(R.id.toast_text)).setText(mMessage);
            ImageView icon = view.findViewById(R.id.toast_icon);
            if (mIcon != 0) {
                icon.setImageResource(mIcon);
            } else {
                icon.setVisibility(View.GONE);
            }
            Toast toast = new Toast(mContext);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            // Without setTop the toast keeps its default gravity.
            if (mTop) {
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            toast.show();
        }
    }
}
