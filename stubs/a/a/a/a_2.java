// Stand-in for the obfuscated rating-prompt library's settings object, which can't be had here.
// It holds only what AndromoApplication sets; nothing reads the values back or shows a dialog.
package a.a.a;

import android.content.Context;

public class a_2 {
	private static a_2 instance;

	public final Context a_5;
	public int c;
	public int d;
	public int e_3;
	public final b b_3 = new b();

	private a_2(Context context) {
		a_5 = context;
	}

	public static synchronized a_2 a(Context context) {
		if (instance == null || instance.a_5 != context.getApplicationContext()) {
			instance = new a_2(context.getApplicationContext());
		}
		return instance;
	}
}
