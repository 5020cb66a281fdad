// Stand-in for the support library's Fragment (support-v4 is not served here in a version that has
// getContext() and onAttach(Context)): the framework Fragment, which the activity hosts with <fragment>.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
