// Replaces part of the launcher framework the app is built on: an open folder over the home screen.
package com.android.launcher3.folder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher3.AbstractFloatingView;
import com.android.launcher3.BubbleTextView;
import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.WorkspaceItemInfo;
import com.welrovan.smart.androidx.NexusLauncherActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class Folder extends AbstractFloatingView {

    /**
     * Always three columns here, whereas Launcher3 sizes a folder's grid from its item count and
     * the device profile.
     */
    private static final int COLUMNS = 3;

    public final FolderInfo mInfo;
    private final FolderIcon mFolderIcon;
    private final GridLayout mContent;
    private final int mCellWidth;

    Folder(Launcher launcher, FolderInfo info, FolderIcon icon) {
        super(launcher);
        mInfo = info;
        mFolderIcon = icon;
        setBackgroundColor(0x99000000);

        LinearLayout panel = new LinearLayout(launcher);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF37474F);
        bg.setCornerRadius(launcher.getResources().getDisplayMetrics().density * 16);
        panel.setBackground(bg);
        int pad = (int) (launcher.getResources().getDisplayMetrics().density * 12);
        panel.setPadding(pad, pad, pad, pad);
        mCellWidth = (launcher.getResources().getDisplayMetrics().widthPixels - 2 * pad) / COLUMNS;

        TextView title = new TextView(launcher);
        title.setText(info.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        mContent = new GridLayout(launcher);
        mContent.setColumnCount(COLUMNS);
        panel.addView(mContent);

        TextView add = new TextView(launcher);
        add.setText(R.string.l3_folder_add_apps);
        add.setTextColor(Color.WHITE);
        add.setGravity(Gravity.CENTER);
        add.setPadding(pad, pad, pad, pad);
        add.setOnClickListener(v -> pickApps(launcher));
        panel.addView(add);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        bind();
    }

    @Override
    protected boolean isOfType(int type) {
        return (type & TYPE_FOLDER) != 0;
    }

    public FolderIcon getFolderIcon() {
        return mFolderIcon;
    }

    /** Lets the user tick drawer apps not yet here, and hands the ticked ones to the launcher to add here. */
    private void pickApps(Launcher launcher) {
        List<AppInfo> apps = new ArrayList<>(launcher.getAppsView().getAppsStore().getApps());
        for (WorkspaceItemInfo item : mInfo.contents) {
            apps.removeIf(app -> app.getComponentKey().equals(item.getComponentKey()));
        }
        CharSequence[] names = new CharSequence[apps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = apps.get(i).title;
        }
        boolean[] ticked = new boolean[names.length];
        new AlertDialog.Builder(launcher)
                .setTitle(R.string.l3_folder_add_apps)
                .setMultiChoiceItems(names, ticked, (dialog, which, isChecked) -> ticked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    List<AppInfo> picked = new ArrayList<>();
                    for (int i = 0; i < ticked.length; i++) {
                        if (ticked[i]) {
                            picked.add(apps.get(i));
                        }
                    }
                    ((NexusLauncherActivity) launcher).addItemsToFolder(picked);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Shows the folder's current contents. */
    void bind() {
        mContent.removeAllViews();
        for (WorkspaceItemInfo item : mInfo.contents) {
            mContent.addView(new BubbleTextView(getContext(), item, item.icon), mCellWidth,
                    LayoutParams.WRAP_CONTENT);
        }
    }
}
