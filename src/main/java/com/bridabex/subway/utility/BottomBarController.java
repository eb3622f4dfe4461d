/*
 * Builds a row of bottom-bar tabs inside a given LinearLayout from strings of the form type or
 * type:label. Each tab is a button with a hidden check image. The tabs, plus the activity's type,
 * price and calories buttons, all use one listener. The static tabSelected carries the last
 * highlighted tag across controllers, and each new controller re-applies it. highlightTag
 * disables, highlights or resets each button by bread mode and by whether a BuildViewActivity host
 * has bread.
 */
package com.bridabex.subway.utility;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bridabex.subway.CustomButton;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.buildmeal.BarButtonListener;
import com.bridabex.subway.buildmeal.BuildViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Bottom Bar Controller.
 */
public final class BottomBarController
{
	/**
	 * Shared by every controller: highlightTag stores the tag here and each new controller
	 * highlights it again; the empty string means nothing selected.
	 */
	public static String tabSelected = "";
	boolean breadMode = false;
	/**
	 * Both lists are filled in build order, so index n of each belongs to the same tab; weak
	 * references alone don't keep the views reachable.
	 */
	List<WeakReference<CustomButton>> buttons;
	List<WeakReference<ImageView>> checks;
	private Resources resources;
	
	/**
	 * Instantiates a new bottom bar controller.
	 * 
	 * @param activity
	 * @param breadMode
	 * @param tabLayout
	 * @param buttonTypeList
	 * @param listener
	 */
	public BottomBarController(Activity activity, boolean breadMode, final LinearLayout tabLayout,  final String[] buttonTypeList, final BarButtonListener listener)
	{
		this.breadMode = breadMode;
		this.buttons = new ArrayList<WeakReference<CustomButton>>();
		this.checks = new ArrayList<WeakReference<ImageView>>();
		
		this.resources = activity.getResources();
		// Must be set before buildButtons, which takes its context and looks up views through this
		// activity.
		this.activityRef = new WeakReference<Activity>(activity);
		
		buildButtons(tabLayout, buttonTypeList, listener);
		
		if(!BottomBarController.tabSelected.equals(""))
		{
			this.highlightTag(BottomBarController.tabSelected);
		}
	}
	
