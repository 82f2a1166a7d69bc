/*
 * Lists the transition effects from a string array and stores the chosen position under one key
 * for the drawer and another for the desktop. The constructor applies both stored choices at once.
 * A tap stores the new position, applies it, moves the highlight and briefly enlarges the item.
 * The drawer gets the number through its paged view's setEffect; the desktop gets a page
 * transformer that calls transform.
 */
package com.welrovan.smart.androidx;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.Launcher;
import com.welrovan.smart.android.beta.R;

/**
 * The page-transition effects to pick from, for the drawer or for the desktop; the choice of each
 * is kept in the preferences and applied to the drawer's pages or to the home pages.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.Holder> {
    private static final String PREFS = "effects";
    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final String[] mEffects;
    /**
     * Which key the list edits and highlights; setDrawerMode switches it.
     */
    private boolean mDrawer;
    /**
     * The item left enlarged by the last tap, so that the next tap or removeAnimate can shrink it
     * back.
     */
    private View mAnimating;

    public EffectAdapter(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mEffects = context.getResources().getStringArray(R.array.transition_effects);
        // Needs a launcher context: both stored effects are pushed to the drawer and workspace as
        // soon as the adapter exists.
        apply(true);
        apply(false);
    }

    private String key(boolean drawer) {
        return drawer ? "drawer_effect" : "desktop_effect";
    }

    private void apply(boolean drawer) {
        Launcher launcher = Launcher.getLauncher(mContext);
        int effect = mPrefs.getInt(key(drawer), 0);
        if (drawer) {
            launcher.getAppsView().getPagedView().setEffect(effect);
        } else {
            // The lambda captures this effect number, so a new choice only shows once apply sets a
            // new transformer.
            launcher.getWorkspace().setPageTransformer(false, (page, position) -> transform(page, position, effect));
        }
    }

    /**
     * Draws a page at position (0 in place, -1 / 1 one page to the left / right) with an effect of
     * the transition_effects list: none, zoom, cube, rotate, fade.
     */
    public static void transform(View page, float position, int effect) {
        // Clamped, so pages further away look like those one page off. For example, zoom at 0.5
        // scales to 0.9, fade at -0.25 gives alpha 0.75, and effect 0 leaves scale, rotation and
        // alpha at their defaults.
        float p = Math.max(-1f, Math.min(1f, position));
        float scale = effect == 1 ? 1f - 0.2f * Math.abs(p) : 1f;
        page.setScaleX(scale);
        page.setScaleY(scale);
        // For the cube, a page left of centre turns about its right edge and one to the right
        // turns about its left edge, reaching 45 degrees at half a page.
        page.setPivotX(effect == 2 ? (p < 0 ? page.getWidth() : 0) : page.getWidth() / 2f);
        page.setPivotY(effect == 3 ? page.getHeight() : page.getHeight() / 2f);
        page.setRotationY(effect == 2 ? 90f * p : 0f);
        page.setRotation(effect == 3 ? -15f * p : 0f);
        page.setAlpha(effect == 4 ? 1f - Math.abs(p) : 1f);
    }

    /**
     * Shows the drawer's (true) or the desktop's (false) choice; returns its position.
     */
    public int setDrawerMode(boolean drawer) {
        mDrawer = drawer;
        // Rebinds every row so the highlight follows the other key.
        notifyDataSetChanged();
        return getSelected();
    }

    private int getSelected() {
        return mPrefs.getInt(key(mDrawer), 0);
    }

    /**
     * Stops the preview of the item being picked.
     */
    public void removeAnimate() {
        if (mAnimating != null) {
            mAnimating.animate().cancel();
            mAnimating.setScaleX(1f);
            mAnimating.setScaleY(1f);
            mAnimating = null;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_effect, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.name.setText(mEffects[position]);
        holder.itemView.setSelected(position == getSelected());
        holder.itemView.setOnClickListener(v -> {
            mPrefs.edit().putInt(key(mDrawer), holder.getBindingAdapterPosition()).apply();
            apply(mDrawer);
            // Shrinks the previously enlarged item before this one takes its place.
            removeAnimate();
            mAnimating = v;
            v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return mEffects.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.effect_name);
        }
    }
}
