/*
 * Abstract callback that receives the build screen and whether it was cancelled.
 */
package com.bridabex.subway.baseclasses;

import com.bridabex.subway.buildmeal.BuildViewActivity;

public abstract class BuildViewCallback {

	public abstract void onBuildViewResult(BuildViewActivity sender, boolean cancelled);

}
