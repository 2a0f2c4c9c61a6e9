// Stand-in for the host platform's base progress indicator: it keeps the values it is given.
package com.intellij.openapi.progress;

public class ProgressIndicatorBase implements ProgressIndicator {
  private volatile String text;
  private volatile String text2;
  private volatile double fraction;
  private volatile boolean indeterminate = true;
  private volatile boolean canceled;
  private volatile boolean running;

  @Override public String getText() { return text; }
  @Override public void setText(String text) { this.text = text; }
  @Override public String getText2() { return text2; }
  @Override public void setText2(String text) { this.text2 = text; }
  @Override public double getFraction() { return fraction; }
  @Override public void setFraction(double fraction) { this.fraction = fraction; }
  @Override public boolean isIndeterminate() { return indeterminate; }
  @Override public void setIndeterminate(boolean indeterminate) { this.indeterminate = indeterminate; }
  @Override public boolean isCanceled() { return canceled; }
  @Override public boolean isRunning() { return running; }
  /**
   * Unlike the host platform's base class, start and stop here never check or report a wrong
   * running state.
   */
  @Override public void start() { running = true; }
  @Override public void stop() { running = false; }
  @Override public void cancel() { canceled = true; }
}
