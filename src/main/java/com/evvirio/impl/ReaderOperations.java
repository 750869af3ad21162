package com.evvirio.impl;

public abstract interface ReaderOperations
{
  public abstract void start();
  
  public abstract void stop();
  
  public abstract void selectFile(int fileId);
  
  public abstract void readBytes(int offset, int length);
  
  public abstract void beginWrite();
  
  public abstract void endWrite();
  
  public abstract void writeBytes(int offset, int length);
  
  public abstract void cancel();
}
