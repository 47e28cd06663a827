/*
 * Checks MarkerSet.applyProfile and findNear on synthetic takes written straight into a
 * HintOverlayView buffer, without an activity. It covers an empty buffer and a lone click, clicks
 * closer than MIN_FLIGHT, the choice of the end marker, ratio and gain, a very short segment's
 * noise level, and selecting markers by position.
 */
package de.quanerio.servespeed.common.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.quanerio.servespeed.Device;
import de.quanerio.servespeed.views.HintOverlayView;

/** The rules MarkerSet picks the racket hit and the bounce by. */
@RunWith(RobolectricTestRunner.class)
public class MarkerSetTest {

  private static MarkerSet analyse(int[] loudness, double... clicks) {
    final HintOverlayView buffer = new HintOverlayView(3.0f);
    final short[] take = Device.samples(1.5f, loudness, clicks);
    // The whole 1.5 s take (66150 samples) is appended before analysis, so getAvailable covers all
    // of it.
    buffer.appendSamples(take, take.length);
    final MarkerSet markers = new MarkerSet(buffer);
    markers.applyProfile(new TennisPlayerProfile());
    return markers;
  }

  @Test
  public void silenceOrOneClickHasNoPair() {
    // An empty buffer holds fewer than 20 windows of 441 samples (8820), so findHits never runs
    // and there is no pair.
    assertFalse(new MarkerSet(new HintOverlayView(3.0f)).applyProfile(new TennisPlayerProfile()));
    MarkerSet markers = analyse(new int[0]);
    assertNull(markers.getStart());
    markers = analyse(new int[] {20000}, 0.40);
    assertNull(markers.getStart());
    assertNull(markers.getEnd());
  }

  @Test
  public void clicksCloserThanTheShortestFlightAreOneHit() {
    // 0.40 and 0.50 s are 100 ms apart, less than MIN_FLIGHT (200 ms). They count as one hit, so
    // no bounce follows.
    final MarkerSet markers = analyse(new int[] {20000, 20000}, 0.40, 0.50);
    assertNull(markers.getStart());
  }

  @Test
  public void theLouderOfTwoFollowingCandidatesIsTheBounce() {
    // Clicks fall at 17640, 39690 and 57330 samples. Both later clicks are at least 200 ms after
    // the first, and the one at 16000 beats the one at 8000 as the end marker.
    final MarkerSet markers = analyse(new int[] {20000, 8000, 16000}, 0.40, 0.90, 1.30);
    assertEquals(17640, markers.getStart().getPosition(), 10);
    assertEquals(57330, markers.getEnd().getPosition(), 10);
    // 66150 / (57330 − 17640) = 66150 / 39690 ≈ 1.67.
    assertEquals(66150 / (57330f - 17640), markers.getRatio(), 0.01f);
    assertEquals(32767f / markers.maxLevel, markers.getGain(), 0.01f);
  }

  @Test
  public void aSegmentShorterThanTheNoiseWindowsAveragesItsOwn() {
    // A 0.1 s take has 4410 samples, fewer than 20 windows of 441. The detector is therefore built
    // directly, bypassing applyProfile's length check.
    final short[] take = Device.samples(0.1f, new int[] {20000}, 0.05);
    final PeakDetector detector = new PeakDetector(new MarkerSet(new HintOverlayView(3.0f)), take, 0, take.length, MarkerSet.STRIDE, MarkerSet.MAX_PEAKS);
    detector.analyze(true, MarkerSet.MIN_FLIGHT);
    assertTrue(detector.buildCandidate(0, null, 0).avgLevel > 0);
  }

  @Test
  public void findNearSelectsTheHitWithinTolerance() {
    final MarkerSet markers = analyse(new int[] {20000, 8000, 16000}, 0.40, 0.90, 1.30);
    // The nearest hit, at 39690, is 9690 samples from 30000, far beyond the 1000 tolerance.
    assertNull(markers.findNear(30000, 1000, false, true));
    // 39690 is 190 samples from 39500 and lies before the end marker at 57330, so it becomes the
    // start.
    final Candidate near = markers.findNear(39500, 1000, false, true);
    assertEquals(39690, near.getPosition(), 10);
    assertTrue(near == markers.getStart());
    // 57330 is 330 samples away. It does not lie before the end marker, so it becomes the end
    // again.
    assertTrue(markers.findNear(57000, 1000, false, true) == markers.getEnd());
  }
}
