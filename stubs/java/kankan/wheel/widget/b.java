// Stand-in for the (ProGuard-named) kankan wheel date listener: told the calendar a wheel change chose.
package kankan.wheel.widget;

import java.util.Calendar;

public interface b {
    void a(Calendar calendar);
}
