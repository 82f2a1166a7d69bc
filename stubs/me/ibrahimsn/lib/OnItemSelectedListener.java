// Stand-in for SmoothBottomBar's item listener (library not served here).
package me.ibrahimsn.lib;

public interface OnItemSelectedListener {
    /** Returns true when the selection is taken, which makes the tapped item the active one. */
    boolean onItemSelect(int pos);
}
