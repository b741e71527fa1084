package android.support.v4.app;

/**
 * Compile-time stand-in for the old support library's Fragment: Glide 3.7.0 is built against the
 * support library, and javac needs this type to choose among Glide.with(...) overloads. The app
 * calls Glide.with(Activity), so this class is never used at run time.
 */
public class Fragment {
}
