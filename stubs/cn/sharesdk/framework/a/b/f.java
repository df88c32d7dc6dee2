/*
 * Stand-in for the host framework's share-content filter type; the plug-in only names it.
 */
package cn.sharesdk.framework.a.b;

public class f {
    public static class a {
    }
}
