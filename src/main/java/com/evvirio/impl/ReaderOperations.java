/*
 * Reader contract: start, write files, and receive write start, byte progress, pause, resume,
 * finish and cancel events.
 */
package com.evvirio.impl;

public interface ReaderOperations
{
  public void start();
  
  public void writeFiles();
  
  public void onWriteStart(int totalLength);
  
  public void onWriteProgress(int sentBytes, int totalLength);
  
  public void onWriteFinish();
  
  public void onWritePause();
  
  public void onWriteResume(int sentBytes, int totalLength);
  
  public void onWriteCancel();
}
