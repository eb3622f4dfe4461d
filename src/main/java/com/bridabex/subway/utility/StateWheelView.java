/*
 * Drives a state picker: it loads state keys and names from a JSON asset, feeds the names to a
 * wheel found in the hosting Activity's layout, and slides a container view up and down. Choices
 * reach the listener on each scroll callback and when hide is called, as the StateItem at the same
 * index as the wheel's label.
 */
package com.bridabex.subway.utility;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.bridabex.subway.R;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StateWheelView extends WheelView {
	private View container;
	private Context context;

	StateSelectListener listener = null;
	private WheelView stateWheel;
	
	private kankan.wheel.widget.a.e adapter;
	 List<StateItem> items;
	
	public StateWheelView(Context context, View view, StateSelectListener listener) {
		super(context);
		this.context = context;
		this.container = view;
		this.listener = listener;
		// Field initializers, including scrollListener, run before this body, so the listener
		// registered inside a already exists.
		a(context);
	 }
	
	@Override
	protected final void a(Context context)
    {
        super.a(context);
        JSONObject json = JsonHelper.loadJsonFromAssets("CMEStateItems.json");
		JSONArray keyItems = json.optJSONArray("keys");
		JSONArray valueItems = json.optJSONArray("states");
		
		if (keyItems==null)
			throw new AssertionError("keys should have an array value");
		
		if (valueItems==null)
			throw new AssertionError("states should have an array value");

		// keys[i] and states[i] are paired by position. If either array is missing or their
		// lengths differ, the code aborts with AssertionError.
		if (keyItems.length() != valueItems.length())
			throw new AssertionError("keys and states arrays should be the same size.");
		
		List<StateItem> items = new ArrayList<StateItem>(); 
		
		for (int i = 0; i < keyItems.length(); i++) { 
			String key = keyItems.optString(i);
			String value = valueItems.optString(i);
			items.add(new StateItem(key, value));
		}
		
		this.items = items;
		
		List<String> stateStrings = labelsOf(this.items);
		
		adapter = new kankan.wheel.widget.a.e(context, stateStrings);
		adapter.b();
		adapter.b(R.id.text);

        // context must be an Activity whose layout holds R.id.state_wheel_view. The adapter and
        // the listener go to that view, not to this instance, and hide and selectState read from
        // it too.
        this.stateWheel = (WheelView)((Activity)context).findViewById(R.id.state_wheel_view);
        this.stateWheel.a(adapter);
        this.stateWheel.a(false);
        this.stateWheel.a(scrollListener);
        
    }
	
	public final void show() {
		if(this.container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
            container.bringToFront();
            container.requestFocus();
            
            int h = context.getResources().getDisplayMetrics().heightPixels;
            
            // The container starts half a screen below its resting place, for example 960 px on a
            // 1920 px tall display, and glides up over 500 ms.
            TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f , h/2, 0.0f);
            anim.setDuration(500);
            anim.setFillAfter(false);
            container.startAnimation(anim);
        } 
	}
	
	public final void hide() {
		
		if(listener != null) {
			// The listener hears the current pick even if the container is already hidden.
			int stateIndex = stateWheel.f();
			StateItem selectedItem = this.items.get(stateIndex);
			listener.onStateSelected(selectedItem);
		}
		
		if(this.container.getVisibility() == View.VISIBLE) {
            int h = context.getResources().getDisplayMetrics().heightPixels;
            
            TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f , 0.0f, h/2);
            anim.setDuration(500);
            anim.setFillAfter(false);
            container.startAnimation(anim);
            container.setVisibility(View.GONE);
		}
 
	}
	
	private static List<String> labelsOf(List<StateItem> stateItems) {
		List<String> strings = new ArrayList<String>(); 
		
		for (StateItem item : stateItems) {
			strings.add(item.name);
		}
		
		return strings;
	}
	
	public final void selectState(String stateKey) {
		int targetIndex = -1;
		for (int i = 0; i < this.items.size(); i++) {
			if(this.items.get(i).key.equals(stateKey)) {
				targetIndex = i;
				break;
			}
		}
		if(targetIndex != -1) {
			WheelView.j = false;
			// An unknown key leaves the wheel where it is. The static WheelView.j is set back to
			// true afterwards, whatever it held before.
			this.stateWheel.a(targetIndex);
			WheelView.j = true;
		}
	}
	
	kankan.wheel.widget.c scrollListener = new kankan.wheel.widget.c() {
		@Override
		public boolean a(int flag , int currentIndex , Integer... extra) {
			if( listener!=null ) {
				// currentIndex indexes items directly; this works because the label list was built
				// from items in the same order.
				StateItem selectedItem = items.get(currentIndex);
				listener.onStateSelected(selectedItem);
			}
			return true; 
		}
	};
}
