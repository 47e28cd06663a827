/*
 * Fixed-capacity circular store of 16-bit samples: appendSamples writes at writePos, wrapping to
 * index 0, calls onRegionWritten once per contiguous region, caps available at capacity and counts
 * every sample in totalWritten. compact and trimToAvailable rearrange the array for linear
 * reading.
 */
package de.quanerio.servespeed.common.objects;

import android.util.Log;

public class RingBuffer
{
private int writePos=0, freeSpace=0, capacity=0, available=0, totalWritten=0;
protected short[] buffer=new short[0];
private volatile boolean updated=false;

public RingBuffer (int size)
{
this.setCapacity(size);
}

final protected boolean setCapacity (int size)
{
boolean r=false;
Log.d("RBF", "set audio buff size: "+size);
// A non-positive size changes nothing and returns false; otherwise the old samples are dropped.
if (size>0) {
this.capacity=size;
this.freeSpace=this.capacity;
this.buffer=new short[this.capacity];
this.available=0;
this.writePos=0;
this.totalWritten=0;
r=true;
}
return r;
}

public void reset ()
{
this.updated=true;
this.freeSpace=this.capacity;
this.writePos=0;
this.available=0;
this.totalWritten=0;
}

protected void onRegionWritten (int fn, int cn)
{

}

public final void appendSamples (short[] sbuf, int bufferlen)
{
if (sbuf!=null && bufferlen>0) {
if (bufferlen > this.capacity) throw new IllegalArgumentException("FATAL: RingBuffer too small: "+this.capacity+" vs "+bufferlen+" bytes to append!");
if (bufferlen <= this.freeSpace) {
System.arraycopy(sbuf, 0, this.buffer, this.writePos, bufferlen); //simpler, faster, if enough room
this.onRegionWritten(this.writePos, bufferlen);
this.writePos=(this.writePos+bufferlen) % this.capacity;
} else {
// Example: capacity 1000, writePos 900, 250 samples: 100 go to 900..999 and 150 to 0..149, so
// writePos becomes 150 and freeSpace 850.
System.arraycopy(sbuf, 0, this.buffer, this.writePos, this.freeSpace);
this.onRegionWritten(this.writePos, this.freeSpace);
this.writePos=bufferlen - this.freeSpace;
System.arraycopy(sbuf, this.freeSpace, this.buffer, 0, this.writePos);
this.onRegionWritten(0, this.writePos);
}
// freeSpace is the room from writePos to the array end, not the count of unused samples.
this.freeSpace=this.capacity - this.writePos;
this.available+=bufferlen;
this.totalWritten+=bufferlen;
if (this.available>this.capacity) this.available=this.capacity;
this.updated=true;
}
}

public void onStart ()
{

}

public void onStop ()
{

}

/**
 *  Unrolls the circular buffer so the oldest sample is at index 0, once it has wrapped
 */
protected final void compact ()
{
if (this.isOverflowed() && this.writePos > 0) {
short[] tmp=new short[this.buffer.length];
// With a full ring, offset is the tail length: capacity 1000 and writePos 150 move 850 older
// samples to the front and the 150 newer ones after them.
int offset=this.available-this.writePos;
System.arraycopy(this.buffer, this.writePos, tmp, 0, offset);
System.arraycopy(this.buffer, 0, tmp, offset, this.writePos);
this.writePos=0;
this.buffer=tmp;
this.freeSpace=this.capacity-this.writePos;
}
}

public final short[] getBuffer ()
{
return this.buffer;
}

public final int getCapacity ()
{
return this.capacity;
}

public final int getByteCapacity ()
{
return this.capacity<<1;
}

public final int getTotalWritten ()
{
return this.totalWritten;
}

/**
 * Checks if any data is available
 * 
 */
public final boolean hasData ()
{
return this.available > 0;
}

/**
 * Checks if more than ring buffer size has been written so far
 * 
 */
public final boolean isOverflowed ()
{
return this.totalWritten > this.capacity;
}

/**
 * Shrinks the buffer to the available samples
 */
public final void trimToAvailable ()
{
this.freeSpace=0;
this.writePos=0;
this.capacity=this.available;
short[] tmp=new short[this.capacity];
// Copies from index 0, so a wrapped buffer must be compacted first to keep oldest-first order.
System.arraycopy(this.buffer, 0, tmp, 0, this.available);
this.buffer=tmp;
}

public final int getAvailable ()
{
return this.available;
}

}
