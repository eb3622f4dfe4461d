/*
 * Supplies the day column of a date wheel: 121 rows centred on baseDate, each built by getItem
 * from the base date plus its offset. The centre row reads "Today" in blue with no weekday. The
 * others show a short weekday and a localized month-day pattern, both formatted with the locale
 * from SettingsStore.
 */
package com.bridabex.subway.utility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.settings.SettingsStore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

final class DayWheelAdapter extends AbstractWheelTextAdapter
{
  final SWWheelView wheelView;
  private final int cellHeight = 120;
  Calendar baseDate;

  public DayWheelAdapter(SWWheelView wheelView, Context context, Calendar baseDate)
  {
    super(context, R.layout.time2_day);
    this.wheelView = wheelView;
    this.baseDate = baseDate;
    setItemTextResource(R.id.time2_monthday);
  }

  @Override
  public final View getItem(int index, View convertView, ViewGroup parent)
  {
    // A new formatter for each row; applyPattern replaces its pattern before each use.
    SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(1, 1, SettingsStore.getInstance().getLocale());
    // Index 60 is the base date; the wheel spans 60 days before and after it
    int dayOffset = -60 + index;
    // Cloned because Calendar.add mutates; adding to baseDate itself would shift every later row.
    // Example: index 61 is offset +1, the day after baseDate.
    Calendar day = (Calendar)this.baseDate.clone();
    day.add(5, dayOffset);
    View view = super.getItem(index, convertView, parent);
    TextView weekdayText = (TextView)view.findViewById(R.id.time2_weekday);
    if (dayOffset == 0)
    {
      weekdayText.setText("");
    }
    else
    {
      dateFormat.applyPattern("E");
      weekdayText.setText(dateFormat.format(day.getTime()));
    }
    TextView monthdayText = (TextView)view.findViewById(R.id.time2_monthday);
    if (dayOffset == 0)
    {
      monthdayText.setText(Localizer.translate("Today", "Today"));
      monthdayText.setTextColor(this.wheelView.getResources().getColor(R.color.Blue));
    }
    else
    {
      dateFormat.applyPattern(Localizer.translate("MMM d", "MMM d"));
      monthdayText.setText(dateFormat.format(day.getTime()));
      monthdayText.setTextColor(-15658735);
    }
    return view;
  }

  @Override
  public final int getItemsCount()
  {
    // 60 days before, the base day and 60 after; changing the range means changing the -60 in
    // getItem too.
    return 121;
  }

  @Override
  protected final CharSequence getItemText(int index)
  {
    // getItem sets both labels itself, so no item text is supplied here.
    return "";
  }
}
