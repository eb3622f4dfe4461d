// Stand-in for the (ProGuard-named) kankan wheel veto listener: a(old, new, entries) returns false to refuse a
// change; setting entries[0] asks the wheel to go to that index instead.
package kankan.wheel.widget;

public interface c {
    boolean a(int oldIndex, int newIndex, Integer... entries);
}
