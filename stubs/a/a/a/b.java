// Stand-in for the obfuscated rating-prompt library's dialog options, which can't be had here.
package a.a.a;

public class b {
	public int g_3;
}
