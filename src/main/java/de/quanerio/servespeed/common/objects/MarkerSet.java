package de.quanerio.servespeed.common.objects;

import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;

import de.quanerio.servespeed.common.BaseActivity;

/**
 * Finds the hits in a recorded take (racket hit and bounce) and keeps the chosen pair as the
 * start and end markers; the flight time between them is posted in ms (3211271), the number of
 * hits found as 5211271.
 */
public class MarkerSet
{
/** Scoring window of the detector, in ms */
static final int STRIDE=10;
/** Hits closer than this are one hit; also the shortest flight time, in ms */
static final int MIN_FLIGHT=200;
/** A hit's peak must stand this many times above the detector's mean level of the take */
static final int NOISE_RATIO=50;
static final int MAX_PEAKS=8;
private static final CandidateComparator LOUDER=new CandidateComparator();

final AudioCapture buffer;
int sampleRate=44100;
int maxLevel=0;
private Candidate start=null, end=null;
private Candidate[] hits=new Candidate[0];

public MarkerSet (AudioCapture buffer)
{
this.buffer=buffer;
}

/**
 * Analyses the buffer's take; the profile gives the detection no meaning in this version.
 * @return false when the take holds no hit followed by a bounce
 */
public boolean applyProfile (TennisPlayerProfile profile)
{
this.start=this.end=null;
this.hits=new Candidate[0];
this.maxLevel=0;
this.sampleRate=this.buffer.getSampleRate();
final int available=this.buffer.getAvailable();
// The detector averages the noise over its first 20 windows, so shorter takes are not analysed.
if (available >= this.sampleRate*STRIDE*20/1000) {
this.hits=this.findHits(this.buffer.getBuffer(), available);
}
final Candidate[] ranked=this.hits.clone();
Arrays.sort(ranked, (a, b) -> this.rank(b, a));
for (int i=0; i<ranked.length && this.end==null; i++) {
this.end=this.bestAfter(ranked[i]);
if (this.end!=null) this.start=ranked[i];
}
if (this.start!=null) this.postTime();
post(5211271, this.hits.length);
return this.start!=null;
}

/** Hits in time order, each rated against the one before it */
private Candidate[] findHits (short[] samples, int available)
{
final PeakDetector detector=new PeakDetector(this, samples, 0, available, STRIDE, MAX_PEAKS);
final int count=detector.analyze(true, MIN_FLIGHT);
final ArrayList<Candidate> found=new ArrayList<Candidate>();
Arrays.sort(detector.peaks, 0, count);
Candidate prev=null;
for (int i=0; i<count; i++) {
// The detector's peak level of the peak window and the one before; quieter peaks are noise and
// build no candidate.
final int j=detector.peaks[i];
final int level=Math.max(detector.peakLevel[j], j>0 ? detector.peakLevel[j-1] : 0);
if (level*4 < this.maxLevel) continue;
final Candidate c=detector.buildCandidate(i, prev, 0);
if (level > c.avgLevel*NOISE_RATIO) {
// The hit starts at its first sample that reaches half its peak.
int p=Math.max(c.position, 0);
while (p < available-1 && Math.abs(samples[p])*2 < level) p++;
c.position=p;
found.add(c);
prev=c;
}
}
return found.toArray(new Candidate[found.size()]);
}

/** Higher rating first; equal ratings go to the louder candidate */
private int rank (Candidate a, Candidate b)
{
final int r=Integer.compare(a.rating, b.rating);
return r!=0 ? r : LOUDER.compare(a, b);
}

/** The best-ranked hit at least the shortest flight time after the given one, or null */
private Candidate bestAfter (Candidate from)
{
Candidate best=null;
for (Candidate c : this.hits) {
if (c.isAheadBy(from, this.sampleRate*MIN_FLIGHT/1000, false) && (best==null || this.rank(c, best)>0)) best=c;
}
return best;
}

private void postTime ()
{
post(3211271, (int) ((this.end.position-this.start.position)*1000L/this.sampleRate));
}

private static void post (int what, int value)
{
final Message m=new Message();
m.what=what;
m.obj=Integer.valueOf(value);
BaseActivity.post(m);
}

public final Candidate getStart ()
{
return this.start;
}

public final Candidate getEnd ()
{
return this.end;
}

/** How many times the take is longer than the markers' window; 0 without markers */
public final float getRatio ()
{
return this.start==null ? 0f : this.buffer.getAvailable()/(float) (this.end.position-this.start.position);
}

/** Vertical zoom that brings the loudest peak to full scale */
public final float getGain ()
{
return this.maxLevel>0 ? 32767f/this.maxLevel : 1f;
}

/**
 * The detected hit nearest to position, within tolerance samples, or null. With select it
 * becomes the start marker when it lies before the end marker, else the end marker. The zoom
 * direction (out) is already in the caller's tolerance.
 */
public Candidate findNear (int position, int tolerance, boolean out, boolean select)
{
Candidate near=null;
for (Candidate c : this.hits) {
final int d=Math.abs(c.position-position);
if (d<=tolerance && (near==null || d<Math.abs(near.position-position))) near=c;
}
if (near!=null && select) {
if (this.end!=null && near.comparePosition(this.end)<0) this.start=near;
else this.end=near;
if (this.start!=null && this.end.isAheadBy(this.start, 0, false)) this.postTime();
}
return near;
}

}
