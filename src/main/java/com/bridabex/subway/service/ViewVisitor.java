/*
 * Callback that Localizer's view walk invokes once for each leaf view.
 */
package com.bridabex.subway.service;

import android.view.View;

abstract class ViewVisitor {
	public abstract void visit(View view);
}
