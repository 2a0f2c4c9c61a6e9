// Stand-in for the host platform's progress indicator, a Java interface whose getters and setters Kotlin reads as properties.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  String getText();
  void setText(String text);
  String getText2();
  void setText2(String text);
  double getFraction();
  void setFraction(double fraction);
  boolean isIndeterminate();
  void setIndeterminate(boolean indeterminate);
  boolean isCanceled();
  boolean isRunning();
  void start();
  void stop();
  void cancel();

  default void checkCanceled() {
    if (isCanceled()) throw new ProcessCanceledException();
  }
}
