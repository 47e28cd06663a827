/*
 * Ascending order, so the highest grade sorts just before any nulls; candidates equal in grade and
 * strength, or the same reference, compare as 0.
 */
package de.quanerio.servespeed.common.objects;

import java.util.Comparator;

/**
 * Orders candidates by grade, then by strength; nulls last
 */
class CandidateComparator implements Comparator
{

public int compareCandidates (Candidate c1, Candidate c2)
{
int r=0;
if (c1!=c2) {
if (c1==null) return 1;
if (c2==null) return -1;
if (c1.grade > c2.grade) return 1;
if (c1.grade < c2.grade) return -1;
if (c1.strength > c2.strength) return 1;
if (c1.strength < c2.strength) return -1;
}
return r;
}

@Override
public int compare (Object o1, Object o2)
{
return this.compareCandidates((Candidate) o1, (Candidate) o2);
}

}