	/**
	 * Check tags are the lowercase type before any colon, so veggie and cheese checks use "veggie"
	 * and "cheese", not the combined button tags.
	 */
	public final void showCheckFor(String tag)
	{
		for(WeakReference<ImageView> check : this.checks)
		{
			if (check != null && check.get().getTag().equals(tag))
			{
				check.get().setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void buildButtons(final LinearLayout tabLayout, final String[] buttonTypeList, final BarButtonListener listener)
	{
		final int buttonCt = buttonTypeList.length;
		// Converts the 25 dp height to pixels and rounds it: at density 2.0, 25 * 2.0 + 0.5 = 50.5
		// gives 50 px. The outer params' weight of 1 shares the row width equally.
		final float scale = SubwayApplication.getAppResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (25.0f * scale + 0.5f), 1f);
		LinearLayout.LayoutParams nestedLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (25.0f * scale + 0.5f));

		for(int i= 0; i < buttonCt; i++)
		{
			String type = buttonTypeList[i];
			CustomButton button = new CustomButton(activityRef.get().getBaseContext()); 

			RelativeLayout rl = new RelativeLayout(activityRef.get().getBaseContext());
			rl.setLayoutParams(layoutParams);
			rl.setGravity(Gravity.CENTER);
			button.setLayoutParams(nestedLayoutParams);
			int padding = (int) (8.0f * scale + 0.5f); 
			button.setPadding(padding, 0, padding, 0);
			
			// Text is taken before type is cut down: "veggie:Veggies" gives text "Veggies" and
			// type "veggie"; with no colon both are the whole string.
			String text = type.contains(":") ? type.substring(type.indexOf(":") + 1) : type;
			type = type.contains(":") ? type.substring(0, type.indexOf(":")) : type;
			
			button.setText(text);
			
			// Veggie and cheese tabs carry combined tags, and highlightTag compares tags with
			// equals, so highlighting them needs the full "veggie,extra" or "cheese,meat" string.
			if(type.equalsIgnoreCase("veggie"))
			{
				button.setTag("veggie,extra");
				rl.setTag("veggie,extra");
			}
			else if(type.equalsIgnoreCase("cheese"))
			{
				button.setTag("cheese,meat");
				rl.setTag("cheese,meat");
			}
			else
			{
				button.setTag(type.toLowerCase());
				rl.setTag(type.toLowerCase());
			}
			button.setMaxLines(1);

			if(breadMode)
			{
				if (i == 0)
				{
					button.setTextColor(0xFFBFBFBF);
				}
				else
				{

					button.setTextColor(resources.getColor(R.color.price_calories_text_color));

				}
			}
			else
			{
				if (i == 0)
				{
					button.setTextColor(resources.getColor(R.color.RGB_SUBWAY_GREEN));
				}
				else
				{
					button.setTextColor(resources.getColor(R.color.price_calories_text_color)); 
				}

			}
			
			button.setTypeface(SubwayApplication.getRegularTypeface(), Typeface.BOLD);
			button.setClickable(true);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			button.setMaxLines(1);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setPadding(0, 0, 0, 0);
		
			
			// Pick the background by the button's position in the bar
			if (i == 0)
			{
				button.setBackgroundResource(R.drawable.bottom_bar_left_button);
			}
			else if (i == buttonCt - 1)
			{
				button.setBackgroundResource(R.drawable.bottom_bar_right_button);
			}
			else
			{
				button.setBackgroundResource(R.drawable.bottom_bar_middle_button);
			}

			// The check reuses the button's layout params and is added after it, so it draws over
			// the button when made visible.
			ImageView checkView = new ImageView(activityRef.get().getBaseContext());
			checkView.setBackgroundResource(com.bridabex.subway.R.drawable.check_green);
			checkView.setLayoutParams(nestedLayoutParams);

			button.setOnClickListener(listener);
			// The wrapper shares the listener, so taps on the space around the button also reach
			// it.
			rl.setOnClickListener(listener);
			
			checkView.setTag(type.toLowerCase());
			checkView.setVisibility(View.GONE);

			rl.addView(button);
			rl.addView(checkView);
			
			this.buttons.add(new WeakReference<CustomButton>(button));
			this.checks.add(new WeakReference<ImageView>(checkView));
			
			tabLayout.addView(rl);
	
		}
		// These three views come from the activity's own layout, so it must contain these IDs.
		CustomButton type = (CustomButton) activityRef.get().findViewById(R.id.MainBottom_Tab_Bar_Type);
		type.setOnClickListener(new TypeTabClickListener(this));
		type.setBackgroundResource(R.drawable.button_type_checked);
		
	    Button showPrices = (Button) activityRef.get().findViewById(R.id.MainBottom_Tab_Bar_Price);
	    Button showCalories = (Button) activityRef.get().findViewById(R.id.MainBottom_Tab_Bar_Calories);
	    
	    showPrices.setTag("PriceButton");
	    showPrices.setEnabled(true);
	    showPrices.setTextColor(android.graphics.Color.WHITE);
	    showPrices.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	    showPrices.setOnClickListener(listener);
	    
	    showCalories.setTag("CaloriesButton");
	    showCalories.setTextColor(android.graphics.Color.WHITE);
	    showCalories.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	    showCalories.setEnabled(true);
	    showCalories.setOnClickListener(listener);

	}
	public final void hideChecks()
	{
		// INVISIBLE keeps the checks' space, unlike the GONE they start with; cleared references
		// are skipped.
		for(WeakReference<ImageView> checkRef : this.checks)
		{
			if (checkRef != null && checkRef.get() != null) checkRef.get().setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Highlight current tag pressed.
	 * 
	 * @param tag
	 *            the tag
	 */
	public final void highlightTag(String tag) 
	{
		// Highlighting bread in bread mode is ignored, so tabSelected keeps its previous tag.
		if(this.breadMode && tag.equals("bread")) return;
		
		BottomBarController.tabSelected = tag;
		Iterator<WeakReference<CustomButton>> it = this.buttons.iterator();
		
		while(it.hasNext()) 
		{
			WeakReference<CustomButton> buttonRef = it.next();
			
			// Disable rule: in bread mode, the bread button is disabled. Outside bread mode, when
			// the host isn't a BuildViewActivity or has no bread, every button but bread is
			// disabled. Example: no bread mode, hasBread false, tag "meat": all non-bread buttons
			// grey out and bread gets the normal colour.
			if ((tag != null && breadMode && buttonRef.get().getTag().equals("bread")) || 
					((breadMode == false) &&
							(activityRef != null && 
							 activityRef.get() != null && 
							 activityRef.get() instanceof BuildViewActivity
							 ? !((BuildViewActivity)(activityRef.get())).hasBread
							 : true)  
							   && !(buttonRef.get().getTag().equals("bread")))) 
			{
				buttonRef.get().setEnabled(false);
				buttonRef.get().setTextColor(resources.getColor(R.color.DarkGrey));
				continue;
			} 
			else if(tag.equals(buttonRef.get().getTag())) 
			{
				buttonRef.get().setEnabled(true);
				buttonRef.get().setTextColor(resources.getColor(R.color.RGB_SUBWAY_GREEN));
			} 
			else 
			{
				buttonRef.get().setEnabled(true);
				buttonRef.get().setTextColor(resources.getColor(R.color.price_calories_text_color));
			}
		}
	}
	
	/**
	 * Weak, so the controller doesn't keep the activity reachable; get() returns null once it is
	 * collected.
	 */
	private WeakReference<Activity> activityRef;
	
	final WeakReference<Activity> getActivityRef()
	{
		return this.activityRef;
	}
	
	public final void setEnabledByText(boolean enable, String type)
	{
		CustomButton target = null;
		Iterator<WeakReference<CustomButton>> it = this.buttons.iterator();
		
		while(it.hasNext()) 
		{
			WeakReference<CustomButton> buttonRef = it.next();
			// Matches on the displayed label, not the tag, and stops at the first hit; no match
			// leaves every button unchanged.
			if(buttonRef.get().getText().equals(type))
			{
				target = buttonRef.get();
				break;
			}
		}
		
		if(target != null)
		{
			// Disabling paints the target green, the colour highlightTag uses for the selected
			// tab.
			if(enable)
			{
				target.setTextColor(resources.getColor(R.color.price_calories_text_color));
			}
			else
			{
				target.setTextColor(resources.getColor(R.color.RGB_SUBWAY_GREEN));
			}
			target.setEnabled(enable);
		}
	}
}
