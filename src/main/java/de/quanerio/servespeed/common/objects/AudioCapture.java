/*
 * Extends the sample ring buffer with the recording format (rate, channel mask, encoding) and
 * sizes the ring either from a sample count or from a duration in seconds. openRecord builds an
 * AudioRecord for a given source and falls back to 44100 Hz when the first rate yields no
 * recorder. It then polls until the recorder reports it is initialized. On fallback, resetRate
 * rewrites the rate and minimum buffer size and reallocates the ring for the same duration,
 * discarding buffered samples. Subclasses supply onSamples and process.
 */
package de.quanerio.servespeed.common.objects;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import de.quanerio.servespeed.common.audio.MessageThread;

public abstract class AudioCapture extends RingBuffer
{
protected float bufferSeconds=0.0f;
protected int minBufferSize=1;
protected int sampleRate=0;
protected int source=-1; // See AudioSource
//AudioFormat stuff -- how to interpret captured samples
protected int channelConfig=0;
protected int encoding=0;

public AudioCapture (int samplerate, int channelcfg, int enc, float sizesec)
{
// The int constructor derives bufferSeconds from the rounded sample count, so the requested
// duration is written back afterwards. Example: 44100 Hz, 2.5 s and a minimum of 3584 give 110250
// samples, rounded down to 30*3584=107520, while bufferSeconds stays 2.5.
this(samplerate, channelcfg, enc, AudioCapture.computeBufferSize(samplerate, channelcfg, enc, sizesec));
this.bufferSeconds=sizesec;
}

public AudioCapture (float sizesec) // Mono 16-bit PCM at 44100 Hz
{
this(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, sizesec);
}

public AudioCapture (int samplerate, int channelcfg, int enc, int size)
{
super(size);
this.sampleRate=samplerate;
this.channelConfig=channelcfg;
this.encoding=enc;
this.bufferSeconds=(float) size/this.sampleRate;
this.minBufferSize=AudioRecord.getMinBufferSize(this.getSampleRate(), this.getChannelConfig(), this.getEncoding());
}

// Computing ring buffer size based on requested duration in seconds.
private static int computeBufferSize (int rate, int channels, int enc, float seconds)
{
int r=(int) Math.floor(rate*seconds), m=AudioRecord.getMinBufferSize(rate, channels, enc);
return (int) (Math.floor(r/m))*m; // Caveat: cases below 1*min size will lead to 0 size here!
}

protected final boolean resetRate (int target, int min)
{
this.sampleRate=44100;
this.minBufferSize=min;
// setCapacity clears all stored samples; for example 2.5 s at 44100 Hz becomes 110250 samples. It
// returns false and keeps the old ring if the product rounds to zero or less.
return this.setCapacity(Math.round(this.bufferSeconds*this.sampleRate));
}

public abstract boolean onSamples (int numread);
public abstract void process (AudioTrack track);

public final AudioRecord openRecord (int src)
{
AudioRecord recorder=null;
Log.d("ABF", "src: "+src);
this.source=src;
try {
recorder=new AudioRecord(src, this.getSampleRate(), this.getChannelConfig(), this.getEncoding(), this.minBufferSize);
} catch (Exception e) {
Log.e("ABF", "can't init primary rate!", e);
}
// The fallback only runs when the first attempt left no recorder at a rate other than 44100.
if (recorder==null && this.getSampleRate()!=44100) {
try {
int sz=AudioRecord.getMinBufferSize(44100, this.getChannelConfig(), this.getEncoding());
recorder=new AudioRecord(src, 44100, this.getChannelConfig(), this.getEncoding(), sz);
if (recorder!=null) {
Log.i("ABF", "switching to secondary rate 44100");
this.resetRate(44100, sz);
}
} catch (Exception e) {
Log.e("ABF", "can't init secondary rate!", e);
}
}
if (recorder!=null) {
boolean ok=false;
// A recorder still not initialized after the loop is released and null is returned, so callers
// must handle null and release any recorder they receive.
for (int i=0; i<10; i++) { // Wait max 10 * 64ms
if (recorder.getState()==AudioRecord.STATE_INITIALIZED) {ok=true; break;}
MessageThread.sleepQuietly(64);
}
if (!ok) {
Log.e("ABF", "can't get audio in initialized state!");
recorder.release();
recorder=null;
}
}
return recorder;
}

public final int getEncoding ()
{
return this.encoding;
}

public final int getChannelConfig ()
{
return this.channelConfig;
}

public final int getSampleRate ()
{
return this.sampleRate;
}

// Maps the input channel configuration to the matching output one
public final int getChannelCount ()
{
int r=1;
switch (this.channelConfig) {
case AudioFormat.CHANNEL_IN_STEREO:
r=AudioFormat.CHANNEL_OUT_STEREO; break;
case AudioFormat.CHANNEL_IN_MONO:
r=AudioFormat.CHANNEL_OUT_MONO; break;
default:
r=AudioFormat.CHANNEL_OUT_DEFAULT; break;
}
return r;
}

public final int getSource ()
{
return this.source;
}

public final int getRingCapacity ()
{
return this.getCapacity();
}

public final float getBufferSeconds ()
{
return this.bufferSeconds;
}

public final int getMinBufferSize ()
{
return this.minBufferSize;
}

}
