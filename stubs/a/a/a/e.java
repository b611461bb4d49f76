/*
 * Stand-in for the rating-prompt library's preference helper: reads and writes the install date
 * and launch count in the library's preferences file.
 */
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {
    private e() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }

    /** An editor of the preferences file. */
    public static SharedPreferences.Editor a(Context context) {
        return preferences(context).edit();
    }

    /** The stored launch count, 0 before the first. */
    public static int c(Context context) {
        return preferences(context).getInt("android_rate_launch_times", 0);
    }
}
