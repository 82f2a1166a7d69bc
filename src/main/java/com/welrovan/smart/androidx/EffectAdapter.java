package com.welrovan.smart.androidx;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.beta.R;

/**
 * The page-transition effects to pick from, for the drawer or for the desktop; the choice of each
 * is kept in the preferences.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.Holder> {
    private static final String PREFS = "effects";
    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final String[] mEffects;
    private boolean mDrawer;
    private View mAnimating;

    public EffectAdapter(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mEffects = context.getResources().getStringArray(R.array.transition_effects);
    }

    /**
     * Shows the drawer's (true) or the desktop's (false) choice; returns its position.
     */
    public int setDrawerMode(boolean drawer) {
        mDrawer = drawer;
        notifyDataSetChanged();
        return getSelected();
    }

    private int getSelected() {
        return mPrefs.getInt(mDrawer ? "drawer_effect" : "desktop_effect", 0);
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
            mPrefs.edit().putInt(mDrawer ? "drawer_effect" : "desktop_effect", holder.getBindingAdapterPosition()).apply();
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
