/*
 * Stand-in for an obfuscated support-library class name that no served package holds (support
 * 28.0.0 is served, this name is not): the pager adapter the app's screens extend, which serves
 * one fragment per page and keeps the fragments in the fragment manager. It is the served
 * FragmentPagerAdapter.
 */
package android.support.v4.app;

public abstract class t extends FragmentPagerAdapter {

    public t(FragmentManager fm) {
        super(fm);
    }
}
