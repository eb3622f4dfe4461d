/*
 * Two hooks a layer view calls when its frame animation starts and ends.
 */
package com.bridabex.subway.buildmeal;

public interface LayerCallback
{
  public void onStart();
  public void onFinish();
}
