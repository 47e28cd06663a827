/*
 * Runs a background loop that fades the static HitPointView.alphaValue while its view shows a
 * touch, and asks the view to redraw when the value changes. The loop reads the view's touching,
 * suppressClick and dirty flags, and the view raises the alpha to 255 on each new touch. interrupt
 * or finalize clears running and zeroes the alpha, which ends the loop.
 */
package de.quanerio.servespeed.common.hitpoint;

import android.util.Log;
import android.view.View;

class HitPointAnimator extends Thread
{
	final HitPointView view;
	public volatile boolean running = true;

	HitPointAnimator(final HitPointView view) {
		super();
		this.view = view;
	}

	@Override
	protected void finalize() throws Throwable {
		this.running = false;
		HitPointView.alphaValue = 0;
		try {
			Log.d("VHP", "stopping animator");
			this.join(300);
		} catch(InterruptedException e) {
			Log.w("VHP", "interrupted join");
		}
		super.finalize();
	}

	@Override
	public void interrupt() {
		Log.d("VHP", "interrupting..");
		this.running = false;
		HitPointView.alphaValue = 0;
		super.interrupt();
	}

	@Override
	public void run() {
		try {
			this.running = true;

			int last = 0;
			while(this.running) {

				// Ticks about every 16 ms. Stepping by 8 takes 255 down to 0 in 32 ticks: 255 -
				// 31*8 = 7, and the next step clamps to 0.
				sleep(16);
				if(this.view.touching && this.view.getVisibility() == View.VISIBLE) {

					if(this.view.suppressClick) {
						HitPointView.alphaValue = 255;
						sleep(100);

						last = 255;

						continue;
					}

					if(HitPointView.alphaValue == 0) {
						sleep(100);
						continue;
					}

					// Starts from the shared value, which a new touch raises again.
					int alpha = HitPointView.alphaValue - 8;
					if(alpha > 255) {
						alpha = 255;
					} else if(alpha < 0) {
						alpha = 0;
					}

					HitPointView.alphaValue = alpha;
					if(last != HitPointView.alphaValue) {
						last = HitPointView.alphaValue;
						// Posts a refresh only when none is pending, because onDraw clears dirty
						// after it draws.
						if(this.view.dirty == false) {
							this.view.dirty = true;
							this.view.refresh(false);
						}
					}
				} else {
					HitPointView.alphaValue = 0;
					sleep(100);
					last = 0;
				}
			}
		} catch(InterruptedException e) {
			Log.d("VHP", "animator tread interrupted");
		} catch(Exception e) {
			Log.w("VHP", "animator tread interrupted", e);
		}
	}
}
