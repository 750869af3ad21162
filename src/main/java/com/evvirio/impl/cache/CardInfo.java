/*
 * Holds a card's cached layout as plain mutable state: a total length, a head length, a body
 * address, and the names of a head file and a body file. Each value is read and written through
 * its own accessor with no validation, so callers must keep the values consistent with each other.
 * Nothing in this class reads or writes storage.
 */
package com.evvirio.impl.cache;

public final class CardInfo
{
  private int length;
  
  private int bodyAddress;
  
  private int headLength;
  
  private String headFile;
  
  private String bodyFile;
  
  private int peekBodyAddress()
  {
    return this.bodyAddress;
  }
  
  public final int getBodyAddress()
  {
    return this.bodyAddress;
  }
  
  public final int getLength()
  {
    return this.length;
  }
  
  public final void setLength(int length)
  {
    this.length = length;
  }
  
  public final int getHeadLength()
  {
    return this.headLength;
  }
  
  public final void setHeadLength(int headLength)
  {
    this.headLength = headLength;
  }
  
  public final String getHeadFile()
  {
    return this.headFile;
  }
  
  public final void setHeadFile(String headFile)
  {
    this.headFile = headFile;
  }
  
  public final String getBodyFile()
  {
    return this.bodyFile;
  }
  
  public final void setBodyFile(String bodyFile)
  {
    this.bodyFile = bodyFile;
  }
  
  public final void setBodyAddress(int bodyAddress)
  {
    this.bodyAddress = bodyAddress;
  }
  
  public final void resetBodyAddress(int length)
  {
    this.bodyAddress = 10240;
  }
}
