/*
 * Builds the JSON list of launchable apps a user may see, driven by a "tactics" JSON policy read
 * from a content provider. getAppList is the entry point. loadApps pulls the "apps" array and
 * getCurrentStatus pulls the "timePlan" to set mode (0 none, 1 in-school range, 2 out-of-school
 * range). classifyApps then splits packages into allowed and excluded maps. In mode 1 with a
 * non-empty allowed map, getStoreAppList whitelists those packages; otherwise getOutAppList lists
 * everything installed except the excluded ones. Each listed app gets its icon cached as a PNG
 * under the app's files directory.
 */
package com.milera.plugins.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListHelper {
    /**
     * Set by getAppList from getCurrentStatus and read by classifyApps, so it must be set before
     * classifying.
     */
    public int mode = 0;
    private Context context;
    /**
     * The policy's "apps" entries, each read for "type", "packageName" and "visibleType". This
     * stays null until loadApps parses one, and classifyApps does nothing while it is null.
     */
    private JSONArray apps;
    /**
     * The policy's "timePlan" object with "inSchool" and "outSchool" day lists, filled by
     * loadTimePlan.
     */
    private JSONObject timePlan;
    private String tactics;

    /**
     * Whitelist rebuilt by classifyApps; keys are package names, used by getStoreAppList.
     */
    private Map<String, String> allowedPackages = new HashMap<>();
    /**
     * Blacklist rebuilt by classifyApps, seeded with systemPackages, used by getOutAppList.
     */
    private Map<String, String> excludedPackages = new HashMap<>();
    /**
     * Fixed packages filled once in the constructor; only the keys are used.
     */
    private Map<String, String> systemPackages = new HashMap<>();

    public AppListHelper(Context context) {
        this.context = context;

        //将部分系统app放到集合中
        systemPackages.put("com.mediatek.filemanager", "");
        systemPackages.put("com.android.soundrecorder", "");
        systemPackages.put("com.android.music", "");
        systemPackages.put("com.android.stk", "");
        systemPackages.put("com.google.android.inputmethod.pinyin", "");
        systemPackages.put("com.android.providers.downloads.ui", "");
        systemPackages.put("com.huawei.android.hwouc", "");
        systemPackages.put("com.android.systemui", "");
        systemPackages.put("com.android.documentsui", "");
        systemPackages.put("com.android.deskclock", "");

    }

    /**
     * Paints the drawable at its intrinsic size onto a new bitmap. ARGB_8888 keeps transparency
     * for non-opaque drawables, while RGB_565 is used when the drawable reports itself opaque.
     */
    public static final Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Finds the MAIN/LAUNCHER activities of one package. A null query result is turned into an
     * empty list so callers can check size() directly.
     */
    public static List<ResolveInfo> queryLauncherActivities(Context context, String packageName) {
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(packageName);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (activities == null) {
            return new ArrayList<>();
        } else {
            return activities;
        }
    }

    /**
     * Collects the label, package name, version name and code, and cached icon path into one JSON
     * object. A JSONException is logged and the object is returned with whatever fields were
     * already set.
     */
    public static JSONObject buildAppInfo(Context context, PackageInfo packageInfo) {
        JSONObject appInfo = new JSONObject();

        try {
            appInfo.put("name", packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
            appInfo.put("packageName", packageInfo.packageName);
            appInfo.put("versionName", packageInfo.versionName);
            appInfo.put("versionCode", packageInfo.versionCode);
            appInfo.put("icon", getIconPath(context, packageInfo.applicationInfo.loadIcon(context.getPackageManager()),
                    packageInfo.packageName, packageInfo.versionCode));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    /**
     * Whitelist mode: lists each installed package in allowedPackages that has a launcher
     * activity, other than this app and any package whose name contains the installer name.
     */
    public static JSONArray getStoreAppList(Context context, Map<String, String> allowedPackages) {
        JSONArray apps = new JSONArray();

        PackageManager manager = context.getPackageManager();

        List<PackageInfo> packageInfos = manager.getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo packageInfo = packageInfos.get(i);
            if (allowedPackages.containsKey(packageInfo.packageName)) {
                if (!packageInfo.packageName.equals(context.getPackageName()) && !packageInfo.packageName.contains("com.milera.installer")) {
                    List<ResolveInfo> activities = queryLauncherActivities(context, packageInfo.packageName);
                    if (activities.size() > 0) {
                        JSONObject appInfo = buildAppInfo(context, packageInfo);
                        apps.put(appInfo);
                    }
                }
            } else {
                // 不在名单中的只保留商店应用
                if (packageInfo.packageName.contains("com.milera.store")) {
                    // Such store packages are added without the launcher-activity check that
                    // listed packages must pass.
                    JSONObject appInfo = buildAppInfo(context, packageInfo);
                    apps.put(appInfo);
                }
            }
        }
        return apps;
    }

    /**
     * Blacklist mode: lists every installed package that has a launcher activity, except this app,
     * any installer package and any key of excludedPackages.
     */
    public static JSONArray getOutAppList(Context context, Map<String, String> excludedPackages) {
        JSONArray apps = new JSONArray();

        PackageManager manager = context.getPackageManager();
        List<PackageInfo> packages = manager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        System.out.println("getOutAppList:" + packages.size());
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);

            if (packageInfo.packageName.equals(context.getPackageName()) || packageInfo.packageName.contains("com.milera.installer")) {
                continue;
            }

            if (excludedPackages.containsKey(packageInfo.packageName)) {
                continue;
            }

            // Drops packages with no launcher entry, such as services or libraries.
            List<ResolveInfo> activities = queryLauncherActivities(context, packageInfo.packageName);
            if (activities.size() > 0) {
                JSONObject appInfo = buildAppInfo(context, packageInfo);
                apps.put(appInfo);
            }
        }
        return apps;
    }


    /**
     * Reads the first row's "tactics" column from the same provider as loadApps and keeps its
     * "timePlan" object.
     */
    private boolean loadTimePlan() {

        Uri uri = Uri.parse("content://com.milera.manager.DataProvider/dataInfo");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            // An empty cursor has no policy row, so it reads as no tactics.
            String tactic = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("tactics")) : null;
            cursor.close();
            // Only text starting with "{" is parsed; other text leaves timePlan unchanged.
            if (tactic != null && tactic.startsWith("{")) {
                try {
                    JSONObject tactics = new JSONObject(tactic);

                    // A missing "timePlan" key throws JSONException, which is logged, and the
                    // earlier value is kept.
                    this.timePlan = tactics.getJSONObject("timePlan");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            System.out.println("cursor null");
            return false;
        }

        // Returns true whenever the provider answered, even if there was no row or the JSON was
        // bad; false only when the cursor is null.
        return true;
    }

    /**
     * Turns "HH:MM-HH:MM" into start and end calendars on today's date with seconds zeroed. For
     * example, "08:00-11:30" gives today 08:00:00 and today 11:30:00.
     */
    private Calendar[] parseTimeRanges(String timeRange) {
        Calendar[] timeRanges = new Calendar[2];

        // Input without "-" or ":" throws ArrayIndexOutOfBoundsException, and a non-numeric part
        // throws NumberFormatException. Neither is caught here or in getCurrentStatus.
        String time[] = timeRange.split("-");

        String begins[] = time[0].split(":");
        String ends[] = time[1].split(":");
        int beginHour = Integer.parseInt(begins[0]);
        int beginMinute = Integer.parseInt(begins[1]);
        int endHour = Integer.parseInt(ends[0]);
        int endMinute = Integer.parseInt(ends[1]);

        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, beginHour);
        start.set(Calendar.MINUTE, beginMinute);
        start.set(Calendar.SECOND, 0);

        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, endHour);
        end.set(Calendar.MINUTE, endMinute);
        end.set(Calendar.SECOND, 0);

        timeRanges[0] = start;
        timeRanges[1] = end;

        return timeRanges;
    }

    /**
     * Writes the bitmap to the file as PNG when the name ends in ".png" and as JPEG otherwise. It
     * returns false for a null argument or when opening or writing the file fails.
     */
    public static boolean saveBitmap(Bitmap bm, File file, int quality) {
        if (bm == null || file == null) {
            return false;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            if (file.getName().endsWith(".png")) {
                // PNG is lossless, so the quality argument is ignored and 100 is passed.
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }

            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Caches app icons as files under filesDir/icon, creating the folder on first use.
     */
    private static String getIconPath(Context context, Drawable drawable, String packageName, int versionCode) {
        String name = context.getFilesDir() + File.separator + "icon";
        File file = new File(name);
        if (!file.exists()) {
            file.mkdirs();
        }

        // For example, package "a.b" at version 12 maps to filesDir/icon/a.b_v12.png, so a new
        // versionCode gets a fresh file.
        name += File.separator + packageName + "_v" + versionCode + ".png";
        file = new File(name);
        // A non-empty cached file is reused without redrawing the icon.
        if (file.exists() && file.length() > 0) {
            return name;
        }

        // The path is returned even if saving failed.
        saveBitmap(drawableToBitmap(drawable), file, 100);
        return name;
    }

    /**
     * Rebuilds both maps from apps and mode. excludedPackages always starts from systemPackages.
     */
    private void classifyApps() {
        if (apps == null) {
            return;
        }

        allowedPackages.clear();
        excludedPackages.clear();

        excludedPackages.putAll(systemPackages);

        // The passes run in type order 3, 2, 1 into one map keyed by package name, so later puts
        // win. A package listed as both type 3 and type 1 keeps its type 1 entry. Other types are
        // ignored, and entries missing a key are logged and skipped.
        Map<String, JSONObject> all = new HashMap<>();
        for (int i = 0; i < apps.length(); i++) {
            try {
                JSONObject app = apps.getJSONObject(i);
                if (app.getInt("type") == 3) {
                    all.put(app.getString("packageName"), app);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < apps.length(); i++) {
            try {
                JSONObject app = apps.getJSONObject(i);
                if (app.getInt("type") == 2) {
                    all.put(app.getString("packageName"), app);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < apps.length(); i++) {
            try {
                JSONObject app = apps.getJSONObject(i);
                if (app.getInt("type") == 1) {
                    all.put(app.getString("packageName"), app);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // In mode 1, visibleType 1 or 3 goes into allowed, and other entries are left out of both
        // maps. In any other mode, visibleType 2 or 3 goes into allowed and the rest into
        // excluded. For example, visibleType 1 is allowed in mode 1 but excluded in mode 2.
        for (JSONObject app : all.values()) {
            try {
                String packageName = app.getString("packageName");
                int visibleType = app.getInt("visibleType");
                if (mode == 1) { // 校内
                    if (visibleType != 1 && visibleType != 3) {
                        continue;
                    }
                    allowedPackages.put(packageName, packageName);
                } else { // 校外
                    if (visibleType == 2 || visibleType == 3) {
                        allowedPackages.put(packageName, packageName);
                    } else {
                        excludedPackages.put(packageName, packageName);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 1 if now falls in one of today's "inSchool" ranges, else 2 if in one of today's
     * "outSchool" ranges, else 0. It also returns 0 when no time plan was loaded or the plan JSON
     * is malformed.
     */
    public int getCurrentStatus() {
        loadTimePlan();

        if (timePlan == null) {
            return 0;
        }

        JSONObject work = null;

        Calendar current = Calendar.getInstance();

        try {
            JSONArray inSchool = timePlan.getJSONArray("inSchool");

            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so weekID is 0 for Sunday, 1 for
            // Monday and up to 6 for Saturday. Only the first day entry with a matching weekID is
            // used.
            int weekID = current.get(Calendar.DAY_OF_WEEK) - 1;

            for (int i = 0; i < inSchool.length(); i++) {
                JSONObject weekPlan = inSchool.getJSONObject(i);

                if (weekPlan.getInt("weekID") == weekID) {
                    work = weekPlan;
                    break;
                }
            }

            int inSchoolFlag = 0;

            if (work != null) {

                JSONArray workTimes = work.getJSONArray("time");
                for (int j = 0; j < workTimes.length(); j++) {
                    String timeRange = workTimes.getString(j);
                    Calendar[] timeRanges = parseTimeRanges(timeRange);
                    Calendar start = timeRanges[0];
                    Calendar end = timeRanges[1];

                    // Ranges are expected in ascending start order. Once a range starts after now,
                    // no later one can contain now.
                    if (current.getTimeInMillis() < start.getTimeInMillis()) {
                        break;
                    }

                    // Start is inclusive and end exclusive. For example, with "08:00-11:30",
                    // 08:00:00 matches and 11:30:00 does not.
                    if (current.getTimeInMillis() >= start.getTimeInMillis()
                            && current.getTimeInMillis() < end.getTimeInMillis()) {
                        inSchoolFlag = 1;
                        break;
                    }
                }
            }

            if (inSchoolFlag > 0) {
                return inSchoolFlag;
            }


            // Same search as above, applied to the out-of-school plan and yielding 2.
            JSONArray outSchool = timePlan.getJSONArray("outSchool");
            for (int i = 0; i < outSchool.length(); i++) {
                JSONObject weekPlan = outSchool.getJSONObject(i);

                if (weekPlan.getInt("weekID") == weekID) {
                    work = weekPlan;
                    break;
                }
            }

            int outSchoolFlag = 0;

            if (work != null) {
                JSONArray workTimes = work.getJSONArray("time");
                for (int j = 0; j < workTimes.length(); j++) {
                    String timeRange = workTimes.getString(j);
                    Calendar[] timeRanges = parseTimeRanges(timeRange);
                    Calendar start = timeRanges[0];
                    Calendar end = timeRanges[1];

                    if (current.getTimeInMillis() < start.getTimeInMillis()) {
                        break;
                    }

                    if (current.getTimeInMillis() >= start.getTimeInMillis()
                            && current.getTimeInMillis() < end.getTimeInMillis()) {
                        outSchoolFlag = 2;
                        break;
                    }
                }
            }

            if (outSchoolFlag > 0) {
                return outSchoolFlag;
            }

            return outSchoolFlag;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Loads apps before classifying and sets mode before classifyApps reads it. getCurrentStatus
     * reloads the time plan on each call.
     */
    public JSONArray getAppList() {
        loadApps();

        mode = getCurrentStatus();
        classifyApps();

        // In mode 1 with an empty whitelist, this falls through to the blacklist list.
        if (mode == 1) {
            if (allowedPackages.size() > 0) {
                return getStoreAppList(context, allowedPackages);
            }
        } else {
            return getOutAppList(context, excludedPackages);
        }

        return getOutAppList(context, excludedPackages);
    }


    /**
     * Reads the first row's "tactics" column from the policy provider and keeps its "apps" array.
     * An empty cursor, non-JSON text or a missing key leaves apps unchanged. It returns false only
     * when the provider gives a null cursor.
     */
    public boolean loadApps() {
        Uri uri = Uri.parse("content://com.milera.manager.DataProvider/dataInfo");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            // An empty cursor has no policy row, so it reads as no tactics.
            String tactic = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("tactics")) : null;
            cursor.close();
            if (tactic != null && tactic.startsWith("{")) {
                try {
                    JSONObject tactics = new JSONObject(tactic);

                    this.apps = tactics.getJSONArray("apps");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            System.out.println("cursor null");
            return false;
        }

        return true;
    }
}
