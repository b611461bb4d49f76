/*
 * Stand-in for the rating-prompt library that no registry serves under this name: holds the
 * prompt settings that AndromoApplication sets. Its launch and date bookkeeping is in class e.
 */
package a.a.a;

import android.content.Context;

public final class a_2 {
    public final Context a_5;
    public final Options b_3 = new Options();
    public int c;
    public int d;
    public int e_3;

    private a_2(Context context) {
        a_5 = context.getApplicationContext();
    }

    /** Returns a helper for the application of context. */
    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /** Texts of the prompt. */
    public static final class Options {
        /** String resource id of the prompt's message. */
        public int g_3;
    }
}
