// Replaces part of the launcher framework the app is built on: the home activity base that the app's launcher extends.
package com.android.launcher3;

import android.app.Activity;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.view.View;
import android.widget.Toast;

import com.android.launcher3.allapps.LauncherAllAppsContainerView;
import com.android.launcher3.dragndrop.DragLayer;
import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.touch.AllAppsSwipeController;
import com.android.launcher3.util.IntArray;
import com.android.launcher3.util.RunnableList;
import com.android.launcher3.util.TouchController;
import com.welrovan.smart.androidx.NexusLauncherActivity;
import com.welrovan.smart.android.beta.screenlock.NLService;
import com.welrovan.smart.androidx.state.OptionStateHandler;
import com.welrovan.smart.androidx.state.SearchTransitionController;
import com.welrovan.smart.androidx.view.ScrimView;

import java.util.ArrayList;

/**
 * onCreate: setContentView, setupViews(), createTouchControllers(), the state handlers apply
 * NORMAL; then (unless shouldSkip()) the screen on/off, notification-dot and package receivers are
 * registered, the model loads and binds (bindScreens, home items, drawer apps, onLoadCompleted) after the current
 * message, and subscribeToPushService() runs.
 */
public abstract class Launcher extends Activity {

    private static final String PREF_VERSION = "launcher_version_code";

    protected DeviceProfile mDeviceProfile;
    /** Set by the app in setupViews; a StateHandler among them gets every state change. */
    protected SearchTransitionController mSearchTransitionController;
    protected OptionStateHandler mOptionStateHandler;
    /** True on the first start after the app was updated. */
    public boolean isAppJustUpdated;

    private DragLayer mDragLayer;
    private Workspace mWorkspace;
    private LauncherAllAppsContainerView mAppsView;
    private StateManager mStateManager;
    private LauncherModel mModel;
    private boolean mStarted;
    private boolean mHasBeenResumed;
    private boolean mWorkspaceLoading = true;
    private final ArrayList<BroadcastReceiver> mReceivers = new ArrayList<>();

    public static Launcher getLauncher(Context context) {
        while (!(context instanceof Launcher) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Launcher) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceProfile = new DeviceProfile(this);
        mStateManager = new StateManager(this);
        setContentView(R.layout.launcher_launcher3);
        setupViews();
        mDragLayer.setTouchControllers(createTouchControllers());
        mStateManager.reapplyState();
        if (shouldSkip()) {
            return;
        }
        checkAppUpdated();
        mModel = new LauncherModel(this);
        registerReceivers();
        mModel.startLoader();
        subscribeToPushService();
    }

    /** Finds the launcher's views; the page indicator opens the drawer. */
    public void setupViews() {
        mDragLayer = findViewById(R.id.drag_layer);
        mWorkspace = findViewById(R.id.workspace);
        mAppsView = findViewById(R.id.apps_view);
        PageIndicatorDots pageIndicator = findViewById(R.id.page_indicator);
        pageIndicator.setOnClickListener(this::onClickAllAppsButton);
        mWorkspace.setup(this, pageIndicator);
    }

    public TouchController[] createTouchControllers() {
        // Only the drawer swipe is listed here; Launcher3 also puts its drag controller first.
        return new TouchController[] {new AllAppsSwipeController(this)};
    }

    private void checkAppUpdated() {
        try {
            int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            int last = LauncherPrefs.getPrefs(this).getInt(PREF_VERSION, 0);
            isAppJustUpdated = last != 0 && version > last;
            LauncherPrefs.getPrefs(this).edit().putInt(PREF_VERSION, version).apply();
        } catch (PackageManager.NameNotFoundException e) {
            isAppJustUpdated = false;
        }
    }

