package com.evvirio.impl.cache;

public final class CardInfo
{
  private int length;
  
  private int bufferSize;
  
  private int size;
  
  private String name;
  
  private String id;
  
  private int peekBufferSize()
  {
    return this.bufferSize;
  }
  
  public final int getBufferSize()
  {
    return this.bufferSize;
  }
  
  public final int getLength()
  {
    return this.length;
  }
  
  public final void setLength(int length)
  {
    this.length = length;
  }
  
  public final int getSize()
  {
    return this.size;
  }
  
  public final void setSize(int size)
  {
    this.size = size;
  }
  
  // the header file, which packFiles and appendFiles set as the name, is
  // what the transfers stream first, to address 0; the payload (the id) follows it
  public final String getName()
  {
    return this.name;
  }
  
  public final void setName(String name)
  {
    this.name = name;
  }
  
  public final String getId()
  {
    return this.id;
  }
  
  public final void setId(String id)
  {
    this.id = id;
  }
  
  public final void setBufferSize(int bufferSize)
  {
    this.bufferSize = bufferSize;
  }
  
  public final void resetBufferSize(int length)
  {
    this.bufferSize = 10240;
  }
}
