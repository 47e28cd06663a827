/*
 * Holds one detected event: its sample position, a value, and scores from which the constructors
 * derive a rating and a grade. Position alone drives ordering and equality, while
 * CandidateComparator sorts by grade and strength.
 */
package de.quanerio.servespeed.common.objects;

public class Candidate implements Comparable
{
protected int id=0, position=-1, value=-1, duration=-1;
protected int strength=0, width=0, magnitude=0, avgLevel=0;
protected int rating=0, grade=0;

public Candidate (int pos, int val, int s, int w, int m, int avg, int dur)
{
this.position=pos;
this.value=val;
this.strength=s;
this.width=w;
this.magnitude=m;
this.avgLevel=avg;
this.id=100000+this.value;
this.duration=dur;
// With width 0 both scores are magnitude/256, e.g. 25600 gives 100; otherwise both start at
// magnitude/128+100, widths of 2 to 7 raise both, and 8 or more raises rating but lowers grade by
// 10.
if (this.width==0) this.rating=this.grade=this.magnitude>>8;
else {
this.grade=(this.magnitude>>7)+100;
this.rating=(this.magnitude>>7)+100;
if (this.width>=8) {this.rating+=25; this.grade-=10;}
else if (this.width>=6) {this.rating+=30; this.grade+=30;}
else if (this.width>=4) {this.rating+=25; this.grade+=25;}
else if (this.width>=2) {this.rating+=10; this.grade+=15;}
}

}

public Candidate (int pos, int val, int s, int w, int m, int avg, int dur, Candidate prev)
{
this(pos, val, s, w, m, avg, dur);
if (prev==null) this.rating+=200;
else {
int r=m;
if (m<1) r=1;
// r is ten times the previous magnitude over this one, with m floored at 1: r up to 10 adds 180,
// and e.g. prev 1500 with m 1000 gives 15 and adds 160; ratios 11 and 12 add nothing.
r=prev.magnitude*10/r;
if (r<=10) {
this.rating+=180;
if (r<5) this.rating+=20;
if (this.width>0 && prev.width<this.width) this.rating+=40;
} else if (r>17) this.rating+=10;
else if (r>14) this.rating+=160;
else if (r>12) this.rating+=170;
}
}

public final int getValue ()
{
return this.value;
}

public final int getPosition ()
{
return this.position;
}

public final boolean isAfter (Candidate prev, boolean or)
{
boolean r=or;
if (prev!=null) {
if (this.position > prev.position) r=true;
else r=false;
}
return r;
}

public final boolean isAheadBy (Candidate prev, int diff, boolean or)
{
boolean r=or;
if (prev!=null) {
if (this.position > prev.position+diff) r=true;
else r=false;
}
return r;
}

public final int comparePosition (Candidate other)
{
int r=-1; // This before other
// A null other counts as following this, so the result is -1.
if (other!=null && this.position>=other.position) {
r=1;
if (this.position==other.position) r=0;
}
return r;
}

public int compareTo (Object cand)
{
return this.comparePosition((Candidate) cand);
}

public final boolean equals (Object other)
{
boolean r=true;
if (!super.equals(other)) {
if (other instanceof Candidate) {
r=this.position==((Candidate) other).position;
} else r=false;
}
return r;
}

public String toString ()
{
return "I"+this.id+": d="+this.duration+"; s="+this.strength+"; w="+this.width+"; m="+this.magnitude+"("+this.avgLevel+"), r="+this.rating+", g="+this.grade;
}

}
