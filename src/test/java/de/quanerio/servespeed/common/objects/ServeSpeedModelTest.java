/*
 * Checks the serve speed model's arithmetic and the player profile's range handling. A bounce
 * point sets a serve distance, and a flight time in milliseconds turns that distance into a speed.
 * Out-of-range profile choices are replaced by fixed values, both from the constructor and from a
 * parcel.
 */
package de.quanerio.servespeed.common.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speed model's rules and the profile's ranges. */
@RunWith(RobolectricTestRunner.class)
public class ServeSpeedModelTest {

  @Test
  public void speedFromDistanceAndFlightTime() {
    final ServeSpeedModel model = new ServeSpeedModel("p");
    assertTrue(model.updateFromPoint(new PointF(6f, 16f)));
    final float distance = model.serveDistance;
    // The expected value is distance per millisecond scaled to km/h and rounded to one decimal,
    // e.g. 20 m in 600 ms gives 20 * 1000 / 600 = 33.33 m/s, times 3.6 = 120.0.
    assertEquals(Math.round(distance * 1000f / 600 * 3.6f * 10) / 10f, model.calcSpeed(600), 0.001f);
    assertTrue(model.speedFor(true) > model.getAvgSpeed());
    assertTrue(model.getFinalSpeed() < model.getPeakSpeed());
    // The imperial speed is the metric one times the km-to-mile factor, so 120 km/h reads as about
    // 74.56.
    assertEquals(model.speedFor(true) * 0.6213712f, model.speedFor(false), 0.001f);
    assertEquals(Math.round(model.getPeakSpeed()) + " kmh", model.getPeakSpeedText());
  }

  @Test
  public void shortFlightTimesAndBadPointsGiveNothing() {
    final ServeSpeedModel model = new ServeSpeedModel("p");
    assertFalse(model.updateFromPoint(null));
    // A negative x and a zero y are both rejected, as is a null point.
    assertFalse(model.updateFromPoint(new PointF(-4.2f, 10f)));
    assertFalse(model.updateFromPoint(new PointF(2f, 0f)));
    model.updateFromPoint(new PointF(6f, 16f));
    // A flight time of 250 ms gives zero, and the speeds read afterwards follow that last result
    // rather than the earlier point.
    assertEquals(0f, model.calcSpeed(250), 0f);
    assertEquals(0f, model.speedFor(true), 0f);
    assertNull(model.getAvgSpeedText());
  }

  @Test
  public void nearHalfPointsAreMirrored() {
    final ServeSpeedModel model = new ServeSpeedModel("p");
    model.updateFromPoint(new PointF(2f, 16f));
    final float near = model.serveDistance;
    // Points at x and at 8.23 minus x give the same distance.
    model.updateFromPoint(new PointF(8.23f - 2f, 16f));
    assertEquals(near, model.serveDistance, 0.001f);
  }

  @Test
  public void profileChoicesStayInRange() {
    // A serve type of 5 comes back as 1 and a skill of -1 as 3, while a plain height is kept.
    final TennisPlayerProfile profile = new TennisPlayerProfile(190, 5, -1);
    assertEquals(190, profile.getHeight());
    assertEquals(1, profile.getServeType());
    assertEquals(3, profile.getSkill());
    final Parcel parcel = Parcel.obtain();
    // Writes follow the order CREATOR reads them: name, height, serve type, skill; rewinding to
    // position 0 lets the read start at the name.
    parcel.writeString("p");
    parcel.writeInt(170);
    parcel.writeInt(6);
    parcel.writeInt(7);
    parcel.setDataPosition(0);
    final TennisPlayerProfile read = (TennisPlayerProfile) TennisPlayerProfile.CREATOR.createFromParcel(parcel);
    assertEquals(170, read.getHeight());
    // Out of range from a parcel, a serve type of 6 becomes 2 and a skill of 7 becomes 3.
    assertEquals(2, read.getServeType());
    assertEquals(3, read.getSkill());
  }
}