    private void registerReceivers() {
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onScreenOnChange(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
            }
        }, screen);

        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String pkg = intent.getStringExtra(NLService.EXTRA_PACKAGE);
                mWorkspace.updateNotificationDots(key -> key.mPackageName.equals(pkg));
            }
        }, new IntentFilter(NLService.ACTION_DOTS_CHANGED));

        // Package changes arrive here as broadcasts for the current user only, while Launcher3
        // gets them through LauncherApps callbacks for every profile.
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packages.addDataScheme("package");
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getData() != null) {
                    String pkg = intent.getData().getSchemeSpecificPart();
                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    mModel.onPackageChanged(pkg, !replacing && Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()));
                    if (!replacing && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                        onPackageRemoved(pkg, Process.myUserHandle());
                    }
                }
            }
        }, packages);

        if (Build.VERSION.SDK_INT >= 27) {
            register(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onWallpaperColorsChanged(WallpaperManager.getInstance(context)
                            .getWallpaperColors(WallpaperManager.FLAG_SYSTEM));
                }
            }, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        }
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        mReceivers.add(receiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHasBeenResumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStarted = false;
    }

    @Override
    protected void onDestroy() {
        for (BroadcastReceiver receiver : mReceivers) {
            unregisterReceiver(receiver);
        }
        mReceivers.clear();
        super.onDestroy();
    }

    /**
     * A home intent while the launcher is already shown in NORMAL on its default page, with
     * nothing open over it, is a home tap; on another page it goes to the default page; otherwise
     * it closes what is open and returns to NORMAL.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean home = Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME);
        if (!home || shouldSkip() || mWorkspace == null) {
            return;
        }
        boolean alreadyOnHome = mStarted && (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0;
        if (alreadyOnHome && isInState(LauncherState.NORMAL) && AbstractFloatingView.getTopOpenView(this) == null) {
            if (mWorkspace.isOnDefaultPage()) {
                handleHomeTap();
            } else {
                mWorkspace.moveToDefaultScreen();
            }
            return;
        }
        AbstractFloatingView.closeAllOpenViews(this);
        mStateManager.goToState(LauncherState.NORMAL, alreadyOnHome);
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    /** Closes what is open over the home screen, else returns to NORMAL. */
    public void handleBackPressed() {
        AbstractFloatingView top = AbstractFloatingView.getTopOpenView(this);
        if (top != null) {
            top.close(true);
        } else if (!isInState(LauncherState.NORMAL)) {
            mStateManager.goToState(LauncherState.NORMAL);
        }
    }

    public RunnableList startActivitySafely(View v, Intent intent, ItemInfo item) {
        return startActivitySafelyOnly(v, intent, item);
    }

    /**
     * Starts the activity in a new task; null (and a toast) when it cannot be started. A started
     * launch is logged through addToLog and its returned list runs callbacks at once (the launch
     * has no transition to wait for).
     */
    public RunnableList startActivitySafelyOnly(View v, Intent intent, ItemInfo item) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (v != null) {
            int[] pos = new int[2];
            v.getLocationOnScreen(pos);
            intent.setSourceBounds(new Rect(pos[0], pos[1], pos[0] + v.getWidth(), pos[1] + v.getHeight()));
        }
        try {
            // Every launch goes through startActivity in this stub; Launcher3 starts deep
            // shortcuts and other users' apps through LauncherApps.
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.l3_activity_not_found, Toast.LENGTH_SHORT).show();
            return null;
        }
        if (v != null && item != null) {
            addToLog(v, item);
        }
        RunnableList onComplete = new RunnableList();
        onComplete.executeAllAndDestroy();
        return onComplete;
    }

    public void bindScreens(IntArray orderedScreenIds) {
        mWorkspace.bindScreens(orderedScreenIds);
    }

    void finishBindingItems() {
        mWorkspaceLoading = false;
        onLoadCompleted();
    }

    StateManager.StateHandler[] getStateHandlers() {
        ArrayList<StateManager.StateHandler> handlers = new ArrayList<>();
        handlers.add(this::applyState);
        for (Object handler : new Object[] {mSearchTransitionController, mOptionStateHandler}) {
            if (handler instanceof StateManager.StateHandler) {
                handlers.add((StateManager.StateHandler) handler);
            }
        }
        return handlers.toArray(new StateManager.StateHandler[0]);
    }

    private void applyState(LauncherState state) {
        boolean home = state == LauncherState.NORMAL || state == LauncherState.OPTION_MENU
                || state == LauncherState.EDIT_MODE;
        // States switch at once by setting visibility here, while Launcher3 animates each change
        // through its state handlers.
        mWorkspace.setVisibility(home ? View.VISIBLE : View.INVISIBLE);
        mWorkspace.getPageIndicator().setVisibility(home ? View.VISIBLE : View.INVISIBLE);
        mAppsView.setVisibility(state == LauncherState.ALL_APPS ? View.VISIBLE : View.GONE);
        if (state != LauncherState.ALL_APPS && mAppsView.isInOverviewMode()) {
            mAppsView.exitOverviewMode(false);
        }
        findViewById(R.id.search_view).setVisibility(state == LauncherState.SEARCH ? View.VISIBLE : View.GONE);
        findViewById(R.id.option_view).setVisibility(state == LauncherState.OPTION_MENU ? View.VISIBLE : View.GONE);
        AbstractFloatingView.closeAllOpenViews(this);
        updateEffectsPanel();
        onAllAppsTransition(state == LauncherState.ALL_APPS ? 1f : 0f);
    }

    /** The effect picker shows in EDIT_MODE and while the drawer is in overview; leaving it ends the preview. */
    public void updateEffectsPanel() {
        boolean show = isInState(LauncherState.EDIT_MODE) || mAppsView.isInOverviewMode();
        View panel = findViewById(R.id.effects_panel);
        if (!show && panel.getVisibility() == View.VISIBLE && this instanceof NexusLauncherActivity) {
            ((NexusLauncherActivity) this).exitEffect();
        }
        panel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public boolean isInState(LauncherState state) {
        return mStateManager.getState() == state;
    }

    public StateManager getStateManager() {
        return mStateManager;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public LauncherAllAppsContainerView getAppsView() {
        return mAppsView;
    }

    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    public DeviceProfile getDeviceProfile() {
        return mDeviceProfile;
    }

    /** Null while the launcher hands over to the splash (shouldSkip). */
    public LauncherModel getModel() {
        return mModel;
    }

    public ScrimView getScrimView() {
        return findViewById(R.id.scrim_view);
    }

    public View getBackground() {
        return findViewById(R.id.background_blur_view);
    }

    public boolean isWorkspaceLoading() {
        return mWorkspaceLoading;
    }

    /** True once the activity has been resumed. */
    public boolean hasBeenResumed() {
        // Stays true after a pause in this stub, unlike Launcher3's BaseActivity, which clears its
        // resumed flag on pause.
        return mHasBeenResumed;
    }

    /** True while the launcher only hands over to another screen: no receivers, no model. */
    public boolean shouldSkip() {
        return false;
    }

    public void onWallpaperColorsChanged(WallpaperColors colors) {
    }

    /** Called after a package was added, changed or removed. */
    public void updateSearchQuery(String... packages) {
    }

    /** 1 when the drawer shows, 0 when it is closed. */
    public void onAllAppsTransition(float progress) {
    }

    /** Called after each started launch. */
    public void addToLog(View v, ItemInfo info) {
    }

    /** Called on ACTION_SCREEN_ON (true) and ACTION_SCREEN_OFF (false); screen off closes what is open over home. */
    public void onScreenOnChange(boolean isOn) {
        if (!isOn) {
            AbstractFloatingView.closeAllOpenViews(this);
        }
    }

    /** Called when a package is uninstalled (not when it is only replaced by an update). */
    public void onPackageRemoved(String packageName, UserHandle user) {
    }

    /** Called once the model has bound the screens, home items and drawer apps. */
    public void onLoadCompleted() {
    }

    public abstract void handleHomeTap();

    public abstract boolean isInOverviewMode();

    /** A long press on an empty part of a home page. */
    public abstract void showDefaultOptions(float x, float y);

    public abstract void onClickAllAppsButton(View view);

    public abstract void openSearchFromDrawer(View view);

    // Targets of the option menu's buttons (android:onClick in launcher_launcher3.xml).
    public abstract void onClickWidgetButton(View view);

    public abstract void onClickWallpaper(View view);

    public abstract void onClickHiddenApps(View view);

    public abstract void onClickDesktopEffect(View view);

    public abstract void onClickThemeButton(View view);

    public abstract void onClickSettingButton(View view);

    public abstract void onClickSystemSettings(View view);

    public abstract void onClickManageAppsButton(View view);

    public abstract void showAppDrawer();

    public abstract void openSearch(String source);

    public abstract void showMenu(String source);

    public abstract void boost(String source);

    public abstract void startSettings();

    public abstract Activity activity();

    public abstract void onNotificationAccess(int requestCode);

    public abstract Class<? extends Activity> getSplashActivity();

    public abstract Class<? extends Activity> getThemesActivity();

    public abstract Class<? extends Activity> getSettingsClass();

    public abstract Class<? extends Activity> getActivityClass();

    public abstract void startThemesActivity(String source);

    public abstract void startWallpaper(String source);

    public abstract void startLauncherSettings(String source);

    public abstract void openSearchSettings(String source);

    public abstract void openAppLockSetting();

    public abstract void subscribeToPushService();
}
