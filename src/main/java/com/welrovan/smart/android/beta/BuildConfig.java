package com.welrovan.smart.android.beta;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welrovan.smart.android.beta";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 79;
  public static final String VERSION_NAME = "2.4.2";
  public static final String INMOBI_APP_ID = "YOUR_INMOBI_ACCOUNT_ID";
  public static final String RewardedProTheme = "ca-app-pub-0000000000000000/0000000000";
  public static final String SettingInterstial = "ca-app-pub-0000000000000000/0000000001";
  public static final String SettingsBanner = "ca-app-pub-0000000000000000/0000000002";
  public static final String ThemeBanner = "ca-app-pub-0000000000000000/0000000003";
  public static final String ThemeInterstital = "ca-app-pub-0000000000000000/0000000004";
  public static final Long PLACEMENT_ID = 0L;
  public static final Long PLACEMENT_ID_BANNER = 0L;
  public static final Long PLACEMENT_ID_SETTING = BuildConfig.PLACEMENT_ID;
  public static final String open_ads = "ca-app-pub-0000000000000000/0000000005";
}
