/*
 * Runs the given manager's flow at its SHOW stage; showWhenReady posts it to the UI thread.
 */
package com.ironsource.mobilcore;

final class StickeezShowRunnable
  implements Runnable
{
  private final StickeezManager manager;
  
  StickeezShowRunnable(StickeezManager manager)
  {
    this.manager = manager;
  }
  
  public final void run()
  {
    this.manager.runFlowWithAction(StickeezManager.StickeezStage.SHOW);
  }
}
