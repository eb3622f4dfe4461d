package com.bridabex.subway.buildmeal;

import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScratchTbuildTest {
	@Test
	public void explore() throws Exception {
		AppDriver app = TestApp.start();
		ShadowLog.stream = System.out;
		app.tab(0);
		System.out.println(app.describe());
	}
}
