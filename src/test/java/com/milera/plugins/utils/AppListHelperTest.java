/*
 * Checks which launcher apps AppListHelper lists under a policy served by a test content provider.
 * The test installs four launcher apps, sets the provider's static policy text, builds a fresh
 * AppListHelper for each case and compares the listed package names and the mode it chose. Each
 * policy spans every hour of every day, so the in-school or out-of-school case holds whatever the
 * clock reads. Every cursor the provider served must end up closed.
 */
package com.milera.plugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppListHelperTest {

    /** The school manager app's provider: serves the policy ("tactics") in one row. */
    public static class PolicyProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, so the test sets these before
         * building each AppListHelper.
         */
        static String tactics;
        static boolean noRow;
        /**
         * Every cursor handed out, kept so the test can check each was closed.
         */
        static final List<Cursor> served = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One column, tactics; with noRow set the cursor has no rows.
            MatrixCursor cursor = new MatrixCursor(new String[]{"tactics"});
            if (!noRow) {
                cursor.addRow(new Object[]{tactics});
            }
            served.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static void install(Context context, String packageName) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName;
        packageManager.installPackage(info);
        // A MAIN activity with CATEGORY_LAUNCHER makes the package show up as a launchable app,
        // labelled with its package name.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
    }

    /** A policy whose in-school or out-of-school time spans every whole day of the week. */
    private static String policy(boolean inSchool) throws Exception {
        JSONArray wholeWeek = new JSONArray();
        for (int weekID = 0; weekID < 7; weekID++) {
            // weekID 0 to 6, each with the range 00:00-24:00.
            wholeWeek.put(new JSONObject().put("weekID", weekID).put("time", new JSONArray().put("00:00-24:00")));
        }
        // Only one of inSchool and outSchool is filled; the other stays an empty array.
        JSONObject timePlan = new JSONObject()
                .put("inSchool", inSchool ? wholeWeek : new JSONArray())
                .put("outSchool", inSchool ? new JSONArray() : wholeWeek);
        // Three policy apps with different type and visibleType values; com.milera.store.app,
        // installed but not named here, is expected in every list.
        JSONArray apps = new JSONArray()
                .put(new JSONObject().put("packageName", "com.school.math").put("type", 1).put("visibleType", 1))
                .put(new JSONObject().put("packageName", "com.school.video").put("type", 1).put("visibleType", 2))
                .put(new JSONObject().put("packageName", "com.school.dict").put("type", 2).put("visibleType", 3));
        return new JSONObject().put("timePlan", timePlan).put("apps", apps).toString();
    }

    private static Set<String> packageNames(JSONArray apps) throws Exception {
        // A TreeSet makes the comparison independent of list order and duplicates.
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < apps.length(); i++) {
            names.add(apps.getJSONObject(i).getString("packageName"));
        }
        return names;
    }

    @Test
    public void listsTheAppsThePolicyAllowsInAndOutOfSchool() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The provider is registered at the authority the helper reads its policy from.
        Robolectric.setupContentProvider(PolicyProvider.class, "com.milera.manager.DataProvider");
        for (String packageName : new String[]{"com.school.math", "com.school.video", "com.school.dict", "com.milera.store.app"}) {
            install(context, packageName);
        }

        PolicyProvider.tactics = policy(true);
        AppListHelper inSchool = new AppListHelper(context);
        // In school, math (visibleType 1) and dict (visibleType 3) are listed but video
        // (visibleType 2) is not, and mode is 1.
        assertEquals(new TreeSet<>(Set.of("com.school.math", "com.school.dict", "com.milera.store.app")), packageNames(inSchool.getAppList()));
        assertEquals(1, inSchool.mode);

        PolicyProvider.tactics = policy(false);
        AppListHelper outOfSchool = new AppListHelper(context);
        // Out of school, video takes the place of math, dict stays, and mode is 2.
        assertEquals(new TreeSet<>(Set.of("com.school.video", "com.school.dict", "com.milera.store.app")), packageNames(outOfSchool.getAppList()));
        assertEquals(2, outOfSchool.mode);
        // Both constructions must have closed the cursors they were served.
        for (Cursor cursor : PolicyProvider.served) {
            assertTrue(cursor.isClosed());
        }

        // The manager app serves no policy row yet: every launcher app is listed.
        PolicyProvider.noRow = true;
        AppListHelper noPolicy = new AppListHelper(context);
        assertEquals(new TreeSet<>(Set.of("com.school.math", "com.school.video", "com.school.dict", "com.milera.store.app")), packageNames(noPolicy.getAppList()));
        // With no policy row the mode falls back to 0.
        assertEquals(0, noPolicy.mode);
    }
}
