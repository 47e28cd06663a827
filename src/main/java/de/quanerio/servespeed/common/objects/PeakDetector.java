/*
 * Splits a sample range into windows of stride milliseconds, scores each window in analyze, picks
 * up to maxPeaks well-separated high-score windows, and turns a chosen peak into a Candidate.
 * analyze must run before findPeaks or buildCandidate, since it allocates the per-window arrays
 * and seeds peaks[0]; findMaxIndex can reseed peaks[0] for a sub-range. The third constructor
 * shares those arrays with another detector instead of recomputing them. analyze also raises
 * owner.maxLevel to the loudest window peak.
 */
package de.quanerio.servespeed.common.objects;

public class PeakDetector
{
final MarkerSet owner;
final int span, stride, windowSize, windowCount;
private short[] samples, meanEnergy;
short[] peakLevel;
private int startIndex, endIndex, baseline;
int[] peaks;
private int[] scores;
short[] gaps;
private int maxPeaks;

PeakDetector (MarkerSet owner, short[] samples, int sin, int ein, int stride, int maxPeaks)
{
this.owner=owner;
this.samples=samples;
this.startIndex=sin;
this.endIndex=ein;
this.stride=stride;
this.maxPeaks=maxPeaks;
if (this.startIndex<0) this.startIndex=0;
if (this.endIndex>this.samples.length) this.endIndex=this.samples.length;
this.span=this.endIndex-this.startIndex;
// Example: 44100 Hz and stride 10 give 441-sample windows; samples after the last whole window are
// left out.
this.windowSize=owner.sampleRate*stride/1000; //scoring over defined time window
this.windowCount=this.span/this.windowSize;
this.owner.maxLevel=0;
}

PeakDetector (MarkerSet owner, PeakDetector d, int sin, int ein, int stride, int maxPeaks)
{
this.owner=owner;
this.samples=d.samples;
this.startIndex=sin;
this.endIndex=ein;
this.stride=stride;
this.maxPeaks=maxPeaks;
if (this.startIndex<0) this.startIndex=0;
if (this.endIndex>this.samples.length) this.endIndex=this.samples.length;
this.span=this.endIndex-this.startIndex;
this.windowSize=owner.sampleRate*stride/1000; //scoring over defined time window
this.windowCount=this.span/this.windowSize;
}

PeakDetector (MarkerSet owner, PeakDetector d, int maxPeaks)
{
this.owner=owner;
this.samples=d.samples;
this.startIndex=d.startIndex;
this.endIndex=d.endIndex;
this.stride=d.stride;
this.span=d.span;
this.windowSize=d.windowSize;
this.windowCount=d.windowCount;
this.meanEnergy=d.meanEnergy;
this.peakLevel=d.peakLevel;
this.scores=d.scores;
this.gaps=d.gaps;
this.maxPeaks=maxPeaks;
}

protected final int windowStart (int i)
{
return this.startIndex+i*this.windowSize;
}

protected int findMaxIndex (int sw, int ew)
{
int r=-1, p=0;
if (sw<0) sw=0;
if (ew>this.windowCount) ew=this.windowCount;
for (int i=sw; i<ew; i++) {
if (p<this.scores[i]) {p=this.scores[i]; r=i;}
}
this.peaks=new int[this.maxPeaks];
this.peaks[0]=r;
return this.peaks[0];
}

protected int findPeaks (int sw, int ew, int thrms)
{
int r=1;
int m, di;
// Minimum separation in windows, at least 1: thrms 50 at 44100 Hz with 441-sample windows gives 5,
// so a window closer than 5 to any chosen peak is skipped.
int dmin=Math.max(this.owner.sampleRate*thrms/1000/this.windowSize, 1), dm=dmin;
if (sw<0) sw=0;
if (ew>this.windowCount) ew=this.windowCount;
for (int j=1; j<this.maxPeaks; j++) {
m=-1;
for (int i=sw; i<ew; i++) {
dm=dmin;
for (int k=0; k<j; k++) {
di=Math.abs(this.peaks[k]-i);
if (di<dm) {dm=0; break;} // Skip peak if already taken
}
if (dm>0) { // Look for best peak, it is some distance away from previous peak(s)
if (m<0 || this.scores[i]>this.scores[m]) m=i;
}
}
// Stops once no window is left.
if (m<0) break;

this.peaks[j]=m;
r++;
}
return r;
}

protected int analyze (boolean newt, int thrms)
{
this.scores=new int[this.windowCount];
this.gaps=new short[this.windowCount];
int ei, i, j, len, g, ti, cg, ti1, energy;
short lvl, si, si1;
int mindx=-1;
long tavg=0;
this.peakLevel=new short[this.windowCount];
this.meanEnergy=new short[this.windowCount];
ei=this.startIndex;
lvl=0;
// Same-sign run lengths within this range are counted as gaps
int gmin=this.owner.sampleRate*20/44100, gmax=this.owner.sampleRate*32/44100;
for (i=0; i<this.windowCount; i++) {
ti1=0;
j=0;
si=0;
energy=0;
len=this.windowSize;
ti=0;
g=0;
cg=1;
// Reads at most windowSize samples per window, and never past endIndex.
while (len-- > 0 && ei < this.endIndex) {
si1=this.samples[ei];
// Each non-decreasing step adds twice its rise divided by its position in the run, so early steps
// weigh most; cg counts the falls that end a rising run, plus one.
if (si1>=lvl) {
j++;
ti1+=((si1-lvl) << 1)/j;
} else if (j>0) {
cg++;
j=0;
}

if (lvl>0 && si1>0) {ti++; energy+=si1;}
else if (lvl<0 && si1<0) ti++;
else {
// At 44100 Hz, same-sign runs of 20 to 32 samples count as a gap; the limits scale with the rate.
if (ti >= gmin && ti <= gmax) g++;
ti=0;
}

if (si1>0) {
if (si < si1) si=si1;
} else if (si < -si1) si=(short) -si1;
ei++;
// lvl is not reset per window, so a window's first sample is compared with the previous window's
// last.
lvl=si1;
}
energy/=this.windowSize;
this.meanEnergy[i]=(short) (energy&0x7FFF);
this.peakLevel[i]=si;
if (this.owner.maxLevel<si) this.owner.maxLevel=si;
// The score is peak level/16 times the rise sum times run count per window sample, with the sign
// bit cleared.
this.scores[i]=((si>>4)*(ti1*cg/this.windowSize))&0x7FFFFFFF;
if (mindx<0 || this.scores[i]>this.scores[mindx]) mindx=i;
tavg+=this.scores[i];
this.gaps[i]=(short) g;
}
// Subtracts the top score twice before averaging over all windows.
this.baseline=(int) ((tavg-this.scores[mindx]*2)/this.windowCount); // Correct for top candidates
this.peaks=new int[this.maxPeaks];
this.peaks[0]=mindx;
return this.findPeaks(0, this.windowCount, thrms);
}

protected final Candidate buildCandidate (int i, Candidate prev, int g)
{
int j=this.peaks[i], k=j, n, width=0;
short maxlvl;
int lval=this.peakLevel[j]*6/10, avg=0;
int si, ti1, lz;
// Walks back while windows stay above 60% of the peak level; k can end at -1, and the candidate
// starts at the window after k.
while (k>=0 && this.peakLevel[k]>=lval) {width++; k--;}
si=this.windowStart(k+1);
ti1=si*1000/this.owner.sampleRate;
g+=this.gaps[j];
n=j+1;
maxlvl=this.peakLevel[j]; lz=0;
while (n<this.scores.length) {
g+=this.gaps[n];
if (maxlvl < this.peakLevel[n]) {maxlvl=this.peakLevel[n];}
// One window below 60% is tolerated; a second in a row ends the candidate.
if (this.peakLevel[n] < lval) {if (lz>0) break; else lz++;} else lz=0;
n++; width++;
}

// Average mean energy over the first 20 windows
for (n=0; n<20 && n<this.meanEnergy.length; n++) avg+=this.meanEnergy[n];
avg/=n;
// The gap count g goes in as the candidate's width and width*stride as its duration in ms; ti1 is
// the start in ms, e.g. sample 22050 at 44100 Hz is 500.
return new Candidate(si, ti1, this.scores[j], g, maxlvl, avg, width*this.stride, prev);
}

protected final int toWindowIndex (int peakIndex)
{
return peakIndex/this.windowSize;
}

}
